/*
 * Stand-in for the Android support library's LocalBroadcastManager: broadcasts inside this process
 * only. Receivers are kept with their IntentFilters; a broadcast is matched against them when it is
 * sent and delivered later on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static final Object INSTANCE_LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * One manager per application context; a new application (as each test makes) gets a new one.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        synchronized (INSTANCE_LOCK) {
            // Unlike the support library, whose single instance keeps the first application
            // context for the whole process, a new application context replaces the instance here.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every registration of the receiver, whatever filter it was registered with. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches it now. Returns whether any did.
     * Safe to call from any thread; the receivers run on the main looper.
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG);
                if (match >= 0) {
                    matched.add(registration);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(matched, intent);
            }
        });
        return true;
    }

    private void deliver(List<Registration> matched, Intent intent) {
        for (Registration registration : matched) {
            // A receiver may unregister itself or another one while this loop runs.
            if (isRegistered(registration)) {
                registration.receiver.onReceive(appContext, intent);
            }
        }
    }

    private boolean isRegistered(Registration registration) {
        synchronized (registrations) {
            return registrations.contains(registration);
        }
    }
}
