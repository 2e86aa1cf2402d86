/*
 * Reads every Settings getter with nothing written by this test and checks its default. Addresses,
 * serial number and names are empty text, the delta SIM state is "0000", and slot and battery
 * level are zero. Hub state, device type and range use the class's own constants, and both
 * out-of-range notification switches are on.
 */
package com.dorravio.simchanger.utility;

import static com.dorravio.simchanger.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void neverWrittenKeysReadTheirDefaults() {
        Settings settings = new Settings(app());
        assertEquals("", settings.getPsimParentAddress());
        assertEquals("", settings.getPsimProxyAddress());
        assertEquals(Settings.HUB_ALL_DISCONNECTED, settings.getHubConnectionState());
        assertEquals(Settings.PSIM_DEVICE_TYPE_PSIM_DEVICE, settings.getPsimDeviceType());
        assertEquals(Settings.PSIM_PROXY_NOT_OUT_OF_RANGE, settings.getOutOfRange());
        assertEquals("0000", settings.getDeltaSimState());
        assertEquals(0, settings.getDeltaSelectedSlot());
        assertEquals("", settings.getDeltaSerialNumber());
        assertEquals(0, settings.getDeltaBatteryLevel());
        assertEquals("", settings.getDfuFailedName());
        assertEquals("", settings.getDeltaSlot4Name());
        assertTrue(settings.getIsEnabledNotifyOutOfRange());
        assertTrue(settings.getIsEnabledNotifyOutOfRangeSound());
    }
}
