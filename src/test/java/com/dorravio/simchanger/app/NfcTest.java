/*
 * Tests how PsimProxyMainActivity handles an NDEF tag. A tag intent is built from external-type
 * records, and the activity must start PsimProxyService with the data it read and then with a
 * connect request. The service run from those two intents must link the holder and the proxy.
 * Devices.Server is shadowed in every test, and setUp saves and bonds the proxy first. Without the
 * location permission the data is still sent, but connecting waits for PermissionActivity, and a
 * tag with only a psim:pref record starts nothing.
 */
package com.dorravio.simchanger.app;

import static com.dorravio.simchanger.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;

import com.dorravio.simchanger.Devices;
import com.dorravio.simchanger.TestSupport;
import com.dorravio.simchanger.service.PsimProxyService;
import com.dorravio.simchanger.utility.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.Server.class)
public class NfcTest {

    /**
     * Address of the proxy, saved in Settings and bonded before each test.
     */
    private static final String PROXY = "D0:66:77:88:99:AA";

    private final Settings settings = new Settings(app());
    /** A soft SIM. */
    private final Devices.Holder holder = new Devices.Holder(null);
    private ServiceController<PsimProxyService> service;
    private BluetoothDevice proxy;

    @Before
    public void setUp() {
        TestSupport.phoneReady();
        TestSupport.agreed();
        settings.setPsimProxyAddress(PROXY);
        proxy = Devices.bonded(PROXY);
        // Static, so it is reset before every test so that no server from an earlier test is seen.
        Devices.Server.last = null;
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // The holder's executor is shut down even when no service was built.
        holder.air.shutdownNow();
    }

    @Test
    public void softSimTagSetsTheServiceDataAndConnects() {
        Robolectric.buildActivity(PsimProxyMainActivity.class, tag(
                record(PsimProxyMainActivity.DATA_TYPE_BLE_MAC, "00:00:00:00:00:01".getBytes()),
                record(PsimProxyMainActivity.DATA_TYPE_BLE_PIN, "000000".getBytes()),
                record(PsimProxyMainActivity.DATA_TYPE_PSIM_PREF, pref()),
                record(PsimProxyMainActivity.DATA_TYPE_PSIM_SOFT, new byte[0]),
                record(PsimProxyMainActivity.DATA_TYPE_PSIM_NFC, new byte[0]))).setup();

        // psim:pref comes last, so its address, PIN and SIM id are the ones sent.
        Intent data = shadowOf(app()).getNextStartedService();
        assertEquals(PsimProxyService.ACTION_REQUEST_BLUETOOTH_DATA_SET_FROM_NFC, data.getAction());
        assertEquals(Devices.Holder.ADDRESS, data.getStringExtra(PsimProxyService.EXTRA_VALUE_BLUETOOTH_CONNECT_ADDRESS));
        assertEquals("123456", data.getStringExtra(PsimProxyService.EXTRA_VALUE_BLUETOOTH_CONNECT_PINCODE));
        assertEquals("12345678", data.getStringExtra(PsimProxyService.EXTRA_VALUE_BLUETOOTH_CONNECT_PSIM_ID));
        assertTrue(data.getBooleanExtra(PsimProxyService.EXTRA_VALUE_SOFT_PSIM, false));
        assertTrue(data.getBooleanExtra(PsimProxyService.EXTRA_VALUE_NFC, false));
        Intent connect = shadowOf(app()).getNextStartedService();
        assertEquals(PsimProxyService.ACTION_REQUEST_BLUETOOTH_CONNECT_FROM_NFC, connect.getAction());

        // The service is driven by hand with the two intents the activity started, in their order,
        // with start ids 1 and 2.
        service = Robolectric.buildService(PsimProxyService.class, data).create().startCommand(0, 1);
        service.withIntent(connect).startCommand(0, 2);
        holder.link();
        Devices.connectProxy(proxy);
        // Advances Robolectric's clock by 2 s so that the connection steps the service posted can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Settings.HUB_ALL_CONNECTED, settings.getHubConnectionState());
        // An NFC connect keeps the SIM-holder as the new default.
        assertEquals(Devices.Holder.ADDRESS, settings.getPsimParentAddress());
        assertEquals(PsimProxyService.DEVICE_TYPE_PSIM_SOFT, settings.getPsimDeviceType());
    }

    @Test
    public void withoutPermissionTheTagWaitsForItAndOneRecordIsIgnored() {
        // Denying revokes the grant that setUp made through phoneReady().
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(PsimProxyMainActivity.class, tag(
                record(PsimProxyMainActivity.DATA_TYPE_PSIM_PREF, pref()),
                record(PsimProxyMainActivity.DATA_TYPE_PSIM_NFC, new byte[0]))).setup();
        assertEquals(PsimProxyService.ACTION_REQUEST_BLUETOOTH_DATA_SET_FROM_NFC,
                shadowOf(app()).getNextStartedService().getAction());
        // Only the data intent was started; the connect request is held back.
        assertNull(shadowOf(app()).getNextStartedService());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        // The permission screen is started with EXTRA_VALUE_RCV_NDEF_DATA set to true.
        assertTrue(next.getBooleanExtra(PsimProxyMainActivity.EXTRA_VALUE_RCV_NDEF_DATA, false));

        Robolectric.buildActivity(PsimProxyMainActivity.class,
                tag(record(PsimProxyMainActivity.DATA_TYPE_PSIM_PREF, pref()))).setup();
        // A tag with only a psim:pref record starts neither a service nor an activity.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static NdefRecord record(String type, byte[] payload) {
        // External type with an empty id; the type strings are ASCII, so getBytes gives the same
        // bytes in any platform charset.
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, type.getBytes(), new byte[0], payload);
    }

    private static Intent tag(NdefRecord... records) {
        // A single NdefMessage in a Parcelable array under EXTRA_NDEF_MESSAGES, the form in which
        // NfcAdapter delivers a tag.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[] {new NdefMessage(records)});
    }

    /**
     * The 32-byte psim:pref payload: address (least significant byte first), 20-bit PIN, SIM id
     * length and bytes, and in bytes 30-31 the key, scrambled the way descramble undoes it.
     */
    private static byte[] pref() {
        int[] plain = {0x01, 0x00, 0x00, 0xEE, 0xFF, 0xC0, 0x40, 0xE2, 0x01, 0, 0, 4, 0x12, 0x34, 0x56, 0x78,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x3A, 0x5C};
        // High nibble of 0x3A: rotate by 3; keys from 0x3A and 0x5C, used by index mod 3.
        int[] key = {0xCA, 0xA5, 0x5C};
        byte[] payload = new byte[32];
        for (int i = 0; i < 32; i++) {
            int v = plain[i];
            // Bytes 30 and 31 are not scrambled, so they are copied as they are.
            if (i < 30) {
                // XOR with key[i % 3], then rotate left by 3 within 8 bits: for example 0x81 gives
                // (0x408 & 0xff) | (0x81 >>> 5) = 0x08 | 0x04 = 0x0C.
                v ^= key[i % 3];
                v = (v << 3 | v >>> 5) & 0xff;
            }
            // Each byte is placed at NDEF_REPLACE_TBL[i], so the table must map 0-31 onto 0-31
            // without repeats, or bytes would overwrite each other.
            payload[PsimProxyMainActivity.NDEF_REPLACE_TBL[i]] = (byte) v;
        }
        return payload;
    }
}
