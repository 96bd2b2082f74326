/*
 * Finds the positions of the start, end, style and text fields in the comma-separated Format line
 * of an SSA/ASS events section, so later event lines can be split and read by position. parse
 * matches names without regard to case after trimming, keeps the last index when a name repeats,
 * and records the total field count; style is optional and stays -1 when absent.
 */
package subtitle.ssa;

import android.text.TextUtils;

import com.google.android.exoplayer2.util.Assertions;

import com.google.common.base.Ascii;

/**
 * Represents the format of an SSA/ASS events section.
 */
/* package */ final class SsaFormat {

    public final int startIndex;
    public final int endIndex;

    public final int styleIndex;
    public final int textIndex;
    /**
     * Counts every comma-separated key, including names that are not recognised.
     */
    public final int fieldCount;

    private SsaFormat(int startIndex, int endIndex, int styleIndex, int textIndex, int fieldCount) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.styleIndex = styleIndex;
        this.textIndex = textIndex;
        this.fieldCount = fieldCount;
    }

    /**
     * Creates an instance from a format line, or returns null if the start, end or text field is missing.
     *
     * @param formatLine A format line.
     */
    public static SsaFormat parse(String formatLine) {
        // A line that does not start with the Format: prefix fails this argument check and throws,
        // rather than returning null.
        Assertions.checkArgument(formatLine.startsWith("Format:"));
        String[] keys = TextUtils.split(formatLine.substring("Format:".length()), ",");
        int startIndex = -1;
        int endIndex = -1;
        int styleIndex = -1;
        int textIndex = -1;
        for (int i = 0; i < keys.length; i++) {
            switch (Ascii.toLowerCase(keys[i].trim())) {
                case "start":
                    startIndex = i;
                    break;
                case "end":
                    endIndex = i;
                    break;
                case "style":
                    styleIndex = i;
                    break;
                case "text":
                    textIndex = i;
                    break;
                default:
                    // Do nothing.
            }
        }
        return startIndex != -1
                        && endIndex != -1
                        && textIndex != -1
                ? new SsaFormat(startIndex, endIndex, styleIndex, textIndex, keys.length) : null;
    }

}
