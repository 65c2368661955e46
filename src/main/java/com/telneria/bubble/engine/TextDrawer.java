/*
 * Animates score numbers: addScore queues a message that takes the velocity last given to
 * setVelocity, update moves messages by velocity times delta and drops faded ones, and draw paints
 * them through ScoreNumber.drawNumber, dimming each by a tenth per draw. A single reusable held
 * score follows a long press until released and is drawn on top at full opacity.
 */
package com.telneria.bubble.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.telneria.bubble.engine.model.ScoreNumber;

import java.util.ArrayList;

public class TextDrawer {
  private Paint paint;
  private ArrayList<ScoreMessage> scores;
  
  public boolean longClickScoreShowing;
  private ScoreMessage longClickScore;
  /**
   * Copied into each new message at addScore, so later changes leave existing messages unaffected.
   */
  private float velocityX;
  private float velocityY;
  
  private static class ScoreMessage {
    int value;
    float x;
    float y;
    float vx;
    float vy;
    int alpha;
    int type;
  }
  
  public TextDrawer(Typeface tf) {
    paint = new Paint();
    paint.setAntiAlias(true);
    scores = new ArrayList<ScoreMessage>();
    longClickScore = new ScoreMessage();
  }

  public void setVelocity(float vx, float vy) {
    this.velocityX = vx;
    this.velocityY = vy;
  }
  
  /**
   * After removing the first message below alpha 10 the loop stops, so each call drops at most one
   * message and skips moving the ones after it.
   */
  public void update(float delta) {
    int size = scores.size();
    for (int i = 0; i < size; i++) {
      ScoreMessage m = scores.get(i);
      if (m.alpha < 10) {
        scores.remove(i);
        break;
      }
      m.x += m.vx * delta;
      m.y += m.vy * delta;
    }
  }
  
  public void addScore(float x, float y, int score, int type) {
    ScoreMessage m = new ScoreMessage();
    m.x = x;
    m.y = y;
    m.vx = velocityX;
    m.vy = velocityY;
    m.value = score;
    m.type = type;
    m.alpha = 255;
    scores.add(m);
  }
  
  public void addLongClickScore(float x, float y, int score, int type) {
    longClickScore.x = x;
    longClickScore.y = y;
    longClickScore.value = score;
    longClickScore.type = type;
    longClickScoreShowing = true;
  }
  
  public void moveLongClick(float x, float y) {
    if (longClickScoreShowing) {
      longClickScore.x = x;
      longClickScore.y = y;
    }
  }
  
  public void releaseLongClick() {
    longClickScoreShowing = false;
  }
  
  public void draw(Canvas c) {
    if (scores.size() > 0) {
      int size = scores.size();
      for (int i = 0; i < size; i++) {
        ScoreMessage m = scores.get(i);
        draw(c, m);
      }
    }
    // Drawn after the list, so the held score sits on top, and opaque while it shows.
    if (longClickScoreShowing) {
      longClickScore.alpha = 255;
      draw(c, longClickScore);
    }
  }
  
  /**
   * With truncation, alpha falls 255, 229, 206, 185 and so on, reaching 9 on the 28th draw; after
   * that, update can remove the message.
   */
  private void draw(Canvas canvas, ScoreMessage sm) {
    paint.setAlpha(sm.alpha);
    ScoreNumber.drawNumber(sm.value, sm.x, sm.y, canvas, paint);
    // fade out a little on every frame
    sm.alpha = (int)(sm.alpha * 0.9f);
  }
  
}
