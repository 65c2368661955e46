/*
 * Holds the game's bitmaps in static fields shared by the whole process. loadBubbleResources
 * decodes every image from drawables and clears the four scaled flags. Each scale method then
 * swaps its bitmaps for resized copies, once until the next load, and the getters map a bubble
 * type to its array slot. recyleBitmaps frees everything and nulls the arrays, which nothing here
 * recreates, so loading, scaling or getting bubbles afterwards would throw NullPointerException.
 */
package com.telneria.bubble.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import com.telneria.bubble.R;
import com.telneria.bubble.engine.model.BubbleTypes;

public class Textures {
  /**
   * Slots 0 to 3 hold blue, green, orange and red, matching the order of both resource arrays and
   * of the getter switches.
   */
  private static Bitmap[] bubbles = new Bitmap[4];
  private static Bitmap[] bubble_lights = new Bitmap[4];

  /**
   * Indexed by digit value; ScoreNumber draws each digit with the bitmap at its index.
   */
  public static Bitmap[] scores = new Bitmap[10];
  
  /**
   * Not loaded here; recyleBitmaps only frees it.
   */
  public static Bitmap background;
  /**
   * Overlaid on every bubble when the bubbles are scaled, and kept afterwards.
   */
  private static Bitmap shader;
  
  public static Bitmap word_tap_max;
  public static Bitmap word_classic;
  public static Bitmap word_push_column;
  
  public static Bitmap menu_halo;
  
  private static final int[] ball_resources = new int[] {
    R.drawable.ball_blue,
    R.drawable.ball_green,
    R.drawable.ball_yellow, 
    R.drawable.ball_red,        
  };

  private static final int[] bubble_light_resources = new int[] {
    R.drawable.bubble_light_blue,
    R.drawable.bubble_light_green,
    R.drawable.bubble_light_orange,
    R.drawable.bubble_light_red,
  };
  
  private static final int[] score_number_resources = new int[] {
      R.drawable.num0,
      R.drawable.num1,
      R.drawable.num2,
      R.drawable.num3,
      R.drawable.num4,
      R.drawable.num5,
      R.drawable.num6,
      R.drawable.num7,
      R.drawable.num8,
      R.drawable.num9,
  };
  
  /**
   * Each flag stops its scale method from resizing bitmaps that are already scaled, which for the
   * factor-based methods would compound the factor; loadBubbleResources resets them.
   */
  private static boolean bubbleScaled = false;
  private static boolean bubbleLightScaled = false;
  private static boolean wordScaled = false;
  private static boolean numberScaled = false;
  
  public static void loadBubbleResources(final Context context) {
    bubbleScaled = false;
    bubbleLightScaled = false;
    numberScaled = false;
    wordScaled = false;
    
    final BitmapFactory.Options opts = new BitmapFactory.Options();
    // RGB_565 keeps no alpha channel, and dithering softens its banding. inScaled false decodes at
    // the file's own pixel size and ignores screen density, so the scale methods start from raw
    // sizes.
    opts.inPreferredConfig = Bitmap.Config.RGB_565;
    opts.inScaled = false;
    opts.inDither = true;
    final Resources resources = context.getResources();
    
    Bitmap bmp = null;
    for (int i = 0; i < bubbles.length; i++) {
      bmp = bubbles[i];
      // Old bitmaps are recycled before being replaced to free their pixel memory; the isRecycled
      // check avoids recycling twice.
      if (bmp != null && !bmp.isRecycled()) {
        bmp.recycle();
      }
      bubbles[i] = BitmapFactory.decodeResource(resources, ball_resources[i], opts);
    }
    
    for (int i = 0; i < bubble_lights.length; i++) {
      bmp = bubble_lights[i];
      if (bmp != null && !bmp.isRecycled()) {
        bmp.recycle();
      }
      bubble_lights[i] = BitmapFactory.decodeResource(resources, bubble_light_resources[i], opts);
    }
    
    for (int i = 0; i < scores.length; i++) {
      bmp = scores[i];
      if (bmp != null && !bmp.isRecycled()) {
        bmp.recycle();
      }
      scores[i] = BitmapFactory.decodeResource(resources, score_number_resources[i], opts);
    }
    
    shader = BitmapFactory.decodeResource(resources, R.drawable.ball_shader, opts);
    menu_halo = BitmapFactory.decodeResource(resources, R.drawable.menu_halo, opts);
    
    word_tap_max = BitmapFactory.decodeResource(resources, R.drawable.tapmax, opts);
    word_classic = BitmapFactory.decodeResource(resources, R.drawable.classic, opts);
    word_push_column = BitmapFactory.decodeResource(resources, R.drawable.push_column, opts);
  }
  
  /**
   * Each bubble is redrawn into a new ARGB_8888 w by h bitmap through a scale matrix, e.g. a 64 by
   * 64 source at w = h = 96 gives factor 1.5. The shader uses the bubble's matrix, so it lines up
   * only when it has the bubble's pixel size. The original is recycled once its slot holds the
   * copy.
   */
  public static void scaledBubbleResources(int w, int h) {
    if (!bubbleScaled) {
      Paint paint = new Paint();
      paint.setDither(true);
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      Matrix matrix = new Matrix();
      
      for (int i = 0; i < bubbles.length; i++) {
        Bitmap bmp = bubbles[i];
        Canvas canvas = new Canvas();
        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(temp);
        
        // draw the bubble scaled to w x h with the shader overlay on top
        matrix.setScale(w * 1f / bmp.getWidth(), h * 1f / bmp.getHeight());
        canvas.drawBitmap(bmp, matrix, paint);
        canvas.drawBitmap(shader, matrix, paint);
        
        bubbles[i] = temp;
        bmp.recycle();
      }
      bubbleScaled = true;
    }
  }
  
  /**
   * Same as scaledBubbleResources, without the shader overlay.
   */
  public static void scaleBubbleLightResources(int w, int h) {
    if (!bubbleLightScaled) {
      Paint paint = new Paint();
      paint.setDither(true);
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      Matrix matrix = new Matrix();
      
      for (int i = 0; i < bubble_lights.length; i++) {
        Bitmap bmp = bubble_lights[i];
        Canvas canvas = new Canvas();
        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(temp);
        
        matrix.setScale(w * 1f / bmp.getWidth(), h * 1f / bmp.getHeight());
        canvas.drawBitmap(bmp, matrix, paint);
        
        bubble_lights[i] = temp;
        bmp.recycle();
      }
      bubbleLightScaled = true;
    }
  }
  
  /**
   * Factors multiply the current size and the result is truncated, e.g. a 40 by 60 digit at 1.5
   * becomes 60 by 90. Originals are recycled only below Jelly Bean; on later versions the dropped
   * reference is left to the garbage collector.
   */
  public static void scaleScoreNumberResources(float dx, float dy) {
    if (!numberScaled) {
      for (int i = 0; i < scores.length; i++) {
        Bitmap bmp = scores[i];
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * dx), (int)(bmp.getHeight() * dy), true);
        scores[i] = scaled;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          bmp.recycle();
        }
      }
      numberScaled = true;
    }
  }
  
  /**
   * Resizes the three word bitmaps by the same factor rules as the digits, replacing each field in
   * turn.
   */
  public static void scaleWordResources(float dx, float dy) {
    if (!wordScaled) {
      Bitmap dst = Bitmap.createScaledBitmap(word_classic, (int)(word_classic.getWidth() * dx),
          (int)(word_classic.getHeight() * dy), true);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        word_classic.recycle();
      }
      word_classic = dst;
      
      dst = Bitmap.createScaledBitmap(word_tap_max, (int)(word_tap_max.getWidth() * dx),
          (int)(word_tap_max.getHeight() * dy), true);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        word_tap_max.recycle();
      }
      word_tap_max = dst;
      
      dst = Bitmap.createScaledBitmap(word_push_column, (int)(word_push_column.getWidth() * dx),
          (int)(word_push_column.getHeight() * dy), true);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        word_push_column.recycle();
      }
      word_push_column = dst;
      
      wordScaled = true;
    }
  }
  
  /**
   * Types 1 to 4 map to slots 0 to 3; TYPE_NONE and other codes return null, which callers must
   * handle.
   */
  public static Bitmap getBubbleBitmap(int type) {
    Bitmap bitmap = null;
    switch(type) {
      case BubbleTypes.TYPE_BLUE:
        bitmap = bubbles[0];
        break;
      case BubbleTypes.TYPE_GREEN:
        bitmap = bubbles[1];
        break;
      case BubbleTypes.TYPE_ORANGE:
        bitmap = bubbles[2];
        break;
      case BubbleTypes.TYPE_RED:
        bitmap = bubbles[3];
        break;
    }
    return bitmap;
  }
  
  /**
   * Same mapping as getBubbleBitmap, applied to the light bitmaps.
   */
  public static Bitmap getBubbleLightBitmap(int type) {
    Bitmap bitmap = null;
    switch(type) {
      case BubbleTypes.TYPE_BLUE:
        bitmap = bubble_lights[0];
        break;
      case BubbleTypes.TYPE_GREEN:
        bitmap = bubble_lights[1];
        break;
      case BubbleTypes.TYPE_ORANGE:
        bitmap = bubble_lights[2];
        break;
      case BubbleTypes.TYPE_RED:
        bitmap = bubble_lights[3];
        break;
    }
    return bitmap;
  }
  
  
  /**
   * Arrays are emptied and set to null. Single bitmaps are recycled and nulled only when present
   * and not yet recycled.
   */
  public static void recyleBitmaps() {
    for (int i = 0; i < bubbles.length; i++) {
      Bitmap bmp = bubbles[i];
      if (bmp != null && !bmp.isRecycled()) {
        bmp.recycle();
      }
      bubbles[i] = null;
    }
    bubbles = null;
    
    for (int i = 0; i < bubble_lights.length; i++) {
      Bitmap bmp = bubble_lights[i];
      if (bmp != null && !bmp.isRecycled()) {
        bmp.recycle();
      }
      bubble_lights[i] = null;
    }
    bubble_lights = null;
    
    for (int i = 0; i < scores.length; i++) {
      Bitmap bmp = scores[i];
      if (bmp != null && !bmp.isRecycled()) {
        bmp.recycle();
      }
      scores[i] = null;
    }
    scores = null;
    
    if (menu_halo != null && !menu_halo.isRecycled()) {
      menu_halo.recycle();
      menu_halo = null;
    }
    
    if (shader != null && !shader.isRecycled()) {
      shader.recycle();
      shader = null;
    }
    
    if (background != null && !background.isRecycled()) {
      background.recycle();
      background = null;
    }
    
    if (word_tap_max != null && !word_tap_max.isRecycled()) {
      word_tap_max.recycle();
      word_tap_max = null;
    }
    
    if (word_classic != null && !word_classic.isRecycled()) {
      word_classic.recycle();
      word_classic = null;
    }
    
    if (word_push_column != null && !word_push_column.isRecycled()) {
      word_push_column.recycle();
      word_push_column = null;
    }
  }
}
