package text.util;

import java.util.Collection;

import kotlin.text.MatchGroup;

/**
 * A collection of j_2 that can also be read by index.
 */
public interface k_2 extends Collection<MatchGroup> {
    public MatchGroup get(int index);
}
