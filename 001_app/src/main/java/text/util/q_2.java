package text.util;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

public abstract class q_2 {
    private static final kotlin.text.MatchResult c(Matcher matcher, int start, CharSequence input) {
        // Null when no match starts at or after start; find(start) resets the matcher first.
        return !matcher.find(start) ? null : new Regex(matcher.pattern()).find(input, start);
    }

    private static final IntRange d(MatchResult mr, int group) {
        return RangesKt.until(mr.start(group), mr.end(group));
    }

    public static final kotlin.text.MatchResult a(Matcher pattern, int startIndex, CharSequence input) {
        return c(pattern, startIndex, input);
    }

    public static final IntRange b(MatchResult mgc, int index) {
        return d(mgc, index);
    }
}
