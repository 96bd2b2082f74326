/*
 * Adds the function-only modifier queries, such as inline, infix and suspend, to Callable2.
 */
package app.reflect;


public interface Function extends Callable2, kotlin.Function {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
