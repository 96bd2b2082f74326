/*
 * Single-method callback that receives a changed position as a long.
 */
package ashy.earl.player;

/**
 * 定位监听器
 */
public interface PositionListener {
    void onPositionChanged(long Position);
}
