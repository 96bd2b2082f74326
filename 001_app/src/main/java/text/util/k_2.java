package text.util;

import java.util.Collection;

/**
 * A collection of j_2 that can also be read by index.
 */
public interface k_2 extends Collection<j_2> {
    public j_2 get(int index);
}
