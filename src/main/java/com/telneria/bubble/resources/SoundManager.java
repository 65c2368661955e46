/*
 * Sample ids are kept in an array indexed by the Sound constants. playSound must not run after
 * cleanUp, because cleanUp nulls the pool, the ids and the context.
 */
package com.telneria.bubble.resources;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.telneria.bubble.R;

/**
 * Loads the game sounds into a SoundPool and plays them at the current
 * music stream volume.
 */
public class SoundManager {

  Context context = null;
  private SoundPool soundPool = null;
  private int[] soundIds;

  public SoundManager(Context context) {
    this.context = context;
    // Up to six streams can play at once on the music stream.
    soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
    soundIds = new int[Sound.NUM_SOUNDS];
    
    soundIds[Sound.SOUND_ONE] = soundPool.load(context, R.raw.sound_a, 1);
    soundIds[Sound.SOUND_TWO] = soundPool.load(context, R.raw.sound_b, 1);
    soundIds[Sound.SOUND_THREE] = soundPool.load(context, R.raw.sound_c, 1);
    soundIds[Sound.SOUND_FOUR] = soundPool.load(context, R.raw.sound_d, 1);
    soundIds[Sound.SOUND_FIVE] = soundPool.load(context, R.raw.sound_e, 1);
  }

  public final void playSound(int sound) {
    // Out-of-range indices are ignored. Volume is the music stream's current level over its
    // maximum, e.g. 5 of 15 gives about 0.33 on both channels, played at priority 1 with no loop
    // at normal rate.
    if (sound >= 0 && sound < Sound.NUM_SOUNDS) {
      AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
      float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      float volume = streamVolumeCurrent / streamVolumeMax;
      soundPool.play(soundIds[sound], volume, volume, 1, 0, 1.0f);
    }
  }
  
  public final void cleanUp() {
    soundIds = null;
    context = null;
    soundPool.release();
    soundPool = null;
  }
}
