/*
 * Drives the menus, the high score screen, score submission, the leaderboard and the sound switch
 * through taps and the back key. Each test checks what the screen shows afterwards, reading shared
 * preferences and Robolectric's dialog and toast shadows.
 */
package com.telneria.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.doodlemobile.gamecenter.GameCenterActivity;
import com.doodlemobile.gamecenter.model.GameCenterPrefences;
import com.telneria.bubble.engine.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	/**
	 * The main menu's labels in the order texts() collects them, which walks the view tree depth
	 * first.
	 */
	private static final List<String> MAIN = Arrays.asList("Leaderboard", "Sound", "High score", "Push column", "Tap limit", "Classic");

	private Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	/**
	 * Stores known bests, waits past the 5 s loading screen, then opens the high score screen.
	 */
	private void highScores(int classic) {
		GamePreference preference = new GamePreference(phone.top());
		preference.setHighScore(classic);
		preference.setTimeLimitHighScore(45);
		preference.setPushColumnHighscore(7);
		phone.waitMs(5100);
		phone.tap("btn_high_score");
	}

	@Test
	public void theHighScoreScreenShowsEachBestAndItsBackButtonReturns() {
		highScores(120);
		assertEquals(Arrays.asList("Classic : 120", "Tap limit : 45", "Push column : 7", "Submit score", "Back"), phone.texts());
		phone.tap("btn_back_inset");
		assertEquals(MAIN, phone.texts());
	}

	@Test
	public void theDialogsHighScoreButtonOpensTheHighScoreScreenAndBackReturns() throws Exception {
		Board board = Board.play(phone, "btn_classic", Board.nearlyDone());
		board.tap(0, 0);
		phone.waitMs(1500);
		phone.tap("dialog_btn_high_score");
		assertEquals("Classic : 19", phone.texts().get(0));
		phone.back();
		assertEquals(MAIN, phone.texts());
	}

	@Test
	public void aSubmittedScoreShowsOnTheLeaderboard() {
		// Marks the game center as already opened, so the submission goes straight to the
		// leaderboard; the leaderboard test below shows that a first opening lands on the profile.
		GameCenterPrefences.isFirstOpen = false;
		highScores(120);
		phone.tap("highscore_submit_score");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Submit Score", shadowOf((AlertDialog) progress).getTitle());
		assertFalse(progress.isShowing());
		assertEquals("submit score success", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof GameCenterActivity);
		assertEquals(Arrays.asList("Leaderboard", "1. 120"), phone.texts());
		phone.back();
		assertEquals("Classic : 120", phone.texts().get(0));
	}

	@Test
	public void aRefusedScoreShowsAFailureAndOpensNothing() {
		// A classic best of 0 is refused: a failure toast shows and the app stays on the main
		// activity.
		highScores(0);
		phone.tap("highscore_submit_score");
		assertEquals("submit score failed", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void aCancelledSubmissionOpensNothing() {
		GameCenterPrefences.isFirstOpen = false;
		highScores(120);
		View submit = phone.view("highscore_submit_score");
		// Raw touches skip the frame that tap() adds, so the dialog is cancelled before any clock
		// time passes.
		phone.touch(MotionEvent.ACTION_DOWN, submit.getX() + 10, submit.getY() + 10);
		phone.touch(MotionEvent.ACTION_UP, submit.getX() + 10, submit.getY() + 10);
		ShadowDialog.getLatestDialog().cancel();
		phone.waitMs(100);
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void theLeaderboardButtonOpensTheProfileFirstAndTheLeaderboardAfter() {
		phone.waitMs(5100);
		phone.tap("btn_leader_board");
		assertEquals(Arrays.asList("Profile", "Player on this device"), phone.texts());
		phone.back();
		phone.tap("btn_leader_board");
		assertEquals(Arrays.asList("Leaderboard"), phone.texts());
		phone.back();
		assertEquals(MAIN, phone.texts());
	}

	@Test
	public void theSoundSwitchHoldsAcrossStartsAndSilencesARunningGame() throws Exception {
		Board board = Board.play(phone, "btn_classic", Board.nearlyDone());
		// Back from the game shows the menu, which holds the sound switch and Continue.
		phone.back();
		View sound = phone.view("btn_sound_status");
		assertEquals(R.drawable.button_sound_enabled, shadowOf(sound.getBackground()).getCreatedFromResId());
		phone.tap("btn_sound_status");
		assertEquals(R.drawable.button_sound_disabled, shadowOf(sound.getBackground()).getCreatedFromResId());
		// Continue returns to the same game, which must now clear the red pair without playing its
		// sound.
		phone.tap("btn_continuious");
		board.tap(0, 0);
		assertFalse(board.sounds().wasResourcePlayed(R.raw.sound_e));
		phone.close();

		// A new Phone relaunches the app; the setting persists because GamePreference commits it
		// to shared preferences, which Robolectric keeps for the whole test.
		phone = new Phone();
		phone.waitMs(5100);
		assertEquals(R.drawable.button_sound_disabled,
				shadowOf(phone.view("btn_sound_status").getBackground()).getCreatedFromResId());
		phone.tap("btn_sound_status");
		// Tapping again turns sound back on and stores that.
		assertTrue(new GamePreference(phone.top()).isSoundOn());
	}

	@Test
	public void theBackKeyClosesTheAppOnTheLoadingScreenAndTheMainMenu() {
		phone.back();
		// An empty list means every activity has finished, so the app is closed.
		assertTrue(phone.activities.isEmpty());
		phone = new Phone();
		phone.waitMs(5100);
		phone.back();
		assertTrue(phone.activities.isEmpty());
	}

	@Test
	public void aNewLaunchIntentReturnsToTheMainMenu() {
		highScores(120);
		Intent launch = phone.top().getPackageManager().getLaunchIntentForPackage(phone.top().getPackageName());
		// Delivers the launcher intent to the first activity through onNewIntent, as a relaunch
		// does, and expects the high score screen to give way to the main menu.
		phone.activities.get(0).newIntent(launch);
		assertEquals(MAIN, phone.texts());
	}
}
