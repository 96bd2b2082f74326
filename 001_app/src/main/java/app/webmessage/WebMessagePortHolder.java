package app.webmessage;

import android.webkit.WebMessagePort;

/**
 * A web message port holder.
 */
 @SuppressWarnings("unused")
public abstract class WebMessagePortHolder {
    public abstract static class Callback {
    }

    /**
     * Implementations return the platform port this holder stands for.
     */
    public abstract WebMessagePort getPort();
}
