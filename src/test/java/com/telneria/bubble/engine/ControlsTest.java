/*
 * Checks the game screen's controls: the long-press score preview, undo, the menu button and back
 * key with Continue, pausing with the activity, and how the game thread handles surfaces and
 * concurrent presses. PAIRS fills the bottom four rows and includes a yellow pair at rows 9 and 10
 * of column 2 and a red pair at rows 8 and 9 of column 0; in these tests a pair scores 19. Tests
 * either let the game run and touch through Phone, or pause it and call the view and controller
 * directly.
 */
package com.telneria.bubble.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telneria.bubble.BubbleApplication;
import com.telneria.bubble.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private static final String[] PAIRS = {
			"r.........",
			"r.y.......",
			"bgyrgrgrgr",
			"grgrgrgrgr"};

	private final Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	/**
	 * The view's private score drawer, read by reflection.
	 */
	private TextDrawer scores(Board board) {
		return ReflectionHelpers.getField(board.view, "mScoreDrawer");
	}

	private int previewed(Board board) {
		// Returns the preview's score while it shows and 0 otherwise, so 0 also means no preview.
		Object message = ReflectionHelpers.getField(scores(board), "longClickScore");
		return scores(board).longClickScoreShowing ? (Integer) ReflectionHelpers.getField(message, "value") : 0;
	}

	private void tapButton(android.graphics.RectF button) {
		phone.tap(button.centerX(), button.centerY());
	}

	@Test
	public void aLongPressPreviewsAGroupAndClearsNothing() throws Exception {
		String[] rows = Board.checker();
		// The bottom row starts with three reds and then two yellows, colours found nowhere else
		// on the checker board.
		rows[11] = "rrryy" + rows[11].substring(5);
		Board board = Board.play(phone, "btn_classic", rows);
		int plain = phone.screen().getPixel((int) board.x(1), (int) board.y(11));
		phone.touch(MotionEvent.ACTION_DOWN, board.x(1), board.y(11));
		// At 400 ms there is no preview yet; by 700 ms the press counts as long and previews the
		// red triple's 48.
		phone.waitMs(400);
		assertEquals(0, previewed(board));
		phone.waitMs(300);
		assertEquals(48, previewed(board));
		assertNotEquals(plain, phone.screen().getPixel((int) board.x(1), (int) board.y(11)));
		// Sliding the finger onto the yellow pair switches the preview to its 19 without lifting
		// the finger.
		phone.touch(MotionEvent.ACTION_MOVE, board.x(4), board.y(11));
		phone.waitMs(100);
		assertEquals(19, previewed(board));
		phone.touch(MotionEvent.ACTION_UP, board.x(4), board.y(11));
		phone.waitMs(100);
		assertEquals(0, previewed(board));
		// Lifting ends the preview without a clear, so the board and score are unchanged.
		assertArrayEquals(rows, board.rows());
		assertEquals(0, BubbleApplication.gameScore);
	}

	@Test
	public void theUndoButtonRestoresTheBoardAndScoreBeforeTheLastClear() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		String[] before = board.rows();
		// Clears the yellow pair; undo must then restore the board and score and show no preview.
		board.tap(9, 2);
		phone.waitMs(500);
		assertEquals(19, BubbleApplication.gameScore);
		tapButton(BubbleApplication.undoRectf);
		phone.waitMs(700);
		assertArrayEquals(before, board.rows());
		assertEquals(0, BubbleApplication.gameScore);
		assertEquals(0, previewed(board));
	}

	@Test
	public void theMenuButtonLeavesAndContinueResumesTheSameGame() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		board.tap(9, 2);
		phone.waitMs(500);
		String[] played = board.rows();
		// The menu button leaves the game screen for a menu that offers Continue.
		tapButton(BubbleApplication.menuRectf);
		phone.waitMs(100);
		assertTrue(phone.texts().contains("Continue"));
		phone.tap("btn_continuious");
		phone.waitMs(200);
		assertArrayEquals(played, board.rows());
		assertEquals(19, BubbleApplication.gameScore);
		board.tap(8, 0);
		phone.waitMs(500);
		assertEquals(38, BubbleApplication.gameScore);
	}

	@Test
	public void theBackKeyPausesAndContinueResumesTheSameGame() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		board.tap(9, 2);
		phone.waitMs(500);
		String[] played = board.rows();
		phone.back();
		// pauseGame is the view's own flag, read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(board.view, "pauseGame"));
		assertEquals("Continue", phone.texts().get(phone.texts().size() - 1));
		phone.tap("btn_continuious");
		assertFalse((Boolean) ReflectionHelpers.getField(board.view, "pauseGame"));
		board.tap(8, 0);
		phone.waitMs(500);
		assertEquals(38, BubbleApplication.gameScore);
		// The red pair's clear empties rows 8 and 9, which held nothing else after the yellow
		// clear.
		played[8] = played[9] = "..........";
		assertArrayEquals(played, board.rows());
	}

	@Test
	public void leavingTheAppPausesTheGameAndComingBackResumesIt() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		// Pausing and resuming the activity's controller is what leaving the app and returning to
		// it does.
		phone.activities.get(0).pause();
		assertTrue((Boolean) ReflectionHelpers.getField(board.view, "pauseGame"));
		phone.activities.get(0).resume();
		assertFalse((Boolean) ReflectionHelpers.getField(board.view, "pauseGame"));
	}

	@Test
	public void aFinishedGameOffersNoContinue() throws Exception {
		Board board = Board.play(phone, "btn_classic", Board.nearlyDone());
		board.tap(0, 0);
		phone.waitMs(1500);
		phone.back();
		// Back after game over shows the main menu without a Continue label.
		assertEquals(Arrays.asList("Leaderboard", "Sound", "High score", "Push column", "Tap limit", "Classic"),
				phone.texts());
	}

	@Test
	public void aPressStartedOnAButtonAndReleasedOutsideDoesNothing() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		board.tap(9, 2);
		phone.waitMs(500);
		String[] played = board.rows();
		for (android.graphics.RectF button : new android.graphics.RectF[] {BubbleApplication.menuRectf, BubbleApplication.undoRectf}) {
			// For each button, press it, slide onto the red pair and wait past the long-press
			// time; neither a preview nor the button's action may follow.
			phone.touch(MotionEvent.ACTION_DOWN, button.centerX(), button.centerY());
			phone.waitMs(60);
			phone.touch(MotionEvent.ACTION_MOVE, board.x(0), board.y(8));
			phone.waitMs(700);
			assertEquals(0, previewed(board));
			phone.touch(MotionEvent.ACTION_UP, board.x(0), board.y(8));
			phone.waitMs(500);
			assertEquals(0, previewed(board));
		}
		assertArrayEquals(played, board.rows());
		assertEquals(19, BubbleApplication.gameScore);
		// An empty list means no menu or dialog opened.
		assertEquals(Arrays.asList(), phone.texts());
	}

	@Test
	public void undoGoesBackClearByClearAndStopsAtTheStart() throws Exception {
		Board board = Board.paused(phone, "btn_classic", PAIRS);
		String[] start = board.rows();
		// click and settle run the paused game by hand, so each step finishes before the next one
		// starts.
		board.click(9, 2);
		board.settle();
		String[] first = board.rows();
		board.click(8, 0);
		board.settle();
		board.view.undo();
		board.settle();
		assertArrayEquals(first, board.rows());
		assertEquals(19, BubbleApplication.gameScore);
		// After one clear remains to undo, two more undos take the board back to the start and
		// then leave it there.
		board.view.undo();
		board.view.undo();
		board.settle();
		assertArrayEquals(start, board.rows());
		assertEquals(0, BubbleApplication.gameScore);
	}

	@Test
	public void undoGivesBackAStepButNeverAboveFifty() throws Exception {
		Board board = Board.paused(phone, "btn_time_limit", Board.nearlyDone());
		board.click(0, 0);
		// A clear in tap limit mode costs a step at once; undo gives the step back, and a second
		// undo with nothing to undo leaves 50.
		assertEquals(49, BubbleApplication.stepsLeft);
		board.view.undo();
		assertEquals(50, BubbleApplication.stepsLeft);
		board.view.undo();
		assertEquals(50, BubbleApplication.stepsLeft);
	}

	@Test
	public void undoOfTheLastClearCallsOffTheGameOver() throws Exception {
		Board board = Board.paused(phone, "btn_classic", Board.nearlyDone());
		board.click(0, 0);
		board.settle();
		assertTrue(BubbleApplication.isGameOver);
		board.view.undo();
		assertFalse(BubbleApplication.isGameOver);
	}

	@Test
	public void undoWhileAGroupVanishesBringsItBack() throws Exception {
		Board board = Board.paused(phone, "btn_classic", Board.nearlyDone());
		board.click(0, 0);
		// Two frames in, the red pair is still vanishing when undo is called.
		board.controller.update(Phone.FRAME_MS / 1000f);
		board.controller.update(Phone.FRAME_MS / 1000f);
		board.view.undo();
		board.settle();
		assertArrayEquals(Board.nearlyDone(), board.rows());
	}
	@Test
	public void aFloatingScoreFadesWhileTheHeldPreviewStaysOpaque() throws Exception {
		TextDrawer drawer = scores(Board.paused(phone, "btn_classic", PAIRS));
		// Places a floating score at x 0 and a held preview at x 100, then measures the bitmap's
		// two halves separately after ten draws.
		drawer.addScore(0, 0, 8, 1);
		drawer.addLongClickScore(100, 0, 8, 1);
		Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 10; frame++) {
			drawn.eraseColor(0);
			drawer.draw(new Canvas(drawn));
		}
		int[] strongest = new int[2];
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				// x / 100 puts each pixel into the maximum alpha of the left half (floating score)
				// or the right half (preview).
				strongest[x / 100] = Math.max(strongest[x / 100], Color.alpha(drawn.getPixel(x, y)));
			}
		}
		assertTrue(strongest[0] < 128);
		assertEquals(255, strongest[1]);
	}

	@Test
	public void aPressMadeWhileATapIsHandledIsNotLost() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		Thread game = ReflectionHelpers.getField(board.view, "thread");
		Thread press = new Thread(() -> board.view.onTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, board.x(0), board.y(8), 0)));
		// The game thread stops inside the tap, where it saves the board.
		synchronized (BubbleApplication.history) {
			board.tap(9, 2);
			while (!Arrays.toString(game.getStackTrace()).contains("Stack.push")) {
				Thread.sleep(1);
			}
			press.start();
			Thread.sleep(100);
		}
		press.join();
		phone.waitMs(700);
		// Once the lock is released and 700 ms pass, the press on the red pair must have become a
		// long press that shows 19.
		assertEquals(19, previewed(board));
		phone.touch(MotionEvent.ACTION_UP, board.x(0), board.y(8));
	}

	@Test
	public void aSurfaceGoesOnlyOnceTheFrameBeingDrawnIsDone() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		Thread game = ReflectionHelpers.getField(board.view, "thread");
		SurfaceHolder surface = board.view.getHolder();
		Thread destroy = new Thread(() -> board.view.surfaceDestroyed(surface));
		// The game thread stops inside its frame, where it locks the surface.
		synchronized (surface) {
			while (!Arrays.toString(game.getStackTrace()).contains("lockCanvas")) {
				Thread.sleep(1);
			}
			destroy.start();
			destroy.join(300);
			assertTrue(destroy.isAlive());
		}
		destroy.join();
	}

	@Test
	public void closingTheAppEndsThePausedGamesThread() throws Exception {
		Board board = Board.play(phone, "btn_classic", PAIRS);
		// The first back pauses the game and shows the menu; the second closes the app.
		phone.back();
		phone.back();
		assertTrue(phone.activities.isEmpty());
		Thread game = ReflectionHelpers.getField(board.view, "thread");
		// The game thread must end within 2 s of real time once the app is gone.
		game.join(2000);
		assertFalse(game.isAlive());
	}
}
