package text.util;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

public abstract class RegexKt {
    private static final kotlin.text.MatchResult findNext(Matcher matcher, int start, CharSequence input) {
        // Null when no match starts at or after start; find(start) resets the matcher first.
        return !matcher.find(start) ? null : new Regex(matcher.pattern()).find(input, start);
    }

    private static final IntRange range(MatchResult mr, int group) {
        return RangesKt.until(mr.start(group), mr.end(group));
    }

    public static final kotlin.text.MatchResult accessFindNext(Matcher matcher, int startIndex, CharSequence input) {
        return findNext(matcher, startIndex, input);
    }

    public static final IntRange accessRange(MatchResult matchResult, int index) {
        return range(matchResult, index);
    }
}
