/*
 * Keeps one PageRecord per client screen, holding the cache states each scheduler name has
 * reported and per-scheduler play permission flags. handleClientMsg takes messages 51, 52 and 54:
 * cache reports replace a record's caches and notify a scheduler, permission messages update flags
 * and rerun onClientError, and play-state messages are forwarded to a scheduler. onClientError
 * reports per-device errors and recomputes every scheduler's ok-to-play from all records together.
 * isCached, getCacheMap and appendPageInfo read the same records. Records are rebuilt from the
 * client list on activation and cleared on deactivation and on server start or stop.
 */
package ashy.earl.torralix_page.core;

import android.text.TextUtils;

import app.rensavel.ChannelManager;
import collection.LongSparseMap;
import torralix.content.TorralixError;
import app.core.Logger2;
import torralix.TorralixGroupInfo;
import torralix.TorralixPlayList;
import rensavel.TorralixReporter;
import util.LongIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PageServer extends ChannelManager.ClientModule implements ChannelManager.GroupInfoListener {
    /**
     * Keyed by client.screenId and filled only in onActivated, so messages from a screen missing
     * at activation are not handled.
     */
    private final LongSparseMap/*<Long, PageRecord>*/ pageRecords = new LongSparseMap();
    private final TorralixPageManager playerManager;
    private final TorralixReporter notifier;
    /**
     * Starts at 0, so the first nextId() returns 1.
     */
    private int nextId;
    /**
     * Non-null only while dumpPlayers runs; when null, appendPageInfo lists every screen of a
     * group under the Error label.
     */
    private List dumpFilter;

    PageServer(TorralixPageManager pageManager) {
        super(pageManager.getHost());
        playerManager = pageManager;
        notifier = TorralixReporter.getSharedInstance();
    }

    /**
     * Two decimals of seconds, for example 1500 ms gives "1.50".
     */
    private static String formatSeconds(long ms) {
        float seconds = ms / 1000F;
        return String.format(Locale.CHINA, "%.2f", seconds);
    }

    @Override
    public void onGroupInfoChanged(TorralixGroupInfo info) {
    }

    @Override
    protected void onClientError(ChannelManager.ClientInfo2 client, String breakBy) {
        // A screen without a record returns early, without reporting errors or recomputing
        // permissions.
        final PageRecord brokenRecord = (PageRecord) pageRecords.get(client.screenId);
        if (brokenRecord == null) {
            return;
        }

        Logger2.errorFormat("page", "%s~ %d[%s] - okToPlay:%s, state:%s",
                "PageServer", client.screenId, client.ip, brokenRecord.allowedFlags,
                ChannelManager.ClientInfo2.stateName(client.state));
        // In client state 1 both caches and permission flags are wiped, so the record then counts
        // as not allowed for every scheduler.
        if (client.state == 1) {
            brokenRecord.clearCaches();
        }
        List<TorralixError.ErrorInfo> errors = null;
        final int clientCount = pageRecords.size();
        // Every record is checked, not just the broken one, and the first matching case wins: a
        // session state other than 4 gives device-offline, no "normal" permission gives
        // player-in-background when breakBy is "other-app" and not-ok-to-play otherwise, and a
        // session not started gives not-ok-to-play with not-start-play. A null breakBy becomes an
        // empty detail.
        for (int i = 0; i < clientCount; i++) {
            final PageRecord record = (PageRecord) pageRecords.valueAt(i);
            TorralixError.ErrorInfo errorInfo = null;
            if (record.session.state != 4) {
                errorInfo = new TorralixError.ErrorInfo(record.session.screenId, "device-offline", breakBy == null ? "" : breakBy);
            } else if (!record.isAllowed("normal")) {
                final String errorCode = "other-app".equals(breakBy) ? "player-in-background" : "not-ok-to-play";
                errorInfo = new TorralixError.ErrorInfo(record.session.screenId, errorCode, breakBy == null ? "" : breakBy);
            } else if (!record.session.startPlay) {
                errorInfo = new TorralixError.ErrorInfo(record.session.screenId, "not-ok-to-play", "not-start-play");
            }
            if (errorInfo != null) {
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(errorInfo);
            }
        }
        // Errors go out only if some record produced one, under the playing id of the "normal"
        // scheduler.
        if (errors != null) {
            final PageItemPlayer primaryScheduler = playerManager.getScheduler("normal");
            notifier.reportTorralixErrors(primaryScheduler.getPlayingId(), errors);
        }

        // A scheduler is ok to play only when the broken record and every record allow it and have
        // session state 4; with three screens where one has not allowed "normal", the normal
        // scheduler is set not ok.
        final Collection<PageItemPlayer> schedulers = playerManager.getSchedulers();
        for (PageItemPlayer scheduler : schedulers) {
            boolean okToPlay = false;
            if (brokenRecord.isAllowed(scheduler.playerName)) {
                // Make sure all other devices are ok play!
                if (brokenRecord.session.state == 4) {
                    okToPlay = true;
                    final int count = pageRecords.size();
                    for (int i = 0; i < count; i++) {
                        final PageRecord record = (PageRecord) pageRecords.valueAt(i);
                        if (!record.isAllowed(scheduler.playerName) ||
                                record.session.state != 4) {
                            okToPlay = false;
                            break;
                        }
                    }
                }
            }

            scheduler.setOkPlay(okToPlay);
        }
    }

    @Override
    protected boolean handleClientMsg(ChannelManager.ClientInfo2 session, int id, Object args) {
        // Returns false for unknown screens or unhandled ids and true once a message is handled.
        final PageRecord record = (PageRecord) pageRecords.get(session.screenId);
        if (record == null) {
            return false;
        }

        switch (id) {
            case 51: {
                final MessageCodec.MsgCacheStates msg = (MessageCodec.MsgCacheStates) args;
                // A null list drops that scheduler's entry; otherwise a fresh map keyed by uri
                // replaces the old one, so the latest report wins and a repeated uri keeps its
                // later entry.
                if (msg.cache == null) {
                    record.caches.remove(msg.scheduler);
                } else {
                    final HashMap<String, TorralixPageManager.CacheState> caches = new HashMap<>();
                    record.caches.put(msg.scheduler, caches);

                    for (TorralixPageManager.CacheState cache : (List<TorralixPageManager.CacheState>) msg.cache) {
                        caches.put(cache.uri, cache);
                    }
                }

                Logger2.errorFormat("page", "%s~ MSG_CACHE_STATUS:%s", "PageServer", record.caches);

                // The cache map is keyed by msg.scheduler, while the scheduler notified is picked
                // by msg.playerName, which defaults to "normal".
                final String scheduler = TextUtils.isEmpty(msg.playerName) ? "normal" : msg.playerName;
                final PageItemPlayer schedulerObj = playerManager.getScheduler(scheduler);
                if (schedulerObj != null) {
                    schedulerObj.onCacheChanged(msg.scheduler);
                }

                break;
            }
            case 52: {
                final MessageCodec.MsgOkPlay msg = (MessageCodec.MsgOkPlay) args;
                // The flag is stored first so that onClientError recomputes ok-to-play with it.
                record.setAllowed(TextUtils.isEmpty(msg.playerName) ? "normal" : msg.playerName, msg.okPlay);
                onClientError(session, msg.breakBy);
                break;
            }
            case 54: {
                final MessageCodec.MsgPlayState msg = (MessageCodec.MsgPlayState) args;
                final String schedulerName = TextUtils.isEmpty(msg.playerName) ? "normal" : msg.playerName;
                final PageItemPlayer scheduler = playerManager.getScheduler(schedulerName);
                if (scheduler != null) {
                    scheduler.dispatchMessage(session, msg);
                } else {
                    // A missing scheduler is only logged; the message still counts as handled.
                    Logger2.warnFormat("page", "%s~ Can't find Group play for session[%d]", "PageServer", msg.session);
                }

                break;
            }
            default: {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onDeactivated() {
        // Besides dropping the records, every scheduler is set not ok to play.
        pageRecords.clear();
        Collection<PageItemPlayer> schedulers = playerManager.getSchedulers();
        for (PageItemPlayer scheduler : schedulers) {
            scheduler.setOkPlay(false);
        }
    }

    @Override
    protected void onActivated(List clients) {
        pageRecords.clear();
        if (clients != null && !clients.isEmpty()) {
            for (ChannelManager.ClientInfo2 client : (List<ChannelManager.ClientInfo2>) clients) {
                final PageRecord record = new PageRecord(client);
                pageRecords.put(client.screenId, record);
            }
        }
    }

    @Override
    protected void onServerStarted() {
        // Drops all records; scheduler permissions are left as they are.
        pageRecords.clear();
    }

    @Override
    protected void onServerStopped() {
        pageRecords.clear();
    }

    void appendPageInfo(TorralixPlayList.PlayPage page, StringBuilder buffer, String prefix,
                        String schedulerName, boolean groupDetail) {
        if (page == null) {
            return;
        }

        // Summary line as id/seconds/tile count, for example a page with id 7, 15000 ms and 3
        // tiles prints " 7/15.00s/3 tiles".
        buffer.append(prefix).append(page.id)
                .append('/').append(formatSeconds(page.duration)).append("s/")
                .append(page.tiles == null ? 0 : page.tiles.size())
                .append(" tiles").append('\n');
        final List<GroupPlayer.GroupConfig> groups = PagePlayer.buildGroups(page);
        // Null groups give a note without a trailing newline, and nothing further is printed.
        if (groups == null) {
            buffer.append(prefix).append("  ").append("No group infos, may be page info error!");
            return;
        }

        if (!groupDetail) {
            return;
        }

        for (GroupPlayer.GroupConfig group : groups) {
            buffer.append(prefix).append("  ").append("-------> offset:").append(formatSeconds(group.startId))
                    .append("s, duration:").append(formatSeconds(group.timeout)).append("s\n");
            // Maps each screen id to its position in the group's parallel screenIds and playInfos
            // arrays; filter matches are deleted, leaving only unmatched screens for the Error
            // section.
            final LongIntMap indexMap = new LongIntMap();
            for (int i = 0; i < group.screenIds.length; i++) {
                indexMap.put(group.screenIds[i], i);
            }

            // Filter links are visited in filter order; a link whose screen is not in this group,
            // or was already matched, gets -1 and is skipped.
            if (dumpFilter != null) {
                for (Object entry : dumpFilter) {
                    final TorralixPlayList.ScreenLink link = (TorralixPlayList.ScreenLink) entry;
                    final long screenId = link.layout.screenId;
                    final int index = indexMap.get(screenId, -1);
                    if (index == -1) {
                        continue;
                    }
                    indexMap.delete(screenId);
                    final TorralixPlayList.SectionInfo section = group.playInfos[index];
                    buffer.append(prefix).append("  ").append(link.key)
                            .append('(').append(screenId).append(')')
                            .append(" - ").append(section.uri).append('/')
                            .append(formatSeconds(section.duration)).append("s - ");
                    // Prints no-cache when the screen has no record, the scheduler has no or an
                    // empty cache map, or the section uri has no entry; otherwise it prints the
                    // state's name.
                    final PageRecord pageRecord = (PageRecord) pageRecords.get(screenId);
                    if (pageRecord == null) {
                        buffer.append("no-cache\n");
                    } else {
                        final HashMap<String, TorralixPageManager.CacheState> schedulerCaches =
                                (HashMap<String, TorralixPageManager.CacheState>) pageRecord.caches.get(schedulerName);
                        if (schedulerCaches != null && !schedulerCaches.isEmpty()) {
                            final TorralixPageManager.CacheState state = schedulerCaches.get(section.uri);
                            if (state == null) {
                                buffer.append("no-cache\n");
                            } else {
                                buffer.append(TorralixPageManager.CacheState.stateName(state.state)).append('\n');
                            }
                        } else {
                            buffer.append("no-cache\n");
                        }
                    }
                }
            }

            // Screens of the group left unmatched by the dump filter.
            final int errorCount = indexMap.size();
            if (errorCount > 0) {
                final int ec = indexMap.size();
                for (int j = 0; j < ec; j++) {
                    // The stored value is the group index, which locates the screen id and its
                    // section.
                    final int index = indexMap.valueAt(j);
                    final long screenId = group.screenIds[index];
                    final TorralixPlayList.SectionInfo section = group.playInfos[index];
                    buffer.append(prefix).append("  ").append("Error")
                            .append('(').append(screenId).append(')')
                            .append(" - ").append(section.uri).append('/')
                            .append(formatSeconds(section.duration)).append("s - ");
                    final PageRecord pageRecord = (PageRecord) pageRecords.get(screenId);
                    if (pageRecord == null) {
                        buffer.append("no-cache\n");
                    } else {
                        final HashMap<String, TorralixPageManager.CacheState> schedulerCaches =
                                (HashMap<String, TorralixPageManager.CacheState>) pageRecord.caches.get(schedulerName);
                        if (schedulerCaches != null && !schedulerCaches.isEmpty()) {
                            final TorralixPageManager.CacheState state = schedulerCaches.get(section.uri);
                            if (state == null) {
                                buffer.append("no-cache\n");
                            } else {
                                buffer.append(TorralixPageManager.CacheState.stateName(state.state)).append('\n');
                            }
                        } else {
                            buffer.append("no-cache\n");
                        }
                    }
                }
            }
        }
    }

    public void dumpPlayers(StringBuilder buffer, List filter) {
        // The filter is set around the per-scheduler dumps so any appendPageInfo calls made during
        // them see it, then it is reset.
        dumpFilter = filter;
        Collection<PageItemPlayer> schedulers = playerManager.getSchedulers();
        for (PageItemPlayer scheduler : schedulers) {
            buffer.append("dump for ").append(scheduler.playerName).append("----\n");
            scheduler.dumpSchedulers(buffer);
        }
        dumpFilter = null;
    }

    /**
     * Returns the map held in the record itself, or an immutable empty map when the screen or
     * scheduler is unknown.
     */
    Map getCacheMap(long screenId, String scheduler) {
        final PageRecord record = (PageRecord) pageRecords.get(screenId);
        if (record == null) {
            return Collections.emptyMap();
        }

        final Map result = (HashMap) record.caches.get(scheduler);
        return result == null ? Collections.emptyMap() : result;
    }

    PageRecord getPageRecord(long screenId) {
        return (PageRecord) pageRecords.get(screenId);
    }

    boolean isCached(TorralixPlayList.PlayPage page, String scheduler) {
        // A null page, or one with no tiles, never counts as cached.
        if (page == null || page.tiles == null || page.tiles.isEmpty()) {
            return false;
        }

        // Every tile needs sections, a record for its screen and a non-empty cache map for this
        // scheduler, and every section uri must map to state 1 or 4; a tile whose second of two
        // sections is in state 2 fails and logs that section.
        for (TorralixPlayList.PlayTile tile : page.tiles) {
            if (tile.sections == null || tile.sections.isEmpty()) {
                return false;
            }

            final PageRecord pageRecord = (PageRecord) pageRecords.get(tile.screenId);
            if (pageRecord == null) {
                return false;
            }

            final HashMap<String, TorralixPageManager.CacheState> caches =
                    (HashMap<String, TorralixPageManager.CacheState>) pageRecord.caches.get(scheduler);
            if (caches == null || caches.isEmpty()) {
                return false;
            }

            for (TorralixPlayList.SectionInfo section : tile.sections) {
                final TorralixPageManager.CacheState state = caches.get(section.uri);
                if (state == null || (state.state != 1 && state.state != 4)) {
                    Logger2.debugFormat("page", "%s~ isPageCached[%s]: %s:%s", "PageServer", pageRecord.session.ip, section.uri, state);
                    return false;
                }
            }
        }

        return true;
    }

    int nextId() {
        return ++nextId;
    }

    void dispatchMessage(ChannelManager.ClientInfo2 session, int id, Object args) {
        sendToClient(session, id, args);
    }

    /**
     * caches maps a scheduler name to a uri-to-CacheState map; allowedFlags maps a scheduler name
     * to its Boolean permission.
     */
    static class PageRecord {
        final HashMap/*<String(scheduler name), HashMap<String, CacheState>>*/ caches = new HashMap();
        final HashMap/*<String(scheduler name), boolean>*/ allowedFlags = new HashMap();
        final ChannelManager.ClientInfo2 session;

        private PageRecord(ChannelManager.ClientInfo2 info) {
            this.session = info;
        }

        /**
         * Clears the permission flags as well as the caches.
         */
        void clearCaches() {
            caches.clear();
            allowedFlags.clear();
        }

        /**
         * A scheduler with no flag stored counts as not allowed.
         */
        boolean isAllowed(String scheduler) {
            final Boolean allowed = (Boolean) allowedFlags.get(scheduler);
            return allowed == null ? false : allowed;
        }

        void setAllowed(String scheduler, boolean flag) {
            allowedFlags.put(scheduler, flag);
        }
    }
}
