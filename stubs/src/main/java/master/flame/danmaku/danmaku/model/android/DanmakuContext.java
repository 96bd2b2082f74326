package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for DanmakuFlameMaster (not served): the display settings a DanmakuView draws with.
 * Setters return this so they chain.
 */
public class DanmakuContext {
    public static final int DANMAKU_STYLE_NONE = 0;
    public static final int DANMAKU_STYLE_SHADOW = 1;
    public static final int DANMAKU_STYLE_STROKEN = 2;

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory(this);

    public int danmakuStyle = DANMAKU_STYLE_SHADOW;
    public float styleValue = 1f;
    public boolean danmakuBold;
    public boolean duplicateMergingEnabled;
    public float scrollSpeedFactor = 1f;
    public float scaleTextSize = 1f;
    public BaseCacheStuffer cacheStuffer;
    public BaseCacheStuffer.Proxy cacheStufferProxy;
    /** Most lines per item type; a type not listed has no limit. */
    public final Map<Integer, Integer> maximumLines = new HashMap<>();
    /** Item types that must not overlap on one line. */
    public final Map<Integer, Boolean> overlappingPrevented = new HashMap<>();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        if (values.length > 0) styleValue = values[0];
        return this;
    }

    public DanmakuContext setDanmakuBold(boolean bold) {
        danmakuBold = bold;
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMergingEnabled = enabled;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setCacheStuffer(BaseCacheStuffer stuffer, BaseCacheStuffer.Proxy proxy) {
        cacheStuffer = stuffer;
        cacheStufferProxy = proxy;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> lines) {
        maximumLines.clear();
        if (lines != null) maximumLines.putAll(lines);
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> types) {
        overlappingPrevented.clear();
        if (types != null) overlappingPrevented.putAll(types);
        return this;
    }
}
