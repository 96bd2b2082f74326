package app.schedule;

/**
 * Schedule modes as stored in play tasks ("mode") and named by the server's play_mode.
 */
public final class ScheduleMode {
    public static final int FULL_DAY = 1;
    public static final int TIME_RANGE = 2;
    public static final int WEEK_RANGE = 3;
    public static final int MONTH_RANGE = 4;
    public static final int YEAR_RANGE = 5;
    public static final int SINGLE_USE = 6;
    public static final int INTERRUPT = 7;

    private ScheduleMode() {
    }

    /** Unknown or empty names give FULL_DAY, as a schedule without play_mode plays all day. */
    public static int parse(String name) {
        if (name == null) return FULL_DAY;
        switch (name) {
            case "time_range":
                return TIME_RANGE;
            case "week_range":
                return WEEK_RANGE;
            case "month_range":
                return MONTH_RANGE;
            case "year_range":
                return YEAR_RANGE;
            case "single_use_range":
                return SINGLE_USE;
            case "interrupt":
                return INTERRUPT;
            default:
                return FULL_DAY;
        }
    }

    public static String toName(int mode) {
        switch (mode) {
            case FULL_DAY:
                return "full_day";
            case TIME_RANGE:
                return "time_range";
            case WEEK_RANGE:
                return "week_range";
            case MONTH_RANGE:
                return "month_range";
            case YEAR_RANGE:
                return "year_range";
            case SINGLE_USE:
                return "single_use_range";
            case INTERRUPT:
                return "interrupt";
            default:
                return "unknown-" + mode;
        }
    }
}
