/*
 * Tests points and rotated bounds against a box by filling its four corners into scratch arrays
 * and handing them to the polygon tests of PolygonTests.
 */
package geometry;

import shape.Polygon;
import scene.Box;
import layout.Bounds;
import app.math.MathUtils;

public abstract class BoxCollision extends PolygonTests {


    /**
     * Shares a static scratch array, so calls must not run on several threads at once.
     */
    public static boolean containsPoint(Box box, float x, float y) {
        float[] scope = cornerBuffer;
        fillBoxCorners(box, scope);
        return pointInside(scope, 4, x, y);
    }

    private static final float[] cornerBuffer = new float[8];

    /**
     * Corners go top-left, top-right, bottom-right, bottom-left as x,y pairs before the polygon
     * maps them; x 10, y 20, w 30, h 40 gives 10,20 40,20 40,60 10,60.
     */
    public static void fillRect(float x, float y, float w, float h, Polygon polygon, float[] arr) {
        float r = x + w;
        float b = y + h;
        arr[0] = x;
        arr[1] = y;
        arr[2] = r;
        arr[3] = y;
        arr[4] = r;
        arr[5] = b;
        arr[6] = x;
        arr[7] = b;
        polygon.mapPoints(arr);
    }

    /**
     * Uses the same corner order, rotated by the bounds' rotation around its origin.
     */
    private static void fillBounds(Bounds bounds, float[] arr) {
        arr[0] = bounds.getLeft();
        arr[1] = bounds.getTop();
        arr[2] = bounds.getRight();
        arr[3] = bounds.getTop();
        arr[4] = bounds.getRight();
        arr[5] = bounds.getBottom();
        arr[6] = bounds.getLeft();
        arr[7] = bounds.getBottom();
        MathUtils.rotatePoints(arr, bounds.getRotation(), bounds.getOriginX(), bounds.getOriginY());
    }

    public static void fillBoxCorners(Box box, float[] arr) {
        fillRect(0, 0, box.getWidth(), box.getHeight(), box.getPolygon(), arr);
    }

    private static final float[] cornerBufferB = new float[8];
    private static final float[] cornerBufferC = new float[8];

    public static boolean intersectsBox(Bounds bounds, Box box) {
        float[] boundsCorners = cornerBufferB, boxCorners = cornerBufferC;
        fillBounds(bounds, boundsCorners);
        fillBoxCorners(box, boxCorners);
        return polygonsIntersectSimple(boundsCorners, 4, boxCorners,4);
    }
}
