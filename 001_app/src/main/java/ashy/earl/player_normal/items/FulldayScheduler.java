/*
 * Plays the items of mode-1 zones that have no time range and no positive offset. updateTasks
 * rebuilds the stored list, sorts it with the time-range comparator, filters it by the current
 * display state and passes it to playSections. setOnDisplay refilters that same stored list when
 * the state changes. While the state is 3, newly built items get preview enabled and items
 * reaching PREPARED are muted. The dump methods add the content version and each item's screen
 * name to the base output.
 */
package ashy.earl.player_normal.items;

import app.cache2.CacheManager;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;
import app.core.Logger2;
import app.resource.ResourceKey;

import ashy.earl.player.PlayItem;
import ashy.earl.player.widget.DorsazoMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the items of full-day (mode 1) zones that have no time range and no positive offset, sorted by play
 * order and filtered by display state.
 */
public class FulldayScheduler extends CachePlayer {
    private final CacheManager owner;
    /**
     * Unfiltered, sorted list kept between calls so setOnDisplay can refilter it without new
     * tasks.
     */
    private final List<Section> sections = new ArrayList<Section>();

    private long contentVersion;
    /**
     * Starts at 1, which filterByDisplay treats as "keep every section".
     */
    private int onDisplay = 1;

    public FulldayScheduler(CacheManager owner) {
        super("FulldayScheduler");
        this.owner = owner;
        this.setOneItemAlwaysPlay(true);
    }

    /**
     * filter by display state
     */
    public static List<Section> filterByDisplay(List<Section> sections, int state) {
        // Null or empty input yields null rather than an empty list, and callers pass that result
        // straight to playSections.
        if (sections == null || sections.isEmpty()) {
            return null;
        }
        // Returns the caller's own list, not a copy. With state 2, sections marked 1 or 2 are kept
        // and sections marked 3 are dropped.
        if (state == 1) {
            return sections;
        }
        List<Section> result = new ArrayList<>();
        for (Section section : sections) {
            if (section.onDisplay == 1
                    || section.onDisplay == state) {
                result.add(section);
            }
        }
        return result;
    }

    /**
     * mute the item
     */
    public static void muteItem(PlayItem item) {
        // Casts without checking, so every item must be a SectionItem. A missing controller or
        // player means there is nothing to mute.
        PlayerItem controller = ((SectionItem) item).getVideoController();
        if (controller == null) {
            return;
        }
        DorsazoMediaPlayer player = controller.getPlayer();
        if (player == null) {
            return;
        }
        player.setVolume(0.0f);
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey item, long timeout) {
        // The cast routes the key to the Section overload, which adds the preview step.
        return this.buildPlayItem((Section) item, timeout);
    }

    @Override
    protected String dumpItemInfo(ResourceKey item, CacheManager owner) {
        return dumpItemInfo((Section) item, owner);
    }

    @Override
    public void dumpPlayList(StringBuilder result, String margin) {
        // content version
        result.append("    content version:").append(this.contentVersion).append("\n");
        super.dumpPlayList(result, margin);
    }

    @Override
    protected void onItemStateChanged(PlayItem item, int state, Object param) {
        super.onItemStateChanged(item, state, param);
        // Items that reach PREPARED while the display state is 3 are muted.
        if (onDisplay == 3 && state == PlayItem.PREPARED) {
            muteItem(item);
        }
    }

    public void setOnDisplay(int onDisplay) {
        // An unchanged state returns early, so playback is not restarted.
        if (this.onDisplay == onDisplay) {
            return;
        }
        Logger2.debugFormat("FulldayScheduler", "setOnDisplay: %s -> %s",
                Section.screenName(this.onDisplay), Section.screenName(onDisplay));
        this.onDisplay = onDisplay;

        // filter by display state
        List<Section> sections = filterByDisplay(this.sections, onDisplay);
        // Replays from the stored sorted list, so the task zones are not read again.
        playSections(sections, owner, "on-display-changed");
    }

    public void updateTasks(PlaySection tasks) {
        // Cleared first, so null tasks or tasks without zones leave it empty. filterByDisplay then
        // hands null to playSections.
        this.sections.clear();

        if (tasks != null) {
            // Keeps the version from the last non-null tasks.
            this.contentVersion = tasks.version;
        }

        if (tasks != null && tasks.zones != null) {
            for (Zone section : tasks.zones) {
                if (section.mode == 1) {
                    // Exclusive zones are not filtered out here.
                    if (section.items != null && section.timeRange == null && section.offset <= 0) {
                        this.sections.addAll(section.items);
                    }
                }
            }
        }
        // Orders by playOrder, then scheduleId. For example, playOrder 0 comes before 2, and with
        // equal playOrder scheduleId 5 comes before 9.
        Collections.sort(sections, TimerangeScheduler.ITEM_COMPARATOR);

        // filter by display state
        List<Section> sections = filterByDisplay(this.sections, onDisplay);
        playSections(sections, owner, "play-task-changed");
    }

    @Override
    protected PlayItem buildPlayItem(Section item, long timeout) {
        PlayItem playItem = super.buildPlayItem(item, timeout);
        if (playItem instanceof SectionItem) {
            SectionItem sectionItem = (SectionItem) playItem;
            // Only items built while the state is 3 get preview; items built earlier are left as
            // they are.
            if (this.onDisplay == 3) {
                sectionItem.setPreviewEnabled();
            }
        }
        return playItem;
    }

    @Override
    protected String dumpItemInfo(Section item, CacheManager owner) {
        StringBuilder result = new StringBuilder(256);
        result.append(super.dumpItemInfo(item, owner));
        result.append(", playOn: ").append(Section.screenName(item.onDisplay));
        return result.toString();
    }
}
