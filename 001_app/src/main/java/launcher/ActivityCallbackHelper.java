/*
 * Fans the application's activity lifecycle events out to any number of listeners through one
 * shared singleton. getInstance builds the helper lazily. register adds a listener, and on the
 * first addition it hooks the single internal dispatcher into the Application obtained from
 * AppContext. Each lifecycle event is logged at debug level and then forwarded to every listener
 * in the order the listeners were added.
 */
package launcher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.dorsazo.player.base.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class ActivityCallbackHelper {
    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * object once another thread has published it.
     */
    private static volatile ActivityCallbackHelper instance;
    /**
     * The only object handed to the Application. Each override logs the event and then forwards it
     * with the same arguments to every registered listener, so listeners never register with the
     * platform themselves.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d(ActivityCallbackHelper.TAG, "onActivityCreated() called with activity = [" + activity + "], savedInstanceState = [" + savedInstanceState + "]");
            // Forwarding follows insertion order, so a listener added earlier always sees an event
            // before one added later.
            for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : ActivityCallbackHelper.this.callbacks) {
                activityLifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(ActivityCallbackHelper.TAG, "onActivityStarted() called with activity = [" + activity + "]");
            for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : ActivityCallbackHelper.this.callbacks) {
                activityLifecycleCallbacks.onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(ActivityCallbackHelper.TAG, "onActivityResumed() called with activity = [" + activity + "]");
            for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : ActivityCallbackHelper.this.callbacks) {
                activityLifecycleCallbacks.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(ActivityCallbackHelper.TAG, "onActivityPaused() called with activity = [" + activity + "]");
            for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : ActivityCallbackHelper.this.callbacks) {
                activityLifecycleCallbacks.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(ActivityCallbackHelper.TAG, "onActivityStopped() called with activity = [" + activity + "]");
            for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : ActivityCallbackHelper.this.callbacks) {
                activityLifecycleCallbacks.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d(ActivityCallbackHelper.TAG, "onActivitySaveInstanceState() called with activity = [" + activity + "], outState = [" + outState + "]");
            for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : ActivityCallbackHelper.this.callbacks) {
                activityLifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(ActivityCallbackHelper.TAG, "onActivityDestroyed() called with activity = [" + activity + "]");
            for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : ActivityCallbackHelper.this.callbacks) {
                activityLifecycleCallbacks.onActivityDestroyed(activity);
            }
        }
    };
    /**
     * The Application is read once, when the singleton is constructed. getInstance therefore must
     * not run before AppContext can supply the context.
     */
    private Application application = AppContext.getContext();
    /**
     * Listeners in insertion order. register skips duplicates, so each listener appears at most
     * once.
     */
    private List<Application.ActivityLifecycleCallbacks> callbacks = new ArrayList<>();
    private static final String TAG = "CallbackHelper";

    private ActivityCallbackHelper() {
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists. The second
     * check inside the lock stops two threads that raced past the first check from creating two
     * helpers.
     */
    public static ActivityCallbackHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ActivityCallbackHelper.class) {
            if (instance == null) {
                instance = new ActivityCallbackHelper();
            }
        }
        return instance;
    }

    /** Adds a listener; the shared dispatcher is registered with the application on the first one. */
    public void register(Application.ActivityLifecycleCallbacks callback) {
        // contains relies on equals, so a listener already present is ignored rather than notified
        // twice. A null listener is dropped silently.
        if (callback == null || this.callbacks.contains(callback)) {
            return;
        }
        this.callbacks.add(callback);
        // Tying registration to the list growing from empty to one entry keeps a single platform
        // registration. Registering on every addition would deliver each event several times.
        if (this.callbacks.size() == 1) {
            this.application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
    }
}
