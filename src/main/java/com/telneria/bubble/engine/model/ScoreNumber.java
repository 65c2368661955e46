package com.telneria.bubble.engine.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.telneria.bubble.resources.Textures;

public class ScoreNumber {

  /**
   * Draws the digits of value from left to right and returns the x position
   * after the last digit.
   */
  public static float drawNumber(int value, float x, float y, Canvas canvas, Paint p) {
    // Splits off the last digit recursively: 305 draws 30 then 5, and 30 draws 3 then 0. Value
    // must be non-negative, since a single digit indexes Textures.scores directly.
    if (value < 10) {
      return _internal_draw_number(value, x, y, canvas, p);
    } else {
      int v = value / 10;
      int vv = value % 10;
      float dx = drawNumber(v, x, y, canvas, p);
      return drawNumber(vv, dx, y, canvas, p);
    }
  }
  
  /**
   * Returns x moved right by this digit's bitmap width, which is where the next digit starts.
   */
  private static float _internal_draw_number(int value, float x, float y, Canvas canvas, Paint p) {
    canvas.drawBitmap(Textures.scores[value], x, y, p);
    return x + Textures.scores[value].getWidth();
  }
  
}
