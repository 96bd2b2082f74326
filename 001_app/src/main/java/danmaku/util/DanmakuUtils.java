/*
 * isCollidable screens two items by type, visibility and start times, then for moving types
 * samples both rectangles at two moments through isCrossingAt and isCrossingEdge. drawToCache
 * renders one item into a reusable DrawingCache through the displayer, and compareDanmaku gives a
 * total order by time, index and hash code.
 */
package danmaku.util;

import android.text.TextUtils;

import android.graphics.Canvas;

import master.flame.danmaku.danmaku.model.AbsDisplayer;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DrawingCache;
import master.flame.danmaku.danmaku.model.android.DrawingCacheHolder;

/**
 * Static helpers for drawing, collision checks, ordering and text handling of danmaku items.
 */
public abstract class DanmakuUtils {

    /**
     * Reuses the given cache or creates one when null, and always returns the cache that was used.
     * The displayer must also be an AbsDisplayer drawing on a Canvas, or the cast fails.
     */
    public static DrawingCache drawToCache(
        BaseDanmaku frame,
        IDisplayer manager,
        DrawingCache cache, int color) {
        if (cache == null) {
            cache = new DrawingCache();
        }
        // The cache size rounds the paint size up, so a paint size of 10.2 by 4.0 builds an 11 by
        // 4 cache.
        cache.build(
            (int) Math.ceil(frame.paintWidth),
            (int) Math.ceil(frame.paintHeight),
            manager.getDensityDpi(), false, color);
        DrawingCacheHolder holder = cache.get();
        if (holder != null) {
            AbsDisplayer<Canvas> canvas = (AbsDisplayer<Canvas>) manager;
            canvas.drawDanmaku(frame, holder.canvas, 0.0f, 0.0f, true);
            // The cache is split to the display's limits only under hardware acceleration.
            if (manager.isHardwareAccelerated()) {
                holder.splitWith(
                    manager.getWidth(),
                    manager.getHeight(),
                    manager.getMaximumCacheWidth(),
                    manager.getMaximumCacheHeight());
            }
        }
        return cache;
    }

    /**
     * Only equal types 1 and 6 can cross; type 1 checks rhs index 0 below lhs index 2, type 6
     * checks rhs index 2 above lhs index 0, and any other type yields false.
     */
    private static boolean isCrossingEdge(
        int lhsType, int rhsType, float[] lhsPoint, float[] rhsPoint) {
        if (lhsType != rhsType) {
            return false;
        }
        if (lhsType == 1) {
            return rhsPoint[0] < lhsPoint[2];
        } else if (lhsType == 6) {
            return rhsPoint[2] > lhsPoint[0];
        } else {
            return false;
        }
    }

    private static boolean isCrossingAt(
        IDisplayer manager, BaseDanmaku lhs, BaseDanmaku rhs, long atTime) {
        float[] lhsPoint = lhs.getRectAtTime(manager, atTime);
        float[] rhsPoint = rhs.getRectAtTime(manager, atTime);
        // A null rectangle at the sampled time counts as no crossing.
        if (lhsPoint == null || rhsPoint == null) {
            return false;
        }
        return isCrossingEdge(lhs.getType(), rhs.getType(), lhsPoint, rhsPoint);
    }

    public static boolean isCollidable(
        IDisplayer manager,
        BaseDanmaku lhs,
        BaseDanmaku rhs,
        long crossingMargin,
        long refTime) {
        int lhsType = lhs.getType();
        if (lhsType != rhs.getType()) {
            return false;
        }
        if (lhs.isOutside()) {
            return false;
        }
        long timeShift = rhs.getActualTime() - lhs.getActualTime();
        // When rhs starts no later than lhs the pair counts as collidable, before any timeout
        // check; lhs at 1000 and rhs at 900 give -100 and true.
        if (timeShift <= 0) {
            return true;
        }
        // A start gap at or beyond crossingMargin, or a timed-out item on either side, rules out a
        // collision.
        if (Math.abs(timeShift) >= crossingMargin
            || lhs.isTimeOut() || rhs.isTimeOut()) {
            return false;
        }
        // With margin 500, lhs at 1000 and rhs at 1300 reach this point; types 5 and 4 then always
        // collide, while others must cross at refTime or at lhs's end time.
        if (lhsType == 5
            || lhsType == 4) {
            return true;
        } else {
            return isCrossingAt(manager, lhs, rhs, refTime)
                || isCrossingAt(manager, lhs, rhs, lhs.getActualTime() + lhs.getDuration());
        }
    }

    public static final int compareDanmaku(BaseDanmaku lhs, BaseDanmaku rhs) {
        // Nulls sort first; otherwise earlier time, then lower index, then lower hash code comes
        // first, and equal hash codes give 0 even for distinct items.
        if (lhs == rhs) {
            return 0;
        } else if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        }
        long lhsTime = lhs.getTime();
        long rhsTime = rhs.getTime();
        long dtime = lhsTime - rhsTime;
        if (dtime > 0) {
            return 1;
        } else if (dtime < 0) {
            return -1;
        } else {
            int dindex = lhs.index - rhs.index;
            if (dindex == 0) {
                return Integer.compare(lhs.hashCode(), rhs.hashCode());
            }
            return dindex >= 0 ? 1 : -1;
        }
    }

    public static int product(int first, int second, int third) {
        // Plain int multiplication that wraps on overflow.
        return first * second * third;
    }

    public static final boolean isSameText(BaseDanmaku lhs, BaseDanmaku rhs) {
        // The same instance counts as not the same text, while two null texts on distinct items
        // count as the same.
        if (lhs == rhs) {
            return false;
        }
        CharSequence lhsText = lhs.text;
        CharSequence rhsText = rhs.text;
        if (lhsText == rhsText) {
            return true;
        }
        return lhsText != null && lhsText.equals(rhsText);
    }

    public static void setTextLines(BaseDanmaku frame, CharSequence text) {
        frame.text = text;
        // Empty or null text is still stored but leaves lines as they were.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Splits on the two-character sequence slash-n, not a newline; limit -1 keeps empty
        // pieces, so "a/nb/n" gives a, b and an empty line. Text without that sequence leaves
        // lines untouched.
        if (text.toString().contains("/n")) {
            String[] lines = String.valueOf(frame.text).split("/n", -1);
            if (lines.length > 1) {
                frame.lines = lines;
            }
        }
    }

}
