/*
 * An ArrayList whose constructor sets only the initial capacity, so a new list is still empty.
 */
package queue;

import java.util.ArrayList;

public class PresizedList extends ArrayList {
    public PresizedList(final int size) {
        super(size);
    }
}
