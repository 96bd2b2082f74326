/*
 * Value wrapper around a list of content entries, compared and hashed by that list, so two
 * contents with equal lists are equal; a null list equals only another null list.
 */
package app.page2;

import java.util.List;

public class PageContents {
    public final List contents;

    public PageContents(List contents) {
        this.contents = contents;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageContents that = (PageContents) o;

        return contents != null ? contents.equals(that.contents) : that.contents == null;
    }

    @Override
    public int hashCode() {
        return contents != null ? contents.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PageContents{" +
                "contents=" + contents +
                '}';
    }
}
