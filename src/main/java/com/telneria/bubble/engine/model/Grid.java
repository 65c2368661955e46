/*
 * Row and column cell coordinate compared by value, so equal cells match as hash keys.
 */
package com.telneria.bubble.engine.model;

public class Grid {
  public int row;
  public int col;
  
  public Grid() {}
  
  public Grid(int r, int c) {
    row = r;
    col = c;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof Grid) {
      Grid g = (Grid)obj;
      equal = row == g.row && col == g.col;
    }
    return equal;
  }

  @Override
  public int hashCode() {
    // For example, row 3, col 7 hashes to 30007.
    return row * 10000 + col;
  }
  
}
