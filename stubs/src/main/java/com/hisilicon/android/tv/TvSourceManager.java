// Stand-in for the HiSilicon TV SDK's com.hisilicon.android.tv.TvSourceManager (vendor SDK, not
// served): lists the input sources set for it, keeps the selected one and its window rectangle.
package com.hisilicon.android.tv;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TvSourceManager {
    private static TvSourceManager instance;
    private final ArrayList<Integer> sources = new ArrayList<>();
    private int selected = -1;
    private final Rect window = new Rect();

    public static synchronized TvSourceManager getInstance() {
        if (instance == null) {
            instance = new TvSourceManager();
        }
        return instance;
    }

    public void setAvailSourceList(List<Integer> list) {
        sources.clear();
        sources.addAll(list);
    }

    public ArrayList<Integer> getAvailSourceList() {
        return new ArrayList<>(sources);
    }

    public int selectSource(int source, int mainWindow) {
        if (!sources.contains(source)) {
            return -1;
        }
        selected = source;
        return 0;
    }

    public int getSelectSource() {
        return selected;
    }

    public int setWindowRect(int x, int y, int w, int h, int mainWindow, boolean animate) {
        window.set(x, y, x + w, y + h);
        return 0;
    }

    public Rect getWindowRect() {
        return new Rect(window);
    }
}
