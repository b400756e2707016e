package com.cyrevik.kholafa2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what the system does with the app's startService calls: creates each service once and hands
 * it each intent, while the main looper runs.
 */
final class StartedServices {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) running.get(type.getName()).get();
    }

    /** Lets bindService reach the service, which is created as startService would create it. */
    void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        ServiceController<? extends Service> controller = controller(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    /** Hands out the intents given to startService so far. */
    void deliver() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            controller(intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets each service finish its work, then ends it, as the system does when the app closes. */
    void finish() {
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
            controller.destroy();
        }
    }

    /** Delivers intents and runs the main looper until done holds, for ten seconds at most. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
