/*
 * Base for futures that finish without a value and belong to one channel. It keeps a non-null
 * channel, uses the channel's event loop when the parent has no executor, and returns itself from
 * the listener methods so calls can be chained.
 */
package app.channel2;

import concurrent.AbstractFuture;
import concurrent.EventExecutor;
import concurrent.FutureListener;

import util.ObjectUtil;

abstract class AbstractChannelFuture extends AbstractFuture<Void> implements ChannelFuture {

    private final Channel channel;

    protected AbstractChannelFuture(Channel channel, EventExecutor executor) {
        super(executor);
        // Rejects a null channel at construction, so channel() and the executor fallback below
        // never see null.
        this.channel = ObjectUtil.checkNotNull(channel, "channel");
    }

    @Override
    public Channel channel() {
        return channel;
    }

    @Override
    protected EventExecutor executor() {
        // When the parent holds no executor, each call goes through channel().eventLoop(), so the
        // loop used follows the channel.
        EventExecutor e = super.executor();
        return e == null ? channel().eventLoop() : e;
    }

    @Override
    public ChannelFuture addListener(FutureListener<? super Void> listener) {
        super.addListener(listener);
        return this;
    }

    @Override
    public ChannelFuture await() throws InterruptedException {
        return this;
    }

    /**
     * Void admits only null, so there is never a stored value to hand back.
     */
    @Override
    public Void getNow() {
        return null;
    }

    @Override
    public ChannelFuture removeListener(FutureListener<? super Void> listener) {
        super.removeListener(listener);
        return this;
    }
}
