package app.reflect;

import C8.g_2;

/**
 * A callable that also reports modifier flags such as inline, infix, operator or suspend.
 */
public interface Function extends Callable2, g_2 {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
