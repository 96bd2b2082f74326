/*
 * Plays one recommendation section at a time through the CachePlayer machinery. playRecommendation
 * wraps the section in a one-element list and schedules it. Each resource is then built into a
 * FadingPlayItem, which hides its view until it starts.
 */
package app.player.recommend;

import app.cache2.CacheManager2;
import app.cover2.Section;
import tags.LogTags;
import app.resource.ResourceKey;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.CachePlayer;

import java.util.ArrayList;
import java.util.List;

public class RecommendPlayer extends CachePlayer {
    public RecommendPlayer() {
        super(LogTags.TAG);
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey rid, long sys_t) {
        // Every key is cast to Section, so a key of any other type fails here with
        // ClassCastException. The cast also selects the Section overload below.
        return buildPlayItem((Section) rid, sys_t);
    }

    @Override
    protected void onItemStateChanged(PlayItem play, int newState, Object user) {
        super.onItemStateChanged(play, newState, user);
    }

    @Override
    public void dumpPlayList(StringBuilder sb, String indent) {
        sb.append(indent);
        sb.append("Nothing\n");
    }

    public ScheduleInfo currentPlayingInfo() {
        return getPlayingInfo();
    }

    public ScheduleInfo currentPreparingInfo() {
        return getPreparingInfo();
    }

    public void stopPlay() {
        stopPlayNow("speek-callnumber template force stop");
    }

    public void playRecommendation(Section section) {
        List<Section> sections = new ArrayList<>(1);
        sections.add(section);
        // The owner cache is looked up by the name "recommend_interaction" on every call, not kept
        // in a field.
        playSections(sections, CacheManager2.getInstance().getOwnerCache("recommend_interaction"), "speek-callnumber");
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo info) {
        super.onOkPlayChanged(okPlay, info);
    }

    @Override
    protected PlayItem buildPlayItem(Section item, long sys_t) {
        // withView is passed as false, and the item uses this player's cache client.
        return new FadingPlayItem(item, getCacheClient(), false, sys_t);
    }
}
