/*
 * Tests the firmware update flow on Robolectric. Devices.Holder plays the parent SIM holder on the
 * Bluetooth shadows, and EnterDfuService is created and bound by hand. The device in DFU mode is
 * faked by feeding a scan result to every registered scan callback, and DfuService's progress and
 * errors arrive as local broadcasts. Most tests keep one order: parent() saves the parent and
 * creates DeltaService, linkUp() waits for the battery level and serial, an activity is built, and
 * enterDfuService() registers its binder before the update button is pressed. ok() waits for each
 * expected dialog and taps its positive button, which moves the flow on.
 */
package com.dorravio.simchanger.app;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static com.dorravio.simchanger.TestSupport.agreed;
import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.deltaService;
import static com.dorravio.simchanger.TestSupport.phoneReady;
import static com.dorravio.simchanger.TestSupport.settle;
import static com.dorravio.simchanger.TestSupport.startNext;
import static com.dorravio.simchanger.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorravio.simchanger.Devices;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.TestSupport;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.service.DeltaService;
import com.dorravio.simchanger.service.DfuService;
import com.dorravio.simchanger.service.EnterDfuService;
import com.dorravio.simchanger.utility.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The firmware update, with the parent and the device in DFU mode played through
 * Robolectric's Bluetooth shadows and DfuService's progress sent as its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * The address of the device in DFU mode; DfuService's intent must carry it as
     * EXTRA_DEVICE_ADDRESS.
     */
    private static final String DFU = "00:11:22:33:44:66";
    private static final String SERIAL = Devices.Holder.SERIAL;

    /**
     * Set by parent(); tearDown shuts down its air executor, because the timers of these tests run
     * in real time.
     */
    private Devices.Holder parent;
    /**
     * Kept so tearDown can destroy EnterDfuService; a test that destroys it itself sets it back to
     * null.
     */
    private ServiceController<EnterDfuService> enterDfu;

    @After
    public void tearDown() {
        if (enterDfu != null) {
            enterDfu.destroy();
        }
        TestSupport.releaseDeltaService();
        // Null in tests that never call parent().
        if (parent != null) {
            parent.air.shutdownNow();
        }
    }

    @Test
    public void forcedUpdateFromTopScreenUpdatesAndReturnsToTopScreen() {
        // With 1.1.3 the top screen asks for an update, and the package sent is
        // app_dfu_package_1_1_4.
        DeltaService delta = parent("1.1.3");
        PsimProxyTopActivity top = Robolectric.buildActivity(PsimProxyTopActivity.class).setup().get();
        linkUp(delta);
        ok(top, FirmwareUpdateRequiredDialogFragment.class);
        FirmwareUpdateActivity screen = startNext(FirmwareUpdateActivity.class);
        // Registered before the update button is pressed, so the update finds EnterDfuService's
        // binder.
        enterDfuService();

        screen.findViewById(R.id.update_button).performClick();
        ok(screen, ForceUpdateDialogFragment.class);
        // Waits until the parent has received the "dfu start" command over its link.
        until(() -> parent.commands.contains("dfu start"));
        BluetoothGatt link = dfuDeviceAdvertises(SERIAL);

        // startedService skips any other service started before DfuService.
        Intent dfu = startedService(DfuService.class);
        assertEquals(DFU, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(SERIAL, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(R.raw.app_dfu_package_1_1_4, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        progress(DfuBaseService.PROGRESS_STARTING);
        progress(50);
        assertEquals(50, ((ProgressBar) screen.findViewById(R.id.progressbar_horizontal)).getProgress());
        // The failed name is stored while the update runs and cleared to "" on completion, so an
        // update broken off midway leaves it for the top screen to offer a retry.
        assertEquals(SERIAL, new Settings(app()).getDfuFailedName());
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("", new Settings(app()).getDfuFailedName());
        ok(screen, DfuCompleteDialogFragment.class);
        assertEquals(PsimProxyTopActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The updated device restarts: EnterDfuService's link to it ends and is closed.
        shadowOf(link.getDevice()).simulateGattConnectionChange(GATT_SUCCESS, STATE_DISCONNECTED);
        assertTrue(shadowOf(link).isClosed());
    }

    @Test
    public void updateButtonFromSettingsTellsUpToDateParentAwayAndBluetoothOff() {
        // The latest version from the app's resources, so no update is offered.
        DeltaService delta = parent(app().getString(R.string.latest_version));
        PsimProxyTopActivity top = Robolectric.buildActivity(PsimProxyTopActivity.class).setup().get();
        linkUp(delta);
        ((ListView) top.findViewById(R.id.nav_view)).performItemClick(null, 2, 2);
        settle();
        ((PreferenceFragment) top.getFragmentManager().findFragmentByTag("setting_fragment")).getListView()
                .performItemClick(null, 0, 0);
        FirmwareUpdateActivity screen = startNext(FirmwareUpdateActivity.class);
        View update = screen.findViewById(R.id.update_button);

        // Three refusals are checked in turn, each in its own dialog: already up to date, parent
        // not linked, Bluetooth off.
        update.performClick();
        ok(screen, NoUpdateDialogFragment.class);
        // The parent reports a disconnect through GATT, and until() waits for DeltaService to
        // notice it.
        parent.reports(GATT_SUCCESS, STATE_DISCONNECTED);
        until(() -> !delta.getIsConnectedDelta());
        update.performClick();
        ok(screen, CannotStartUpdateDialogFragment.class);
        BluetoothAdapter.getDefaultAdapter().disable();
        update.performClick();
        ok(screen, NoBtConnectionDialogFragment.class);
    }

    @Test
    public void afterNgAndNoDeviceFoundASecondUpdateInTheSameScreenScansAgain() throws Exception {
        linkUp(parent("1.1.3"));
        FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        enterDfuService();
        View update = screen.findViewById(R.id.update_button);
        update.performClick();
        ok(screen, UpdateConfirmDialogFragment.class);
        until(() -> parent.commands.contains("dfu start"));
        // While the app waits on the parent, the button stays unclickable, so a second press
        // cannot start another update.
        assertFalse(update.isClickable());

        // The parent answers NG on its TX characteristic, the app shows it cannot enter DFU, and
        // the button becomes clickable again.
        parent.notify(BleUuid.UUID_TX_CHARACTERISTIC, "NG\r\n".getBytes());
        ok(screen, CannotEnterDfuDialogFragment.class);
        assertTrue(update.isClickable());

        // The scan from the first attempt still runs to its timeout and reports that no device was
        // found.
        scanTimesOut();
        ok(screen, DfuDeviceNotFoundDialogFragment.class);
        // A second press in the same screen scans again: the advertisement fed afterwards leads to
        // DfuService being started.
        update.performClick();
        ok(screen, UpdateConfirmDialogFragment.class);
        dfuDeviceAdvertises(SERIAL);
        assertEquals(DFU, startedService(DfuService.class).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void deviceNotFoundIn30sIsRememberedAndRetriedFromTopScreen() throws Exception {
        DeltaService delta = parent("1.1.3");
        linkUp(delta);
        ActivityController<FirmwareUpdateActivity> first = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();
        enterDfuService();
        first.get().findViewById(R.id.update_button).performClick();
        ok(first.get(), UpdateConfirmDialogFragment.class);
        // The parent restarts in DFU mode, which drops its link, and is not found.
        parent.reports(GATT_SUCCESS, STATE_DISCONNECTED);
        until(() -> !delta.getIsConnectedDelta());
        scanTimesOut();
        ok(first.get(), DfuDeviceNotFoundDialogFragment.class);
        // The failed name is kept in Settings, so it outlives this screen.
        assertEquals(SERIAL, new Settings(app()).getDfuFailedName());
        first.destroy();

        // The top screen built after the first screen is destroyed reads the stored name and
        // offers a retry.
        PsimProxyTopActivity top = Robolectric.buildActivity(PsimProxyTopActivity.class).setup().get();
        ok(top, FirmwareUpdateFailedDialogFragment.class);
        FirmwareUpdateActivity screen = startNext(FirmwareUpdateActivity.class);
        screen.findViewById(R.id.update_button).performClick();
        // The retry path asks with UpdateRetryDialogFragment instead of
        // UpdateConfirmDialogFragment.
        ok(screen, UpdateRetryDialogFragment.class);
        BluetoothGatt link = dfuDeviceAdvertises(SERIAL);
        assertEquals(SERIAL, startedService(DfuService.class).getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // Destroyed while linked, EnterDfuService closes the link.
        enterDfu.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        enterDfu = null;
        assertTrue(shadowOf(link).isClosed());
    }

    @Test
    public void abortedAndErrorEventsOpenTheirDialogsAndResetTheSteps() {
        // No parent is created: the broadcasts alone drive the screen here.
        phoneReady();
        deltaService();
        FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        enterDfuService();
        progress(30);
        ProgressBar bar = screen.findViewById(R.id.progressbar_horizontal);
        assertEquals(30, bar.getProgress());
        progress(DfuBaseService.PROGRESS_ABORTED);
        ok(screen, DfuAbortedDialogFragment.class);
        // Aborting resets the bar from 30 to 0.
        assertEquals(0, bar.getProgress());
        // The error broadcast carries its code in EXTRA_DATA, next to the device address.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU));
        ok(screen, DfuErrorDialogFragment.class);
    }

    /** The SIM holder with the firmware version, saved as the parent, which DeltaService starts connecting. */
    private DeltaService parent(String version) {
        phoneReady();
        agreed();
        // Saved before deltaService(), so DeltaService has an address to connect to once it is
        // created.
        new Settings(app()).setPsimParentAddress(Devices.Holder.ADDRESS);
        parent = new Devices.Holder(version);
        return deltaService();
    }

    /** The parent links; the app reads its battery level and serial number. */
    private void linkUp(DeltaService delta) {
        parent.link();
        // Both reads must finish before a test goes on: battery level 90, and the serial stored in
        // Settings.
        until(() -> delta.getDeltaBatteryLevel() == 90 && SERIAL.equals(new Settings(app()).getDeltaSerialNumber()));
    }

    /** EnterDfuService as Android creates it for whoever binds it. */
    private EnterDfuService enterDfuService() {
        enterDfu = Robolectric.buildService(EnterDfuService.class).create();
        Intent intent = new Intent(app(), EnterDfuService.class);
        // Unlike deltaService(), the binder is tied to this intent as well as to the component.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), enterDfu.get().onBind(null));
        return enterDfu.get();
    }

    /** Runs the task that EnterDfuService's 30 s java.util.Timer runs (Robolectric's clock does not drive it). */
    private void scanTimesOut() throws Exception {
        // ScanTimeoutTask is a non-public inner TimerTask reached by reflection; as an inner
        // class, its constructor takes the enclosing EnterDfuService.
        Constructor<?> timeout = Class.forName(EnterDfuService.class.getName() + "$ScanTimeoutTask")
                .getDeclaredConstructor(EnterDfuService.class);
        timeout.setAccessible(true);
        ((TimerTask) timeout.newInstance(enterDfu.get())).run();
    }

    /**
     * The parent, now in DFU mode, advertises under its serial number and accepts the connection,
     * which is returned.
     */
    private BluetoothGatt dfuDeviceAdvertises(String name) {
        // Settles first, so the scan that the app starts is registered before any result is fed to
        // it.
        settle();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DFU);
        shadowOf(device).setName(name);
        // No scan record, RSSI -50, timestamp 0; the name set just before is what the device
        // reports.
        ScanResult result = new ScanResult(device, null, -50, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Reports a GATT connection for the device; settling lets the app react to it.
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, STATE_CONNECTED);
        settle();
        List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
        // The newest BluetoothGatt recorded for the device is the one that the app opened last.
        return links.get(links.size() - 1);
    }

    private static Intent startedService(Class<?> service) {
        Intent intent;
        // Each call consumes a recorded start, so intents for other services are discarded and a
        // later call sees only starts after the match.
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** DfuService's progress broadcast. */
    private static void progress(int value) {
        // Tagged with the DFU address; settle() then runs the screen's receiver before the caller
        // asserts.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, value).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU));
        settle();
    }

    /** Waits for the activity to show a dialog of the given type last, and taps its OK. */
    private static void ok(Activity activity, Class<? extends DialogFragment> type) {
        // Waits instead of checking once, since a dialog may follow a worker-thread callback;
        // isInstance(null) is false, so an empty fragment list keeps the wait going.
        until(() -> type.isInstance(last(activity)));
        ((AlertDialog) ((DialogFragment) last(activity)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        settle();
    }

    private static Fragment last(Activity activity) {
        List<Fragment> shown = activity.getFragmentManager().getFragments();
        // The fragment added last, or null when there is none; a non-dialog fragment added last is
        // returned too.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }
}
