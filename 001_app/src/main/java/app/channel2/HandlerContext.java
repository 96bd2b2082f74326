/*
 * Pipeline context that holds a single ChannelHandler and gives the parent constructor that
 * handler's runtime class. A null handler throws NullPointerException at getClass().
 */
package app.channel2;

import concurrent.EventExecutor;

final class HandlerContext extends AbstractChannelHandlerContext {

    private final ChannelHandler handler;

    HandlerContext(DefaultChannelPipeline pipeline, EventExecutor executor, String name, ChannelHandler handler) {
        super(pipeline, executor, name, handler.getClass());
        this.handler = handler;
    }

    @Override
    public ChannelHandler handler() {
        return handler;
    }
}
