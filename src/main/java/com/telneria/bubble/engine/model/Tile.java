/*
 * Holds one tile's bitmap, drawing rectangles, position, velocity, type and zoom status fields.
 */
package com.telneria.bubble.engine.model;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

public class Tile {
  public int row;
  public int col;
  public Bitmap bitmap;
  public Rect srcRect;
  public RectF dstRect;
  
  public float x;
  public float y;
  public int type;
  public boolean isIntegration;
  
  
  public int status;
  public static final int ZOOM_STATUS_ZOOM_IN = 1;
  public static final int ZOOM_STATUS_ZOOM_OUT = 2;
  public static final int ZOOM_STATUS_INVISIBLE = 4;
  
  public float vx;
  public float vy;

  /**
   * bmp must be non-null. srcRect spans its full pixel size, dstRect and x, y come from t's
   * bounds, and velocity starts at zero.
   */
  public Tile(Rect t, Bitmap bmp) {
    this.x = t.left;
    this.y = t.top;
    this.bitmap = bmp;
    this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    this.dstRect = new RectF();
    this.dstRect.set(t);
    this.vx = 0f;
    this.vy = 0f;
  }
}
