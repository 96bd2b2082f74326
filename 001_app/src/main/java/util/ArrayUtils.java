/*
 * Inserts an element into a primitive array that holds currentSize used slots. When there is room,
 * later elements shift right in place; otherwise everything is copied into a larger array sized by
 * growSize. Callers must keep the returned array, because it may be a new one.
 */
package util;

public abstract class ArrayUtils {

    public static int growSize(int size) {
        // Small sizes jump to 8, and larger ones double: 0 to 4 give 8, 5 gives 10, and 10 gives
        // 20.
        return size <= 4 ? 8 : size * 2;
    }

    public static int[] insertInt(int[] array, int currentSize, int index, int element) {
        if (currentSize + 1 <= array.length) {
            System.arraycopy(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        // This point is reached only when the array is full, so array.length equals currentSize
        // and the second copy moves the whole tail; index must lie between 0 and currentSize.
        int[] newArray = new int[growSize(currentSize)];
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = element;
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    public static long[] insertLong(long[] array, int currentSize, int index, long element) {
        if (currentSize + 1 <= array.length) {
            System.arraycopy(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        long[] newArray = new long[growSize(currentSize)];
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = element;
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

}
