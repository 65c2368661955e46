/*
 * Runs as a single test that fails unless the script property is set; it then plays the script on
 * a new Phone and pauses the Phone afterwards, even on failure.
 */
package com.telneria.bubble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app on the phone stand-in and plays the script named by -Dscript:
 * mvn test -Dtest=PlayScript -Dscript=scripts/classic.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PlayScript {

	@Test
	public void play() throws Exception {
		String script = System.getProperty("script");
		if (script == null) {
			throw new IllegalArgumentException("name the script: -Dscript=FILE");
		}
		Phone phone = new Phone();
		try {
			phone.play(new File(script));
		} finally {
			phone.close();
		}
	}
}
