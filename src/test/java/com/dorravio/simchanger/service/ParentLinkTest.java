/*
 * Tests the top screen's link to the SIM holder through DeltaService, using a fake Devices.Holder
 * that reports firmware "1.1.3". Before each test the phone is ready, the agreement is accepted,
 * the parent address is saved, DeltaService is started and the top screen is set up. connect()
 * links the holder and waits until the battery view draws its level. Tests then read the screen's
 * views, the holder's received commands and Settings. tearDown releases DeltaService and stops the
 * holder's executor.
 */
package com.dorravio.simchanger.service;

import static com.dorravio.simchanger.TestSupport.agreed;
import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.deltaService;
import static com.dorravio.simchanger.TestSupport.phoneReady;
import static com.dorravio.simchanger.TestSupport.settle;
import static com.dorravio.simchanger.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.Devices;
import com.dorravio.simchanger.TestSupport;
import com.dorravio.simchanger.app.FirmwareUpdateRequiredDialogFragment;
import com.dorravio.simchanger.app.PsimProxyTopActivity;
import com.dorravio.simchanger.app.SearchListActivity;
import com.dorravio.simchanger.utility.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** The top screen's link to the SIM holder through DeltaService, and switching the holder's slot over it. */
@RunWith(RobolectricTestRunner.class)
public class ParentLinkTest {

    /**
     * With this firmware version, linkShowsTheHolderAndDisconnects expects the screen to show the
     * version and the firmware-update dialog.
     */
    private final Devices.Holder holder = new Devices.Holder("1.1.3");
    private DeltaService delta;
    private PsimProxyTopActivity top;

    @Before
    public void startTopScreenWithAParentSaved() {
        phoneReady();
        agreed();
        new Settings(app()).setPsimParentAddress(Devices.Holder.ADDRESS);
        delta = deltaService();
        top = Robolectric.buildActivity(PsimProxyTopActivity.class).setup().get();
        // The first service the new top screen starts must be DeltaService.
        assertEquals(DeltaService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @After
    public void stopHolder() {
        TestSupport.releaseDeltaService();
        holder.air.shutdownNow();
    }

    @Test
    public void linkShowsTheHolderAndDisconnects() {
        connect();
        // On linking, the holder receives exactly these commands in this order, and the serial
        // from the last reply is saved.
        assertEquals(Arrays.asList("cardinfo", "usim", "serial"), holder.commands);
        assertEquals(Devices.Holder.SERIAL, new Settings(app()).getDeltaSerialNumber());
        assertEquals(top.getString(R.string.connect_ok), text(R.id.delta_connect_state));
        assertEquals(top.getString(R.string.hub_state_connected_delta), text(R.id.state_message));
        assertEquals("1.1.3", text(R.id.delta_version));
        // "1011": slots 1, 3 and 4 hold a SIM; slot 1 is selected
        int[] slots = {R.id.slot1_area, R.id.slot2_area, R.id.slot3_area, R.id.slot4_area};
        int[] names = {R.id.slot1_name, R.id.slot2_name, R.id.slot3_name, R.id.slot4_name};
        // The selected slot is drawn in the accent colour, an empty slot in the dark colour and
        // the other filled slots in the default colour; only the slots holding a SIM are
        // clickable.
        int[] colours = {R.color.accent_font_color, R.color.dark_font_color, R.color.default_font_color,
                R.color.default_font_color};
        boolean[] clickable = new boolean[4];
        for (int i = 0; i < 4; i++) {
            clickable[i] = top.findViewById(slots[i]).isClickable();
            assertEquals(top.getColor(colours[i]), ((TextView) top.findViewById(names[i])).getCurrentTextColor());
        }
        assertTrue(Arrays.equals(new boolean[] {true, false, true, true}, clickable));
        assertTrue(top.findViewById(R.id.slot1_area).isSelected());
        assertTrue(top.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FirmwareUpdateRequiredDialogFragment));

        // A disconnect request broadcast drops the link; the state line and the connect mark then
        // show not connected.
        DeltaService.sendBroadcastRquestDisconnect();
        until(() -> top.getString(R.string.hub_state_disconnected_delta).equals(text(R.id.state_message)));
        assertEquals(top.getString(R.string.connect_ng), text(R.id.delta_connect_state));
    }

    @Test
    public void serialHoldingFourZerosAndOnesIsKeptAsTheSerial() {
        // The serial contains "1011", the same pattern as the slot state. It must still be stored
        // whole as the serial, while the slot state is stored as "1011".
        holder.serial = "DLT10110001";
        connect();
        until(() -> "DLT10110001".equals(new Settings(app()).getDeltaSerialNumber()));
        assertEquals("1011", delta.getDeltaSimState());
    }

    @Test
    public void parentPickedWhileLinkedIsConnectedWhenTheOldLinkIsDown() {
        connect();
        // A second bonded device. Its interceptor records when anything opens a GATT connection to
        // it.
        BluetoothDevice picked = Devices.bonded("C0:FF:EE:00:00:02");
        boolean[] connecting = new boolean[1];
        shadowOf(picked).setGattConnectionInterceptor(g -> connecting[0] = true);
        // The old link takes a while to go down.
        CountDownLatch slowDrop = holder.hold();
        top.findViewById(R.id.delta_select_image).performClick();
        Intent search = shadowOf(app()).getNextStartedActivity();
        // The address is saved as the search screen would, before its result comes back naming a
        // parent search.
        new Settings(app()).setPsimParentAddress(picked.getAddress());
        shadowOf(top).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(SearchListActivity.EXTRA_VALUE_SEARCH_DEVICE, SearchListActivity.SEARCH_DEVICE_PSIM_PARENT));
        settle();
        // Only once the old link is allowed to drop does a connect to the picked device follow.
        slowDrop.countDown();
        until(() -> connecting[0]);
    }

    @Test
    public void destroyedServiceClosesTheLinkAndStopsTakingRequests() {
        connect();
        // Called directly, onDestroy must close the holder's GATT and unregister the
        // disconnect-request receiver.
        delta.onDestroy();
        assertTrue(shadowOf(holder.gatt).isClosed());
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(DeltaService.ACTION_REQUEST_DISCONNECT)));
    }

    @Test
    public void failedConnectShowsNotConnected() {
        // A connect report with GATT_FAILURE leaves the state line at not connected.
        holder.reports(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
        until(() -> top.getString(R.string.hub_state_not_connected_delta).equals(text(R.id.state_message)));
    }

    @Test
    public void tappingASlotWithASimSelectsIt() {
        connect();
        // Slot 2 is empty, so its tap sends nothing. Slot 3's tap sends "usim 3" and then "usim",
        // and selection moves off slot 1.
        top.findViewById(R.id.slot2_area).performClick();
        top.findViewById(R.id.slot3_area).performClick();
        until(() -> top.findViewById(R.id.slot3_area).isSelected());
        assertEquals(Arrays.asList("cardinfo", "usim", "serial", "usim 3", "usim"), holder.commands);
        assertEquals(false, top.findViewById(R.id.slot1_area).isSelected());
    }

    /** The holder links; the battery at 90 % shows as the part of its width that is drawn. */
    private void connect() {
        holder.link();
        View battery = top.findViewById(R.id.battery_image);
        Rect clip = new Rect();
        until(() -> {
            battery.draw(new Canvas() {
                @Override
                public boolean clipRect(Rect rect) {
                    clip.set(rect);
                    return true;
                }
            });
            return battery.getWidth() > 0 && clip.right == battery.getWidth() * 90 / 100;
        });
    }

    private String text(int id) {
        return ((TextView) top.findViewById(id)).getText().toString();
    }
}
