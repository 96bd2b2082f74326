package app.reflect;

import U8.a_2;
import U8.d_2;

/**
 * Anything with a name; adds getName to the two parent interfaces.
 */
public interface Nameable extends d_2, a_2 {
    String getName();
}
