/*
 * Sorts the range from start up to, but not including, end in place by insertion, using the given
 * comparator.
 */
package app.sort;

import java.util.Comparator;
import java.util.List;

/**
 * 插入排序
 */
public abstract class InsertionSorter extends Sorter {

    @Override
    public void sort(List data, int start, int end, Comparator comparator) {
        for (int i = start + 1; i < end; i++) {
            Object tmp = data.get(i);
            Object cmp = data.get(i - 1);
            // Only a strictly smaller element moves, so equal elements keep their order; for
            // example, 3,1,2 becomes 1,3,2 and then 1,2,3.
            if (comparator.compare(tmp, cmp) < 0) {
                // shift larger elements backward
                int j = i;
                do {
                    data.set(j--, cmp);
                } while (j > start && comparator.compare(tmp, (cmp = data.get(j - 1))) < 0);
                // put tmp in
                data.set(j, tmp);
            }
        }
    }
}
