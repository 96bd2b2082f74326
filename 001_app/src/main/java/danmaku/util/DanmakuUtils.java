package danmaku.util;

import android.text.TextUtils;

import master.flame.danmaku.danmaku.model.android.g_2;
import master.flame.danmaku.danmaku.model.android.h_2;

import danmaku.model.AnimationFrame;
import danmaku.model.ManagedCanvas;
import danmaku.model.ResourceManager;

/**
 * Static helpers for drawing, collision checks, ordering and text handling of AnimationFrame
 * items.
 */
public abstract class DanmakuUtils {

    /**
     * Reuses the given cache or creates one when null, and always returns the cache that was used.
     * The manager must also be a ManagedCanvas, or the cast fails.
     */
    public static g_2 drawToCache(
        AnimationFrame frame,
        ResourceManager manager,
        g_2 cache, int color) {
        if (cache == null) {
            cache = new g_2();
        }
        // Frame sizes are rounded up so fractional edges are not cut off; for example, 10.2 x 4.7
        // becomes 11 x 5.
        cache.i(
            (int) Math.ceil(frame.width),
            (int) Math.ceil(frame.height),
            manager.getDensity(), false, color);
        h_2 holder = cache.get();
        // When get() returns null, nothing is drawn, but the cache is still returned.
        if (holder != null) {
            ManagedCanvas canvas = (ManagedCanvas) manager;
            canvas.drawFrame(frame, holder.a, 0.0f, 0.0f, true);
            // The padding values are passed on only under hardware acceleration.
            if (manager.isHardwareAccelerated()) {
                holder.e(
                    manager.getPaddingLeft(),
                    manager.getPaddingTop(),
                    manager.getPaddingRight(),
                    manager.getPaddingBottom());
            }
        }
        return cache;
    }

    /**
     * Frames of different types never cross, and only types 1 and 6 are compared. Both point
     * arrays need at least three entries.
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
        ResourceManager manager, AnimationFrame lhs, AnimationFrame rhs, long atTime) {
        float[] lhsPoint = lhs.getPoints(manager, atTime);
        float[] rhsPoint = rhs.getPoints(manager, atTime);
        // If either frame has no points at that time, they count as not crossing.
        if (lhsPoint == null || rhsPoint == null) {
            return false;
        }
        return isCrossingEdge(lhs.getType(), rhs.getType(), lhsPoint, rhsPoint);
    }

    /**
     * The checks run in order, and the first match decides the result.
     */
    public static boolean isCollidable(
        ResourceManager manager,
        AnimationFrame lhs,
        AnimationFrame rhs,
        long crossingMargin,
        long refTime) {
        int lhsType = lhs.getType();
        if (lhsType != rhs.getType()) {
            return false;
        }
        if (lhs.isLive()) {
            return false;
        }
        long timeShift = rhs.getStartTime() - lhs.getStartTime();
        // If rhs starts no later than lhs, it always counts as collidable.
        if (timeShift <= 0) {
            return true;
        }
        // A start gap at or beyond crossingMargin, or a locked frame on either side, rules out a
        // collision.
        if (Math.abs(timeShift) >= crossingMargin
            || lhs.isLocked() || rhs.isLocked()) {
            return false;
        }
        if (lhsType == 5
            || lhsType == 4) {
            return true;
        } else {
            // Other types are tested at refTime and at the end of lhs. For example, start 1000
            // with duration 4000 gives a second check at 5000.
            return isCrossingAt(manager, lhs, rhs, refTime)
                || isCrossingAt(manager, lhs, rhs, lhs.getStartTime() + lhs.getDuration());
        }
    }

    /**
     * A null frame sorts before any non-null one. Otherwise frames are ordered by time, then by
     * index, and only the sign is returned.
     */
    public static final int compareDanmaku(AnimationFrame lhs, AnimationFrame rhs) {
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
                return lhs.hashCode() - lhs.hashCode();
            }
            return dindex >= 0 ? 1 : -1;
        }
    }

    /**
     * Int multiplication wraps silently on overflow.
     */
    public static int product(int first, int second, int third) {
        return first * second * third;
    }

    public static final boolean isSameText(AnimationFrame lhs, AnimationFrame rhs) {
        if (lhs == rhs) {
            return false;
        }
        CharSequence lhsText = lhs.text;
        CharSequence rhsText = rhs.text;
        // The same reference, or both texts null, counts as the same text.
        if (lhsText == rhsText) {
            return true;
        }
        // A null lhs text with a non-null rhs text counts as different.
        return lhsText != null && lhsText.equals(rhsText);
    }

    /**
     * The text is always stored. Lines are replaced only when splitting gives more than one piece;
     * otherwise the previous lines stay.
     */
    public static void setTextLines(AnimationFrame frame, CharSequence text) {
        frame.text = text;
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (text.toString().contains("/n")) {
            // A limit of -1 keeps trailing empty pieces, so "a/n" gives ["a", ""].
            String[] lines = String.valueOf(frame.text).split("/n", -1);
            if (lines.length > 1) {
                frame.lines = lines;
            }
        }
    }

}
