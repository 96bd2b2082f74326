/*
 * Lists four subscription scopes as plain constants with no behaviour attached.
 */
package app.mqtt4;

public enum SubscribeScope {
    ALL,
    SUBSCRIBED,
    UNSOLICITED,
    REMAINING
}
