/*
 * Replaces SurfaceView's holder under Robolectric with a double-buffered surface. The game thread
 * draws into the back bitmap through lockCanvas, and unlockCanvasAndPost swaps that bitmap to the
 * front and counts the frame. Phone creates and destroys the surface and reads frames through
 * awaitFrame and drawFrame, and the Surface's own monitor guards all buffer state.
 */
package com.telneria.bubble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone window's part for a SurfaceView: a Bitmap-backed surface that the host creates,
 * sizes and destroys, and whose last posted frame it can show.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {

	private final Surface surface = new Surface();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return surface;
	}

	@Override
	public Surface getFakeSurfaceHolder() {
		return surface;
	}

	public static class Surface extends FakeSurfaceHolder {
		private Bitmap back;
		private Bitmap front;
		private int frames;

		public synchronized boolean isCreated() {
			return front != null;
		}

		/** What a window does when the view shows with a size: surfaceCreated, then surfaceChanged. */
		public void create(int width, int height) {
			synchronized (this) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			// Callbacks run outside the lock, so a callback that starts a thread drawing through
			// lockCanvas is not blocked by this call.
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
			emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		}

		public void destroy() {
			// Callbacks run before the buffers are dropped, so a frame still being drawn finishes
			// into a live bitmap; after that, lockCanvas returns null.
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceDestroyed(this);
			}
			synchronized (this) {
				front = back = null;
			}
		}

		@Override
		public synchronized Canvas lockCanvas() {
			return back == null ? null : new Canvas(back);
		}

		/** Shows the drawn frame: the two buffers swap, so a frame is never read half drawn. */
		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (back != null) {
				Bitmap shown = front;
				front = back;
				back = shown;
				frames++;
				notifyAll();
			}
		}

		public synchronized int frames() {
			return frames;
		}

		/** Waits, at most timeoutMs of real time, for a frame after the given count. */
		public synchronized void awaitFrame(int after, long timeoutMs) throws InterruptedException {
			long end = System.currentTimeMillis() + timeoutMs;
			while (frames <= after && front != null && System.currentTimeMillis() < end) {
				// Waits at least 1 ms, since wait(0) would wait without limit; the loop also ends
				// if the surface is destroyed.
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
		}

		public synchronized void drawFrame(Canvas canvas, float left, float top) {
			if (front != null) {
				canvas.drawBitmap(front, left, top, null);
			}
		}
	}
}
