package app.reflect;

import P8.a_2;
import U8.g_2;

/**
 * Property view read through get(), which takes no arguments.
 */
public interface Property2 extends g_2, a_2 {
    Object get();
}
