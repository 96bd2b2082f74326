package text.util;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class q_2 {
    private static final l_2 c(Matcher matcher, int start, CharSequence input) {
        // Null when no match starts at or after start; find(start) resets the matcher first.
        return !matcher.find(start) ? null : new m_2(matcher, input);
    }

    private static final T8.c_2 d(MatchResult mr, int group) {
        return T8.d_2.k(mr.start(group), mr.end(group));
    }

    public static final l_2 a(Matcher pattern, int startIndex, CharSequence input) {
        return c(pattern, startIndex, input);
    }

    public static final T8.c_2 b(MatchResult mgc, int index) {
        return d(mgc, index);
    }
}
