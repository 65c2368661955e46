/*
 * Starts a game from the main menu on a Phone and gives tests direct control of its board. set and
 * rows write and read BubbleApplication.origin_tiles as letter rows, settled and settle step the
 * controller until no tile moves, and click or tap send a press to a cell. Tests place a board
 * through paused, so the game thread cannot race them, and play then lets the game run.
 */
package com.telneria.bubble.engine;

import android.graphics.Rect;
import android.media.SoundPool;

import com.telneria.bubble.BubbleApplication;
import com.telneria.bubble.Phone;
import com.telneria.bubble.engine.model.Tile;
import com.telneria.bubble.resources.Textures;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * A game started from the main menu on the phone stand-in, with its board written and read as
 * rows of letters: b blue, g green, y yellow, r red, . empty; the last row given is the bottom one.
 */
public class Board {
	public static final String TYPES = ".bgyr";

	public final Phone phone;
	public final GameView view;
	public final GameController controller;

	/** Taps the mode's button on the main menu and waits until the board has dropped in. */
	public Board(Phone phone, String button) {
		this.phone = phone;
		// 5100 ms gets past the loading screen, so the mode buttons exist.
		phone.waitMs(5100);
		phone.tap(button);
		// The GameView is the first child of the game_view container.
		view = (GameView) ((android.view.ViewGroup) phone.top().findViewById(com.telneria.bubble.R.id.game_view)).getChildAt(0);
		// Gives the dealt board up to 200 frames, 4 s of clock, to be running with every tile
		// still.
		for (int i = 0; i < 200 && !(BubbleApplication.game_status == GameController.GAME_STATUS_RUNNING && settled()); i++) {
			phone.frame();
		}
		// The controller is private to the view, so it is read by reflection.
		controller = ReflectionHelpers.getField(view, "gameController");
	}

	/** Starts the mode with the given board, its thread stopped so that the test drives it. */
	public static Board paused(Phone phone, String button, String... rows) throws InterruptedException {
		Board board = new Board(phone, button).pause();
		board.set(rows);
		return board;
	}

	/** Starts the mode with the given board, and the game running. */
	public static Board play(Phone phone, String button, String... rows) throws InterruptedException {
		Board board = paused(phone, button, rows);
		board.view.resumeGame();
		return board;
	}

	/** A full board with no group: blue and green alternate. */
	public static String[] checker() {
		String[] rows = new String[12];
		for (int row = 0; row < rows.length; row++) {
			rows[row] = (row % 2 == 0 ? "bgbgbgbgbg" : "gbgbgbgbgb");
		}
		return rows;
	}

	/** A full board with no group but the red pair at the top of the first column. */
	public static String[] nearlyDone() {
		String[] rows = checker();
		rows[0] = "r" + rows[0].substring(1);
		rows[1] = "r" + rows[1].substring(1);
		return rows;
	}

	/** The nearly done board with a yellow pair too, at the top of the last column. */
	public static String[] twoPairs() {
		String[] rows = nearlyDone();
		rows[0] = rows[0].substring(0, 9) + "y";
		rows[1] = rows[1].substring(0, 9) + "y";
		return rows;
	}

	/** Stops the game thread, so that the test drives the controller alone. */
	public Board pause() throws InterruptedException {
		view.pauseGame();
		// Gives the game thread real time to stop before the test overwrites the board.
		Thread.sleep(100);
		return this;
	}

	public void set(String... given) {
		Tile[][] tiles = BubbleApplication.origin_tiles;
		for (int row = 0; row < tiles.length; row++) {
			// Rows align to the bottom: with 12 board rows and 4 given, board row 8 takes given[0]
			// and rows 0 to 7 stay empty.
			int index = row - (tiles.length - given.length);
			for (int col = 0; col < tiles[0].length; col++) {
				// A letter's index in TYPES is the tile type; a '.' or a cell past the end of a
				// short row gives 0, an empty cell.
				int type = index < 0 || col >= given[index].length() ? 0 : TYPES.indexOf(given[index].charAt(col));
				Rect rect = BubbleApplication.rects[row][col];
				Tile t = type == 0 ? null : new Tile(rect, Textures.getBubbleBitmap(type));
				if (t != null) {
					t.type = type;
					t.row = row;
					t.col = col;
					// Placed tiles start READY, the state settled() looks for, so a newly set
					// board counts as still.
					t.status = GameController.STATUS_READY;
				}
				tiles[row][col] = t;
			}
		}
	}

	public String[] rows() {
		Tile[][] tiles = BubbleApplication.origin_tiles;
		String[] rows = new String[tiles.length];
		for (int row = 0; row < tiles.length; row++) {
			StringBuilder text = new StringBuilder();
			for (Tile t : tiles[row]) {
				text.append(TYPES.charAt(t == null ? 0 : t.type));
			}
			rows[row] = text.toString();
		}
		return rows;
	}

	public int count() {
		int count = 0;
		for (String row : rows()) {
			count += row.replace(".", "").length();
		}
		return count;
	}

	public boolean settled() {
		if (BubbleApplication.origin_tiles == null) {
			return false;
		}
		for (Tile[] row : BubbleApplication.origin_tiles) {
			for (Tile t : row) {
				// A tile still moving, or marked isIntegration, means the board is not yet still.
				if (t != null && (t.status != GameController.STATUS_READY || t.isIntegration)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Runs the paused game's updates a frame at a time until nothing moves. */
	public void settle() {
		// Each update is one 20 ms frame, and the cap of 500 updates limits the wait to 10 s of
		// game time.
		for (int i = 0; i < 500 && !settled(); i++) {
			controller.update(Phone.FRAME_MS / 1000f);
		}
		controller.update(Phone.FRAME_MS / 1000f);
	}

	public float x(int col) {
		// Column centres come from row 0 and row centres from column 0, which assumes a regular
		// grid.
		return BubbleApplication.rects[0][col].exactCenterX();
	}

	public float y(int row) {
		return BubbleApplication.rects[row][0].exactCenterY();
	}

	/** A tap on the paused game, as the game thread hands it on. */
	public boolean click(int row, int col) {
		// Calls the view's tap handler on the test thread and skips the touch path, so it works
		// while the game thread is paused.
		return view.onSingleTapUp(x(col), y(row));
	}

	/** What the game's sound pool has played. */
	public ShadowSoundPool sounds() {
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "soundMgr"), "soundPool");
		return Shadows.shadowOf(pool);
	}

	/** A finger's tap on a cell of the running game. */
	public void tap(int row, int col) {
		phone.tap(x(col), y(row));
	}
}
