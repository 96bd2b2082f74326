/*
 * Keeps an ordered list of distinct non-null observers and iterates over a copy taken when the
 * iterator is created. Observers can therefore be added or removed during a notification without
 * disturbing it. The copy's array is cleared after iteration and kept for the next iterator to
 * reuse.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;

public class ObserverList<T> implements Iterable<T> {

    private ArrayList list;
    private Object[] snapshot;

    public ObserverList() {
        super();
        list = new ArrayList();
    }

    /**
     * Rejects null and any value already present by equals, returning false; insert checks the
     * same way, so the list never holds duplicates.
     */
    public boolean add(Object value) {
        if ((value != null) && (!list.contains(value))) {
            list.add(value);
            return true;
        }
        return false;
    }

    public boolean insert(int index, Object value) {
        if ((value != null) && (!list.contains(value))) {
            list.add(index, value);
            return true;
        }
        return false;
    }

    public void compact() {
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return new ObserverListIterator(this);
    }

    /**
     * Removes the first equal element and reports whether one was found.
     */
    public boolean remove(Object value) {
        if (value == null)
            return false;
        int index = list.indexOf(value);
        if (index < 0) {
            return false;
        }
        list.remove(index);
        return true;
    }

    public int size() {
        return list.size();
    }

    // Iterates over a snapshot of the list; the snapshot array is handed back to the owner for reuse.
    private final class ObserverListIterator implements Iterator {

        private final int size;
        private final Object[] snapshot;
        private int index;
        private boolean active = true;
        private final ObserverList owner;

        /**
         * Takes the owner's spare array when it is large enough and leaves the owner without one,
         * so a nested iteration allocates its own array instead of sharing.
         */
        ObserverListIterator(ObserverList observerList) {
            super();
            this.owner = observerList;
            this.size = observerList.size();
            if (observerList.snapshot != null && observerList.snapshot.length >= size) {
                snapshot = observerList.snapshot;
                observerList.snapshot = null;
            } else {
                this.snapshot = new Object[size];
            }
            observerList.list.toArray(this.snapshot);
        }

        /**
         * Runs once, when iteration ends. It nulls the used slots so the copy keeps no observers
         * alive, and returns the array to the owner if the owner has no spare.
         */
        private void release() {
            if (this.active) {
                this.index = 0;
                this.active = false;
                int length = size;
                for (int i = 0; i < length; i++) {
                    this.snapshot[i] = null;
                }
                if (this.owner.snapshot == null) {
                    this.owner.snapshot = this.snapshot;
                }
            }
        }

        public boolean hasNext() {
            boolean result = this.active && (this.index < this.size);

            if (!result) {
                this.release();
            }
            return result;
        }

        /**
         * Release also happens on the last element, so an iterator read to the end frees its array
         * even without a final hasNext call.
         */
        public Object next() {
            Object result = this.snapshot[this.index];
            ++this.index;

            if (this.index >= this.size) {
                this.release();
            }
            return result;
        }
    }
}
