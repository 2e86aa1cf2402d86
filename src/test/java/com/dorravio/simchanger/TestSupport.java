/*
 * Shared helpers for the Robolectric tests: they set the phone's permission and settings, stand in
 * for Android when a service is bound, step through started activities, and run background work
 * until it ends. The DeltaService instance lives in a static field from deltaService() until
 * releaseDeltaService(), so a test that creates it must release it in its teardown. settle() and
 * until() are the only places that wait: until() repeats settle() and bounds the wait by
 * wall-clock time.
 */
package com.dorravio.simchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dorravio.simchanger.service.DeltaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the phone's state, the part Android plays in binding a service, and
 * following the activities that the app starts.
 */
public final class TestSupport {

    /**
     * Set by deltaService() and cleared by releaseDeltaService(); it holds only the latest
     * instance, so a second deltaService() call in one test leaves the first unreleased.
     */
    private static DeltaService delta;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The location permission granted, location and Bluetooth on. */
    public static void phoneReady() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Written through the settings provider, so code that reads LOCATION_MODE sees location as
        // on.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** Stores the precaution agreement, as a later run finds it. */
    public static void agreed() {
        // commit() writes synchronously, so an activity set up right after reads the value; false
        // is the value that LaunchTest checks for after agreeing.
        app().getSharedPreferences(com.dorravio.simchanger.utility.Settings.PSIM_PROXY_SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean(com.dorravio.simchanger.utility.Settings.SHOULD_PRECAUTION_AGREE, false)
                .commit();
    }

    /**
     * Creates DeltaService and hands its binder to whoever binds it, as Android does for a bound
     * service.
     */
    public static DeltaService deltaService() {
        delta = Robolectric.buildService(DeltaService.class).create().get();
        // Any bindService for DeltaService's component gets this binder; the service is only
        // created here, never started or destroyed.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DeltaService.class), delta.onBind(null));
        return delta;
    }

    /**
     * Ends DeltaService's link or scan, as the tests do not destroy it: their timers run on real time
     * and would fire in a later test (where a PsimProxyService takes every thread's uncaught
     * exception for its own).
     */
    public static void releaseDeltaService() {
        if (delta != null) {
            delta.releaseBleConnectionToDelta();
            delta = null;
        }
    }

    /** Starts the activity that the app asked for last, which must be of the given class. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        // Consumes the recorded start; assertEquals compares class names, so a start of another
        // activity fails the test before anything is built.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The view under root that shows the text. */
    public static View viewWithText(View root, CharSequence text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text that contains the given one, ignoring case.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match wins; get(0) throws IndexOutOfBoundsException when no view shows the
        // text.
        return found.get(0);
    }

    /**
     * Runs what the app handed to its worker threads (each status report of its Bluetooth layer
     * runs on a new thread) and to the main looper, until neither has anything left.
     */
    public static void settle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Worker threads are picked out by the JVM's default "Thread-" name for unnamed
                // threads; a thread with its own name is not waited for.
                if (t.getName().startsWith("Thread-") && t.isAlive()) {
                    busy = true;
                    try {
                        // Joins for only 20 ms and moves on, so every live worker is visited on
                        // each pass.
                        t.join(20);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            // Idling may start new workers and workers may post to the looper, so the loop ends
            // only after a pass that found no live worker and idled once more.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Settles the app until the condition holds, and once more after, so that the worker thread
     * that brought it about has ended: the app's Bluetooth timers run in real time, so this waits
     * for them, at most 15 s.
     */
    public static void until(BooleanSupplier condition) {
        // Wall-clock deadline 15000 ms from now; the first check past it fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        settle();
        // The condition is checked after settling, so a condition that already holds costs no
        // sleep.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        settle();
    }
}
