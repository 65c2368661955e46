/*
 * Defines the bubble type codes, a random picker and the colour for each type.
 */
package com.telneria.bubble.engine.model;

import android.graphics.Color;

import java.util.Random;

public class BubbleTypes {
  public static final int TYPE_NONE = 0;
  public static final int TYPE_BLUE = 1;
  public static final int TYPE_GREEN = 2;
  public static final int TYPE_ORANGE = 3;
  public static final int TYPE_RED = 4;
  
  /**
   * nextInt(4) yields 0 to 3, so the result is 1 to 4 with equal odds and is never TYPE_NONE.
   */
  public static int randomType(Random ran) {
    return ran.nextInt(4) + 1;
  }
  
  /**
   * TYPE_NONE and unknown codes keep the white default.
   */
  public static int getBubbleColor(int type) {
    int color = Color.WHITE;
    switch (type) {
      case TYPE_BLUE:
        color = 0xff005dad;
        break;
      case TYPE_GREEN:
        color = 0xff22ac39;
        break;
      case TYPE_ORANGE:
        color = 0xfffff100;
        break;
      case TYPE_RED:
        color = 0xffe7290f;
        break;
      default:
        break;
    }
    return color;
  }
}
