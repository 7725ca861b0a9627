/*
 * Keeps one ServiceController per service class, so every start reaches the same instance until
 * stop() removes it. run() repeats its rounds because each stage can add work for another: it
 * idles the main looper, delivers the recorded starts, idles the IntentService worker loopers and
 * waits for the AsyncTask queue. It stops only when the main looper is idle and no start is
 * pending.
 */
package com.mirono.arisha;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part, since Robolectric records startService calls but runs no service: each
 * started intent goes to one real instance of its class, created on first start. Then it waits for
 * IntentService workers and AsyncTasks, and idles the main looper, until nothing is left.
 */
final class ServiceHost {
    /**
     * Maps a class to a controller that has already been through create(); entries are added by
     * get() and removed by stop().
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * This counter is shared by all services, so each startCommand gets a new id, starting at 1.
     */
    private int startId;

    /**
     * LocalBroadcastManager's singleton outlives a test's application: each host starts a new one,
     * so no receiver of an earlier test is left. Create the host before any receiver.
     */
    ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    <T extends Service> T get(Class<T> serviceClass) {
        // computeIfAbsent builds the service and calls create() only on the first request for a
        // class.
        return serviceClass.cast(services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create()).get());
    }

    /**
     * Destroys the instance, as when the system stops the service; the next start creates another.
     */
    void stop(Class<? extends Service> serviceClass) {
        // The class must have a live instance, because remove returns null for one that was never
        // started.
        services.remove(serviceClass).destroy();
    }

    /**
     * The worker looper of an IntentService; a test may pause it to hold the intents queued.
     */
    Looper worker(Class<? extends IntentService> serviceClass) {
        // Goes through get(), so this creates the service if needed, which lets a test pause the
        // worker before the first start.
        return ReflectionHelpers.getField(get(serviceClass), "mServiceLooper");
    }

    void run() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        do {
            shadowOf(getMainLooper()).idle();
            // Drains every recorded start, finding the class by name from the intent's explicit
            // component.
            for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                get(serviceClass);
                // Passes flags 0 and a start id that keeps rising.
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            }
            for (Class<?> serviceClass : services.keySet()) {
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    // Idling the worker looper makes onHandleIntent run for the intents queued on
                    // it.
                    shadowOf(worker(serviceClass.asSubclass(IntentService.class))).idle();
                }
            }
            // SERIAL_EXECUTOR runs its tasks in order, so once this countdown runs, the AsyncTasks
            // queued before it have finished; the wait gives up after 10 s without checking.
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
        } while (!shadowOf(getMainLooper()).isIdle() || application.peekNextStartedService() != null);
    }
}
