/*
 * Pairs each wake level with an int code kept in a private field.
 */
package settings;

public enum WakeLevel {
  BRIGHT(26), SCREEN_BRIGHT(10), SCREEN_DIM(6), SCREEN_ON(-1);
  
  private final int level;
  
  private WakeLevel(int level) {
    this.level = level;
  }
}
