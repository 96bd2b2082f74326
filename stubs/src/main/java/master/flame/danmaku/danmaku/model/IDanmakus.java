package master.flame.danmaku.danmaku.model;

import java.util.List;

/*
 * Stand-in for DanmakuFlameMaster (not served): a time-ordered set of danmaku items.
 */
public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    boolean removeItem(BaseDanmaku item);

    BaseDanmaku first();

    BaseDanmaku last();

    int size();

    boolean isEmpty();

    /** The items in time order, as a copy. */
    List<BaseDanmaku> toList();
}
