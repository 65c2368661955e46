/*
 * Pairs a Tile with source and destination rectangles, which stay null until assigned from
 * outside.
 */
package com.telneria.bubble.engine;

import android.graphics.Rect;

import com.telneria.bubble.engine.model.Tile;

/**
 * manage the animation of TILES
 */
public class TileAnim {
  
  public Tile tile;
  public Rect srcRect;
  public Rect dstRect;
  
  
  public TileAnim(Tile t) {
    this.tile = t;
  }
  
}
