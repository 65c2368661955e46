/*
 * Plays each mode to its end through real touches, then checks the game over dialog's texts and
 * which stored best changed. The nearly done board holds a single group, the red pair, so one tap
 * ends the game.
 */
package com.telneria.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.telneria.bubble.engine.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameModesTest {
	private final Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	/**
	 * The dialog's text views in screen order: the final score, the stored best after this game,
	 * then the two button labels.
	 */
	private void assertDialog(int score, int best) {
		assertEquals(Arrays.asList("Your score is:  " + score, "Your best score is:  " + best, "Play again", "High score"),
				phone.texts());
	}

	@Test
	public void classicPlaysToTheDialogAndStoresABeatenBest() throws Exception {
		Board board = Board.play(phone, "btn_classic", Board.nearlyDone());
		board.tap(0, 0);
		assertTrue(board.sounds().wasResourcePlayed(R.raw.sound_e));
		// 1500 ms of frames lets the clear play out and the dialog appear before its texts are
		// read.
		phone.waitMs(1500);
		assertDialog(19, 19);
		assertEquals(19, new GamePreference(phone.top()).getHighScore());
	}

	@Test
	public void tapLimitUsesAStepEachClearAndEndsAtNone() throws Exception {
		Board board = Board.play(phone, "btn_time_limit", Board.twoPairs());
		assertEquals(50, BubbleApplication.stepsLeft);
		board.tap(0, 9);
		assertEquals(49, BubbleApplication.stepsLeft);
		// With one step left, the red pair's clear uses the last step; 38 is the two clears'
		// scores added together.
		BubbleApplication.stepsLeft = 1;
		board.tap(0, 0);
		phone.waitMs(100);
		assertEquals(0, BubbleApplication.stepsLeft);
		assertDialog(38, 38);
		GamePreference preference = new GamePreference(phone.top());
		assertEquals(38, preference.getTimeLimitHighScore());
		// The classic best stays 0 because each mode keeps its own best.
		assertEquals(0, preference.getHighScore());
	}

	@Test
	public void pushColumnPlaysToTheDialogAndKeepsAnUnbeatenBest() throws Exception {
		new GamePreference(phone.top()).setPushColumnHighscore(100);
		Board board = Board.play(phone, "btn_push_column", Board.nearlyDone());
		board.tap(0, 0);
		phone.waitMs(1500);
		assertDialog(19, 100);
		assertEquals(100, new GamePreference(phone.top()).getPushColumnHighscore());
	}

	@Test
	public void playAgainStartsAFreshGameOfTheSameMode() throws Exception {
		Board board = Board.play(phone, "btn_push_column", Board.nearlyDone());
		board.tap(0, 0);
		phone.waitMs(1500);
		phone.tap("btn_play_again");
		phone.waitMs(1500);
		assertEquals(2, BubbleApplication.game_mode);
		assertEquals(0, BubbleApplication.gameScore);
		// 120 is a full 12 by 10 board, so a fresh board was dealt.
		assertEquals(120, board.count());
		assertEquals(Arrays.asList(), phone.texts());
	}

	@Test
	public void aGameOverDoesNotCarryIntoTheNextGame() throws Exception {
		Board board = Board.play(phone, "btn_classic", Board.nearlyDone());
		board.tap(0, 0);
		phone.waitMs(300);
		assertTrue(BubbleApplication.isGameOver);
		phone.back();
		phone.tap("btn_classic");
		phone.waitMs(2000);
		assertEquals(Arrays.asList(), phone.texts());
		assertEquals(120, board.count());
	}
}
