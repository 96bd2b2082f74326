package app.im;

/**
 * Sees each IM message before the listeners; returning true consumes it.
 */
public interface MsgInterceptor {
    boolean intercept(String from, String msg);
}
