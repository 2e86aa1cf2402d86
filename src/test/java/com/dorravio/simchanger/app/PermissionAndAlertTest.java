/*
 * Robolectric tests for the location permission step and the alert screen. answer() drives
 * PsimProxyMainActivity into PermissionActivity with coarse location denied, taps Next and feeds
 * back the chosen result; the tests then read the next started activity or the latest toast.
 * AlertDialogActivity is built straight from an intent that carries a dialog id in
 * EXTRA_VALUE_DIALOG, and the tests click OK or cancel its dialog, then check that the activity
 * finishes. Each shadowOf(app()).getNextStartedActivity() call takes one intent off the recorded
 * queue, so answer() consumes the permission request before a test looks for what follows it.
 */
package com.dorravio.simchanger.app;

import static com.dorravio.simchanger.TestSupport.agreed;
import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.startNext;
import static com.dorravio.simchanger.TestSupport.viewWithText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.service.PsimProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndAlertTest {

    @Test
    public void grantedPermissionGoesOnToTopScreenOrBackToConnect() {
        agreed();
        // A plain launcher intent, once the permission is granted, leads on to the top screen.
        answer(new Intent(Intent.ACTION_MAIN), PackageManager.PERMISSION_GRANTED);
        assertEquals(PsimProxyTopActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Sent to connect (as after an NFC tag) without the permission: granted goes back to connect.
        answer(new Intent(PsimProxyMainActivity.ACTION_REQUEST_CONNECT), PackageManager.PERMISSION_GRANTED);
        // After a connect request the next screen is the main activity again, and it keeps the
        // action so that it goes on to connect.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(PsimProxyMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PsimProxyMainActivity.ACTION_REQUEST_CONNECT, next.getAction());
    }

    @Test
    public void deniedPermissionShowsToastAndCloses() {
        agreed();
        PermissionActivity permission = answer(new Intent(Intent.ACTION_MAIN), PackageManager.PERMISSION_DENIED);
        assertEquals(app().getString(R.string.psim_toast_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(permission.isFinishing());
        // Null here means nothing was started after the permission request intent that answer()
        // already consumed.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void alertDialogsShowTheirMessageAndOkCloses() {
        // ids and messages are parallel arrays, so entry i of one must match entry i of the other.
        int[] ids = {PsimProxyService.PSIM_PROXY_DIALOG_ERROR_CONNECT, PsimProxyService.PSIM_PROXY_DIALOG_ERROR_COMMUNICATION,
                PsimProxyService.PSIM_PROXY_DIALOG_LOCATION};
        int[] messages = {R.string.psim_error_conn_fail_msg, R.string.psim_error_communication_msg,
                R.string.psim_error_location};
        for (int i = 0; i < ids.length; i++) {
            // setup() takes the activity through create, start and resume, so its dialog is
            // already showing when getLatestDialog() is read.
            AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class,
                    new Intent(app(), AlertDialogActivity.class)
                            .putExtra(PsimProxyService.EXTRA_VALUE_DIALOG, ids[i])).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(viewWithText(dialog.getWindow().getDecorView(), alert.getString(messages[i])).isShown());
            viewWithText(dialog.getWindow().getDecorView(), alert.getString(R.string.psim_dialog_ok)).performClick();
            assertTrue(alert.isFinishing());
            // Only the location dialog opens the system settings.
            Intent next = shadowOf(app()).getNextStartedActivity();
            // For the two error dialogs both next and the expected value are null; for the
            // location dialog both are the settings action.
            assertEquals(ids[i] == PsimProxyService.PSIM_PROXY_DIALOG_LOCATION ? Settings.ACTION_SETTINGS : null,
                    next == null ? null : next.getAction());
        }
    }

    @Test
    public void dismissingAlertClosesIt() {
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class,
                new Intent(app(), AlertDialogActivity.class)
                        .putExtra(PsimProxyService.EXTRA_VALUE_DIALOG, PsimProxyService.PSIM_PROXY_DIALOG_ERROR_CONNECT)).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        // cancel() passes its work to the main looper, so the looper is idled before the activity
        // is expected to finish.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }

    /** Launches with the intent while the permission is missing, taps Next and answers the request. */
    private static PermissionActivity answer(Intent launch, int result) {
        // Denying coarse location first is what makes the launch go through PermissionActivity.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(PsimProxyMainActivity.class, launch).setup();
        PermissionActivity permission = startNext(PermissionActivity.class);
        permission.findViewById(R.id.button_next).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // The shadow records the permission request as a started activity, and reading it here
        // removes it, so callers see only what comes after the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow as well keeps later permission checks in line with the result
            // passed below.
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The callback is called directly with the request's own code and permissions, as the
        // system would call it after the user answers.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return permission;
    }
}
