package cloud.eltalio.kanikaracakuranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it runs the app's started services, answers
 * bindService with the services' binders, tells MediaPlayer about every source it is asked to
 * play, mounts external storage, and idles the main looper until the app is quiet.
 */
final class Host {
    /** Every source plays for this long (the stand-in episodes are three seconds long). */
    static final int MEDIA_DURATION_MS = 3000;

    /**
     * One Application per test; every service and file in these tests goes through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * One counter for all services: each start gets a new, higher id, as on a device.
     */
    private int startId;

    Host() {
        // Must come first: the services created below read this static state.
        resetProcessState();
        // Without it StorageUtils.isStorageAvailable is false and downloads can't be cached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any data source is reported as 3000 ms long and takes 50 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 50));
        // A bound service is created when it is first bound; its binder is known to the host from
        // then on. The two services the screens bind are created here, before any screen starts.
        answerBindings(AudioCacheService.class, "cloud.eltalio.kanikaracakuranmp3.AudioCache.action.START");
        answerBindings(AudioService.class, "cloud.eltalio.kanikaracakuranmp3.audio.action.START",
                "cloud.eltalio.kanikaracakuranmp3.audio.action.PLAY");
    }

    /** A new process: the app's static state starts empty, as it does on a device. */
    private static void resetProcessState() {
        AudioService.setPlaylist(null);
        Podcast18871_PlaylistManager.setCurrentPlaylist(null);
        try {
            // The private static registry is cleared by reflection; renaming the field makes every
            // test fail here.
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers binds with these actions with the service's binder. */
    private void answerBindings(Class<? extends Service> serviceClass, String... actions) {
        // Creates the service now, so every screen binds the same instance.
        Service service = service(serviceClass);
        bound.add(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // Only a bind whose intent matches one of these action and component pairs gets this
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Only created: onStartCommand runs only for starts that deliverStarts finds.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Delivers each recorded start to its service; returns whether there was any. */
    private boolean deliverStarts() {
        boolean delivered = false;
        Intent intent;
        // Starts made while delivering are also drained by this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered = true;
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                lastStartIds.put(serviceClass, ++startId);
                services.get(serviceClass).withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // An unbound service that stopped itself after its last start (or with no id) is
        // destroyed, so the next start gets a new instance.
        for (Class<?> serviceClass : services.keySet().toArray(new Class<?>[0])) {
            ServiceController<? extends Service> controller = services.get(serviceClass);
            ShadowService shadow = shadowOf(controller.get());
            int stopId = shadow.getStopSelfId();
            // Bound services are never destroyed here. A stop with an older start id is ignored,
            // since a later start is still pending.
            if (!bound.contains(serviceClass) && shadow.isStoppedBySelf()
                    && (stopId <= 0 || stopId == lastStartIds.getOrDefault(serviceClass, 0))) {
                services.remove(serviceClass);
                controller.destroy();
            }
        }
        return delivered;
    }

    /** Runs the app until the condition holds; fails after the time bound. */
    void until(String what, BooleanSupplier condition) {
        // A wall-clock bound, as downloads and saves run on real background threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            deliverStarts();
            // The main looper runs after the starts are delivered, so work a start posts is
            // handled in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Lets background threads move on between rounds.
            sleep(10);
        }
    }

    /** Runs the app until no start is pending and the main looper has stayed empty for a while. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        // Quiet means 300 ms with no start and no main-looper work. After 20 s it also returns,
        // without failing.
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            boolean busy = deliverStarts();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            sleep(10);
        }
    }

    /** Lets the clock run, e.g. while an episode plays. */
    void advance(long millis) {
        // Runs the main-looper tasks due within this time; settle then delivers what they started.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }
}
