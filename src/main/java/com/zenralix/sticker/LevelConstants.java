/*
 * Holds three boxed Integer level values, zero through two.
 */
package com.zenralix.sticker;

public class LevelConstants {
  public static final Integer LEVEL_ZERO = 0;
  public static final Integer LEVEL_ONE = 1;
  public static final Integer LEVEL_TWO = 2;
}
