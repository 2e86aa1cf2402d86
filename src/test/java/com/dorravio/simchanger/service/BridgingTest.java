/*
 * Drives bridging end to end under Robolectric with the Devices.Server shadow. The top screen, its
 * confirm dialog and PsimProxyMainActivity hand a request to PsimProxyService, which links the
 * SIM-holder through DeltaService and then the proxy through a GATT server. The helpers bridge,
 * connectBoth, confirm and deliverToService replay those Android steps in order. They pull the
 * started-service intents and feed them to the one ServiceController kept in the service field, so
 * later asserts see that same instance. Other tests call PsimProxyLeCommon directly, run the
 * out-of-range timer, check the default uncaught-exception handler chain and check that the two
 * services rebind each other.
 */
package com.dorravio.simchanger.service;

import static com.dorravio.simchanger.Devices.connectProxy;
import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.settle;
import static com.dorravio.simchanger.TestSupport.startNext;
import static com.dorravio.simchanger.TestSupport.until;
import static com.dorravio.simchanger.TestSupport.viewWithText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorravio.simchanger.Devices;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.TestSupport;
import com.dorravio.simchanger.app.BridgeConfirmDialogFragment;
import com.dorravio.simchanger.app.CannotStartBridgingDialogFragment;
import com.dorravio.simchanger.app.PsimProxyMainActivity;
import com.dorravio.simchanger.app.PsimProxyTopActivity;
import com.dorravio.simchanger.app.RequireRebootDialogFragment;
import com.dorravio.simchanger.ble.PsimProxyLeCommon;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.Server.class)
public class BridgingTest {

    /**
     * Address of the proxy. setUp saves it as the picked proxy and bonds a device with it, so
     * every scan result and connect in these tests refers to this one device.
     */
    private static final String PROXY = "D0:66:77:88:99:AA";

    /**
     * Reads and writes the same preferences the app uses, so a setting written here steers the
     * service and the screens, and asserts read back what they stored.
     */
    private final Settings settings = new Settings(app());
    /**
     * Fake SIM-holder reporting firmware "1.1.4"; its air executor is shut down in tearDown so
     * none of its work outlives the test.
     */
    private final Devices.Holder holder = new Devices.Holder("1.1.4");
    private BluetoothDevice proxy;
    /**
     * Created lazily by deliverToService, or directly by a test. A test that destroys it itself
     * sets it back to null, so tearDown does not destroy it twice.
     */
    private ServiceController<PsimProxyService> service;
    private ActivityController<PsimProxyTopActivity> topScreen;
    /**
     * The GATT server the proxy joined in connectBoth. Tests inject write requests and connection
     * changes through its callback and read what it notified.
     */
    private Devices.Server server;

    @Before
    public void setUp() {
        TestSupport.phoneReady();
        TestSupport.agreed();
        // As the search screen leaves them after the proxy was picked.
        settings.setPsimProxyAddress(PROXY);
        settings.setPsimProxyDeviceName("Proxy");
        proxy = Devices.bonded(PROXY);
        // Clears a server left by an earlier test, so aProxyOfDualTypeIsFoundByTheScan waits for
        // one made in its own run.
        Devices.Server.last = null;
    }

    @After
    public void tearDown() {
        // Stops the top screen's scan timer and the service's timers, which run on real time.
        if (topScreen != null) {
            topScreen.destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // DeltaService is released before the holder's executor stops, so no holder work is still
        // queued when the link is torn down.
        TestSupport.releaseDeltaService();
        holder.air.shutdownNow();
    }

    @Test
    public void confirmStartsBridgingThatRelaysFramesBothWays() {
        // The parent address must be stored before the top screen starts, because the screen links
        // the saved SIM-holder as soon as it is set up.
        settings.setPsimParentAddress(Devices.Holder.ADDRESS);
        TestSupport.deltaService();
        PsimProxyTopActivity top = topScreen().get();
        // The SIM-holder answers DeltaService: a SIM in slot 1, which is selected.
        holder.link();
        View slot = top.findViewById(R.id.slot1_area);
        // until polls the condition while the fakes deliver their replies. Selection of slot 1
        // shows that the holder's card state has reached the screen.
        until(slot::isSelected);

        // The top screen has not found the proxy yet.
        slot.performClick();
        settle();
        // With no scan result for the proxy, tapping the selected slot opens the cannot-start
        // dialog rather than the confirm dialog.
        assertNotNull(dialog(top, CannotStartBridgingDialogFragment.class));

        // Now its scan finds the proxy.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(proxy, null, -50, 0));
        }
        // The same tap now passes the found-proxy check and reaches the confirm dialog.
        slot.performClick();
        confirm(top);
        // Between confirm and the links completing, the progress overlay shows the connecting
        // text.
        assertEquals(top.getString(R.string.connecting_message), progressText());
        connectBoth();

        // Once both links are up, the overlay is gone, the last broadcast is the connect-complete
        // action, the state line reads bridging, and a snackbar with the APN message is shown.
        assertNull(progressText());
        assertEquals(PsimProxyService.ACTION_NOTIFY_CONNECT_COMPLETE, lastBroadcast());
        assertEquals(top.getString(R.string.hub_state_bridging), stateText(top));
        assertNotNull(viewWithText(top.getWindow().getDecorView(), top.getString(R.string.apn_snackbar_message)));

        byte[] command = {0x01, 0x00, (byte) 0xA4, 0x04};
        // Plays the proxy writing a command APDU to the command characteristic. The array is
        // cloned so whatever the app does to the buffer cannot change the expected bytes.
        server.getGattServerCallback().onCharacteristicWriteRequest(proxy, 1,
                server.service().getCharacteristic(BleUuid.UUID_COMMAND_APDU), false, false, 0, command.clone());
        settle();
        // The app renumbers the header's sequence nibble for the SIM-holder.
        assertArrayEquals(Arrays.copyOfRange(command, 1, 4),
                Arrays.copyOfRange(holder.packets.get(holder.packets.size() - 1), 1, 4));

        byte[] response = {0x01, (byte) 0x90, 0x00};
        // A response notified by the holder must reach the proxy unchanged; until waits until the
        // server's last notified value equals it.
        holder.notify(BleUuid.UUID_RESPONSE_APDU, response.clone());
        until(() -> Arrays.equals(response, server.notified));
    }

    @Test
    public void confirmStopsBridgingProxyFirstThenHolderThenTheService() {
        // Starts already bridging, with the top screen open.
        PsimProxyTopActivity top = bridge();

        // Tapping the selected slot while bridging opens the confirm dialog again; this time OK
        // asks to stop.
        top.findViewById(R.id.slot1_area).performClick();
        confirm(top);
        // After 500 ms only the proxy connection is cancelled and the holder's GATT is still
        // connected. This shows the proxy is dropped first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(top.getString(R.string.disconnecting_message), progressText());
        assertTrue(server.isConnectionCancelled(proxy));
        assertTrue(shadowOf(holder.gatt).isConnected());

        // Only after the proxy reports it is gone is the holder disconnected. The service is still
        // running at this point.
        server.getGattServerCallback().onConnectionStateChange(proxy, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        settle();
        assertFalse(shadowOf(holder.gatt).isConnected());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The SIM-holder reports the link down.
        until(() -> settings.getHubConnectionState() == Settings.HUB_ALL_DISCONNECTED);
        // Two seconds on the main looper let the delayed final steps run. The overlay clears,
        // disconnect-complete is the last broadcast, and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(progressText());
        assertEquals(PsimProxyService.ACTION_NOTIFY_DISCONNECT_COMPLETE, lastBroadcast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void holderOutOfRangeIsNotifiedAndReconnected() {
        // Sound for the out-of-range notice is turned off in the default preferences; the
        // notification is then expected to carry no sound.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(Settings.NOTIFY_OUT_OF_RANGE_SOUND, false).commit();
        PsimProxyTopActivity top = bridge();

        // The holder reports a disconnect with status 8 rather than GATT_SUCCESS, which is an
        // unrequested drop.
        holder.reports(8, BluetoothProfile.STATE_DISCONNECTED);
        // The app drops the proxy too, then waits for the SIM-holder to come back.
        until(() -> server.isConnectionCancelled(proxy));
        server.getGattServerCallback().onConnectionStateChange(proxy, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        // 5 s later: out of range, and a new connect to the SIM-holder.
        until(() -> holder.connects == 2);
        assertTrue(settings.getOutOfRange());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> PsimProxyService.ACTION_NOTIFY_OUT_OF_RANGE.equals(i.getAction())));
        assertEquals(top.getString(R.string.hub_state_out_of_range), stateText(top));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(top.getString(R.string.psim_notify_msg_out_of_range), text(shown));
        assertNull(shown.sound);

        // Both links come back. After two seconds the flag is cleared, the notification switches
        // to the reconnect message and the screen shows bridging again.
        holder.link();
        connectProxy(proxy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(settings.getOutOfRange());
        assertEquals(top.getString(R.string.psim_notify_msg_reconnect),
                text(shadowOf(service.get()).getLastForegroundNotification()));
        assertEquals(top.getString(R.string.hub_state_bridging), stateText(top));

        // A SIM state broadcast whose "ss" extra is CARD_IO_ERROR brings up the reboot dialog and
        // changes the foreground notification to the invalid-SIM message.
        Intent simError = new Intent(PsimProxyService.SIM_STATE_CHANGED).putExtra("ss", "CARD_IO_ERROR");
        app().sendBroadcast(simError);
        settle();
        assertNotNull(dialog(top, RequireRebootDialogFragment.class));
        assertEquals(top.getString(R.string.invalid_sim_message),
                text(shadowOf(service.get()).getLastForegroundNotification()));
    }

    @Test
    public void outOfRangeTimerFiringAsTheServiceIsDestroyedDoesNothing() throws Exception {
        bridge();
        holder.reports(8, BluetoothProfile.STATE_DISCONNECTED);
        until(() -> server.isConnectionCancelled(proxy));
        server.getGattServerCallback().onConnectionStateChange(proxy, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        // Leaves the service waiting on its out-of-range timer, as in the test above.
        settle();
        // The task of the 5 s java.util.Timer, already started on its own thread as onDestroy runs.
        Constructor<?> task = Class.forName(PsimProxyService.class.getName() + "$BondNoneTimer")
                .getDeclaredConstructor(PsimProxyService.class);
        task.setAccessible(true);
        Thread timer = new Thread((TimerTask) task.newInstance(service.get()));
        Throwable[] thrown = new Throwable[1];
        // Anything thrown on the timer thread is caught here instead of reaching the default
        // handler, so the assert below can see it.
        timer.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        service.destroy();
        // Nulled so tearDown does not destroy the service a second time.
        service = null;
        // The task runs only after onDestroy. It must neither throw nor start a connect, so the
        // holder's connect count stays at the first link's 1.
        timer.start();
        timer.join();
        settle();
        assertNull(thrown[0]);
        assertEquals(1, holder.connects);
    }

    @Test
    public void uncaughtExceptionStillReachesThePreviousDefaultHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] seen = new Throwable[1];
        // A handler set before the service is created, standing for whatever the process had
        // installed.
        Thread.UncaughtExceptionHandler previous = (t, e) -> seen[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            service = Robolectric.buildService(PsimProxyService.class).create();
            RuntimeException crash = new IllegalStateException("crash");
            // An exception thrown on a fresh thread goes to the default handler. Whatever the
            // service installed on create must still pass it on to previous.
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            worker.join();
            assertSame(crash, seen[0]);
            service.destroy();
            service = null;
            // Destroying the service must leave previous installed as the default handler.
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // The default handler is global to the JVM, so it is restored whatever the outcome.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void proxyLinkConnectsAndWritesAgainAfterItDrops() {
        // A PsimProxyLeCommon with a no-op callback, used without the service. Its first flag is
        // true here and false for the parent link in reconnectAfterTheBondWasRemovedIsRefused.
        PsimProxyLeCommon le = new PsimProxyLeCommon(app(), (status, uuid, data) -> { }, true, false, false);
        le.connect(PROXY, false);
        Devices.Server first = connectProxy(proxy);
        // the proxy leaves normally while a notification to it awaits its sent callback, and comes back
        assertTrue(le.writeReq(BleUuid.UUID_RESPONSE_APDU, new byte[] {0x01, (byte) 0x90, 0x00}));
        first.getGattServerCallback().onConnectionStateChange(proxy, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        settle();
        // Reconnecting with true after a normal drop reuses the same server. The next write
        // therefore shows up in first.notified, which proves the pending write did not block the
        // queue.
        assertTrue(le.connect(PROXY, true));
        connectProxy(proxy);
        byte[] next = {0x01, 0x6A, (byte) 0x82};
        assertTrue(le.writeReq(BleUuid.UUID_RESPONSE_APDU, next.clone()));
        assertArrayEquals(next, first.notified);

        // the link fails: the server is closed, and the next connect opens a new one
        first.getGattServerCallback().onConnectionStateChange(proxy, 8, BluetoothGatt.STATE_DISCONNECTED);
        settle();
        assertTrue(le.connect(PROXY, false));
        Devices.Server second = connectProxy(proxy);
        assertNotSame(first, second);
        assertFalse(second.isClosed());
        le.release(false);
    }

    @Test
    public void aProxyOfDualTypeIsFoundByTheScan() {
        // The bonded proxy reports DEVICE_TYPE_DUAL instead of the default type.
        shadowOf(proxy).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        PsimProxyLeCommon le = new PsimProxyLeCommon(app(), (status, uuid, data) -> { }, true, false, false);
        le.connect(PROXY, false);
        // Waits until the connect has built a server and added its GATT service; onServiceAdded
        // then completes that step, as the stack would.
        until(() -> Devices.Server.last != null && Devices.Server.last.service() != null);
        Devices.Server server = Devices.Server.last;
        server.getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.service());
        settle();
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(proxy, null, -50, 0));
        }
        // After the scan result for the dual-type proxy, the server's asked() must be true.
        assertTrue(server.asked());
        le.release(false);
    }

    @Test
    public void reconnectAfterTheBondWasRemovedIsRefused() {
        PsimProxyLeCommon parent = new PsimProxyLeCommon(app(), (status, uuid, data) -> { }, false, false, false);
        PsimProxyLeCommon proxyLe = new PsimProxyLeCommon(app(), (status, uuid, data) -> { }, true, false, false);
        proxyLe.connect(PROXY, false);
        connectProxy(proxy);
        // The bond list is emptied after the proxy linked. Reconnects with true for both the
        // holder and the proxy must then return false.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        assertFalse(parent.connect(Devices.Holder.ADDRESS, true));
        assertFalse(proxyLe.connect(PROXY, true));
        parent.release(false);
        proxyLe.release(false);
    }

    @Test
    public void serviceAndCheckServiceBindEachOtherAgainWhenTheOtherDies() {
        service = Robolectric.buildService(PsimProxyService.class).create();
        Robolectric.buildService(PsimProxyCheckService.class).create();
        settle();
        // After both services are created, each holds one binding to the other. The one made by
        // PsimProxyService comes first.
        List<ServiceConnection> bound = shadowOf(app()).getBoundServiceConnections();
        assertEquals(2, bound.size());
        ServiceConnection ofService = bound.get(0);
        ServiceConnection ofCheckService = bound.get(1);

        // Each side is told its peer died. Each must bind again with the same connection object,
        // so the list grows to four in that order.
        ofCheckService.onServiceDisconnected(new ComponentName(app(), PsimProxyService.class));
        ofService.onServiceDisconnected(new ComponentName(app(), PsimProxyCheckService.class));
        assertEquals(Arrays.asList(ofService, ofCheckService, ofCheckService, ofService),
                shadowOf(app()).getBoundServiceConnections());
    }

    /** Bridging as the confirm dialog starts it, with the top screen open. */
    private PsimProxyTopActivity bridge() {
        // DeltaService must exist before the top screen starts, because the screen starts it and
        // links the holder.
        TestSupport.deltaService();
        PsimProxyTopActivity top = topScreen().get();
        // What the confirm dialog stores before it asks for bridging.
        settings.setPsimParentAddress(Devices.Holder.ADDRESS);
        settings.setDeltaSelectedSlot(1);
        // Starting the main activity with ACTION_REQUEST_CONNECT makes it start PsimProxyService;
        // connectBoth then delivers that intent.
        Robolectric.buildActivity(PsimProxyMainActivity.class,
                new Intent(PsimProxyMainActivity.ACTION_REQUEST_CONNECT)).setup();
        connectBoth();
        return top;
    }

    private ActivityController<PsimProxyTopActivity> topScreen() {
        // The controller is kept so tearDown can destroy the screen and stop its scan timer.
        topScreen = Robolectric.buildActivity(PsimProxyTopActivity.class).setup();
        return topScreen;
    }

    /** PsimProxyService takes the request; the SIM-holder and then the proxy connect. */
    private void connectBoth() {
        // The service must receive its start intent before the fakes link, or nothing would be
        // waiting for the holder and proxy callbacks.
        deliverToService();
        holder.link();
        server = connectProxy(proxy);
        // Two seconds on the main looper let the service's delayed steps after both links finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Presses OK in the confirm dialog; the main activity then hands the request on. */
    private void confirm(PsimProxyTopActivity top) {
        // Settling first lets the confirm dialog fragment attach before it is looked up. A null
        // here means the dialog was never shown.
        settle();
        ((AlertDialog) dialog(top, BridgeConfirmDialogFragment.class).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // OK launches the main activity; startNext runs it so it can start PsimProxyService with
        // the request.
        startNext(PsimProxyMainActivity.class);
        deliverToService();
    }

    /** Hands PsimProxyService the intent the app sent it last, as Android does. */
    private void deliverToService() {
        // Started intents are queued. Those for other services, such as DeltaService, are skipped
        // until one for PsimProxyService appears. If none does, nothing happens.
        Intent intent = shadowOf(app()).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(PsimProxyService.class.getName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        if (intent != null) {
            // The service is built only once, with the first intent. Later intents go to the same
            // instance through startCommand with flags 0 and start id 1.
            if (service == null) {
                service = Robolectric.buildService(PsimProxyService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            settle();
        }
    }

    private static DialogFragment dialog(PsimProxyTopActivity top, Class<? extends DialogFragment> type) {
        // Returns the first attached fragment of the given type, or null when none is attached.
        for (Fragment f : top.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** The text of the app's progress view over the screen, or null. */
    private static String progressText() {
        // The overlay is found among the windows added to the window manager: a LinearLayout whose
        // child 0 is a ProgressBar and whose child 1 is the TextView holding the message.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View v : windows.getViews()) {
            if (v instanceof LinearLayout && ((LinearLayout) v).getChildAt(0) instanceof ProgressBar) {
                return ((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    private static String stateText(PsimProxyTopActivity top) {
        return ((TextView) top.findViewById(R.id.state_message)).getText().toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String lastBroadcast() {
        // Throws IndexOutOfBoundsException if nothing was broadcast, because the index is then -1.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }
}
