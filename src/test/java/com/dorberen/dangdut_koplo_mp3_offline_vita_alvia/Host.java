/*
 * Tests build a Host first, then take services from service() and drive them with start, settle
 * and await. The recorder is registered in the constructor, so only broadcasts sent after that are
 * captured. Everything runs on the test thread except work a test starts on its own thread, which
 * await polls for.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: delivers the app's local broadcasts, runs the services that
 * the app starts (an IntentService once per intent, other services as one running instance that
 * a bind reaches too) and records the broadcasts whose action starts with a given prefix.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded intent in arrival order; tests may clear it between steps.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One instance per service class, created on first request and kept for the Host's lifetime.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    Host(String... recordedActions) {
        try { // the support library's singleton outlives the application of an earlier test
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field appContext = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            appContext.setAccessible(true);
            // Cleared only when it belongs to another application, so a second Host in the same
            // test shares the first one's manager and receivers.
            if (instance.get(null) != null && appContext.get(instance.get(null)) != app)
                instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        // A local broadcast matches only if every category it carries is in the filter, so this
        // also admits intents sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : recordedActions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        if (!running.containsKey(serviceClass)) {
            T service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
            // Binding to this class then hands out the binder of this same instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, serviceClass), service.onBind(null));
        }
        return (T) running.get(serviceClass);
    }

    /** runs what is started and delivers what is sent until nothing is left */
    void settle() {
        for (Intent intent; ; ) {
            // Idling first delivers posted broadcasts and work, which may start more services; the
            // loop ends only when a pass finds none started.
            shadowOf(getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            start(intent);
        }
    }

    void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // An IntentService gets a new instance for each intent, created, run and destroyed in
            // one call.
            if (IntentService.class.isAssignableFrom(serviceClass))
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            else if (intent.getAction() != null) // else it is a bind's record
                service(serviceClass).onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** settles until the condition holds, for work on other threads */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of settling plus a 10 ms sleep, so roughly five seconds before the
        // assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
