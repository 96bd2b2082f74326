package app.runtime;

import android.app.Application;

import ashy.earl.common.task.TaskExecutor;

/**
 * Holds the application and the process's named loops. The main loop runs on the main thread; each
 * other loop gets a thread of its own, started on its first request.
 */
public final class AppRuntime {
    private static Application application;
    private static TaskExecutor backgroundLoop;
    private static TaskExecutor webLoop;
    private static TaskExecutor hdmiLoop;
    private static TaskExecutor hevcLoop;

    private AppRuntime() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getContext() {
        return application;
    }

    public static TaskExecutor getMainLoop() {
        return TaskExecutor.main();
    }

    public static synchronized TaskExecutor getBackgroundLoop() {
        if (backgroundLoop == null) backgroundLoop = TaskExecutor.create("background");
        return backgroundLoop;
    }

    public static synchronized TaskExecutor getWebLoop() {
        if (webLoop == null) webLoop = TaskExecutor.create("web");
        return webLoop;
    }

    public static synchronized TaskExecutor getHdmiLoop() {
        if (hdmiLoop == null) hdmiLoop = TaskExecutor.create("hdmi");
        return hdmiLoop;
    }

    public static synchronized TaskExecutor getHevcLoop() {
        if (hevcLoop == null) hevcLoop = TaskExecutor.create("hevc");
        return hevcLoop;
    }
}
