/*
 * Schedules a section's cover widgets as a play list, creating one play item per widget according
 * to its type and deciding which widgets may play. Two maps carry state between calls: pageIds
 * holds the ids of the current section's widgets and itemStates records the error blocking each
 * id. An id becomes blocked when it has no cache index entry or when its item fails with a
 * non-skippable error. The cache listener, attached between onStart and onStop, unblocks
 * not-cached ids once their load is cached and triggers updatePlay, and updatePlayList resets both
 * maps for each new section.
 */
package app.cover;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cover2.CoverWidget;
import app.cover2.CoverWidget.AudioInfo;
import app.cover2.CoverWidget.ClientAnimationInfo;
import app.cover2.PlaySection;
import app.monitor.LoaderListenerAdapter;
import app.resource.ResourceKey;

import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayList;
import ashy.earl.player.ScheduleInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CoverWidgetScheduler extends PlayList {

    /**
     * Ids (each widget's first value) of the widgets in the current section; cache events for
     * other ids are ignored.
     */
    private final HashSet<String> pageIds = new HashSet<String>();
    /**
     * Per-id error that makes isPlayable reject the widget until it is cleared.
     */
    private final HashMap<String, PlayError> itemStates = new HashMap<String, PlayError>();
    private final CacheManager cache;

    private CacheManager.CacheListener cacheListener = new LoaderListenerAdapter() {
        @Override
        public void onLoadStateChanged(CacheManager2.ResourceSetLoad load, int state) {
            String id = load.request.uri;
            // Only a not-cached error is lifted by a finished cache load; errors of other types
            // stay until the next updatePlayList.
            if (state == CacheManager2.ResourceSetLoad.STATE_CACHED) {
                PlayError error = itemStates.get(id);
                if (error != null && error.type == PlayError.TYPE_NOT_CACHED) {
                    itemStates.remove(id);
                    updatePlay("cache-ok");
                }
            } else if (pageIds.contains(id)
                    && !cache.hasIndexEntry(id) && !itemStates.containsKey(id)) {
                itemStates.put(id, PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
                updatePlay("playing-cache-changed");
            }
        }
    };

    public CoverWidgetScheduler(CacheManager cacheManager) {
        super("CoverWidgetScheduler");
        cacheManager.removeListener(cacheListener);
        this.cache = cacheManager;
    }

    private void appendSectionInfo(CoverWidget widget, StringBuilder builder) {
        builder.append(CoverWidget.typeName(widget.type));
        builder.append(""); 
        builder.append(widget.widgetId);
        builder.append("], ");

        // Types other than 3 and 1 add nothing beyond the type name and id.
        switch (widget.type) {
            case 3: {
                AudioInfo audio = (AudioInfo) widget.contentInfo;
                builder.append(audio == null ? "No audio" : audio.audioUrl);
                builder.append(", ");
            }
            break;
            case 1: {
                ClientAnimationInfo info = (ClientAnimationInfo) widget.contentInfo;
                builder.append("type[");
                builder.append(ClientAnimationInfo.clientTypeName(info.clientAnimationType));
                builder.append("], ");

            }
            break;
        }
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey key, long seekTime) {
        CoverWidget widget = (CoverWidget) key;
        return createPlayItem(widget, seekTime);
    }

    @Override
    protected boolean checkPlayable(ResourceKey key) {
        CoverWidget widget = (CoverWidget) key;
        return isPlayable(widget);
    }

    @Override
    public void dumpPlayList(StringBuilder builder, String indent) {
        // The raw List cast reads the play list data as widgets, so every entry must be a
        // CoverWidget.
        List<CoverWidget> section = (List<CoverWidget>) (List) getData();
        if (section.isEmpty()) {
            builder.append(indent).append("No sections\n");
            return;
        }

        ScheduleInfo playing = getPlayingInfo();
        ScheduleInfo preparing = getPreparingInfo();
        for (CoverWidget widget: section) {
            builder.append(indent);

            // Identity comparison: [+] marks the playing item's widget, [-] the one being
            // prepared, and [ ] the rest.
            if (playing != null && playing.item.getData() == widget) {
                builder.append("[+]");
            } else if (preparing != null && preparing.item.getData() == widget) {
                builder.append("[-]");
            } else {
                builder.append("[ ]");
            }
            appendSectionInfo(widget, builder);

            PlayError error = itemStates.get(widget.first);
            if (error != null) {
                builder.append(" - ");
                builder.append(error);
            }
            builder.append('\n');
        }
    }

    protected PlayItem createPlayItem(CoverWidget widget, long seekTime) {
        if (widget == null) {
            return null;
        }

        // Type 2 builds a CoverItem sharing the cache; type 1 picks a scene by
        // clientAnimationType, and a value outside 1 to 5 falls through to default, so that case
        // and any other type return null.
        switch (widget.type) {
            case 2: {
                return new CoverItem(widget, cache);
            }
            case 1: {
                ClientAnimationInfo info = (ClientAnimationInfo) widget.contentInfo;
                switch (info.clientAnimationType) {
                    case 1:
                        return new ItemScene(widget);
                    case 2:
                        return new ShuyeScene(widget);
                    case 3:
                        return new StarScene(widget);
                    case 4:
                        return new SnowScene(widget);
                    case 5:
                        return new FallingCardsItem(widget);
                }
            }
            default:
                return null;
        }
    }

    @Override
    protected void onItemStateChanged(PlayItem item, int newState, Object data) {
        super.onItemStateChanged(item, newState, data);
        CoverWidget source = (CoverWidget)item.getData();
        // For state 7 the data argument is read as a PlayError; skippable errors are not recorded,
        // so only the others block the widget.
        if (newState == 7) {
            PlayError error = (PlayError)data;
            if (!error.isSkippable()) {
                itemStates.put(source.first, error);
            }
        }
    }

    @Override
    protected void onStart() {
        // Attached before updatePlay so that cache changes during playback are seen; onStop
        // detaches it.
        if (cache != null) {
            cache.addListener(cacheListener);
        }
        updatePlay("onStart");
    }

    @Override
    protected void onStop() {
        if (cache != null) {
            cache.removeListener(cacheListener);
        }
    }

    /**
     * Checks run in order: not in the current section, already blocked, then, for types other than
     * 1, a missing cache index entry. That last case also records a not-cached error, which the
     * cache listener clears once the load is cached.
     */
    protected boolean isPlayable(CoverWidget widget) {
        if (!pageIds.contains(widget.first)) {
            return false;
        }
        if (itemStates.get(widget.first) != null) {
            return false;
        }
        if (cache != null && widget.type != 1) {
            if (cache.hasIndexEntry(widget.first)) {
                return true;
            } else {
                itemStates.put(widget.first, PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
                return false;
            }
        }

        return true;
    }

    public void updatePlayList(PlaySection section) {
        // Both maps are cleared before playList so errors from the previous section cannot block
        // widgets of the new one; a null section or widget list leaves them empty.
        pageIds.clear();
        itemStates.clear();
        if (section != null && section.widgets != null) {
            for (CoverWidget i: section.widgets) {
                pageIds.add(i.first);
            }
        }
        playList(section != null ? (List) section.widgets : null, "play-task-changed");
    }
}
