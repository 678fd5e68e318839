package com.brivario.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric for the services the app starts (IntentServices that
 * work on their own thread and answer with broadcasts to the main looper).
 */
final class Host {

    /** Runs each started service until it stops itself, until none is left; returns their actions. */
    static List<String> runStartedServices() throws Exception {
        List<String> actions = new ArrayList<>();
        // Drains work already posted to the main looper, so services it starts are queued before
        // the first lookup.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            service.create().startCommand(0, 1);
            // The service works on its own thread, so one idle is not enough; this polls until it
            // stops itself.
            idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // Delivers the service's broadcasts, which may start the next service.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** Idles the main looper until the condition holds, while background threads post to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A condition that never holds fails after 10 seconds instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives background threads time to post before the next idle.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
