package master.flame.danmaku.danmaku.model;

/*
 * Stand-in for DanmakuFlameMaster (not served): a displayer that draws items on a canvas of type T.
 */
public abstract class AbsDisplayer<T> implements IDisplayer {

    /** Draws the item with its top left corner at (left, top). */
    public abstract void drawDanmaku(BaseDanmaku danmaku, T canvas, float left, float top, boolean fromWorkerThread);
}
