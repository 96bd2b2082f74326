/*
 * Polygon tests over float arrays whose vertices are read through Grid3.get, with separate x and y
 * offsets and a stride. Two polygons intersect when any edge of one crosses any edge of the other,
 * checked pair by pair with SegmentCrossing. They also intersect when a vertex of one lies inside
 * the other by ray casting, which catches full containment.
 */
package geometry;

import grid.Grid3;

public abstract class PolygonTests extends Cross2D {


    /**
     * Checks every edge pair, so the cost is the product of the two vertex counts. Both polygons'
     * closing edges, from the last vertex back to the first, are tested separately.
     */
    public static boolean polygonsIntersect(
            float[] profScope, int profSize, int profStart, int profOffset, int profStride,
            float[] testBarrier, int brrSize, int brrStart, int brrOffset, int brrStride
    ) {
        for (int i = profSize - 2; i >= 0; i--) {
            // 某条轮廓线段与碰撞线段是否相交
            if (edgeIntersectsPolygon(
                    profScope, profStart, profOffset, profStride, i, i + 1,
                    testBarrier, brrSize, brrStart, brrOffset, brrStride
            )) {
                return true;
            }
        }
        // 最后的一个线段，最后一个点和连接到第一个，不循环也得单独处理
        if (edgeIntersectsPolygon(
                profScope, profStart, profOffset, profStride, profSize - 1, 0,
                testBarrier, brrSize, brrStart, brrOffset, brrStride
        )) {
            return true;
        }
        // 都没有碰，随便取个点还可能都在里头
        if (crossesRay(profScope, profSize, profStart, profOffset, profStride,
                Grid3.get(testBarrier, brrStart, brrStride, 0),
                Grid3.get(testBarrier, brrOffset, brrStride, 0)
        )) {
            return true;
        }
        // The reverse check covers the first polygon lying wholly inside the second.
        if (crossesRay(testBarrier, brrSize, brrStart, brrOffset, brrStride,
                Grid3.get(profScope, profStart, profStride, 0),
                Grid3.get(profScope, profOffset, profStride, 0)
        )) {
            return true;
        }
        return false;
    }

    /**
     * For interleaved arrays x0,y0,x1,y1 and so on: x at offset 0, y at offset 1, stride 2.
     */
    public static boolean polygonsIntersectSimple(float[] profScope, int profSize, float[] testBarrier, int brrSize) {
        return polygonsIntersect(
                profScope, profSize, 0, 1, 2,
                testBarrier, brrSize, 0, 1, 2
        );
    }

    /**
     * Tests the edge from vertex offB to vertex offE against every edge of the barrier polygon,
     * including its closing edge.
     */
    private static boolean edgeIntersectsPolygon(
            float[] profScope, int profStart, int profOffset, int profStride, int offB, int offE,
            float[] testBarrier, int brrSize, int brrStart, int brrOffset, int brrStride
    ) {
        float bx0 = Grid3.get(profScope, profStart, profStride, offB);
        float by0 = Grid3.get(profScope, profOffset, profStride, offB);
        float bx1 = Grid3.get(profScope, profStart, profStride, offE);
        float by1 = Grid3.get(profScope, profOffset, profStride, offE);
        for (int j = brrSize - 2; j >= 0; j--) {
            float ax0 = Grid3.get(testBarrier, brrStart, brrStride, j);
            float ay0 = Grid3.get(testBarrier, brrOffset, brrStride, j);
            float ax1 = Grid3.get(testBarrier, brrStart, brrStride, j + 1);
            float ay1 = Grid3.get(testBarrier, brrOffset, brrStride, j + 1);
            if (SegmentCrossing.segmentsCross(
                    bx0, by0, bx1, by1,
                    ax0, ay0, ax1, ay1
            )) {
                return true;
            }
        }
        float ax0 = Grid3.get(testBarrier, brrStart, brrStride, brrSize - 1);
        float ay0 = Grid3.get(testBarrier, brrOffset, brrStride, brrSize - 1);
        float ax1 = Grid3.get(testBarrier, brrStart, brrStride, 0);
        float ay1 = Grid3.get(testBarrier, brrOffset, brrStride, 0);
        if (SegmentCrossing.segmentsCross(
                bx0, by0, bx1, by1,
                ax0, ay0, ax1, ay1
        )) {
            return true;
        }
        return false;
    }

    /**
     * 判断点是否在多边形内部
     */
    public static boolean pointInside(float[] outline, int n, float px, float py) {
        // Takes an interleaved x,y outline of n vertices.
        return crossesRay(outline, n, 0, 1, 2, px, py);
    }

    /**
     * 计算点是否在多边形内部
     */
    public static boolean crossesRay(
            float[] profScope, int profSize, int profStart, int profOffset, int profStride, float px, float py
    ) {
        // Even-odd rule: each edge crossing the horizontal line through py at an x left of px
        // flips inside. For the square 0,0 2,0 2,2 0,2 and the point 1,1, only the left edge at x
        // 0 flips it, giving true.
        boolean inside = false;
        // j trails i and starts at the last vertex, so the closing edge is included. The straddle
        // test is half-open, with one end strictly below py and the other at or above it. A vertex
        // on the line therefore counts for only one of its edges, and yi never equals yj in the
        // division.
        for (int i = 0, j = profSize - 1; i < profSize; j = i++) {
            float xi = Grid3.get(profScope, profStart, profStride, i);
            float yi = Grid3.get(profScope, profOffset, profStride, i);
            float xj = Grid3.get(profScope, profStart, profStride, j);
            float yj = Grid3.get(profScope, profOffset, profStride, j);

            // 判断边是否与水平射线相交
            if (((yi < py && yj >= py) ||
                    (yj < py && yi >= py)) &&
                    (xi <= px || xj <= px)) {
                    // 交点在点的左侧时翻转内外状态
                inside ^= xi + (py - yi) / (yj - yi) * (xj - xi) < px;
            }
        }
        return inside;
    }

}
