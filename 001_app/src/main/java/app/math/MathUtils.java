/*
 * Static float math helpers: degree-to-radian conversion, a power-of-two test, random floats from
 * a shared generator, and in-place rotation of point arrays.
 */
package app.math;

import android.util.FloatMath;

import java.util.Random;

public abstract class MathUtils {
    public static final Random RANDOM = new Random(System.nanoTime());

    public static final float toRadians(float degrees) {
        return degrees * 0.017453292f;
    }

    /**
     * num - 1 clears the single set bit of a power of two, e.g. 8 & 7 is 0 while 6 & 5 is 4.
     */
    public static final boolean isPowerOfTwo(int num) {
        return num != 0 && (num & (num - 1)) == 0;
    }

    public static final float randomInRange(float min, float max) {
        return min + RANDOM.nextFloat() * (max - min);
    }

    /**
     * Rotates interleaved x, y pairs about the pivot in place and returns the same array; angle is
     * in degrees. Example: (1, 0) rotated 90 degrees about (0, 0) becomes about (0, 1).
     */
    public static float[] rotatePoints(float[] points, float angle, float pivotX, float pivotY) {
        if (angle != 0.0f) {
            float radians = toRadians(angle);
            float sin = FloatMath.sin(radians);
            float cos = FloatMath.cos(radians);
            for (int i = points.length - 2; i >= 0; i -= 2) {
                float x = points[i];
                int yIndex = i + 1;
                float y = points[yIndex];
                float dx = x - pivotX;
                float dy = y - pivotY;
                points[i] = (cos * dx) - (sin * dy) + pivotX;
                points[yIndex] = (dx * sin) + (dy * cos) + pivotY;
            }
        }
        return points;
    }
}
