/*
 * Drives GameController through Board fixtures under Robolectric. Each test lays rows, listed top
 * to bottom, onto the lowest board rows, so the last string is row 11. It then taps cells by row
 * and column, lets the animation run with settle, and checks tiles, rows, score and the static
 * state in BubbleApplication against a hand-traced result for each mode.
 */
package com.telneria.bubble.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telneria.bubble.BubbleApplication;
import com.telneria.bubble.Phone;
import com.telneria.bubble.engine.model.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {
	private final Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	/**
	 * Keeps the last count rows, so a count of 2 on 12 rows copies indices 10 and 11.
	 */
	private static String[] bottom(String[] rows, int count) {
		return Arrays.copyOfRange(rows, rows.length - count, rows.length);
	}

	@Test
	public void aTapMarksTheWholeGroupOfItsColourAndNoMore() throws Exception {
		Board board = Board.paused(phone, "btn_classic",
				"b.........",
				"bb.b......",
				"gbgb......");
		// The blue at (11,1) joins (10,1), (10,0) and (9,0). The blues in column 3 stay apart, as
		// (10,2) is empty and (11,2) is green.
		assertEquals(4, board.controller.onClick(11, 1));
		Tile[][] tiles = BubbleApplication.origin_tiles;
		for (int[] cell : new int[][] {{9, 0}, {10, 0}, {10, 1}, {11, 1}}) {
			assertEquals(GameController.STATUS_ZOOM_IN, tiles[cell[0]][cell[1]].status);
		}
		assertEquals(GameController.STATUS_READY, tiles[10][3].status);
		assertEquals(GameController.STATUS_READY, tiles[11][0].status);
	}

	@Test
	public void aLoneBubbleClearsNothingAndScoresNothing() throws Exception {
		Board board = Board.paused(phone, "btn_classic", "g.gbb.....");
		// Both taps hit lone greens with only empty or blue cells beside them, so nothing clears,
		// scores or enters history.
		assertEquals(0, board.controller.onClick(11, 0));
		board.click(11, 2);
		board.settle();
		assertEquals("g.gbb.....", board.rows()[11]);
		assertEquals(0, BubbleApplication.gameScore);
		assertTrue(BubbleApplication.history.isEmpty());
	}

	@Test
	public void aGroupScoresItsSizeCubedPlusTwiceItsSquarePlusThree() throws Exception {
		Board board = Board.paused(phone, "btn_classic", "bbgggrbrbr");
		// A pair gives 8 + 8 + 3 = 19. The second tap comes before any settle and hits the green
		// trio in columns 2 to 4, which gives 27 + 18 + 3 = 48.
		board.click(11, 0);
		assertEquals(19, BubbleApplication.gameScore);
		board.click(11, 3);
		assertEquals(19 + 48, BubbleApplication.gameScore);
	}

	@Test
	public void bubblesAboveFallIntoTheGapsAndATapOnACellLeftEmptyClearsNothing() throws Exception {
		Board board = Board.paused(phone, "btn_classic",
				"gr........",
				"bbgrgrgrgr");
		board.click(11, 0);
		board.settle();
		// The g and r of row 10 drop into row 11 where the blue pair was.
		assertArrayEquals(new String[] {"..........", "grgrgrgrgr"}, bottom(board.rows(), 2));
		assertEquals(0, board.controller.onClick(10, 0));
		assertEquals(1, BubbleApplication.history.size());
		assertEquals(GameController.STATUS_READY, BubbleApplication.origin_tiles[11][0].status);
	}

	@Test
	public void classicClosesAnEmptiedColumnWithTheColumnsBeside() throws Exception {
		Board board = Board.paused(phone, "btn_classic",
				".....b....",
				"grgrgbgrgr");
		board.click(11, 5);
		board.settle();
		// The emptied column 5 closes as columns 0 to 4 shift right by one, which leaves column 0
		// empty while columns 6 to 9 stay put.
		assertArrayEquals(new String[] {"..........", ".grgrggrgr"}, bottom(board.rows(), 2));
	}

	@Test
	public void tapLimitRefillsClearedCellsFromAbove() throws Exception {
		String[] rows = Board.checker();
		rows[5] = "r" + rows[5].substring(1);
		rows[6] = "r" + rows[6].substring(1);
		Board board = Board.paused(phone, "btn_time_limit", rows);
		board.click(6, 0);
		board.settle();
		String[] after = board.rows();
		for (int row = 0; row < after.length; row++) {
			assertEquals(rows[row].substring(1), after[row].substring(1));
			if (row >= 2) {
				// Rows 2 to 6 of column 0 hold what sat two rows higher, so row 6 now holds the
				// old row 4. The refilled rows 0 and 1 go unchecked.
				assertEquals(rows[row < 7 ? row - 2 : row].charAt(0), after[row].charAt(0));
			}
		}
		// 120 = 12 rows x 10 columns, so the board is full again.
		assertEquals(120, board.count());
		assertEquals(49, BubbleApplication.stepsLeft);
	}

	@Test
	public void pushColumnRefillsAnEmptiedColumn() throws Exception {
		Board board = Board.paused(phone, "btn_push_column",
				".....b....",
				"grgrgbgrgr");
		board.click(11, 5);
		board.settle();
		String[] rows = board.rows();
		assertEquals("grgrggrgr", rows[11].substring(1));
		for (String row : rows) {
			assertTrue(row.charAt(0) != '.');
		}
		// Column 0 is refilled in all 12 rows, plus the 9 bubbles left on row 11.
		assertEquals(12 + 9, board.count());
	}

	@Test
	public void theGameEndsOnceNoGroupIsLeft() throws Exception {
		Board board = Board.paused(phone, "btn_classic", Board.twoPairs());
		board.click(0, 0);
		board.settle();
		assertFalse(BubbleApplication.isGameOver);
		board.click(0, 9);
		board.settle();
		assertTrue(BubbleApplication.isGameOver);
	}

	@Test
	public void aGroupTappedWhileTheOneBelowVanishesIsRemovedToo() throws Exception {
		Board board = Board.paused(phone, "btn_classic",
				"g.........",
				"g.........",
				"b.........",
				"bgrgrgrgrg");
		board.click(11, 0);
		board.controller.update(Phone.FRAME_MS / 1000f);
		board.controller.update(Phone.FRAME_MS / 1000f);
		// Two frames into the blue pair's removal, the green pair still sits at rows 8 and 9.
		// Tapping it clears it too, scoring 19 per pair.
		board.click(9, 0);
		board.settle();
		assertArrayEquals(new String[] {"..........", ".grgrgrgrg"}, bottom(board.rows(), 2));
		assertEquals(19 + 19, BubbleApplication.gameScore);
	}
}
