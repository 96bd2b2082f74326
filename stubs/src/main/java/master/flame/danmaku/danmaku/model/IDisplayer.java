package master.flame.danmaku.danmaku.model;

/*
 * Stand-in for DanmakuFlameMaster (not served): the surface items are laid out and drawn on.
 */
public interface IDisplayer {

    int getWidth();

    int getHeight();

    int getDensityDpi();

    boolean isHardwareAccelerated();

    /** The largest drawing cache a single item may use; larger items are split. */
    int getMaximumCacheWidth();

    int getMaximumCacheHeight();
}
