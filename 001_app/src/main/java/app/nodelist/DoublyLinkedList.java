/*
 * Intrusive doubly linked list whose nodes carry their own prev and next links, while the list
 * tracks head, tail and size. Nodes are added at either end, unlinked, or swapped in place without
 * being copied. No method checks whether a node belongs to this list, so callers must pass only
 * nodes they placed in it.
 */
package app.nodelist;

public class DoublyLinkedList {
    private Node head;
    private Node tail;
    private int size;

    public DoublyLinkedList() {
    }

    public void addLast(Node nodeToAdd) {
        // Links are cleared first so a node reused from another list brings no stale neighbours.
        nodeToAdd.prev = nodeToAdd.next = null;
        Node currentTail = this.tail;
        if (currentTail == null) {
            tail = nodeToAdd;
            this.head = nodeToAdd;
            this.size++;
            return;
        }
        // regular insertion
        currentTail.next = nodeToAdd;
        nodeToAdd.prev = currentTail;
        this.tail = nodeToAdd;
        this.size++;
    }

    public void addFirst(Node nodeToAdd) {
        // nodeToAdd's prev is not cleared here, so it must already be null when the node goes in
        // at the head.
        Node localHead = head;
        if (localHead == null) {
            tail = nodeToAdd;
            this.head = nodeToAdd;
            this.size++;
            return;
        }

        localHead.prev = nodeToAdd;
        nodeToAdd.next = localHead;
        this.head = nodeToAdd;
        this.size++;
    }

    public void clear() {
        // Only the list's own references are dropped; the nodes keep their links to each other.
        head = tail = null;
        size = 0;
    }

    /**
     * may by null
     */
    public Node getFirst() {
        return head;
    }

    /**
     * may by null
     */
    public Node getLast() {
        return tail;
    }

    public boolean isEmpty() {
        // Emptiness is read from head rather than size.
        return head == null;
    }

    public void remove(Node node) {
        // The node must be in this list. Removing the only node sets both head and tail to null,
        // and the removed node keeps its own prev and next.
        Node prev = node.prev, next = node.next;
        if (prev == null)
            head = next;
        else
            prev.next = next;
        if (next == null)
            tail = prev;
        else
            next.prev = prev;
        size--;
    }

    /**
     * Size is unchanged because one node takes the other's slot; oldNode keeps its old links.
     */
    public void replace(Node oldNode, Node newNode) {
        Node prev = oldNode.prev, next = oldNode.next;
        newNode.prev = prev;
        newNode.next = next;
        if (prev == null)
            head = newNode;
        else
            prev.next = newNode;
        if (next == null)
            tail = newNode;
        else
            next.prev = newNode;
    }

    /**
     * The links are package-private, so only code in this package can rewire them.
     */
    public static abstract class Node {
        Node prev;
        Node next;

        /**
         * may by null
         */
        public Node getNext() {
            return next;
        }

        /**
         * may by null
         */
        public Node getPrev() {
            return prev;
        }
    }

}
