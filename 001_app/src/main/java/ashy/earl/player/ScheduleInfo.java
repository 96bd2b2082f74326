/*
 * Links one PlayItem to the PlayScheduler running it, together with its start and stop rules, play
 * index and enabled flag, and formats these for logs. startTime and stopTime are printed only when
 * the matching type is 4, time; every other type prints by name.
 */
package ashy.earl.player;

import java.util.Locale;

import schedule.timerange.TimeUtils;

public class ScheduleInfo {
    public final PlayItem item;
    public final PlayScheduler schedule;

    // 时间定义，类型取值：1 play-end，2 right-now，3 never，4 time
    public int startType = 2;
    /**
     * With startType's default, a new schedule starts right-now and stops at play-end.
     */
    public int stopType = 1;
    public long startTime = 0;
    public long stopTime = 0;

    public int playIndex = 0;

    public boolean enabled = false;

    public Object startPayload;
    public Object stopPayload;

    public ScheduleInfo(PlayItem pi, PlayScheduler ps) {
        item = pi;
        schedule = ps;
    }

    public static String typeName(int type) {
        switch (type) {
            case 2:
                return "right-now";
            case 1:
                return "play-end";
            case 3:
                return "never";
            case 4:
                return "time";
        }
        // Unrecognised codes print as unknow-N.
        return "unknow-" + type;
    }

    public static String describe(ScheduleInfo si) {
        if (si == null)
            return null;

        String startAt, endAt;
        if (si.startType != 4)
            startAt = typeName(si.startType);
        else
            startAt = String.format(Locale.CHINA, "time[%s]", TimeUtils.formatTime(si.startTime));

        if (si.stopType != 4)
            endAt = typeName(si.stopType);
        else
            endAt = String.format(Locale.CHINA, "time[%s]", TimeUtils.formatTime(si.stopTime));
        // Calls item.getState(), which throws IllegalAccessError off the item's creator thread;
        // toString avoids that by printing the item through its own toString.
        return String.format(Locale.CHINA, "%s - {item:%s[%d] - %s, startAt:%s, stopAt:%s}", si.schedule.logTag
            , si.item.name, si.item.instanceIndex, PlayItem.stateName(si.item.getState()), startAt, endAt);
    }

    @Override
    public String toString() {
        return String.format(Locale.CHINA,
            "ScheduleInfo{item=%s, schedule=%s, startAt=%s, stopAt=%s, startAtTime=%d, stopAtTime=%d, playIndex=%d}",
            item, schedule, typeName(startType), typeName(stopType), startTime, stopTime, playIndex);
    }
}
