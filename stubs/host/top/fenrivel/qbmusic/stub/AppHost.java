/*
 * Stand-in for the phone's part under Robolectric: starts the stand-in web APIs and their
 * routing, launches MainActivity (Robolectric creates MyApplication from the manifest), answers
 * its permission request as a user tapping allow would, delivers each service intent the app
 * starts to one long-lived instance of that service (onCreate once, onStartCommand per intent,
 * onDestroy on stopService), and runs the main looper while the app's threads do their work.
 * Its users register SpeakerAudioTrack, the audio output.
 * The start and the tests run the app through it.
 */
package top.fenrivel.qbmusic.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import top.fenrivel.qbmusic.MainActivity;

public class AppHost {
    public final StubWebApis web;
    public final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> startIds = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public AppHost() throws IOException {
        web = StubRouting.install();
        app = RuntimeEnvironment.getApplication();
        // as on a phone, the app's uid belongs to its package (Environment.isExternalStorageManager asks)
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // and a storage volume is mounted
        ShadowEnvironment.addExternalDir("emulated/0");
    }

    /** Launches MainActivity and allows what it asks for, as the launcher and the user would. */
    public MainActivity launchMain() {
        MainActivity main = launch(MainActivity.class, null);
        allowPermissions(main);
        return main;
    }

    /** Launches an activity (created, started, resumed and visible); closed with the host. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        activities.add(controller);
        controller.setup();
        deliverServices();
        return controller.get();
    }

    /** Launches the activity the app started last, as the phone would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launchStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) throw new IllegalStateException("no app activity started");
        return launch((Class<T>) componentClass(intent), intent);
    }

    /** Closes a launched activity (the user leaves it, or the system reclaims it); services run on. */
    public void destroy(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                activities.remove(controller);
                deliverServices();
                return;
            }
        }
        throw new IllegalArgumentException("not launched here: " + activity);
    }

    /** Recreates a launched activity, as a rotation does; the new instance. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) return (T) controller.recreate().get();
        }
        throw new IllegalArgumentException("not launched here: " + activity);
    }

    /** Answers the activity's last permission request with every permission granted. */
    public void allowPermissions(Activity activity) {
        answerPermissions(activity, true);
    }

    /** Answers the activity's last permission request as a user denying it for good. */
    public void denyPermissions(Activity activity) {
        answerPermissions(activity, false);
    }

    private void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        // the system's permission dialog, answered here
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        ShadowApplication shadowApp = shadowOf(app);
        if (allow) {
            shadowApp.grantPermissions(request.requestedPermissions);
        } else {
            shadowApp.denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        deliverServices();
    }

    /** Hands started and stopped service intents to their one instance. */
    @SuppressWarnings("unchecked")
    public void deliverServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Class<?> cls = componentClass(intent);
            ServiceController<? extends Service> controller = services.remove(cls);
            if (controller != null) controller.destroy();
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) componentClass(intent);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            int startId = startIds.merge(cls, 1, Integer::sum);
            controller.get().onStartCommand(intent, 0, startId);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    private Class<?> componentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName(), true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and the app's threads for about this much time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    /** Runs until the condition holds, for at most timeoutMillis of real time; false on time out. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        deliverServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Destroys what the host started: activities, then services; then lets the app's threads that
     * are still under way (a song change waits 500 ms) finish, so none reaches the next run.
     */
    public void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        activities.clear();
        deliverServices();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            try {
                step();
            } catch (RuntimeException e) {
                System.out.println("after close: " + e);
            }
        }
    }
}
