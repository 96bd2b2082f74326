package layoutformat;

import torralix.TorralixPlayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws a sync group's screen layout for the debug commands: one text row per layout row (y), the
 * screens in it by column (x), each shown by its key.
 */
public final class ScreenLayoutFormatter {
    private ScreenLayoutFormatter() {
    }

    /** The key a screen is listed under: its index and its place, e.g. "2@(1,0)". */
    public static String keyOf(TorralixPlayList.ScreenLayout layout) {
        return layout.index + "@(" + layout.x + "," + layout.y + ")";
    }

    /**
     * Appends the grid of the layouts to builder and returns the screens in grid order (rows, then
     * columns) with their keys; null for no layouts.
     */
    public static List<TorralixPlayList.ScreenLink> appendLayouts(List<TorralixPlayList.ScreenLayout> layouts,
                                                                  StringBuilder builder) {
        if (layouts == null || layouts.isEmpty()) {
            return null;
        }
        List<TorralixPlayList.ScreenLayout> sorted = new ArrayList<>(layouts);
        Collections.sort(sorted, (a, b) -> a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x));
        List<TorralixPlayList.ScreenLink> links = new ArrayList<>(sorted.size());
        int row = Integer.MIN_VALUE;
        for (TorralixPlayList.ScreenLayout layout : sorted) {
            if (layout.y != row) {
                row = layout.y;
                builder.append("\n  ");
            } else {
                builder.append(" | ");
            }
            String key = keyOf(layout);
            builder.append(key);
            links.add(new TorralixPlayList.ScreenLink(key, layout));
        }
        return links;
    }
}
