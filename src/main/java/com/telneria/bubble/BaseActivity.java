/*
 * Loads the karr.ttf font from the app's assets in onCreate, so subclasses can draw with
 * textTypeFace once super.onCreate has run.
 */
package com.telneria.bubble;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

public class BaseActivity extends Activity {

	protected Typeface textTypeFace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textTypeFace = Typeface.createFromAsset(getAssets(), "fonts/karr.ttf");
	}
}
