/*
 * Logging, cache and strict-mode flags follow AppContext.isDebug() once, at class load; skipIntro
 * is mutable and starts false.
 */
package com.dorsazo.player.base.app;

import com.dorsazo.player.base.app.AppContext;

public abstract class AppFlags {

    public static final boolean logEnabled = AppContext.isDebug();
    public static final boolean cacheEnabled = AppContext.isDebug();
    public static boolean skipIntro = false;

    public static final boolean strictMode = AppContext.isDebug();
}
