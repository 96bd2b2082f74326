/*
 * A FIFO queue kept in an array between head (inclusive) and tail (exclusive). offer calls grow,
 * which acts only when tail reaches the array end: it compacts live elements into freed front
 * slots, or else copies them into a larger array. poll nulls the slot it takes and returns null
 * when the queue is empty.
 */
package queue;

import app.queue.ObjectQueue;
import java.util.Arrays;

public class ArrayQueue implements ObjectQueue {
    protected int head, tail;
    protected Object[] elements;

    public ArrayQueue() {
        this(1);
    }

    public ArrayQueue(final int capacity) {
        this.elements = new Object[capacity];
    }

    private void grow() {
        Object[] tmp = elements;
        int len = tmp.length;

        if (tail == len) {
            if (tail - head == len) {
                // no free space at beginning of the array -> grow
                tmp = new Object[(3 * len >> 1) + 1];
                System.arraycopy(elements, 0, tmp, 0, len);
                elements = tmp;
            } else {
                // free space at beginning of the array -> compact
                compact();
            }
        }
    }

    @Override
    public void offer(Object o) {
        grow();
        elements[tail++] = o;
    }

    public void compact() {
        int queueLen = tail - head;

        if (queueLen == 0) {
            head = tail = 0;
            return;
        }

        System.arraycopy(elements, head, elements, 0, queueLen);

        // clear the stale slots left behind the moved elements
        int clearFrom = Math.max(queueLen, head);
        // With head 3 and tail 5, the two elements move to slots 0 and 1, and slots 3 and 4 are
        // nulled; poll has already nulled slot 2.
        int oldTail = Math.max(clearFrom, tail);
        if (clearFrom < oldTail) {
            Arrays.fill(elements, clearFrom, oldTail, null);
        }
        head = 0;
        tail = queueLen;
    }

    @Override
    public Object poll() {
        if (head == tail) {
            return null;
        }
        final Object result = elements[head];
        elements[head] = null;
        head++;

        if (head == tail) {
            head = tail = 0;
        }
        return result;
    }
}
