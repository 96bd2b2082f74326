/*
 * Decides whether two segments intersect, counting touching and collinear overlaps.
 */
package geometry;

public abstract class SegmentCrossing extends PolygonTests {


    /**
     * Proper and touching crossings need both straddle products at or below zero. When all four
     * cross values are zero, overlap is judged on coordinate ranges; for example a 0,0-2,0 and b
     * 3,0-4,0 fail because 2 >= 3 is false.
     */
    public static boolean segmentsCross(
            float ax0, float ay0, float ax1, float ay1,
            float bx0, float by0, float bx1, float by1
    ) {
        // 先判 b 端点跨过 a 线段？
        float aTemp = Cross2D.cross(ax0, ay0, ax1, ay1, bx0, by0);
        float bTemp = Cross2D.cross(ax0, ay0, ax1, ay1, bx1, by1);
        if (aTemp * bTemp <= 0) {
            // b 的两端在 a 线段两侧（或在线上），还要判断 a 的两端是否在 b 线段两侧
            float cTemp = Cross2D.cross(bx0, by0, bx1, by1, ax0, ay0);
            float dTemp = Cross2D.cross(bx0, by0, bx1, by1, ax1, ay1);
            if (aTemp == 0 && bTemp == 0 && cTemp == 0 && dTemp == 0) {
                // 共线：投影区间必须重叠
                return Math.max(ax0, ax1) >= Math.min(bx0, bx1) && Math.max(bx0, bx1) >= Math.min(ax0, ax1)
                        && Math.max(ay0, ay1) >= Math.min(by0, by1) && Math.max(by0, by1) >= Math.min(ay0, ay1);
            }
            return cTemp * dTemp <= 0;
        }
        return false;
    }

}
