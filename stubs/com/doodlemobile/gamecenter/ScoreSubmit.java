// Stand-in for the outside game-center service's score submission: it records the score in the
// stand-in's own leaderboard on this device and answers on the main thread. No server is reached.
package com.doodlemobile.gamecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ScoreSubmit {

	/** Given to onFailed when there is no score to submit. */
	public static final int ERROR_NO_SCORE = 1;

	static final String PREFERENCES = "gamecenter";
	static final String KEY_SCORES = "scores";

	public interface onSubmitScoreListener {
		void onFailed(int errorCode);

		void onSuccess();
	}

	private onSubmitScoreListener listener;

	public void setOnSubmitScoreListener(onSubmitScoreListener listener) {
		this.listener = listener;
	}

	/**
	 * Records a score above 0 and answers after this call returns, so a listener set afterwards
	 * still hears it.
	 */
	public void submit(Context context, final int score) {
		if (score > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			String scores = preferences.getString(KEY_SCORES, "");
			preferences.edit().putString(KEY_SCORES, scores.isEmpty() ? "" + score : scores + "," + score).commit();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (score > 0) {
					listener.onSuccess();
				} else {
					listener.onFailed(ERROR_NO_SCORE);
				}
			}
		});
	}
}
