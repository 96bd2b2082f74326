package collection;

import android.util.SparseArray;

/**
 * Values registered under int keys (a type id, a storage type), kept sorted by key.
 */
public class SerializerRegistry<E> extends SparseArray<E> {
}
