package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/*
 * Stand-in for DanmakuFlameMaster (not served): makes items of a type with the duration the
 * context's scroll speed gives (3800 ms times the factor for scrolling items, 3800 ms for fixed
 * ones). Unknown types give null.
 */
public class DanmakuFactory {
    public static final long BASE_DURATION = 3800;

    private final DanmakuContext context;
    private int nextIndex;

    DanmakuFactory(DanmakuContext context) {
        this.context = context;
    }

    public BaseDanmaku createDanmaku(int type) {
        BaseDanmaku item;
        switch (type) {
            case BaseDanmaku.TYPE_SCROLL_RL:
                item = new BaseDanmaku(type);
                item.duration = (long) (BASE_DURATION * context.scrollSpeedFactor);
                break;
            case BaseDanmaku.TYPE_FIX_BOTTOM:
            case BaseDanmaku.TYPE_FIX_TOP:
                item = new BaseDanmaku(type);
                item.duration = BASE_DURATION;
                break;
            default:
                return null;
        }
        item.index = nextIndex++;
        return item;
    }
}
