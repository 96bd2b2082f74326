/*
 * Holds process-wide state for the application. init records the main process name, key, version
 * and debug flag, and classifies the current process against the main process name. It then hands
 * the application to AppRuntime and fills the public static fields with the runtime's task loops.
 * getLoop maps a small integer id to one of those loops, and the one-line accessors further down
 * are aliases for getLoop ids or for getApplication. attach, called at the end of init, counts
 * started activities so that isInBackground can answer and registered listeners hear each
 * foreground/background switch. The static fields and their getters hold only Java defaults (null,
 * 0, false) until init has run.
 */
package com.dorsazo.player.base.app;

import app.core.StringUtils;
import app.runtime.AppRuntime;
import ashy.earl.common.task.TaskExecutor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Debug;

import java.util.ArrayList;

public abstract class AppContext
{
    /**
     * The name init receives; the process-type checks compare the current process name with it and
     * with its ":background", ":web" and ":hdmi" forms.
     */
    private static String mainProcess;
    /**
     * Read once from StringUtils.getProcessName when init runs and cached; getCurrentProcess and
     * processName both return this value.
     */
    private static String currentProcess;
    /**
     * Set by init; stays 0 when the current process name matches none of the four forms checked
     * there, for example a process with some other suffix.
     */
    private static int processType;
    private static int versionCode;
    /**
     * Returned by both getAppKey and versionName.
     */
    private static String appKey;
    /**
     * Besides isDebug, this flag makes isAnrIgnored return true.
     */
    private static boolean debugFlag;

    /**
     * Created on the first getLoop(5) and returned by every later one; the other loop ids are
     * looked up in AppRuntime on each call instead.
     */
    private static TaskExecutor zipLoop;

    // Set by init; Kotlin callers read these as properties (AppContext.context, AppContext.main).
    public static Application context;
    public static Application instance;
    public static String packageName;
    public static TaskExecutor main;
    public static TaskExecutor mainExecutor;
    public static TaskExecutor taskExecutor;
    public static TaskExecutor timerExecutor;
    public static TaskExecutor cmdExecutor;
    public static TaskExecutor backgroundExecutor;
    public static TaskExecutor worker;

    /**
     * The last application passed to attach, compared by reference so that repeat calls with the
     * same object register no second callback set.
     */
    private static Application attached;
    /**
     * Activities between onActivityStarted and onActivityStopped; it is 0 before any activity
     * starts, so isInBackground is true right after init.
     */
    private static int startedActivities;
    /**
     * Appended by addListener in call order and notified in that order; the list keeps duplicates.
     */
    private static final ArrayList<Listener> listeners = new ArrayList<>();

    public static final Signature signature = new Signature(
            "308202c5308201ada003020102020443db4709300d06092a864886f7" +
                    "0d01010b05003013311130" +
                    "0f06035504031308417368794561726c301e170d3133303730313131343832315a17" +
                    "0d3433303632343131343832" +
                    "315a3013311130" +
                    "0f06035504031308417368794561726c30820122300d06092a864886f70d0101010500" +
                    "0382010f003082010a0282" +
                    "010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2" +
                    "c57b6bef911fd6f1650868" +
                    "857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae53" +
                    "6b0de2de35187b87637035" +
                    "adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bb" +
                    "cd14b166e31c3164592f88" +
                    "8d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f2" +
                    "60b22a7165be8538e5e6433e" +
                    "e2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a3" +
                    "61f1d1118ea7b4ac8ec09fca" +
                    "b17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc7020301" +
                    "0001a321301f301d0603551d" +
                    "0e041604" +
                    "14abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b05" +
                    "000382010100" +
                    "29e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c6" +
                    "77c195fb851ec6962e1bdc" +
                    "818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f" +
                    "043f925802966f92dda5bd75" +
                    "d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e" +
                    "6c8ecb78a62626687e4829" +
                    "c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f7" +
                    "5a9a66e3fdcc7bc097b686" +
                    "d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf2" +
                    "3bc9a60243e3b5e7cd6531" +
                    "523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0");

    /**
     * Precondition: main must not be null, because equals is called on it. With main "p", a
     * current process named "p:web" gives type 3, and "p:other" leaves the type at 0.
     */
    public static void init(Application application, String main, String key, int version, boolean isDebug)
    {
        mainProcess = main;
        appKey = key;
        versionCode = version;
        currentProcess = StringUtils.getProcessName();
        debugFlag = isDebug;
        // 进程类型：1 主进程，2 后台进程，3 web进程，4 hdmi进程
        if (mainProcess.equals(currentProcess)) {
            processType = 1;
        } else if ((mainProcess + ":background").equals(currentProcess)) {
            processType = 2;
        } else if ((mainProcess + ":web").equals(currentProcess)) {
            processType = 3;
        } else if ((mainProcess + ":hdmi").equals(currentProcess)) {
            processType = 4;
        }
        // Runs before the getLoop calls below, which read their loops from AppRuntime.
        AppRuntime.init(application);
        // context and instance hold the same object that was passed to AppRuntime.init.
        context = instance = application;
        // Cached once here; getPackageName asks the application again on each call instead of
        // reading this field.
        packageName = application.getPackageName();
        // Loop 1 is shared by four fields, loop 2 by one and loop 3 by two; no field holds loops 4
        // to 6, which are reachable only through getLoop.
        AppContext.main = mainExecutor = taskExecutor = timerExecutor = getLoop(1);
        backgroundExecutor = getLoop(2);
        worker = cmdExecutor = getLoop(3);
        // Lifecycle callbacks only report later events, so an activity already started before this
        // call is never counted; init has to run before any activity starts.
        attach(application);
    }

    public static Application getApplication()
    {
        // Reads the context from AppRuntime on every call rather than the context field set by
        // init.
        return AppRuntime.getContext();
    }

    /**
     * Ids 1 to 4 and 6 come from AppRuntime on every call, and 5 is the lazily created zip loop.
     * Any other id, for example 0 or 7, throws IllegalArgumentException.
     */
    public static TaskExecutor getLoop(int loop)
    {
        switch (loop) {
            case 1: return AppRuntime.getMainLoop();
            case 2: return AppRuntime.getBackgroundLoop();
            case 3: return AppRuntime.getWebLoop();
            case 4: return AppRuntime.getHdmiLoop();
            case 5:
            {
                if (zipLoop == null) {
                    zipLoop = TaskExecutor.create("zip");
                }
                return zipLoop;
            }
            case 6: return AppRuntime.getHevcLoop();
        }
        throw new IllegalArgumentException("getLoop unknow loop:" + loop);
    }

    public static String getMainProcess()
    {
        return mainProcess;
    }

    public static String getCurrentProcess()
    {
        return currentProcess;
    }

    public static int getProcessType()
    {
        return processType;
    }

    public static int getVersionCode()
    {
        return versionCode;
    }

    public static String getAppKey()
    {
        return appKey;
    }

    public static boolean isDebug()
    {
        return debugFlag;
    }

    /** Told when the app goes to the foreground or the background. */
    public interface Listener
    {
        /**
         * Called with no argument on each switch; a listener calls isInBackground to learn which
         * side the app is on now.
         */
        void onChanged();
    }

    /**
     * Adding the same listener twice makes it run twice per switch, since the list keeps
     * duplicates.
     */
    public static void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    /**
     * Counts this process's started activities, so isInBackground is true while none is started.
     * init attaches its application; a second call with the same application does nothing.
     */
    public static void attach(Application application)
    {
        // A different Application object would get its own callback set, and both sets would
        // update the same counter.
        if (attached == application) return;
        attached = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Post-increment tests the old count, so only the step from 0 to 1 notifies. For
            // example, starting A and then B notifies once, when A starts.
            @Override public void onActivityStarted(Activity activity) { if (startedActivities++ == 0) notifyChanged(); }
            // Pre-decrement tests the new count, so only the step from 1 to 0 notifies. Stopping B
            // and then A notifies once, when A stops.
            @Override public void onActivityStopped(Activity activity) { if (--startedActivities == 0) notifyChanged(); }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private static void notifyChanged()
    {
        // Iterates a copy, so a listener that calls addListener inside onChanged causes no
        // ConcurrentModificationException; a listener added that way is first told on the next
        // switch.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onChanged();
        }
    }

    public static boolean isInBackground()
    {
        // True both before the first activity starts and after the last started activity stops.
        return startedActivities == 0;
    }

    /** ANRs are not acted on while debugging: in a debug build or with a debugger attached. */
    public static boolean isAnrIgnored()
    {
        // Before init, debugFlag is false, so only an attached debugger makes this true.
        return debugFlag || Debug.isDebuggerConnected();
    }

    // The application under the names callers use.
    public static Application getContext() { return getApplication(); }
    public static Application context() { return getApplication(); }
    public static Application get() { return getApplication(); }
    public static Application appContext() { return getApplication(); }
    public static Application appPackage() { return getApplication(); }

    public static String getPackageName()
    {
        // Asks the application on each call instead of returning the packageName field cached by
        // init.
        return getApplication().getPackageName();
    }

    public static String processName()
    {
        // Same value as getCurrentProcess; null before init.
        return currentProcess;
    }

    /** init's key, which DorsazoApp passes as the version name. */
    public static String versionName()
    {
        return appKey;
    }

    public static String getAppName()
    {
        Application app = getApplication();
        // loadLabel resolves the label the way the device shows it, for example a localized string
        // resource, and falls back to the package name when no label is set.
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }

    /** The OpenGL ES major version the device supports, e.g. 2 or 3. */
    public static int shaderProfile()
    {
        ActivityManager am = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the lower
        // 16; for example 0x00030002 (3.2) shifted right by 16 gives 3.
        return am.getDeviceConfigurationInfo().reqGlEsVersion >> 16;
    }

    // The main loop (id 1) under the names callers use.
    public static TaskExecutor getLoop() { return getLoop(1); }
    public static TaskExecutor main() { return getLoop(1); }
    public static TaskExecutor mainLoop() { return getLoop(1); }
    public static TaskExecutor getMainLoop() { return getLoop(1); }
    public static TaskExecutor mainExecutor() { return getLoop(1); }
    public static TaskExecutor getMainExecutor() { return getLoop(1); }
    public static TaskExecutor mainTaskExecutor() { return getLoop(1); }
    public static TaskExecutor mainRunner() { return getLoop(1); }
    public static TaskExecutor mainQueue() { return getLoop(1); }
    public static TaskExecutor getMainQueue() { return getLoop(1); }
    public static TaskExecutor uiRunner() { return getLoop(1); }
    public static TaskExecutor uiExecutor() { return getLoop(1); }
    public static TaskExecutor callbackRunner() { return getLoop(1); }
    public static TaskExecutor getCallbackLoop() { return getLoop(1); }
    public static TaskExecutor taskExecutor() { return getLoop(1); }
    public static TaskExecutor getTaskExecutor() { return getLoop(1); }
    public static TaskExecutor taskRunner() { return getLoop(1); }
    public static TaskExecutor getTaskRunner() { return getLoop(1); }
    public static TaskExecutor executor() { return getLoop(1); }
    public static TaskExecutor getExecutor() { return getLoop(1); }
    public static TaskExecutor runner() { return getLoop(1); }
    public static TaskExecutor defaultExecutor() { return getLoop(1); }
    public static TaskExecutor getScheduler() { return getLoop(1); }
    public static TaskExecutor getInstance() { return getLoop(1); }
    public static TaskExecutor delayExecutor() { return getLoop(1); }
    public static TaskExecutor getDelayQueue() { return getLoop(1); }

    // The background loop (id 2): file I/O and other work off the main thread.
    public static TaskExecutor background() { return getLoop(2); }
    public static TaskExecutor backgroundLoop() { return getLoop(2); }
    public static TaskExecutor backgroundExecutor() { return getLoop(2); }
    public static TaskExecutor backgroundRunner() { return getLoop(2); }
    public static TaskExecutor getBackgroundRunner() { return getLoop(2); }
    public static TaskExecutor bgTaskExecutor() { return getLoop(2); }
    public static TaskExecutor computeExecutor() { return getLoop(2); }
    public static TaskExecutor ioLoop() { return getLoop(2); }
    public static TaskExecutor ioExecutor() { return getLoop(2); }
    public static TaskExecutor getIoExecutor() { return getLoop(2); }
    public static TaskExecutor getIoTaskExecutor() { return getLoop(2); }
    public static TaskExecutor ioQueue() { return getLoop(2); }
    public static TaskExecutor getIoQueue() { return getLoop(2); }
    public static TaskExecutor ioRunner() { return getLoop(2); }
    public static TaskExecutor storageExecutor() { return getLoop(2); }
    public static TaskExecutor getTaskQueue() { return getLoop(2); }
    public static TaskExecutor getQueue() { return getLoop(2); }

    // The web loop (id 3): network requests, databases and other work.
    public static TaskExecutor workLoop() { return getLoop(3); }
    public static TaskExecutor getWorkLoop() { return getLoop(3); }
    public static TaskExecutor workerLoop() { return getLoop(3); }
    public static TaskExecutor workExecutor() { return getLoop(3); }
    public static TaskExecutor getWorkExecutor() { return getLoop(1); }
    public static TaskExecutor workerExecutor() { return getLoop(3); }
    public static TaskExecutor getWorkerExecutor() { return getLoop(3); }
    public static TaskExecutor workerRunner() { return getLoop(3); }
    public static TaskExecutor getWorkerQueue() { return getLoop(3); }
    public static TaskExecutor networkLoop() { return getLoop(3); }
    public static TaskExecutor getNetworkExecutor() { return getLoop(3); }
    public static TaskExecutor requestLoop() { return getLoop(3); }
    public static TaskExecutor apiLoop() { return getLoop(3); }
    public static TaskExecutor reportExecutor() { return getLoop(3); }
    public static TaskExecutor dbThread() { return getLoop(3); }

}
