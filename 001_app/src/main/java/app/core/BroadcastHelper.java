package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Package broadcasts for one context: a Receiver names the kinds it wants as a mask of the
 * TYPE_* bits (125 is every kind but FULLY_REMOVED) and gets each as an Event with the package.
 */
public class BroadcastHelper {
    public static final int TYPE_ADDED = 1;
    public static final int TYPE_FULLY_REMOVED = 2;
    public static final int TYPE_REMOVED = 4;
    public static final int TYPE_REPLACED = 8;
    public static final int TYPE_CHANGED = 16;
    public static final int TYPE_DATA_CLEARED = 32;
    public static final int TYPE_RESTARTED = 64;

    private static final String[] ACTIONS = {
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_FULLY_REMOVED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_CHANGED,
            Intent.ACTION_PACKAGE_DATA_CLEARED,
            Intent.ACTION_PACKAGE_RESTARTED,
    };

    private static final WeakHashMap<Context, BroadcastHelper> helpers = new WeakHashMap<>();

    /** A package event: its TYPE_*, the package and whether it is part of an update. */
    public static class Event {
        public final int type;
        public final String packageName;
        public final boolean replacing;

        Event(int type, String packageName, boolean replacing) {
            this.type = type;
            this.packageName = packageName;
            this.replacing = replacing;
        }

        @Override
        public String toString() {
            return "Event{type=" + type + ", packageName=" + packageName + ", replacing=" + replacing + "}";
        }
    }

    public abstract static class Receiver {
        private final int types;

        protected Receiver(int types) {
            this.types = types;
        }

        protected abstract void onEvent(Event event);
    }

    private final WeakReference<Context> context;
    private final Map<Receiver, BroadcastReceiver> registered = new HashMap<>();

    private BroadcastHelper(Context context) {
        this.context = new WeakReference<>(context);
    }

    public static synchronized BroadcastHelper of(Context context) {
        BroadcastHelper helper = helpers.get(context);
        if (helper == null) {
            helper = new BroadcastHelper(context);
            helpers.put(context, helper);
        }
        return helper;
    }

    /** Registering a receiver twice keeps the first registration. */
    public void register(final Receiver receiver) {
        if (registered.containsKey(receiver)) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < ACTIONS.length; i++) {
            if ((receiver.types & (1 << i)) != 0) {
                filter.addAction(ACTIONS[i]);
            }
        }
        filter.addDataScheme("package");
        BroadcastReceiver platformReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Uri data = intent.getData();
                if (data == null) {
                    return;
                }
                for (int i = 0; i < ACTIONS.length; i++) {
                    if (ACTIONS[i].equals(intent.getAction())) {
                        receiver.onEvent(new Event(1 << i, data.getSchemeSpecificPart(),
                                intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)));
                        return;
                    }
                }
            }
        };
        Context ctx = context.get();
        if (ctx == null) {
            return;
        }
        registered.put(receiver, platformReceiver);
        ctx.registerReceiver(platformReceiver, filter);
    }

    public void unregister(Receiver receiver) {
        BroadcastReceiver platformReceiver = registered.remove(receiver);
        Context ctx = context.get();
        if (platformReceiver != null && ctx != null) {
            ctx.unregisterReceiver(platformReceiver);
        }
    }
}
