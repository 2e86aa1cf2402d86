/*
 * Robolectric tests for SearchListActivity, which is reached from the top screen's parent and
 * proxy pictures. A test seeds the device history through saved(), opens the search from
 * PsimProxyTopActivity, feeds hand-built advertisements to the newest active BLE scan and picks a
 * row. It then hands the search's result intent back to the top screen and idles the main looper
 * before checking the state texts. advert() and uuid128() build raw advertisement bytes, so the
 * scan callbacks see records parsed the way the platform parses them. The version menu item is
 * tested both as a dialog and, on a sw600dp screen, as AppInfoActivity.
 */
package com.dorravio.simchanger.app;

import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.app.TopScreenTest.text;
import static com.dorravio.simchanger.app.TopScreenTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravio.simchanger.R;
import com.dorravio.simchanger.TestSupport;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.DeviceDataBase;
import com.dorravio.simchanger.utility.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchListTest {

    /**
     * These are fixed Bluetooth addresses: one kept in the history, one advertising the SIM access
     * service, one sending service data, and one that matches neither search.
     */
    private static final String SAVED = "00:11:22:33:44:01";
    private static final String HOLDER = "00:11:22:33:44:02";
    private static final String SOFT = "00:11:22:33:44:03";
    private static final String OTHER = "00:11:22:33:44:04";

    @After
    public void tearDown() {
        // This releases what top() set up through TestSupport.deltaService(), so the next test
        // starts without it.
        TestSupport.releaseDeltaService();
    }

    @Test
    public void parentSearchListsSavedAndFoundHoldersAndPickAsksDeltaServiceToConnect() {
        saved(DeviceDataBase.SEARCH_DEVICE_PSIM_PARENT, DeviceDataBase.DEVICE_TYPE_PSIM_DEVICE, SAVED);
        PsimProxyTopActivity top = top();
        top.findViewById(R.id.delta_select_image).performClick();
        // The picture's click starts the search by intent, and that same intent later identifies
        // the result handed back to the top screen.
        Intent request = shadowOf(app()).getNextStartedActivity();
        ActivityController<SearchListActivity> controller =
                Robolectric.buildActivity(SearchListActivity.class, request).setup();
        SearchListActivity search = controller.get();
        ListView savedList = search.findViewById(R.id.device_configured_list);
        // The adapter's count is one more than the number of devices listed, so one saved device
        // gives 2 here.
        assertEquals(1, savedList.getAdapter().getCount() - 1);

        // The parent search scans without a filter and sorts results by what they advertise.
        ScanCallback scan = lastScan();
        // AD type 0x07 is a complete list of 128-bit service UUIDs. AD type 0x16 is service data,
        // whose first two bytes are a 16-bit UUID in little-endian order.
        scan.onScanResult(ALL, advert(HOLDER, "Holder", 0x07, uuid128(BleUuid.PARCEL_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE)));
        scan.onScanResult(ALL, advert(SOFT, "Soft", 0x16, new byte[] {0x5a, (byte) 0xfe, 1}));
        // Ignored: a repeat, another service, no service at all.
        scan.onScanResult(ALL, advert(HOLDER, "Holder", 0x07, uuid128(BleUuid.PARCEL_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE)));
        scan.onScanResult(ALL, advert(OTHER, "Other", 0x07, uuid128(BleUuid.PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE)));
        // AD type 0x09 carries only a complete local name, so this result advertises no service at
        // all.
        scan.onScanResult(ALL, advert(OTHER, "Other", 0x09, "Other".getBytes()));
        ListView found = search.findViewById(R.id.device_discovered_list);
        // Only Holder and Soft remain, in the order they came, so position 1 below is Soft.
        assertEquals(2, found.getAdapter().getCount() - 1);

        // Picking Soft stores it as the parent with the soft device type and adds it to the
        // history, which then holds 2 parent records together with the saved one.
        found.performItemClick(null, 1, 1);
        Settings settings = new Settings(app());
        assertEquals(SOFT, settings.getPsimParentAddress());
        assertEquals("Soft", settings.getPsimParentDeviceName());
        assertEquals(Settings.PSIM_DEVICE_TYPE_SOFT_PSIM, settings.getPsimDeviceType());
        assertEquals(2, new DeviceDataBase(app()).getDeviceRecordCount(DeviceDataBase.SEARCH_DEVICE_PSIM_PARENT));
        assertTrue(search.isFinishing());
        // The search is torn down before its result is passed back, as happens when it closes for
        // real.
        controller.pause().stop().destroy();

        // The top screen gets the search's own result intent under the original request, then the
        // looper is idled so the posted state changes reach the views.
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top.getString(R.string.hub_state_connecting_delta), text(top, R.id.state_message));
        assertEquals("Soft", text(top, R.id.delta_name));
    }

    @Test
    public void proxySearchPickThenTopScreenFindsTheProxyOrTimesOut() {
        saved(DeviceDataBase.SEARCH_DEVICE_PSIM_PROXY, DeviceDataBase.DEVICE_TYPE_PSIM_PROXY, SAVED);
        PsimProxyTopActivity top = top();

        // Picking the saved proxy stores its address and makes the top screen start a filtered
        // scan.
        pickSavedProxy(top);
        // The top screen scans for the proxy's service.
        assertEquals(BleUuid.PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE,
                lastScanParams().scanFilters().get(0).getServiceUuid());
        // Nothing answers for 30 s: the scan timer fires.
        top.new ScanTimeoutTask().run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top.getString(R.string.hub_state_not_found_proxy), text(top, R.id.state_message));
        assertEquals(top.getString(R.string.connect_ng), text(top, R.id.proxy_connect_state));

        pickSavedProxy(top);
        // Another device with the right service but a different address leaves the proxy
        // unconnected.
        lastScan().onScanResult(ALL, advert(OTHER, "Other", 0x07, uuid128(BleUuid.PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE)));
        assertEquals(top.getString(R.string.connect_ng), text(top, R.id.proxy_connect_state));
        // Only an advertisement from the stored address connects, and the proxy name comes from
        // that device.
        lastScan().onScanResult(ALL, advert(SAVED, "Saved", 0x07, uuid128(BleUuid.PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE)));
        assertEquals(top.getString(R.string.hub_state_connected_proxy), text(top, R.id.state_message));
        assertEquals(top.getString(R.string.connect_ok), text(top, R.id.proxy_connect_state));
        assertEquals("Saved", text(top, R.id.proxy_name));
    }

    @Test
    public void versionItemShowsVersionNameAndCloses() throws Exception {
        ActivityController<SearchListActivity> controller = selectVersionItem();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected text is read from the package manager, so the test holds for whatever
        // versionName the build sets.
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) dialog.findViewById(R.id.info_app_version)).getText().toString());
        dialog.findViewById(R.id.dialogbutton).performClick();
        assertFalse(dialog.isShowing());
        // The controller is taken through pause, stop and destroy so the activity ends within the
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void versionItemOnTabletOpensAppInfoActivity() throws Exception {
        ActivityController<SearchListActivity> controller = selectVersionItem();
        // With the sw600dp qualifier the same item starts AppInfoActivity instead of showing a
        // dialog.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), started.getComponent().getClassName());
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, started).setup().get();
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) info.findViewById(R.id.info_app_version)).getText().toString());
        // The info screen asks for portrait orientation even in this tablet-sized configuration.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, info.getRequestedOrientation());
        // The new-version button finishes the info screen.
        info.findViewById(R.id.button_new_version).performClick();
        assertTrue(info.isFinishing());
        controller.pause().stop().destroy();
    }

    /** From the top screen's parent image into SearchListActivity, whose options item 0 is selected. */
    private static ActivityController<SearchListActivity> selectVersionItem() {
        top().findViewById(R.id.delta_select_image).performClick();
        ActivityController<SearchListActivity> controller = Robolectric.buildActivity(SearchListActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        // Idling runs the posted work that fills the toolbar's menu before item 0 is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // performIdentifierAction returns true only when an item with id 0 exists and is handled.
        assertTrue(bar.getMenu().performIdentifierAction(0, 0));
        return controller;
    }

    /**
     * Every scan result is delivered with the all-matches callback type.
     */
    private static final int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;

    private static void pickSavedProxy(PsimProxyTopActivity top) {
        // The configured list's row 0 is the single saved proxy, and picking it stores its address
        // right away, before any result reaches the top screen.
        top.findViewById(R.id.proxy_select_image).performClick();
        Intent request = shadowOf(app()).getNextStartedActivity();
        ActivityController<SearchListActivity> search =
                Robolectric.buildActivity(SearchListActivity.class, request).setup();
        ((ListView) search.get().findViewById(R.id.device_configured_list)).performItemClick(null, 0, 0);
        assertEquals(SAVED, new Settings(app()).getPsimProxyAddress());
        search.pause().stop().destroy();
        // The result is delivered after destroy, and idling then runs the top screen's reaction,
        // which starts the scan checked by callers.
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, shadowOf(search.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device picked before: in the history, its name known to the phone's Bluetooth. */
    private static void saved(int search, int type, String address) {
        // Naming the remote device in the shadow gives the history row a name without any
        // advertisement.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName("Saved");
        DeviceDataBase db = new DeviceDataBase(app());
        db.release(); // the history is shared statically: open it on this test's app
        db.checkHelper(app());
        // This adds one history record under the given search kind and device type.
        db.insertDeviceData(search, type, address);
    }

    private static ShadowBluetoothLeScanner.ScanParams lastScanParams() {
        List<ShadowBluetoothLeScanner.ScanParams> scans =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
        // The newest active scan is the one the code under test started last, and earlier ones may
        // still be listed.
        return scans.get(scans.size() - 1);
    }

    private static ScanCallback lastScan() {
        return lastScanParams().scanCallback();
    }

    /** An advertisement holding one AD structure of the given type. */
    private static ScanResult advert(String address, String name, int adType, byte[] data) {
        // The lists show the name set on the shadow device, since most records built below carry
        // no name structure.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // One AD structure is laid out as a length byte that counts the type byte and the data,
        // then the type, then the data. A 16-byte UUID gives 18 bytes, starting with 17.
        byte[] bytes = ByteBuffer.allocate(data.length + 2).put((byte) (data.length + 1)).put((byte) adType)
                .put(data).array();
        // Parsing through ScanRecord gives the same record objects a real scan would; -60 is the
        // RSSI and 0 the timestamp.
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0);
    }

    private static byte[] uuid128(ParcelUuid uuid) {
        // Advertised 128-bit UUIDs are little-endian, so the low 64 bits go first and each half is
        // byte-reversed, which reverses the whole UUID.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getUuid().getLeastSignificantBits())
                .putLong(uuid.getUuid().getMostSignificantBits()).array();
    }
}
