/*
 * Wraps one WebSocketFrameHandler, fixed at construction for the holder's lifetime.
 */
package net.elvilio;

public class HandlerHolder {
    private final WebSocketFrameHandler handler;

    HandlerHolder(WebSocketFrameHandler handler) {
        this.handler = handler;
    }
}
