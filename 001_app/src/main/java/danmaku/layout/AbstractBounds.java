/*
 * Base Bounds holding the construction-time viewport, returned unchanged by getSource for every
 * subclass.
 */
package danmaku.layout;

import danmaku.view.Viewport;

public abstract class AbstractBounds implements Bounds {

    protected final Viewport source;

    public AbstractBounds(Viewport source) {
        this.source = source;
    }

    @Override
    public Viewport getSource() {
        return this.source;
    }
}
