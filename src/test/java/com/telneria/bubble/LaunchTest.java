/*
 * Checks that the launch screen shows only the loading text until five seconds pass, and then the
 * main menu's buttons.
 */
package com.telneria.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void showsLoadingThenTheMainMenuAfterFiveSeconds() {
		assertTrue(phone.top() instanceof MainActivity);
		// 4900 ms is 245 frames of 20 ms; the 200 ms after it cross the five-second mark.
		phone.waitMs(4900);
		assertEquals(Arrays.asList("Loading…"), phone.texts());
		phone.waitMs(200);
		assertEquals(Arrays.asList("Leaderboard", "Sound", "High score", "Push column", "Tap limit", "Classic"),
				phone.texts());
	}
}
