package master.flame.danmaku.danmaku.model;

/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry): one comment
 * item on the danmaku timeline. Type 1 scrolls right to left, 4 is fixed at the bottom, 5 fixed at
 * the top. Times are on the view's own timeline, in ms.
 */
public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;

    private final int type;
    /** Start time on the timeline. */
    public long time;
    /** How long the item stays on screen. */
    public long duration;
    public CharSequence text;
    public String[] lines;
    public int textColor;
    public int textShadowColor;
    public float textSize = -1;
    public int borderColor;
    public int padding;
    public byte priority;
    public boolean isLive;
    public int index;
    /** Data the app attaches to the item. */
    public Object obj;
    public Object tag;
    /** Size measured by the cache stuffer; -1 until measured. */
    public float paintWidth = -1;
    public float paintHeight = -1;
    /** Position of the last draw, in view coordinates. */
    public float left;
    public float top;
    /** Set by DanmakuView when the item needs measuring and binding again. */
    public boolean requestRemeasure = true;
    public boolean shown;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isShownAt(long now) {
        return now >= time && now < time + duration;
    }

    public boolean isTimeOut(long now) {
        return now >= time + duration;
    }

    /** The start time (time shifts live items don't apply here). */
    public long getActualTime() {
        return time;
    }

    public long getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    /** Whether the item has been drawn and scrolled out of view. */
    public boolean isOutside() {
        return shown && left + paintWidth < 0;
    }

    /** Whether the item's time is over at its own last drawn time. */
    public boolean isTimeOut() {
        return shown && isTimeOut(lastDrawTime);
    }

    /** Set by the view on each draw. */
    public long lastDrawTime;

    /**
     * The item's rectangle {left, top, right, bottom} on the displayer at the given time: a
     * scrolling item moves from the right edge to past the left one over its duration; a fixed
     * item stays centred. Null outside its time or before it is measured.
     */
    public float[] getRectAtTime(IDisplayer displayer, long atTime) {
        if (paintWidth < 0 || !isShownAt(atTime)) return null;
        float l;
        if (type == TYPE_SCROLL_RL) {
            float progress = (atTime - time) / (float) duration;
            l = displayer.getWidth() - progress * (displayer.getWidth() + paintWidth);
        } else {
            l = (displayer.getWidth() - paintWidth) / 2;
        }
        return new float[]{l, top, l + paintWidth, top + paintHeight};
    }

    public boolean contains(float x, float y) {
        return x >= left && x < left + paintWidth && y >= top && y < top + paintHeight;
    }
}
