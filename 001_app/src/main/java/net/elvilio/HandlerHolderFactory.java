/*
 * Dagger factory for HandlerHolder: get takes a handler from the injected provider and wraps it,
 * so each call yields a new holder around whatever the provider returns.
 */
package net.elvilio;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class HandlerHolderFactory implements Factory<HandlerHolder> {
    private final Provider<WebSocketFrameHandler> provider;

    public HandlerHolderFactory(Provider<WebSocketFrameHandler> provider) {
        this.provider = provider;
    }

    @Override
    public HandlerHolder get() {
        return newHolder(provider.get());
    }

    public static HandlerHolderFactory create(Provider<WebSocketFrameHandler> provider) {
        return new HandlerHolderFactory(provider);
    }

    /**
     * Builds a holder from a handler already at hand, without going through a provider.
     */
    public static HandlerHolder newHolder(WebSocketFrameHandler handler) {
        return new HandlerHolder(handler);
    }
}
