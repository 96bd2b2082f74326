/*
 * Dagger factory for WebSocketFrameHandler with one shared factory instance, created lazily when
 * getInstance first loads the holder class; get and newHandler each construct a new handler.
 */
package net.elvilio;

import dagger.internal.Factory;

public final class WebSocketFrameHandlerFactory implements Factory<WebSocketFrameHandler> {
    private abstract static class SingletonHolder {
        private static final WebSocketFrameHandlerFactory INSTANCE = new WebSocketFrameHandlerFactory();
    }

    public static WebSocketFrameHandlerFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public WebSocketFrameHandler get() {
        return newHandler();
    }

    public static WebSocketFrameHandler newHandler() {
        return new WebSocketFrameHandler();
    }

}
