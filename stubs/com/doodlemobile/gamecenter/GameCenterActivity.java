// Stand-in for the outside game-center service's screen: it shows, as plain text, the profile or
// the leaderboard that the stand-in's ScoreSubmit recorded on this device.
package com.doodlemobile.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doodlemobile.gamecenter.model.GameCenterPrefences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameCenterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameCenterPrefences.isFirstOpen = false;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String classname = getIntent().getStringExtra("classname");
		if (classname != null && classname.endsWith("LeaderBoardActivity")) {
			addText(layout, "Leaderboard");
			String scores = getSharedPreferences(ScoreSubmit.PREFERENCES, MODE_PRIVATE)
					.getString(ScoreSubmit.KEY_SCORES, "");
			List<Integer> list = new ArrayList<Integer>();
			for (String score : scores.split(",")) {
				if (!score.isEmpty()) {
					list.add(Integer.parseInt(score));
				}
			}
			Collections.sort(list, Collections.reverseOrder());
			for (int i = 0; i < list.size(); i++) {
				addText(layout, (i + 1) + ". " + list.get(i));
			}
		} else {
			addText(layout, "Profile");
			addText(layout, "Player on this device");
		}
		setContentView(layout);
	}

	private void addText(LinearLayout layout, String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(24);
		layout.addView(view);
	}
}
