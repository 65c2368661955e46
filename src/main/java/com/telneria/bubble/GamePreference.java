/*
 * Wraps one private SharedPreferences file that holds a sound flag, which defaults to on, and a
 * best score for each game mode, which defaults to 0. Each setter writes a single key and returns
 * only after it is saved.
 */
package com.telneria.bubble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sound setting and the best score of each mode, kept in SharedPreferences.
 */
public class GamePreference {

	private static final String NAME = "bubble";
	private static final String KEY_SOUND = "sound";
	private static final String KEY_HIGH_SCORE = "high_score";
	private static final String KEY_TIME_LIMIT_HIGH_SCORE = "time_limit_high_score";
	private static final String KEY_PUSH_COLUMN_HIGH_SCORE = "push_column_high_score";

	private SharedPreferences preferences;

	public GamePreference(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public boolean isSoundOn() {
		return preferences.getBoolean(KEY_SOUND, true);
	}

	public void setSoundOn(boolean soundOn) {
		// commit writes synchronously, so the value is already stored when another GamePreference
		// instance or a relaunched app reads it.
		preferences.edit().putBoolean(KEY_SOUND, soundOn).commit();
	}

	public int getHighScore() {
		return preferences.getInt(KEY_HIGH_SCORE, 0);
	}

	public void setHighScore(int score) {
		preferences.edit().putInt(KEY_HIGH_SCORE, score).commit();
	}

	/**
	 * The tap limit mode's best is stored under the time-limit key.
	 */
	public int getTimeLimitHighScore() {
		return preferences.getInt(KEY_TIME_LIMIT_HIGH_SCORE, 0);
	}

	public void setTimeLimitHighScore(int score) {
		preferences.edit().putInt(KEY_TIME_LIMIT_HIGH_SCORE, score).commit();
	}

	public int getPushColumnHighscore() {
		return preferences.getInt(KEY_PUSH_COLUMN_HIGH_SCORE, 0);
	}

	public void setPushColumnHighscore(int score) {
		preferences.edit().putInt(KEY_PUSH_COLUMN_HIGH_SCORE, score).commit();
	}
}
