package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

/*
 * Stand-in for DanmakuFlameMaster (not served): items kept ordered by time, then by index.
 */
public class Danmakus implements IDanmakus {
    private final List<BaseDanmaku> items = new ArrayList<>();

    @Override
    public synchronized boolean addItem(BaseDanmaku item) {
        if (items.contains(item)) return false;
        int i = items.size();
        while (i > 0 && compare(items.get(i - 1), item) > 0) i--;
        items.add(i, item);
        return true;
    }

    private static int compare(BaseDanmaku a, BaseDanmaku b) {
        if (a.time != b.time) return a.time < b.time ? -1 : 1;
        return Integer.compare(a.index, b.index);
    }

    @Override
    public synchronized boolean removeItem(BaseDanmaku item) {
        return items.remove(item);
    }

    @Override
    public synchronized BaseDanmaku first() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public synchronized BaseDanmaku last() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public synchronized List<BaseDanmaku> toList() {
        return new ArrayList<>(items);
    }
}
