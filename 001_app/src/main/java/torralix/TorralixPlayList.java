/*
 * Models a playback plan for a group of linked screens as value objects: TorralixPlayList holds
 * the plan, and its nested classes describe scheduled tasks, pages, tiles, sections, sync groups
 * and screen positions. Modes and types travel as small ints, with paired parse and name helpers
 * that map strings to codes and back and fall back to a default code on unknown input. Each class
 * that overrides equals keeps hashCode in step with it and compares long arrays by content through
 * Arrays, so whole plans and their parts compare by value.
 */
package torralix;

import android.text.TextUtils;

import app.schedule.DaySchedule;
import app.schedule.TimeRange;
import app.util.Schedulable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class TorralixPlayList {

    /**
     * Placeholder plan: clientMode 3 ("unknow"), playMode 1 ("link-move"), null lists and arrays,
     * zero counts and ids, and version -1, so any plan with another version already compares
     * unequal to it.
     */
    public final static TorralixPlayList EMPTY = new TorralixPlayList(3, 1, null, null, 0, 0, null, 0, null, null, -1);
    /**
     * Code from parseClientMode: 1 for "client", 2 for "server", 3 otherwise.
     */
    public final int clientMode;//当前tv的 角色
    /**
     * Code from parsePlayMode: 1 "link-move", 2 "link-move-only", 3 "link-move-by-section".
     */
    public final int playMode;//当前playlist的 播放模式
    public final List<TaskData> tasks;
    /**
     * Compared by content in equals and hashed with Arrays.hashCode.
     */
    public final long[] linkedScreens;
    public final long totalMs;
    public final int groupScreenCount;
    public final List<SyncSwitchInfo> syncSwitchInfos;
    public final long groupId;
    public final List<ScreenLayout> screenLayouts;
    public final List<PlayPage> pageSchedules;
    public final long version;

    /**
     * Every argument is stored as given; lists and arrays are not copied, so changing them
     * afterwards changes what equals and hashCode see.
     */
    public TorralixPlayList(int clientMode, int playMode, List<TaskData> tasks, long[] linkedScreens,
                            long totalMs, int groupScreenCount, List<SyncSwitchInfo> syncSwitchInfos, long groupId, List<ScreenLayout> screenLayouts, List<PlayPage> pageSchedules, long version) {
        this.clientMode = clientMode;
        this.playMode = playMode;
        this.tasks = tasks;
        this.linkedScreens = linkedScreens;
        this.totalMs = totalMs;
        this.groupScreenCount = groupScreenCount;
        this.syncSwitchInfos = syncSwitchInfos;
        this.groupId = groupId;
        this.screenLayouts = screenLayouts;
        this.pageSchedules = pageSchedules;
        this.version = version;
    }

    /**
     * A switch on a null String throws, hence the explicit check; null and any string other than
     * "client" or "server", including "unknow", give 3.
     */
    public static int parseClientMode(String s) {
        if (s == null) {
            return 3;
        }
        switch (s) {
            case "client":
                return 1;
            case "server":
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Inverse of parseClientMode for 1 to 3; any other code gives "unknow-" plus the number, e.g.
     * 7 gives "unknow-7", which parseClientMode reads back as 3.
     */
    public static String clientModeName(int mode) {
        switch (mode) {
            case 1:
                return "client";
            case 2:
                return "server";
            case 3:
                return "unknow";
        }
        return "unknow-" + mode;
    }

    /**
     * Null and unrecognised strings give 1, so "link-move" reaches 1 through the default branch
     * rather than a case of its own.
     */
    public static int parsePlayMode(String s) {
        if (s == null) {
            return 1;
        }
        switch (s) {
            case "link-move-only":
                return 2;
            case "link-move-by-section":
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Names 1 to 3 so that parsePlayMode maps each back to its code; any other code prints as
     * "unknow-" plus the number and parses back as 1.
     */
    public static String playModeName(int mode) {
        switch (mode) {
            case 2:
                return "link-move-only";
            case 3:
                return "link-move-by-section";
            case 1:
                return "link-move";
        }
        return "unknow-" + mode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TorralixPlayList that = (TorralixPlayList) o;
        // All eleven fields take part: primitives by value, lists through Objects.equals so null
        // equals null, and linkedScreens through Arrays.equals since array equals is identity.
        return clientMode == that.clientMode &&
                playMode == that.playMode &&
                totalMs == that.totalMs &&
                groupScreenCount == that.groupScreenCount &&
                groupId == that.groupId &&
                version == that.version &&
                Objects.equals(tasks, that.tasks) &&
                Arrays.equals(linkedScreens, that.linkedScreens) &&
                Objects.equals(syncSwitchInfos, that.syncSwitchInfos) &&
                Objects.equals(screenLayouts, that.screenLayouts) &&
                Objects.equals(pageSchedules, that.pageSchedules);
    }

    @Override
    public int hashCode() {
        // linkedScreens is kept out of Objects.hash, which would hash the array by identity, and
        // folded in afterwards with its content hash so the result matches equals.
        int result = Objects.hash(clientMode, playMode, tasks, totalMs, groupScreenCount,
                syncSwitchInfos, groupId, screenLayouts, pageSchedules, version);
        result = 31 * result + Arrays.hashCode(linkedScreens);
        return result;
    }

    @Override
    public String toString() {
        // Mode codes are printed through their name helpers and the array through Arrays.toString
        // so its elements appear.
        return "TorralixPlayList{" +
                "clientMode=" + clientModeName(clientMode) +
                ", playMode=" + playModeName(playMode) +
                ", tasks=" + tasks +
                ", linkedScreens=" + Arrays.toString(linkedScreens) +
                ", totalMs=" + totalMs +
                ", groupScreenCount=" + groupScreenCount +
                ", syncSwitchInfos=" + syncSwitchInfos +
                ", groupId=" + groupId +
                ", screenLayouts=" + screenLayouts +
                ", pageSchedules=" + pageSchedules +
                ", version=" + version +
                '}';
    }

    /**
     * One page of a plan: an id, a duration that PlayTask sums into totalMs, and its tiles;
     * pageName is "page_" plus the id, e.g. id 12 gives "page_12".
     */
    public static class PlayPage {
        public final long id;
        public final long duration;
        public final List<PlayTile> tiles;
        public final String pageName;
        public final PageKey key;

        public PlayPage(long id, long duration, List<PlayTile> tiles) {
            this.id = id;
            this.duration = duration;
            this.tiles = tiles;
            pageName = "page_" + id;
            // Without an explicit key the page gets PageKey(0, "").
            key = new PageKey(0, "");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PlayPage page = (PlayPage) o;
            // Only id, duration and tiles are compared; key is not, and pageName follows from id,
            // so pages differing only in key are equal and hash alike.
            if (id != page.id) return false;
            if (duration != page.duration) return false;
            return Objects.equals(tiles, page.tiles);
        }

        @Override
        public int hashCode() {
            // Each long is folded into an int by xoring its high and low halves, then combined
            // with 31; null tiles add 0. For id 1, duration 2 and null tiles: 31 * 1 + 2 = 33,
            // then 31 * 33 + 0 = 1023.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + (int) (duration ^ (duration >>> 32));
            result = 31 * result + (tiles != null ? tiles.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "" +
                    "Page{" +
                    "id=" + id +
                    ", duration=" + duration +
                    ", tiles=" + tiles +
                    '}';
        }

        /**
         * Same as the three-argument constructor but keeps the given key, which equals and
         * hashCode ignore.
         */
        public PlayPage(long id, long duration, List<PlayTile> tiles, PageKey key) {
            this.id = id;
            this.duration = duration;
            this.tiles = tiles;
            pageName = "page_" + id;
            this.key = key;
        }
    }

    /**
     * Id and name pair attached to a page, compared and hashed on both fields.
     */
    public static class PageKey {
        public final long id;
        public final String name;

        public PageKey(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            PageKey pageKey = (PageKey) o;
            // pageKey.id is autoboxed, so Long.equals gives the same result as comparing the two
            // ids with ==; a null name equals only a null name.
            return Long.valueOf(id).equals(pageKey.id) && Objects.equals(name, pageKey.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name);
        }
    }

    /**
     * Content for one screen of a page: the screen id, a type code from parseType, and its
     * sections.
     */
    public static class PlayTile {
        public final long screenId;
        public final int type;
        public final List<SectionInfo> sections;
        public final long firstTileCutTime;

        public PlayTile(long screenId, int type, List<SectionInfo> sections) {
            // firstTileCutTime defaults to 0 here.
            this(screenId, type, sections, 0);
        }

        public PlayTile(long screenId, int type, List<SectionInfo> sections, long firstTileCutTime) {
            this.screenId = screenId;
            this.type = type;
            this.sections = sections;
            this.firstTileCutTime = firstTileCutTime;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PlayTile tile = (PlayTile) o;
            if (screenId != tile.screenId) return false;
            if (type != tile.type) return false;
            // firstTileCutTime is compared too, so the same sections with another cut time make a
            // different tile.
            if (firstTileCutTime != tile.firstTileCutTime) return false;
            return Objects.equals(sections, tile.sections);
        }

        public static int parseType(String s) {
            // TextUtils.isEmpty treats null and "" alike, both giving 0; "vs", "tpl" and "lottie"
            // give 1 to 3 and anything else 0.
            if (TextUtils.isEmpty(s)) {
                return 0;
            }
            switch (s) {
                case "vs":
                    return 1;
                case "tpl":
                    return 2;
                case "lottie":
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * Inverse of parseType for 0 to 3; other codes print as "unknow-" plus the number.
         */
        public static String typeName(int type) {
            switch (type) {
                case 0:
                    return "unknow";
                case 1:
                    return "vs";
                case 2:
                    return "tpl";
                case 3:
                    return "lottie";
                default:
                    return "unknow-" + type;
            }
        }

        @Override
        public int hashCode() {
            int result;
            // Same long fold and 31 steps as PlayPage, covering the four fields equals compares.
            result = (int) (screenId ^ (screenId >>> 32));
            result = 31 * result + type;
            result = 31 * result + (sections != null ? sections.hashCode() : 0);
            result = 31 * result + (int) (firstTileCutTime ^ (firstTileCutTime >>> 32));
            return result;
        }

        @Override
        public String toString() {
            // type is printed as its raw code, not through typeName.
            return "" +
                    "Tile{" +
                    "screenId=" + screenId +
                    ", type=" + type +
                    ", sections=" + sections +
                    ", firstTileCutTime=" + firstTileCutTime +
                    '}';
        }

    }

    /**
     * One playable section; uri joins sectionType and sectionId with an underscore, e.g. type
     * "video" and id 7 give "video_7", and a null type gives "null_7".
     */
    public static class SectionInfo {
        public final long sectionId;
        public final String sectionType;
        public final long duration;
        public final String uri;

        public SectionInfo(long sectionId, String sectionType, long duration) {
            this.sectionId = sectionId;
            this.sectionType = sectionType;
            this.duration = duration;
            this.uri = sectionType + "_" + sectionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SectionInfo info = (SectionInfo) o;
            if (sectionId != info.sectionId) return false;
            if (duration != info.duration) return false;
            if (!Objects.equals(sectionType, info.sectionType)) return false;
            // uri is never null, because string concatenation always yields a string, so calling
            // equals on it directly cannot throw.
            return uri.equals(info.uri);
        }

        @Override
        public int hashCode() {
            int result = (int) (sectionId ^ (sectionId >>> 32));
            result = 31 * result + (sectionType != null ? sectionType.hashCode() : 0);
            result = 31 * result + (int) (duration ^ (duration >>> 32));
            result = 31 * result + uri.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SectionInfo{" +
                    "sectionId=" + sectionId +
                    ", sectionType='" + sectionType + '\'' +
                    ", duration=" + duration +
                    ", uri='" + uri + '\'' +
                    '}';
        }
    }

    /**
     * A scheduled entry of the plan. getRanges() returns timeRanges, not the pages held in tasks.
     */
    public static class PlayTask implements Schedulable, DaySchedule {
        /**
         * Returned as the period by getPeriod and passed to TimeRange.resolveItems in the
         * constructor.
         */
        public final int mode;
        public final long startMs;
        public final boolean exclusive;
        public final List<PlayPage> tasks;
        public final List<TimeRange> timeRanges;
        public final TimeRange range;
        public final long startOffset;
        public final long endOffset;
        /**
         * Sum of the page durations, computed once in the constructor.
         */
        public final long totalMs;
        private final List sectionsCache;

        public PlayTask(int mode, long startMs, boolean exclusive, List<PlayPage> tasks, List<TimeRange> timeRanges, TimeRange range, long startOffset, long endOffset) {
            this.mode = mode;
            this.startMs = startMs;
            this.exclusive = exclusive;
            this.tasks = tasks;
            this.timeRanges = timeRanges;
            this.range = range;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            // tasks must not be null, since the loop walks it; pages of 30000 and 15000 ms give
            // totalMs 45000.
            long sum = 0;
            for (PlayPage t : tasks) {
                sum += t.duration;
            }
            totalMs = sum;
            // The section ranges are built once here from timeRanges and mode, and getSections()
            // returns this same list.
            sectionsCache = TimeRange.resolveItems(timeRanges, mode);
        }

        /**
         * sectionsCache is left out of equality and the hash. It is derived from timeRanges and
         * mode, which are compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            PlayTask playTask = (PlayTask) o;
            // Lists are compared element by element through their own equals, and the derived
            // totalMs is compared along with the fields it comes from.
            return mode == playTask.mode &&
                    startMs == playTask.startMs &&
                    exclusive == playTask.exclusive &&
                    startOffset == playTask.startOffset &&
                    endOffset == playTask.endOffset &&
                    totalMs == playTask.totalMs &&
                    Objects.equals(tasks, playTask.tasks) &&
                    Objects.equals(timeRanges, playTask.timeRanges) &&
                    Objects.equals(range, playTask.range);
        }

        @Override
        public TimeRange getRange() {
            return range;
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public int hashCode() {
            // Hashes the same nine fields that equals compares, keeping the two consistent.
            return Objects.hash(mode, startMs, exclusive, tasks, timeRanges, range, startOffset, endOffset, totalMs);
        }

        @Override
        public List getRanges() {
            return timeRanges;
        }

        @Override
        public int getPeriod() {
            // mode doubles as the period.
            return mode;
        }

        @Override
        public int getPriority() {
            // An exclusive task reports priority 1, any other 0.
            return exclusive ? 1 : 0;
        }

        @Override
        public List getSections() {
            return sectionsCache;
        }

        @Override
        public long getRangeStart() {
            // A null range reports 0 for both its start and its end.
            return range == null ? 0 : range.start;
        }

        @Override
        public long getRangeEnd() {
            return range == null ? 0 : range.end;
        }
    }

    /**
     * A master screen id, the ids synced with it, and a flag on syncing with the longer list.
     */
    public static class SyncSwitchInfo {
        public final boolean syncWithLongerList;
        public final long syncMasterScreenId;
        public final long[] syncScreenIds;

        public SyncSwitchInfo(boolean syncWithLongerList, long syncMasterScreenId, long[] syncScreenIds) {
            this.syncWithLongerList = syncWithLongerList;
            this.syncMasterScreenId = syncMasterScreenId;
            this.syncScreenIds = syncScreenIds;
            // The caller's array is sorted in place, so ids given as {3, 1} and {1, 3} become
            // equal under Arrays.equals; the array must not be null, as Arrays.sort rejects null.
            Arrays.sort(syncScreenIds);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SyncSwitchInfo that = (SyncSwitchInfo) o;
            return syncWithLongerList == that.syncWithLongerList &&
                    syncMasterScreenId == that.syncMasterScreenId &&
                    Arrays.equals(syncScreenIds, that.syncScreenIds);
        }

        @Override
        public int hashCode() {
            // The two scalars go through Objects.hash and the sorted array's content hash is
            // folded in afterwards, matching equals.
            int result = Objects.hash(syncWithLongerList, syncMasterScreenId);
            result = 31 * result + Arrays.hashCode(syncScreenIds);
            return result;
        }

        @Override
        public String toString() {
            return "SyncSwitchInfo{" +
                    "syncWithLongerList=" + syncWithLongerList +
                    ", syncMasterScreenId=" + syncMasterScreenId +
                    ", syncScreenIds=" + Arrays.toString(syncScreenIds) +
                    '}';
        }
    }

    /**
     * Position and order of one screen in the group, compared and hashed on all four fields; lists
     * of these are written through TorralixTaskJson.screenLayoutCodec when group info is saved.
     */
    public static class ScreenLayout {
        public final long screenId;//屏幕id
        public final int x;//屏幕x坐标
        public final int y;//屏幕y坐标
        public final int index;//屏幕顺序

        public ScreenLayout(long screenId, int x, int y, int index) {
            this.screenId = screenId;
            this.x = x;
            this.y = y;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ScreenLayout layout = (ScreenLayout) o;
            if (screenId != layout.screenId) return false;
            if (x != layout.x) return false;
            if (y != layout.y) return false;
            return index == layout.index;
        }

        @Override
        public int hashCode() {
            int result = (int) (screenId ^ (screenId >>> 32));
            result = 31 * result + x;
            result = 31 * result + y;
            result = 31 * result + index;
            return result;
        }

        @Override
        public String toString() {
            return "ScreenLayout{" +
                    "screenId=" + screenId +
                    ", x=" + x +
                    ", y=" + y +
                    ", index=" + index +
                    '}';
        }
    }

    /**
     * Pairs a string key with a TaskData; it does not override equals, so entries compare by
     * identity.
     */
    public static final class TaskEntry {
        public final String key;
        public final TaskData data;

        public TaskEntry(String key, TaskData data) {
            this.key = key;
            this.data = data;
        }
    }

    /**
     * One task reference in a plan; equals and hashCode cover all five fields, linkedScreens by
     * content.
     */
    public static class TaskData {
        public final long taskId;
        public final long startOffset;
        public final long duration;
        public final long[] linkedScreens;
        public final long afterSection;

        public TaskData(long taskId, long startOffset, long duration, long[] linkedScreens, long afterSection) {
            this.taskId = taskId;
            this.startOffset = startOffset;
            this.duration = duration;
            this.linkedScreens = linkedScreens;
            this.afterSection = afterSection;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TaskData taskData = (TaskData) o;
            if (taskId != taskData.taskId) return false;
            if (startOffset != taskData.startOffset) return false;
            if (duration != taskData.duration) return false;
            if (afterSection != taskData.afterSection) return false;
            return Arrays.equals(linkedScreens, taskData.linkedScreens);
        }

        @Override
        public int hashCode() {
            int result = (int) (taskId ^ (taskId >>> 32));
            result = 31 * result + (int) (startOffset ^ (startOffset >>> 32));
            result = 31 * result + (int) (duration ^ (duration >>> 32));
            result = 31 * result + Arrays.hashCode(linkedScreens);
            result = 31 * result + (int) (afterSection ^ (afterSection >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "TaskData{" +
                    "taskId=" + taskId +
                    ", startOffset=" + startOffset +
                    ", duration=" + duration +
                    ", linkedScreens=" + Arrays.toString(linkedScreens) +
                    ", afterSection=" + afterSection +
                    '}';
        }
    }

    /**
     * Pairs a string key with a ScreenLayout; like TaskEntry, it compares by identity.
     */
    public static final class ScreenLink {
        public final String key;
        public final ScreenLayout layout;

        public ScreenLink(String key, ScreenLayout layout) {
            this.key = key;
            this.layout = layout;
        }
    }

}
