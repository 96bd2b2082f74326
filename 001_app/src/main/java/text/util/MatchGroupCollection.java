package text.util;

import java.util.Collection;

import kotlin.text.MatchGroup;

/**
 * A collection of MatchGroup that can also be read by index.
 */
public interface MatchGroupCollection extends Collection<MatchGroup> {
    public MatchGroup get(int index);
}
