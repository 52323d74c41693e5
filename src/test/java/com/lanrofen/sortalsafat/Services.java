package com.lanrofen.sortalsafat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Runs services as Android would under Robolectric, and records local broadcasts. */
final class Services {

    private Services() {
    }

    /** Builds the service that was last started, runs its intent and waits until it stops itself. */
    static Service runNextStarted() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent must name a component; an implicit one has no class to build.
        return run(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
    }

    static Service run(Class<? extends Service> serviceClass, Intent intent) throws InterruptedException {
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        // Polls for at most 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // Fails with the service's name if it has not stopped itself in that time.
        assertTrue(serviceClass.getSimpleName() + " did not finish", shadowOf(service).isStoppedBySelf());
        // Local broadcasts are posted to the main looper and reach receivers only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs the main looper until a broadcast has been recorded, while background work goes on. */
    static void await(List<Intent> received) throws InterruptedException {
        // Gives up silently after 5 s, leaving the caller's assertions to fail on an empty list.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            // Idling each round delivers broadcasts the background work has posted meanwhile.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records every local broadcast whose action is one of the given ones. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of its categories, so this also admits
        // intents carrying the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered, that is, only when the main looper runs.
        return received;
    }

}
