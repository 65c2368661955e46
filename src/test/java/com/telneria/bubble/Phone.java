/*
 * Runs the app under Robolectric as a user would use it. The constructor resets static game state
 * and launches the manifest's launcher activity. Every action is followed by frame(), which
 * advances the main looper 20 ms, keeps a lifecycle stack of started and finished activities, and
 * creates or destroys the game's surface and waits for its next drawn frame. texts(), screen() and
 * shot() read the top window, and play() runs a text script of the same actions.
 */
package com.telneria.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doodlemobile.gamecenter.model.GameCenterPrefences;
import com.telneria.bubble.resources.Textures;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part for the app under Robolectric: it launches the app from the manifest and plays
 * user actions on the top activity's window, moving the clock a frame at a time and giving the
 * game's SurfaceView its surface.
 */
public class Phone {
	/**
	 * One frame's clock step; waitMs and Board.settle move time in these steps.
	 */
	public static final long FRAME_MS = 20;

	/**
	 * The activity back stack, bottom first: frame() pushes started activities and pops finished
	 * ones.
	 */
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * How many toasts frame() has already printed, so each new toast prints only once.
	 */
	private int toastsSeen;

	public Phone() {
		// The app's state is static: set it as a fresh process has it.
		BubbleApplication.canContinue = false;
		BubbleApplication.isContinuing = false;
		BubbleApplication.game_mode = -1;
		BubbleApplication.gameScore = BubbleApplication.showingScore = BubbleApplication.stepsLeft = 0;
		BubbleApplication.game_status = 0;
		BubbleApplication.tileRemoved = BubbleApplication.isGameOver = false;
		BubbleApplication.history.clear();
		BubbleApplication.scoreRecord.clear();
		BubbleApplication.origin_tiles = null;
		BubbleApplication.rects = null;
		BubbleApplication.menuRectf = BubbleApplication.undoRectf = null;
		// Textures.background and the game center's first-open flag are static too, and would
		// otherwise keep an earlier test's values.
		Textures.background = null;
		GameCenterPrefences.isFirstOpen = true;

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		start(launch);
	}

	private void start(Intent intent) {
		try {
			// setup() runs create, start, postCreate and resume and makes the window visible, so
			// the new activity is on screen when this returns.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activities.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + intent.getComponent(), e);
		}
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	public MainActivity main() {
		return (MainActivity) activities.get(0).get();
	}

	/** One frame: the clock moves, then the game thread gets real time to draw. */
	public void frame() {
		// Runnables and delayed messages that fall due within the next 20 ms run here, on the test
		// thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		Activity top = top();
		if (top == null) {
			return;
		}
		Intent started = shadowOf(top).getNextStartedActivity();
		if (started != null) {
			// Pauses the current top, starts the new activity, then stops the old one, which is
			// the order Android uses when one activity opens another.
			ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
			below.pause();
			start(started);
			below.stop();
		} else if (top.isFinishing()) {
			// A finished top is torn down, and the activity below it is restarted and resumed, as
			// when back returns to it.
			activities.remove(activities.size() - 1).pause().stop().destroy();
			if (activities.isEmpty()) {
				System.out.println("app closed");
			} else {
				activities.get(activities.size() - 1).restart().resume();
			}
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		try {
			for (SurfaceView view : surfaces()) {
				SurfaceShadow.Surface surface = surfaceOf(view);
				// A surface exists only while its view is shown and has a size, as in a real
				// window; creating it fires the view's surfaceCreated and surfaceChanged
				// callbacks.
				if (view.isShown() && view.getWidth() > 0 && !surface.isCreated()) {
					surface.create(view.getWidth(), view.getHeight());
				} else if (!view.isShown() && surface.isCreated()) {
					surface.destroy();
				}
				if (view.isShown()) {
					// Blocks for up to 200 ms of real time until the game thread posts one new
					// frame, so a screen read after frame() shows current drawing.
					surface.awaitFrame(surface.frames(), 200);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void waitMs(long ms) {
		// Rounds up to whole frames: 100 ms gives 5 frames and 30 ms gives 2.
		for (long t = 0; t < ms; t += FRAME_MS) {
			frame();
		}
	}

	private List<SurfaceView> surfaces() {
		List<SurfaceView> found = new ArrayList<>();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), SurfaceView.class, found);
		}
		return found;
	}

	private static <T> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, found);
			}
		}
	}

	private static SurfaceShadow.Surface surfaceOf(SurfaceView view) {
		return ((SurfaceShadow) Shadow.extract(view)).getFakeSurfaceHolder();
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now, with no meta state; the top activity
		// dispatches the event to its views.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		top().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger held at x,y for ms; with a name, a shot is taken just before it lifts. */
	public void hold(float x, float y, long ms, String shot) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(ms);
		if (shot != null) {
			shot(shot);
		}
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	/** A finger's tap: down, about 100 ms, up. */
	public void tap(float x, float y) {
		hold(x, y, 100, null);
	}

	public View view(String id) {
		int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
		// getIdentifier returns 0 for an unknown name, and a hidden view counts as absent, so a
		// test never taps something the user cannot see.
		View view = res == 0 ? null : top().findViewById(res);
		if (view == null || !view.isShown()) {
			throw new IllegalArgumentException("no view with id " + id + " on the screen");
		}
		return view;
	}

	public void tap(String id) {
		View view = view(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Taps the view's centre in window coordinates, which are the ones dispatchTouchEvent
		// expects.
		tap(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	public void back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A key press delivers down and then up; the frame afterwards lets any resulting finish or
		// start take effect.
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
	}

	/** The texts that the top window's visible text views and buttons show. */
	public List<String> texts() {
		List<TextView> views = new ArrayList<>();
		collect(top().getWindow().getDecorView(), TextView.class, views);
		List<String> texts = new ArrayList<>();
		for (TextView view : views) {
			// Empty texts are skipped, so a screen without words gives an empty list.
			if (view.isShown() && view.getText().length() > 0) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	/** The top window as a user sees it, the game's surface included where it shows. */
	public Bitmap screen() {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Drawing the decor leaves surfaces blank, so each shown surface's last frame is pasted at
		// its window position.
		decor.draw(canvas);
		for (SurfaceView view : surfaces()) {
			if (view.isShown()) {
				int[] at = new int[2];
				view.getLocationInWindow(at);
				surfaceOf(view).drawFrame(canvas, at[0], at[1]);
			}
		}
		return bitmap;
	}

	public void shot(String name) {
		// The path is relative to the working directory, so under Maven the shot lands in
		// target/screens.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println("shot " + name + ": " + String.join(" | ", texts()));
	}

	/** Plays a script of user actions, one a line; # starts a comment. */
	public void play(File script) throws IOException {
		int number = 0;
		for (String line : Files.readAllLines(script.toPath())) {
			number++;
			// A blank line splits into one empty word and is skipped like a comment.
			String[] word = line.trim().split("\\s+");
			if (word[0].isEmpty() || word[0].startsWith("#")) {
				continue;
			}
			if (activities.isEmpty()) {
				throw new IllegalStateException("line " + number + ": the app is closed");
			}
			System.out.println("> " + line.trim());
			try {
				// The key joins the command with its word count, so each form has its own case:
				// "tap 2" taps a view id, "tap 3" taps at x y, and hold takes an optional shot
				// name.
				switch (word[0] + " " + word.length) {
				case "wait 2":
					waitMs(Long.parseLong(word[1]));
					break;
				case "tap 2":
					tap(word[1]);
					break;
				case "tap 3":
					tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
					break;
				case "hold 4":
				case "hold 5":
					hold(Float.parseFloat(word[1]), Float.parseFloat(word[2]), Long.parseLong(word[3]),
							word.length == 5 ? word[4] : null);
					break;
				case "back 1":
					back();
					break;
				case "shot 2":
					shot(word[1]);
					break;
				default:
					throw new IllegalArgumentException("unknown command");
				}
			} catch (IllegalArgumentException e) {
				// NumberFormatException is an IllegalArgumentException, so a bad number is also
				// reported with its line.
				throw new IllegalArgumentException("line " + number + " '" + line.trim() + "': " + e.getMessage(), e);
			}
		}
	}

	/** Pauses what runs, so that no game thread goes on into the next test. */
	public void close() {
		// Activities are paused but not destroyed, so their state can still be read after close.
		for (ActivityController<? extends Activity> activity : activities) {
			activity.pause();
		}
	}
}
