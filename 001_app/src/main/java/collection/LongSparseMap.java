package collection;

import android.util.LongSparseArray;

/**
 * Map from long keys to values, kept sorted by key (a LongSparseArray with a few map-style
 * helpers).
 */
public class LongSparseMap<E> extends LongSparseArray<E> {

    public LongSparseMap() {
    }

    public LongSparseMap(int initialCapacity) {
        super(initialCapacity);
    }

    public boolean containsKey(long key) {
        return indexOfKey(key) >= 0;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
