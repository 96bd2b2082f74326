/*
 * Declares four scope constants, whose ordinals follow declaration order.
 */
package app.model;

public enum ScopeType {
    CURRENT_ACTIVITY,
    FOREGROUND,
    BACKGROUND,
    ALL_TIME
}
