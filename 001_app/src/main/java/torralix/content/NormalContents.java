/*
 * Wraps a raw list of torralix content items as a value whose equality and hash follow the list
 * alone, which lets NormalContentSource skip reapplying a list equal to the last one.
 */
package torralix.content;

import java.util.List;
import java.util.Objects;

public class NormalContents {
    public final List items;

    public NormalContents(List items) {
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalContents contents1 = (NormalContents) o;
        return Objects.equals(items, contents1.items);
    }

    @Override
    public int hashCode() {
        return items != null ? items.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "NormalContents{" +
                "contents=" + items +
                '}';
    }
}
