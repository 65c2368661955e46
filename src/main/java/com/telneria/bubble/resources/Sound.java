/*
 * Sound indices run from 0 to NUM_SOUNDS - 1 and index SoundManager's array of loaded samples.
 */
package com.telneria.bubble.resources;

import com.telneria.bubble.engine.model.BubbleTypes;

/**
 * Indices of the game sounds and the mapping from bubble type to sound.
 */
public class Sound {
  public static final int NUM_SOUNDS = 5;
  public static final int SOUND_ONE = 0;
  public static final int SOUND_TWO = 1;
  public static final int SOUND_THREE = 2;
  public static final int SOUND_FOUR = 3;
  public static final int SOUND_FIVE = 4;
  
  /**
   * TYPE_RED maps to SOUND_FIVE, so SOUND_FOUR is never returned here; TYPE_NONE and unknown codes
   * fall back to SOUND_ONE.
   */
  public static int getSoundByType(int type) {
    int sound = SOUND_ONE;
    switch (type) {
      case BubbleTypes.TYPE_BLUE:
        sound = SOUND_ONE;
        break;
      case BubbleTypes.TYPE_GREEN:
        sound = SOUND_TWO;
        break;
      case BubbleTypes.TYPE_ORANGE:
        sound = SOUND_THREE;
        break;
      case BubbleTypes.TYPE_RED:
        sound = SOUND_FIVE;
        break;
    }
    return sound;
  }

}
