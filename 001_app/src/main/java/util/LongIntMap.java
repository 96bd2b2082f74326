/*
 * Maps long keys to int values with two parallel arrays kept sorted by key, so get, put and
 * removeKey binary-search the first size entries. put overwrites the value of an existing key, or
 * inserts at the search's insertion point through ArrayUtils, which may replace both arrays.
 * removeAt shifts the tail left. keyAt, valueAt and removeAt take sorted positions and do not
 * check them against size, and a missing key reads as 0 or a given default.
 */
package util;

public class LongIntMap implements Cloneable {
    private long[] keys;
    private int[] values;
    private int size;

    public LongIntMap() {
        this(10);
    }

    public LongIntMap(int initialCapacity) {
        // A zero capacity shares the empty arrays, and the first put then grows both arrays to 8
        // through growSize.
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_LONGS;
            this.values = ContainerHelpers.EMPTY_INTS;
        } else {
            initialCapacity = idealIntCapacity(initialCapacity);
            this.keys = new long[initialCapacity];
            this.values = new int[initialCapacity];
        }
        this.size = 0;
    }

    /**
     * Returns the smallest 2^i - 12, with i from 4 to 31, that holds arraySize. The default
     * capacity of 10 becomes 80 bytes, rounds up to 116, and gives 116 / 8 = 14 slots.
     */
    private static int computeCapacity(int arraySize) {
        for (int i = 4; i < 32; i++)
            if (arraySize <= (1 << i) - 12)
                return (1 << i) - 12;
        return arraySize;
    }

    public static int idealIntCapacity(int size) {
        return computeCapacity(size * 8) / 8;
    }

    @Override
    public LongIntMap clone() {
        LongIntMap clone = null;
        try {
            clone = (LongIntMap) super.clone();
            // The arrays are copied so that puts on the clone do not write into this map's arrays.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return clone;
    }

    public void removeKey(long key) {
        int keyIndex = ContainerHelpers.binarySearch(keys, size, key);
        if (keyIndex >= 0) removeAt(keyIndex);
    }

    public int get(long key) {
        return get(key, 0);
    }

    public int get(long key, int valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearch(keys, size, key);
        if (i < 0) return valueIfKeyNotFound;
        return values[i];
    }

    public long keyAt(int index) {
        return keys[index];
    }

    public void put(long key, int value) {
        int i = ContainerHelpers.binarySearch(keys, size, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            // ~i recovers the insertion point. With keys {3, 7}, putting 5 ends the search at lo =
            // 1, which returns -2, and ~(-2) = 1 places 5 between them.
            i = ~i;
            keys = ArrayUtils.insertLong(keys, size, i, key);
            values = ArrayUtils.insertInt(values, size, i, value);
            size++;
        }
    }

    public void delete(long key) {
        removeKey(key);
    }

    public void removeAt(int index) {
        // Slots at size and beyond keep stale data, but searches scan only the first size entries.
        System.arraycopy(keys, index + 1, keys, index, size - (index + 1));
        System.arraycopy(values, index + 1, values, index, size - (index + 1));
        size--;
    }

    public int size() {
        return size;
    }

    public int valueAt(int index) {
        return values[index];
    }

    @Override
    public String toString() {
        if (size() <= 0) return "{}";

        // Allows about 28 characters per entry as the initial buffer size.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) buffer.append(", ");

            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');

            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
