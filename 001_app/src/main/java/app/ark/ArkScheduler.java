/*
 * Play list whose entries are ArkItem keys built from plain id strings. playMockList wraps each
 * name in an ArkItem and hands the keys to the base playList under the "mock" tag. The base hooks
 * buildPlayItem and dumpItemInfo cast each key back to ArkItem and delegate to createItem and
 * describeItem, which a subclass may override. dumpPlayList prints one marked line per item.
 */
package app.ark;

import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayList;
import ashy.earl.player.ScheduleInfo;

import app.cache2.CacheManager;
import app.resource.ResourceKey;

import java.util.ArrayList;
import java.util.List;

public class ArkScheduler extends PlayList {
    /**
     * Key made from the given id plus the fixed string "version", which is the same for every
     * item.
     */
    public static class ArkItem extends ResourceKey {
        protected ArkItem(String id) {
            super(id, "version");
        }
    }

    protected ArkScheduler() {
        super("ArkScheduler");
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey itemData, long startTime) {
        // A key of any other ResourceKey type would throw ClassCastException here.
        return createItem((ArkItem)itemData, startTime);
    }

    @Override
    protected String dumpItemInfo(ResourceKey itemData, CacheManager cacheManager) {
        return describeItem((ArkItem)itemData, cacheManager);
    }

    @Override
    public void dumpPlayList(StringBuilder buf, String indent) {
        if (getData().isEmpty()) {
            buf.append(indent);
            buf.append("No ark item\n");
            return;
        }

        ScheduleInfo playing = getPlayingInfo();
        ScheduleInfo preparing = getPreparingInfo();
        int preparePosition = getNextPrepareIndex();
        List items = getData();
        // Markers are tested in order: [+] for the playing item, [-] for the preparing item, [#]
        // for the index to be prepared next, and [ ] otherwise. The item checks compare
        // references, so only the same key object matches, not an equal one.
        for (int i = 0, c = items.size(); i < c; ++i) {
            ArkItem item = (ArkItem)items.get(i);
            buf.append(indent);
            if (playing != null && playing.item.getData() == item) {
                buf.append("[+]");
            } else if (preparing != null && preparing.item.getData() == item) {
                buf.append("[-]");
            } else if (preparePosition == i) {
                buf.append("[#]");
            } else {
                buf.append("[ ]");
            }
            // A null cache manager is passed, and the default describeItem ignores it and returns
            // the key's first field.
            buf.append(describeItem(item, null));
            buf.append('\n');
        }
    }

    @Override
    protected void onStop() {
    }

    protected PlayItem createItem(ArkItem item, long startTime) {
        return new ArkPlayerItem(item, 30000L);
    }

    protected String describeItem(ArkItem item, CacheManager cacheManager) {
        return item.first;
    }

    public void playMockList(List itemNames) {
        List<ResourceKey> keys = new ArrayList<>();
        for (String name : (List<String>)itemNames) {
            keys.add(new ArkItem(name));
        }
        super.playList(keys, "mock");
   }
}
