package app.sort;

import java.util.Comparator;
import java.util.List;

/**
 * 排序器. 可选用不同的排序算法
 */
public abstract class Sorter {

    /**
     * 排序
     * <p>经过排序后的数据按比较器升序放在 {@link List} 中</p>
     * @param data 待排序的数据
     * @param comparator 排序比较器
     */
    public final void sort(List data, Comparator comparator) {
        // Covers the whole list as the half-open range [0, size), so an empty list sorts nothing.
        sort(data, 0, data.size(), comparator);
    }

    /**
     * 排序. 子类应该实现这个方法
     * @param data 待排序的数据
     * @param start 待排序数据的起始索引(包含)
     * @param end 待排序数据的结束索引(不包含)
     * @param comparator 排序比较器
     */
    public abstract void sort(List data, int start, int end, Comparator comparator);
}
