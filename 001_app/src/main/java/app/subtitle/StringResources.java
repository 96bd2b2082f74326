/*
 * Integer string ids that TrackLabelFormatter reads through Resources.getString. They are mutable
 * statics, not constants. Some are format strings with arguments: joinFormat takes two labels,
 * bitrateFormat takes a float in megabits, and resolutionFormat takes width and height.
 */
package app.subtitle;

/**
 * String resource ids.
 */
public abstract class StringResources {
    public static int captionsLabel = 2131820588;
    public static int audioLabel = 2131820592;
    public static int videoLabel = 2131820593;

    public static int textLabel = 2131820602;
    public static int joinFormat = 2131820617;
    public static int bitrateFormat = 2131820618;
    public static int monoLabel = 2131820619;

    public static int resolutionFormat = 2131820620;
    public static int captionsRole = 2131820621;
    public static int descriptionRole = 2131820622;


    public static int signRole = 2131820623;
    public static int easyReadRole = 2131820624;
    public static int commentaryRole = 2131820625;
    public static int dubbedRole = 2131820626;

    public static int stereoLabel = 2131820630;
    public static int unknownChannels = 2131820631;
    public static int surroundLabel = 2131820632;
    public static int fiveOneLabel = 2131820633;

    public static int unknownLabel = 2131820634;
}
