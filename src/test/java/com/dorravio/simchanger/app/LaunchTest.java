/*
 * Tests what PsimProxyMainActivity does at launch. On a first run it goes to the intro slides, and
 * agreeing there opens the top screen. A later run goes through the permission screen and a
 * location alert until nothing is missing. A work-profile user gets a toast and nothing starts,
 * and an intent without an action only finishes the activity. Each case builds the main activity
 * and checks which activity the shadow application recorded next.
 */
package com.dorravio.simchanger.app;

import static com.dorravio.simchanger.TestSupport.agreed;
import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.phoneReady;
import static com.dorravio.simchanger.TestSupport.startNext;
import static com.dorravio.simchanger.TestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.utility.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsIntroAndAgreeingOpensTopScreen() {
        // No phoneReady() here: the first run reaches the intro without the permission.
        Robolectric.buildActivity(PsimProxyMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        IntroActivity intro = startNext(IntroActivity.class);

        // The precaution slide is the last one; swipe to it.
        View decor = intro.getWindow().getDecorView();
        ViewPager pager = findPager(decor);
        // Without smooth scrolling the pager moves to the page at once; idling the main looper
        // runs what the change posted before the button is looked up.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        viewWithText(decor, intro.getString(R.string.precaution_agree)).performClick();

        // The default here is true, so the assertion passes only if agreeing wrote false.
        assertFalse(app().getSharedPreferences(Settings.PSIM_PROXY_SETTINGS, Context.MODE_PRIVATE)
                .getBoolean(Settings.SHOULD_PRECAUTION_AGREE, true));
        assertEquals(PsimProxyTopActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunAsksPermissionThenLocationThenShowsTopScreen() {
        // With the agreement stored but no permission granted, launch goes to PermissionActivity.
        agreed();
        launch();
        startNext(PermissionActivity.class);

        phoneReady();
        // phoneReady() gave the permission and Bluetooth; with location switched off afterwards,
        // only location is missing.
        android.provider.Settings.Secure.putInt(app().getContentResolver(),
                android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_OFF);
        launch();
        AlertDialogActivity alert = startNext(AlertDialogActivity.class);
        // The alert lives in the dialog fragment tagged "dialog", whose window must show the
        // location error text.
        assertTrue(viewWithText(((AlertDialogActivity.CustomDialog) alert.getFragmentManager()
                .findFragmentByTag("dialog")).getDialog().getWindow().getDecorView(),
                alert.getString(R.string.psim_error_location)).isShown());

        // phoneReady() turns location back on; with nothing missing, launch goes straight to the
        // top screen.
        phoneReady();
        launch();
        assertEquals(PsimProxyTopActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workProfileUserGetsToastAndActivityCloses() {
        UserManager users = app().getSystemService(UserManager.class);
        // The shadow UserManager gets a serial number for the current user and an added profile,
        // which makes the main activity refuse the launch.
        shadowOf(users).setSerialNumberForUser(Process.myUserHandle(), 7);
        shadowOf(users).addUserProfile(UserHandle.of(10));
        PsimProxyMainActivity main = launch();
        assertEquals(app().getString(R.string.psim_toast_work_profile), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // No activity was started at all.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void intentWithoutActionOnlyCloses() {
        PsimProxyMainActivity main = Robolectric.buildActivity(PsimProxyMainActivity.class, new Intent()).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    private static PsimProxyMainActivity launch() {
        return Robolectric.buildActivity(PsimProxyMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * Depth-first search that returns the first ViewPager found, or null when the tree has none.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }
}
