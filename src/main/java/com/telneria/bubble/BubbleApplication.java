/*
 * Keeps the game's state in static fields, so it outlives any single activity and lasts until the
 * process ends, which is why the tests reset it by hand. onCreate loads the bubble textures once
 * per process.
 */
package com.telneria.bubble;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telneria.bubble.engine.model.Tile;
import com.telneria.bubble.resources.Textures;

import java.util.Stack;

/**
 * The application, holding the state of the game shared by the activity, the game view and the
 * controller.
 */
public class BubbleApplication extends Application {

	public static boolean canContinue = false;
	public static boolean isContinuing = false;
	/** -1 until a game is set up: 0 classic, 1 tap limit, 2 push column. */
	public static int game_mode = -1;
	public static int gameScore;
	public static int showingScore;
	public static int stepsLeft;
	public static int game_status;
	public static boolean tileRemoved;
	public static boolean isGameOver;
	public static long gameOverTime;

	/** Board snapshots and the scores before each clear, for undo. */
	public static Stack<int[][]> history = new Stack<int[][]>();
	public static Stack<Integer> scoreRecord = new Stack<Integer>();

	public static Tile[][] origin_tiles;
	public static RectF origin_clipRect;
	public static Rect[][] rects;
	public static RectF menuRectf;
	public static RectF undoRectf;

	public static float modelTextX;
	public static float tapmaxValueX;
	public static float scoreTextX;
	public static float scoreTextY;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity is created, so the textures are ready
		// before the first screen draws.
		Textures.loadBubbleResources(this);
	}
}
