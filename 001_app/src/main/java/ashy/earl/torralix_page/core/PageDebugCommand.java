/*
 * Shell command "page". With the positional "checkin" it starts a FillErrorsTask that replies with
 * one JSON status line; otherwise it replies with a text dump of the pages and playlists of the
 * main screen and of each extra sub screen. The task's execute fills a shared JSONObject with the
 * version, session, time and group state. Then, depending on the client mode, it adds either this
 * screen's layout and cache states, or the server's playing id, client layout and playlist.
 * Finally it queues fillErrorsCallback on the worker executor. There, buildErrorReport appends the
 * stored page error history, removes the quotes around #_#-marked numbers and sends the reply.
 */
package ashy.earl.torralix_page.core;

import android.util.Log;

import ashy.earl.common.task.StatefulTask;
import ashy.earl.torralix_normal.data.ErrorStorage;
import ashy.earl.torralix_page.normal.player.NormalPagePlayer;

import app.rensavel.ChannelManager;
import torralix.content.TorralixContents;
import torralix.content.TorralixError;
import com.dorsazo.player.base.app.AppContext;
import app.data.PlayerScreenInfo;
import dump.PageDumper;
import util.NetworkUtils;
import app.page2.PageContents;
import app.page2.PageTasks;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.FetchHandler;
import app.download.TaskFactory;

import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.shell.ShellCommand;

import torralix.TorralixGroupInfo;
import torralix.TorralixPlayList;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageDebugCommand extends ShellCommand {

    /**
     * Builds the JSON "checkin" report. execute gathers live group and cache state, then queues
     * buildErrorReport on the worker (the error store's db thread), which adds error history and
     * sends the reply.
     */
    private static class FillErrorsTask extends StatefulTask {

        /**
         * A single static handler serves every task. TaskFactory.create pairs it with a task
         * instance, and handle casts that instance back to FillErrorsTask.
         */
        private static final FetchHandler fillErrorsCallback = new FetchHandler(FillErrorsTask.class, "fillErrors") {
            @Override
            public Object handle(Object o, EventArgs args) {
                return fillErrors((FillErrorsTask) o, (EmptyEventArgs) args);
            }

            private Void fillErrors(FillErrorsTask task, EmptyEventArgs eventArgs) {
                runFillErrors(task);
                return null;
            }
        };
        /**
         * Shared by execute and buildErrorReport. Every write in execute happens before the worker
         * task is queued, so the later append sees a complete object.
         */
        private final JSONObject root = new JSONObject();
        private final ShellCommand.CmdReporter reply;
        private final int historyLimit;
        private final String session;

        static void runFillErrors(FillErrorsTask task) {
            task.buildErrorReport();
        }

        public FillErrorsTask(ShellCommand.CmdReporter reply, ShellCommand.CmdArgs args) {
            super("lc");
            this.reply = reply;
            // -ss sets the session echoed in the report and defaults to empty. -he limits how many
            // history errors are read and defaults to 10.
            session = args.getOption("-ss", "");
            historyLimit = args.getIntOption("-he", 10);
        }

        /**
         * Maps a cache state to a name: null, 2 and any unlisted value give "caching"; 1 gives
         * "cached"; 3 gives "cache-error"; 4 gives "no-need-cache".
         */
        private static String cacheStateName(TorralixPageManager.CacheState cs) {
            if (cs == null) {
                return "caching";
            }
            switch (cs.state) {
                case 1:
                    return "cached";
                case 2:
                default:
                    return "caching";
                case 3:
                    return "cache-error";
                case 4:
                    return "no-need-cache";
            }
        }

        @SneakyThrows
        private void buildErrorReport() {
            // Reads the entries stored under "page_error", at most historyLimit of them, with the
            // TorralixError serializer, and casts the raw list to TorralixError.
            List<TorralixError> errors = (List) ErrorStorage
                    .getInstance()
                    .loadWithSerializer("page_error", historyLimit, TorralixError.Companion.serializer());
            JSONArray apiError = new JSONArray();
            for (TorralixError error : errors) {
                JSONObject jsonPageError = new JSONObject();
                // Each error becomes an object with its group, page and three times formatted by
                // formatTime. Its nested ErrorInfo items become an "error" array of screenId, type
                // and detail.
                jsonPageError.put("groupId", error.getGroupId())
                        .put("pageId", error.getTaskId())
                        .put("playTime", formatTime(error.getTime()))
                        .put("duration", formatTime(error.getPlayed()))
                        .put("contentDuration", formatTime(error.getContentDuration()));
                JSONArray errorDetails = new JSONArray();
                for (TorralixError.ErrorInfo item : error.getErrors()) {
                    JSONObject errorDetail = new JSONObject();
                    errorDetail.put("screenId", item.getScreenId())
                            .put("type", item.getType())
                            .put("detail", item.getDetail());
                    errorDetails.put(errorDetail);
                }
                jsonPageError.put("error", errorDetails);
                apiError.put(jsonPageError);
            }
            root.put("historyError", apiError);
            // Strip the quotes around #_#-marked values so they appear as raw numbers.
            String jsonBody = root.toString().replaceAll("#_#\"", "").replaceAll("\"#_#", "");
            // The whole report goes back as a single line, sent from the worker thread instead of
            // the task's own thread.
            reply.sendLine(jsonBody);
        }

        /**
         * Used only in server mode. Tasks without pages, pages without tiles and tiles without
         * sections are skipped, and each remaining section adds one entry to its page's tiles
         * array.
         */
        private JSONArray buildPlaylistJson() throws JSONException {
            PageTasks playlist = NormalPagePlayer.getInstance().getCurrentPlayList();
            PageServer pageServer = TorralixPageManager.getInstance().getListener();
            JSONArray schedules = new JSONArray();
            if (playlist != null && playlist.schedules != null && !playlist.schedules.isEmpty()) {
                for (TorralixPlayList.PlayTask task : playlist.schedules) {
                    if (task.tasks == null || task.tasks.isEmpty()) {
                        continue;
                    }
                    // Mode 1 means "fullday", anything else "timerange". The same name is the key
                    // for the cache map lookup.
                    String scheduler = task.mode == 1 ? "fullday" : "timerange";
                    for (TorralixPlayList.PlayPage page : task.tasks) {
                        if (page.tiles == null || page.tiles.isEmpty()) {
                            continue;
                        }
                        JSONObject jsonPage = new JSONObject();
                        jsonPage.put("pageId", page.id)
                                .put("scheduler", scheduler)
                                .put("duration", formatTime(page.duration));
                        JSONArray tiles = new JSONArray();
                        for (TorralixPlayList.PlayTile tile : page.tiles) {
                            if (tile.sections == null || tile.sections.isEmpty()) {
                                continue;
                            }
                            for (TorralixPlayList.SectionInfo section : tile.sections) {
                                // Cache states are looked up per screen and per scheduler name. A
                                // section whose uri is absent from the map gets a null state,
                                // which cacheStateName reports as "caching".
                                Map<String, TorralixPageManager.CacheState> states = pageServer.getCacheMap(tile.screenId, scheduler);
                                JSONObject tileItem = new JSONObject();
                                String cacheState = cacheStateName(states.get(section.uri));
                                tileItem.put("screenId", tile.screenId)
                                        .put("content", section.uri)
                                        .put("duration", formatTime(section.duration))
                                        .put("cacheState", cacheState);
                                tiles.put(tileItem);
                            }
                        }
                        jsonPage.put("tiles", tiles);
                        schedules.put(jsonPage);
                    }
                }
            }
            return schedules;
        }

        private static String formatSeconds(double duration) {
            // Adding half a millisecond makes the cast to long round to the nearest millisecond
            // instead of truncating. Example: 2.9996 s becomes 3.0001, then 3000 ms, then
            // "#_#3.000#_#"; without it the result would be 2999.
            duration += 0.0005D;
            return formatTime((long) (duration * 1000L));
        }

        private static String formatTime(@SuppressWarnings("SameParameterValue") long time) {
            // Whole seconds, a dot, then the milliseconds padded to three digits, wrapped in #_#
            // markers. Example: 61005 gives "#_#61.005#_#", which appears as 61.005 once
            // buildErrorReport strips the quotes.
            return "#_#" + time / 1000 + "." + String.format(Locale.US, "%03d", time % 1000) + "#_#";
        }

        @Override
        protected void execute() {
            // The time is taken once, at the start, so currentTime marks when the report began.
            long now = System.currentTimeMillis();
            try {
                root.put("version", 1)
                        .put("session", session)
                        .put("currentTime", formatTime(now));
                ChannelManager channelManager = ChannelManager.getInstance();
                TorralixGroupInfo groupInfo = channelManager.getGroupInfo();
                // With no group info or a group id of 0, only "not-join" is reported, and the
                // error history is queued straight away.
                if (groupInfo == null || groupInfo.groupId == 0) {
                    root.put("groupState", "not-join");
                    AppContext.workerExecutor().execute(TaskFactory.create(fillErrorsCallback, this));
                    return;
                }
                PageItemPlayer scheduler = TorralixPageManager.getInstance().getScheduler("normal");
                root.put("groupState", "joined");
                root.put("groupId", groupInfo.groupId);
                // Client mode 1 reports this screen's own address in ip/prefix form, followed by
                // the cache state of each content for every screen known to the "normal"
                // scheduler.
                if (groupInfo.clientMode == 1) {
                    root.put("clientType", "client");
                    JSONObject jsonScreen = new JSONObject();
                    long screenId = ScreenManager.getInstance().getScreenId();
                    NetworkUtils.LinkInfo linkInfo = NetworkUtils.getLinkInfo(AppContext.getContext());
                    jsonScreen.put("ip", linkInfo.ip + "/" + linkInfo.prefixLength)
                            .put("screenId", screenId)
                            .put("networkType", linkInfo.name);
                    JSONArray layout = new JSONArray();
                    layout.put(jsonScreen);
                    root.put("layout", layout);

                    PageContents contents = NormalPagePlayer.getInstance().getCurrentContents();
                    // Contents are indexed by uri so that each cache entry can look up its
                    // duration; a uri that is not found is reported with duration 0.
                    Map<String, TorralixContents.TorralixContent> contentMap = new HashMap<>();
                    if (contents != null && contents.contents != null) {
                        for (TorralixContents.TorralixContent content : (List<TorralixContents.TorralixContent>) contents.contents) {
                            contentMap.put(content.uri, content);
                        }
                    }

                    Map<String, MessageCodec.MsgCacheStates> cacheInfos = scheduler.getCacheInfos();
                    JSONArray jsonCaches = new JSONArray();
                    // Keys are screen ids as strings. An entry with a null key, a null value or an
                    // empty cache list adds nothing.
                    for (Map.Entry<String, MessageCodec.MsgCacheStates> entry : cacheInfos.entrySet()) {
                        String screenIdString = entry.getKey();
                        MessageCodec.MsgCacheStates value = entry.getValue();
                        if (screenIdString == null || value == null) {
                            continue;
                        }
                        if (value.cache == null || value.cache.isEmpty()) {
                            continue;
                        }
                        for (TorralixPageManager.CacheState cs : (List<TorralixPageManager.CacheState>) value.cache) {
                            JSONObject jsonStats = new JSONObject();
                            TorralixContents.TorralixContent content = contentMap.get(cs.uri);
                            double duration = content == null ? 0.0 : content.duration;
                            jsonStats.put("content", cs.uri)
                                    .put("duration", formatSeconds(duration))
                                    .put("cacheState", TorralixPageManager.CacheState.stateName(cs.state));
                            jsonCaches.put(jsonStats);
                            Log.e("dd","onStart: "+jsonCaches);
                        }
                    }
                    root.put("caches", jsonCaches);
                } else if (groupInfo.clientMode == 2) {
                    root.put("clientType", "server");
                    // A negative playing id is reported as 0.
                    long playerId = scheduler.getPlayingId();
                    if (playerId < 0) {
                        playerId = 0L;
                    }
                    root.put("playingId", playerId);
                    // The layout key is only written when the client list is non-null.
                    List<ChannelManager.ClientInfo2> clients = channelManager.getClients();
                    if (clients != null) {
                        JSONArray layout = new JSONArray();
                        for (ChannelManager.ClientInfo2 client : clients) {
                            JSONObject jsonClient = new JSONObject();
                            jsonClient.put("ip", client.ip + "/" + client.frameRate)
                                    .put("screenId", client.screenId)
                                    .put("networkType", client.networkTypeName);
                            layout.put(jsonClient);
                        }
                        root.put("layout", layout);
                    }
                    // Only server mode includes the playlist, together with each section's cache
                    // state.
                    root.put("playlist", buildPlaylistJson());
                } else {
                    root.put("clientType", "unknow");
                }
                // Error history is added on the worker executor. If any put above throws
                // JSONException, the catch only prints it, nothing is queued and no reply is sent.
                AppContext.workerExecutor().execute(TaskFactory.create(fillErrorsCallback, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    PageDebugCommand() {
        // Registers the command as "page" with its help and usage text.
        super("page", "Show torralix page debug", "page (no args)");
    }

    @Override
    protected void handleCmd(ShellCommand.CmdReporter reply, ShellCommand.CmdArgs args) {
        // "checkin" may appear anywhere among the positionals, and the JSON report replaces the
        // text dump entirely.
        if (args.positionals.contains("checkin")) {
            new FillErrorsTask(reply, args).start();
            return;
        }
        // Show current page normal
        StringBuilder builder = new StringBuilder();
        // Screen 0's pages are dumped first. The page info list that is returned lets dumpPlayers
        // match playlists to those pages.
        List pageInfos = PageDumper.dumpPages(builder, 0);
        builder.append("\n\nPlayLists:\n");
        TorralixPageManager.getInstance().getListener().dumpPlayers(builder, pageInfos);
        // Show extra screen debug normal
        ScreenSubsystemRegistry registry = ScreenSubsystemRegistry.getInstance();
        PlayerScreenInfo currentInfo = ScreenManager.getInstance().getScreenInfo();
        // Every sub screen except the one whose id equals the server info id gets its own section.
        // A sub screen with no page subsystem in the registry gets its pages dumped but no
        // playlists.
        for (PlayerScreenInfo.SubInfo sub : currentInfo.subInfos) {
            if (sub.getId() == currentInfo.serverInfo.id) {
                continue;
            }
            builder.append("\n\n========== ").append(sub.getId()).append(" ============\n\n");
            pageInfos = PageDumper.dumpPages(builder, sub.getId());
            builder.append("\n\nPlayLists:\n");
            TorralixPageManager manager = (TorralixPageManager) registry.getSubSystem(sub.getId(), ScreenSubsystemRegistry.SubSystem.page);
            if (manager == null) {
                continue;
            }
            manager.getListener().dumpPlayers(builder, pageInfos);
        }

        // The complete dump is sent as a single reply line.
        reply.sendLine(builder.toString());
    }

}
