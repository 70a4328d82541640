package com.AlteZo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.AlteZo.stubs.RadioServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's side of the app's services, for the start and the tests (not one of the tests):
 * starts the stand-in radio server and tells the player (Robolectric's ShadowMediaPlayer) about
 * the audio it serves, as the phone's player would play it; makes AudioService bindable; runs the
 * services that the app starts (one instance of a service at a time, an IntentService's work on
 * its own thread) and waits for the app's background tasks.
 */
final class AppServices {
    /** A live stream does not end; a day stands for that. */
    private static final int LIVE_MS = 24 * 60 * 60 * 1000;
    private static final int PREPARE_MS = 200;

    private static AppServices current;

    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final AtomicInteger tasksRunning = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    private int startId;

    private AppServices(Application app) {
        this.app = app;
    }

    /** Sets up the services for this test's app (once per app). */
    static AppServices start() {
        Application app = RuntimeEnvironment.getApplication();
        if (current != null && current.app == app) {
            return current;
        }
        try {
            RadioServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, Integer> source : RadioServer.durations().entrySet()) {
            int duration = source.getValue() < 0 ? LIVE_MS : source.getValue();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source.getKey()),
                    new ShadowMediaPlayer.MediaInfo(duration, PREPARE_MS));
            // The copy kept for offline play plays the same.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.DEFAULT_CACHE.getFilePath(source.getKey())),
                    new ShadowMediaPlayer.MediaInfo(duration, PREPARE_MS));
        }
        // A bundled asset plays from its descriptor, known by its place in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd("Radio181753/bundled_tune.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(1040, PREPARE_MS));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A new app starts with its own LocalBroadcastManager: the support library's singleton
        // outlives the tests' apps, and with it the receivers of the screens that earlier tests
        // left open.
        forgetLocalBroadcastManager();
        // The phone's external storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        current = new AppServices(app);
        current.bindable(AudioService.class);
        ShadowPausedAsyncTask.overrideExecutor(current::runTask);
        return current;
    }

    private static void forgetLocalBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the started services, when they are set up for this test's app. */
    static void runStarted() {
        if (current != null && current.app == RuntimeEnvironment.getApplication()) {
            current.run();
        }
    }

    /** The app's AudioService (made when the start binds it), or another running service. */
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** Binding the service reaches the one instance that the started intents go to as well. */
    private void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        running.put(type, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(intent));
    }

    /**
     * Delivers the main thread's messages and the started services' intents, and waits for the
     * background tasks, until nothing is left to do.
     */
    void run() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (!awaitTasks()) {
                return;
            }
        }
        throw new AssertionError("The app's services never settle");
    }

    private void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        Service service = controller.get();
        if (service instanceof IntentService) {
            // Its work runs on its own thread; done, it stops itself.
            shadowOf(workerLooper((IntentService) service)).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                running.remove(type);
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void runTask(Runnable task) {
        tasksRunning.incrementAndGet();
        taskThreads.execute(() -> {
            try {
                task.run();
            } finally {
                tasksRunning.decrementAndGet();
            }
        });
    }

    /** Waits for the running background tasks; false when there were none. */
    private boolean awaitTasks() {
        if (tasksRunning.get() == 0) {
            return false;
        }
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (tasksRunning.get() > 0 && System.nanoTime() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
