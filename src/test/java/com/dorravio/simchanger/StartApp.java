/*
 * Drives the app from a launcher start to the screen it settles on, and reports the result instead
 * of asserting anything. start() prepares the phone, the stored prefs and DeltaService through
 * TestSupport. It then loops: it builds each started activity with Robolectric and takes the next
 * intent that the shadow application recorded, until none is left. The last activity that did not
 * finish in its own setup is reported, and printTexts walks its view tree depth-first to print the
 * texts on screen.
 */
package com.dorravio.simchanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorravio.simchanger.app.PsimProxyMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host (README's start command, not part of the test run): the launcher's
 * ACTION_MAIN goes to PsimProxyMainActivity on a phone with the location permission granted and
 * location and Bluetooth on, each activity that the app starts is started in turn, and the screen
 * that ends up showing is printed with its visible texts. -Dstart.agreed=true starts as a later
 * run does, with the precaution agreement stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() {
        Application app = TestSupport.app();
        TestSupport.phoneReady();
        // Boolean.getBoolean reads a JVM system property and is false when the property is absent,
        // so by default the prefs stay empty.
        if (Boolean.getBoolean("start.agreed")) {
            TestSupport.agreed();
        }
        // Registered before the first activity is set up, so any bind made during setup() already
        // finds DeltaService's binder.
        TestSupport.deltaService();

        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, PsimProxyMainActivity.class)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // Stays null if every started activity finished during its own setup.
        Activity showing = null;
        while (intent != null) {
            // setup() runs create, start and resume, so an activity that finishes or starts
            // another during those calls has done so by the time get() returns.
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            System.out.println("started " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            if (!activity.isFinishing()) {
                showing = activity;
            }
            // Each call consumes one recorded start, and null ends the loop; an activity that
            // starts two has the second taken on a later pass.
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("== showing: " + (showing == null ? "nothing" : showing.getClass().getName()));
        if (showing != null) {
            printTexts(showing.getWindow().getDecorView());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only an explicit intent carries a component; a class name that cannot be loaded
            // stops the run with an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // A view hidden by itself or by an ancestor is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and getGlobalVisibleRect is false for a view clipped entirely
        // outside the 411x891 dp window, so only on-screen texts print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
