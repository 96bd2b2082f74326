/*
 * Implements the "torralix" shell debug command. handleCmd dispatches on the first positional
 * argument: none or "layout" builds a text dump from the channel manager, the player and play
 * manager singletons, including an ASCII timeline drawn by buildTimeline and buildProgressBar;
 * "offset" validates and applies a display delay; "checkin" starts a task that assembles a JSON
 * report. That task fills group, layout and cache fields, then posts a second step to the worker
 * executor that appends stored error history and sends the result. Time values in the report are
 * wrapped in markers by formatMillis and unwrapped after serialization so they appear as bare
 * decimal numbers.
 */
package app.torralix.debug;

import com.dorsazo.player.base.app.AppContext;

import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.FetchHandler;
import app.download.TaskFactory;

import layoutformat.ScreenLayoutFormatter;

import app.data.PlayerScreenInfo;
import app.rensavel.ChannelManager;

import ashy.earl.common.task.StatefulTask;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.torralix_normal.data.ErrorStorage;

import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.ShellCommand;

import util.NetworkUtils;

import collection.LongSparseMap;

import torralix.TorralixGroupInfo;
import torralix.TorralixPlayList;
import torralix.content.TorralixContents;
import torralix.content.TorralixError;
import torralix.content.NormalContents;
import torralix.content.NormalTasks;

import rensavel.TorralixPlayManager;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shell command "torralix". With no argument or with "layout" it prints the group, schedule, cache
 * and timeline state. "offset" sets the play manager's adjust offset. "checkin" sends a JSON
 * report.
 */
public class TorralixDebugCommand extends ShellCommand {

    private final TaskExecutor executor;

    /**
     * Passes the command name, title, usage line and two help lines to ShellCommand.
     */
    TorralixDebugCommand() {
        super("torralix", "Torralix debug",
                "torralix [layout/offset]",
                "layout: show debug mark on screen for detect layout",
                "offset <offset>: set torralix offset to adjust screen display delay, in [-100,100]"
                );

        executor = AppContext.executor();
    }

    @Override
    protected void handleCmd(CmdReporter reporter, CmdArgs args) {
        // With no positional argument the dump is printed, exactly as for "layout".
        if (args.positionals.isEmpty()) {
            dumpDebugInfo(reporter);
            return;
        }

        String cmd = args.positionals.get(0);
        if ("layout".equals(cmd)) {
            dumpDebugInfo(reporter);
            return;
        }

        if ("offset".equals(cmd)) {
            // "offset" needs exactly one value after it; any other argument count prints the help
            // text instead.
            if (args.positionals.size() != 2) {
                postHelp(reporter);
                return;
            }
            String text = args.positionals.get(1);
            int offset;
            try {
                // A non-integer such as "abc" is reported and leaves the current offset untouched.
                offset = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                reporter.sendSuccess("Unknown offset:" + text);
                return;
            }
            // The range check is inclusive, so -100 and 100 are accepted while 101 is rejected.
            if (offset < -100 || offset > 100) {
                reporter.sendSuccess("offset out of range[-100,100]: " + text);
                return;
            }
            // The new value goes straight to the play manager singleton; the dump's
            // "adjustOffset:" line reads it back from there.
            TorralixPlayManager currentPlayManage =  TorralixPlayManager.getInstance();
            currentPlayManage.setAdjustOffset(offset);
            reporter.sendLine("Torralix adjust offset to " + offset);
            return;
        }

        if ("checkin".equals(cmd)) {
            // The task sends its JSON through the reporter itself, from reportErrors, so nothing
            // is written to the reporter here.
            new TorralixReportTask(reporter, args).start();
            return;
        }

        // Any other first argument, including a misspelled one, is echoed back as unknown.
        reporter.sendSuccess("Unknown cmd: " + cmd);
    }

    /**
     * Builds one multi-line string and sends it with a single sendLine at the end. Sections are
     * appended in order: join state (only when screen info exists), group info, adjust offset, the
     * player's schedule and playlist (printed as null without a player), then per-screen client
     * and cache lines, and finally the timeline and current play state, which appear only when a
     * group with screen layouts and a non-null screen list exists.
     */
    private void dumpDebugInfo(CmdReporter reporter) {
        final ChannelManager groupChannel = ChannelManager.getInstance();
        // player may be null; the schedule and playlist lines check it before use.
        final NormalTorralixPlayer player = NormalTorralixPlayer.getInstance();

        TorralixGroupInfo groupInfo = groupChannel.getGroupInfo();

        StringBuilder builder = new StringBuilder();

        builder.append("This is a temp debug dump, it may changed in the future!");

        ScreenManager screenManager = ScreenManager.getInstance();
        PlayerScreenInfo screenInfo = screenManager.getScreenInfo();
        if (screenInfo != null) {
            builder.append("\ngroupState:");
            builder.append(PlayerScreenInfo.joinStatus(screenInfo.torralixJoined));
        }

        builder.append("\ngroupInfo:");
        builder.append(groupInfo);
        builder.append('\n');

        TorralixPlayManager playManager = TorralixPlayManager.getInstance();
        builder.append("adjustOffset:");
        builder.append(playManager.getAdjustOffset());
        builder.append("\n");

        builder.append("tasks:");
        builder.append(player == null ? null : player.getSchedule());
        builder.append("\n");

        builder.append("contents:");
        builder.append(player == null ? null : player.getPlaylist());
        builder.append("\n");

        // Without a group, or without screen layouts, only the header sections above are printed.
        if (groupInfo == null) {
            // is not in torralix

        } else {
            if (groupInfo.screenLayouts == null) {
                // no screen layout info

            } else {
                builder.append("screenLayout:");
                // appendLayouts writes the layout text into builder itself and returns the screens
                // to list; a null result is reported as empty.
                List<TorralixPlayList.ScreenLink> screens = ScreenLayoutFormatter.appendLayouts(groupInfo.screenLayouts, builder);
                if (screens == null) {
                    builder.append("empty!\n");

                } else {
                    NormalTorralixPlayer currentPlayer = NormalTorralixPlayer.getInstance();
                    for (TorralixPlayList.ScreenLink screen: screens) {
                        builder.append('\n');
                        builder.append(screen.key);
                        builder.append(" - ");
                        // Each screen is matched to a connected client by its layout's screenId; a
                        // screen with no client gets only its key and no cache line.
                        ChannelManager.ClientInfo2 client = groupChannel.getClient(screen.layout.screenId);
                        if (client == null) {
                            // not in torralix now
                            continue;

                        } else {
                            // Client line format is screenId[network/ip] - state.
                            builder.append(client.screenId);
                            builder.append('[');
                            builder.append(client.networkTypeName);
                            builder.append('/');
                            builder.append(client.ip);
                            builder.append("] - ");
                            // client state
                            builder.append(ChannelManager.ClientInfo2.stateName(client.state));
                        }

                        // caches
                        if (currentPlayer == null) {
                            continue;
                        }
                        builder.append("\n   Cache: ");
                        // Cache states are printed as "uri-state," pairs, leaving a trailing comma
                        // after the last one.
                        List<TorralixPlayManager.CacheState> cacheStateList = currentPlayer.getTaskList(screen.layout.screenId);
                        if (cacheStateList == null) {
                            continue;
                        }
                        for (TorralixPlayManager.CacheState cacheState: cacheStateList) {
                            builder.append(cacheState.uri).append('-');
                            builder.append(TorralixPlayManager.CacheState.stateName(cacheState.state));
                            builder.append(',');
                        }
                    }

                    // timeline building
                    if (currentPlayer != null) {
                        // The playback position drives both the header time and the '*' marker
                        // placed by buildTimeline.
                        long position = currentPlayer.getPlaybackPosition();
                        builder.append("\n\nTimeline: ");
                        builder.append(formatTime(position));
                        NormalTasks schedules = currentPlayer.getSchedule();
                        List<TorralixPlayList.TaskData> taskList = null;
                        if (schedules != null) {
                            taskList = schedules.items;
                        }
                        // buildTimeline appends the drawing and returns the letter names it gave
                        // each task, used below to print each task's content on its own line.
                        List<TorralixPlayList.TaskEntry> taskEntries = buildTimeline(taskList, position, builder);
                        if (taskEntries != null) {
                            for (TorralixPlayList.TaskEntry entry: taskEntries) {
                                builder.append('\n');
                                builder.append(entry.key);
                                builder.append(" - ");
                                // Content is looked up by the task's id; tasks without content
                                // print only their letter.
                                TorralixContents.TorralixContent content = currentPlayer.getContent(entry.data.taskId);
                                if (content != null) {
                                    builder.append(content);
                                }
                            }
                        }

                        // show current play state
                        TorralixPlayManager.TorralixPlayer realPlayer = TorralixPlayManager.getInstance().getPlayer();
                        String stateName = TorralixPlayManager.TorralixPlayer.playStateName(realPlayer.getPlayState());
                        builder.append("\n\nCurrent play state:").append(stateName);

                    }
                }
            }
        }

        // The whole dump goes out as one line call, so partial sections are never sent on their
        // own.
        reporter.sendLine(builder.toString());
    }

    /**
     * Draws three rows after the header: a bracket row naming tasks A, B, C in list order, a bar
     * row with one five-cell progress segment per task and per gap with '*' at the current
     * position, and a time row in mm:ss. The comparisons treat the list as ordered by startOffset;
     * a task that starts exactly where the previous ends shares its junction, while a gap starts a
     * new bracket group. Returns the name/task entries, or null after writing a notice when the
     * list is null or empty.
     */
    private List<TorralixPlayList.TaskEntry> buildTimeline(List<TorralixPlayList.TaskData> tasks, long position, StringBuilder builder) {
        if (tasks == null || tasks.isEmpty()) {
            builder.append("timeline empty!!!\n");
            return null;
        }

        builder.append("\n  ");
        List<TorralixPlayList.TaskEntry> result = new ArrayList<>(tasks.size());
        TorralixPlayList.TaskData prev = null;
        int size = tasks.size();
        for (int i = 0; i < size; ++i) {
            TorralixPlayList.TaskData task = tasks.get(i);
            // A new bracket group opens at the first task or when the previous task ends strictly
            // before this one starts; e.g. a task 0+10000 ending at 10000 followed by one at 15000
            // opens a second '┌' after five spaces of padding.
            if (prev == null || prev.startOffset + prev.duration < task.startOffset) {
                // need new head
                if (i != 0) {
                    // gap before the new head
                    builder.append("     ");
                }
                builder.append('\u250C');
            }

            // Names are 'A' + i, so the 27th task gets '[' rather than a letter.
            String name = String.valueOf((char)('A' + i));
            builder.append("\u2500\u2500");
            builder.append(name);
            builder.append("\u2500\u2500");
            result.add(new TorralixPlayList.TaskEntry(name, task));

            // '┐' closes a group at the last task or before a gap; '┬' joins a task to the next
            // when it touches or overlaps it.
            if (i == size - 1) {
                builder.append('\u2510');

            } else {
                TorralixPlayList.TaskData next = tasks.get(i + 1);
                if (task.startOffset + task.duration < next.startOffset) {
                    builder.append('\u2510');
                } else {
                    builder.append('\u252C');
                }
            }
            prev = task;
        }

        // show current play position
        builder.append('\n');
        // The bar row starts with two spaces when the first task starts at 0; otherwise a lead-in
        // shows '*' if the position is still before the first task.
        long start = tasks.get(0).startOffset;
        if (start == 0) {
            builder.append("  ");
        } else {
            if (position < start) {
                builder.append("\u2514*");
            } else {
                builder.append("\u2514\u2500");
            }
        }

        // show task timeline
        prev = null;
        size = tasks.size();
        for (int i = 0; i < size; ++i) {
            TorralixPlayList.TaskData task = tasks.get(i);
            if (i == 0) {
                // head
                if (task.startOffset == 0) {
                    builder.append('\u251C');
                } else {
                    builder.append('\u253C');
                }
            } else {
                // A gap gets its own five-cell bar so the position can be marked inside it;
                // touching tasks share the '┼' already written after the previous task.
                if(prev.startOffset + prev.duration != task.startOffset) {
                    // padding before next task
                    builder.append(buildProgressBar(prev.startOffset + prev.duration, task.startOffset, position));
                    builder.append('\u253C');
                }
            }

            // task timeline
            builder.append(buildProgressBar(task.startOffset, task.startOffset + task.duration, position));

            // task end
            if (i == size - 1) {
                builder.append('\u2524');
            } else {
                builder.append('\u253C');
            }
            prev = task;
        }

        // show time
        builder.append('\n');
        prev = null;
        size = tasks.size();
        for (int i = 0; i < size; ++i) {
            TorralixPlayList.TaskData task = tasks.get(i);
            // A start time is written only where a segment begins (first task or after a gap),
            // then each task's end time; e.g. tasks 0–10 s and 10–25 s give "00:00 00:10 00:25".
            if (prev == null || prev.startOffset + prev.duration != task.startOffset) {
                if (i != 0) {
                    builder.append(' ');
                }
                builder.append(formatTime(task.startOffset));
            }
            builder.append(' ').append(formatTime(task.startOffset + task.duration));
            prev = task;
        }

        return result;
    }

    /**
     * Returns five '─' cells, with one replaced by '*' when start <= position <= end. The cell is
     * (position - start) * 5 / (end - start): start 0, end 10000, position 7000 gives 35000 /
     * 10000 = 3, the fourth cell; a zero-length span uses cell 0.
     */
    private static String buildProgressBar(long start, long end, long position) {
        if (position < start || position > end) {
            return "\u2500\u2500\u2500\u2500\u2500";

        } else {
            // 5 * '─'
            int index = end == start ? 0 : (int)((position - start) * 5 / (end - start));
            // position == end would point past the last cell
            if (index > 4) {
                index = 4;
            }
            char[] chars = "\u2500\u2500\u2500\u2500\u2500".toCharArray();
            chars[index] = '*';
            return new String(chars);
        }
    }

    /**
     * Integer division drops the millisecond remainder, so 125999 ms prints "02:05"; minutes are
     * not folded into hours, so three hours print "180:00".
     */
    private static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Builds the checkin report in two steps sharing the report object: execute fills group,
     * layout, cache and playlist fields, then posts fillErrorsTask to the worker executor, whose
     * run of reportErrors adds stored error history and sends the finished JSON through callback.
     * A JSONException in execute is caught before the post, so in that case nothing is sent.
     */
    private static class TorralixReportTask extends StatefulTask {

        /**
         * A single static handler serves every task; fetch casts its target to TorralixReportTask,
         * so it must only be posted with an instance of this class, as both posts in execute do.
         */
        private static final FetchHandler fillErrorsTask = new FetchHandler(TorralixReportTask.class, "fillErrors") {
            @Override
            public Object fetch(Object target, EventArgs args) {
                return fillErrors((TorralixReportTask) target, (EmptyEventArgs) args);
            }

            public Void fillErrors(TorralixReportTask task, EmptyEventArgs args) {
                runFillErrors(task);
                return null;
            }
        };

        /**
         * Filled by execute, then completed and serialized by reportErrors; no other code writes
         * to it.
         */
        private final JSONObject report = new JSONObject();

        private final CmdReporter callback;
        private final int historyLimit;
        private final String session;

        public TorralixReportTask(CmdReporter callback, CmdArgs args) {
            super("lc");
            this.callback = callback;

            // "-ss" sets the session string echoed in the report (default empty); "-he" sets how
            // many stored errors are requested (default 10).
            session = args.getOption("-ss", "");
            historyLimit = args.getIntOption("-he", 10);
        }

        @Override
        protected void execute() {
            final long now = System.currentTimeMillis();
            try {
                // version, session and currentTime are written first so they appear even when the
                // device is not in a group.
                report.put("version", 1)
                        .put("session", session)
                        .put("currentTime", formatMillis(now));

                ChannelManager channelManager = ChannelManager.getInstance();
                NormalTorralixPlayer currentPlayer =  NormalTorralixPlayer.getInstance();
                TorralixGroupInfo groupInfo = channelManager.getGroupInfo();
                // A missing group and a groupId of 0 both count as not joined; the error history
                // is still attached and the report sent.
                if (groupInfo == null || groupInfo.groupId == 0) {
                    report.put("groupState", "not-join");
                    AppContext.workerExecutor().post(TaskFactory.create(fillErrorsTask, this));
                    return;
                }

                // in torralix
                report.put("groupState", "joined");
                report.put("groupId", groupInfo.groupId);
                int clientMode = groupInfo.clientMode;
                // Mode 1 reports as a client, mode 2 as a server; any other value gets only the
                // clientType field before the error step.
                if (clientMode == 1) {
                    report.put("clientType", "client");
                    JSONObject layout = new JSONObject();
                    long screenId = ScreenManager.getInstance().getScreenId();

                    // layout build
                    NetworkUtils.LinkInfo info = NetworkUtils.getLinkInfo(AppContext.context());
                    // The client's layout describes only this device: its own screen id and the
                    // local link address with its prefix length after a slash.
                    layout.put("ip", info.ip + "/" + info.prefixLength)
                            .put("screenId", screenId)
                            .put("networkType", info.name);
                    report.put("layout", new JSONArray().put(layout));

                    // cache build
                    NormalContents contents = currentPlayer.getPlaylist();
                    // Playlist content is indexed by taskId so each cache's mediaId can find its
                    // duration; a cache with no match reports 0.
                    LongSparseMap<TorralixContents.TorralixContent> contentMap = new LongSparseMap<>();
                    if (contents != null) {
                        List<TorralixContents.TorralixContent> items = contents.items;
                        if (items != null) {
                            for (TorralixContents.TorralixContent content: items) {
                                contentMap.put(content.taskId, content);
                            }
                        }
                    }

                    List<TorralixPlayManager.CacheState> caches = TorralixPlayManager.getInstance().getCacheStates();
                    if (caches != null) {
                        JSONArray array = new JSONArray();
                        for (TorralixPlayManager.CacheState cache: caches) {
                            JSONObject cacheJo = new JSONObject();
                            TorralixContents.TorralixContent content = contentMap.get(cache.mediaId);
                            cacheJo.put("screenId", screenId)
                                    .put("content", cache.uri)
                                    .put("duration", content == null ? 0d : content.duration) // content duration in seconds
                                    .put("cacheState", TorralixPlayManager.CacheState.stateName(cache.state));
                            array.put(cacheJo);
                        }
                        report.put("caches", array);
                    }

                } else if (clientMode == 2) {
                    report.put("clientType", "server");
                    // playing
                    TorralixPlayManager.TorralixPlayer player = TorralixPlayManager.getInstance().getPlayer();
                    // A negative media id means nothing is playing and is reported as 0.
                    long currentId = player.getCurrentMediaId();
                    if (currentId < 0) {
                        // no playing content now
                        currentId = 0;
                    }
                    report.put("playingId", currentId);

                    // layout
                    List<ChannelManager.ClientInfo2> clients = channelManager.getClients();
                    // The server's layout lists one entry per client known to the channel manager;
                    // with a null list the field is omitted.
                    if (clients != null) {
                        JSONArray array = new JSONArray();
                        for (ChannelManager.ClientInfo2 client: clients) {
                            JSONObject clientJo = new JSONObject();
                            clientJo.put("ip", client.ip + "/" + client.frameRate)
                                    .put("screenId", client.screenId)
                                    .put("networkType", client.networkTypeName);
                            array.put(clientJo);
                        }
                        report.put("layout", array);
                    }

                    // schedule and caches
                    NormalTasks schedule = currentPlayer.getSchedule();
                    NormalContents playlist = currentPlayer.getPlaylist();
                    // Same taskId index as in the client branch, here used to look up each task's
                    // content duration.
                    LongSparseMap<TorralixContents.TorralixContent> contentMap = new LongSparseMap<>();
                    if (playlist != null) {
                        List<TorralixContents.TorralixContent> items = playlist.items;
                        if (items != null) {
                            for (TorralixContents.TorralixContent content: items) {
                                contentMap.put(content.taskId, content);
                            }
                        }
                    }
                    if (schedule != null) {
                        List<TorralixPlayList.TaskData> tasks = schedule.items;
                        if (tasks != null && !tasks.isEmpty()) {
                            JSONArray array = new JSONArray();
                            for (TorralixPlayList.TaskData task: tasks) {
                                JSONObject taskJo = new JSONObject();
                                taskJo.put("taskId", task.taskId)
                                        .put("startOffset", formatMillis(task.startOffset))
                                        .put("duration", formatMillis(task.duration))
                                        .put("contentDuration", formatMillis(task.duration));

                                // caches
                                LongSparseMap<TorralixPlayManager.CacheState> caches = currentPlayer.getTaskMap(task.taskId);
                                // A task without a cache map is left out of the playlist array
                                // entirely rather than added with empty caches.
                                if (caches == null) {
                                    continue;
                                }
                                JSONArray taskCaches = new JSONArray();
                                // The sparse map is walked by index: keys are screen ids, values
                                // their cache state; the duration comes from the task's content,
                                // rounded to milliseconds by formatSeconds.
                                for (int i = 0, l = caches.size(); i < l; i++) {
                                    JSONObject cacheJo = new JSONObject();
                                    long screenId = caches.keyAt(i);
                                    TorralixPlayManager.CacheState cache = caches.valueAt(i);
                                    TorralixContents.TorralixContent content = contentMap.get(task.taskId);
                                    cacheJo.put("screenId", screenId)
                                            .put("content", cache.uri)
                                            .put("duration", formatSeconds(content == null ? 0d : content.duration))
                                            .put("cacheState", TorralixPlayManager.CacheState.stateName(cache.state));
                                    taskCaches.put(cacheJo);
                                }
                                taskJo.put("caches", taskCaches);
                                array.put(taskJo);
                            }
                            report.put("playlist", array);
                        }
                    }

                } else {
                    // client mode unknown
                    report.put("clientType", "unknow");
                }
                // Error history is added on the worker executor; reportErrors then sends the
                // report.
                AppContext.workerExecutor().post(TaskFactory.create(fillErrorsTask, this));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Static entry point so the handler can reach the instance method through the cast target.
         */
        static void runFillErrors(TorralixReportTask task) {
            task.reportErrors();
        }

        @SneakyThrows
        private void reportErrors() {
            List<TorralixError> errors = (List) ErrorStorage.getInstance().loadWithSerializer(
                    "torralix_error", historyLimit, TorralixError.Companion.serializer());
            JSONArray errorsJa = new JSONArray();
            for (TorralixError error: errors) {
                JSONObject jo = new JSONObject();
                jo.put("groupId", error.getGroupId())
                        .put("taskId", error.getTaskId())
                        .put("playTime", formatMillis(error.getTime()))
                        .put("duration", formatMillis(error.getPlayed()))
                        .put("contentDuration", formatMillis(error.getContentDuration()));
                JSONArray innerErrors = new JSONArray();
                for (TorralixError.ErrorInfo errorInfo: error.getErrors()) {
                    JSONObject errorJo = new JSONObject();
                    errorJo.put("screenId", errorInfo.getScreenId())
                            .put("type", errorInfo.getType())
                            .put("detail", errorInfo.getDetail());
                    innerErrors.put(errorJo);
                }
                jo.put("error", innerErrors);
                errorsJa.put(jo);
            }
            report.put("historyError", errorsJa);

            // Serializing first and then stripping each marker with its adjacent quote turns a
            // value like "#_#1.234#_#" into the bare number 1.234 in the output text.
            String reportJson = report.toString()
                    // remove prefix & suffix
                    .replaceAll("#_#\"", "").replaceAll("\"#_#", "");
            callback.sendLine(reportJson);
        }


        /**
         * Adds half a millisecond before truncating, so 1.9996 s becomes 2000 ms ("#_#2.000#_#")
         * instead of 1999.
         */
        private static String formatSeconds(double seconds) {
            long ms = (long)((seconds + 0.0005) * 1000);
            return formatMillis(ms);
        }

        /**
         * 1234 ms gives "#_#1.234#_#" and 65007 ms gives "#_#65.007#_#"; the remainder is
         * zero-padded to three digits so 5 ms reads 0.005.
         */
        private static String formatMillis(long ms) {
            // the markers are stripped together with the surrounding quotes,
            // so the value ends up as a bare number in the JSON text
            return "#_#" + ms / 1000 + "." + String.format(Locale.US, "%03d", ms % 1000) + "#_#";
        }
    }
}
