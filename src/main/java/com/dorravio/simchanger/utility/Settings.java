/*
 * Wraps a private SharedPreferences file that holds paired device names and addresses, the hub
 * connection state, the device type, an out-of-range flag and SIM slot data, with one setter and
 * one getter per key. Every setter writes through the single Editor created in the constructor and
 * commits at once, so the value is stored before the call returns. Getters fall back to the
 * matching DEFAULT_ constant when a key is absent. The two notification getters read the
 * application's default SharedPreferences instead of this file. release nulls both references,
 * after which every accessor except those two throws NullPointerException.
 */
package com.dorravio.simchanger.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorravio.simchanger.CDApplication;
import com.dorravio.simchanger.DcmLog;

public class Settings {
    boolean debugLog = false;

    /**
     * Name of the private preferences file that the constructor opens.
     */
    public static final String PSIM_PROXY_SETTINGS = "com.dorravio.simchanger.utility.Setting";

    /**
     * For names and addresses the default is an empty string, which getters return when nothing
     * has been stored.
     */
    public static final String PSIM_PROXY_DEVICE_NAME = "PsimProxyDeviceName";
    public static final String DEFAULT_PSIM_PROXY_DEVICE_NAME = "";

    public static final String PSIM_PROXY_ADDRESS = "PsimProxyAddress";
    public static final String DEFAULT_PSIM_PROXY_ADDRESS = "";

    public static final String PSIM_PARENT_DEVICE_NAME = "PsimParentDeviceName";
    public static final String DEFAULT_PSIM_PARENT_DEVICE_NAME = "";

    public static final String PSIM_PARENT_ADDRESS = "PsimParentAddress";
    public static final String DEFAULT_PSIM_PARENT_ADDRESS = "";

    /**
     * Holds one of the HUB_ values below; the default of 0 equals HUB_ALL_DISCONNECTED.
     */
    public static final String HUB_CONNECTION_STATE = "HubConnectionState";
    public static final int DEFAULT_HUB_CONNECTION_STATE = 0;

    /**
     * HUB_ALL_CONNECTED (3) equals HUB_PSIM_PARENT_CONNECTED (1) plus HUB_PSIM_PROXY_CONNECTED
     * (2).
     */
    public static final int HUB_ALL_DISCONNECTED = 0;
    public static final int HUB_PSIM_PARENT_CONNECTED = 1;
    public static final int HUB_PSIM_PROXY_CONNECTED = 2;
    public static final int HUB_ALL_CONNECTED = 3;

    public static final String PSIM_DEVICE_TYPE = "PsimDeviceType";
    /**
     * The default of 0 equals PSIM_DEVICE_TYPE_PSIM_DEVICE.
     */
    public static final int DEFAULT_PSIM_DEVICE_TYPE = 0;

    public static final int PSIM_DEVICE_TYPE_PSIM_DEVICE = 0;
    public static final int PSIM_DEVICE_TYPE_SOFT_PSIM = 1;

    public static final String OUT_OF_RANGE = "OutOfRange";
    /**
     * The default of false equals PSIM_PROXY_NOT_OUT_OF_RANGE.
     */
    public static final boolean DEFAULT_OUT_OF_RANGE = false;

    /**
     * Named values for the boolean stored under OUT_OF_RANGE.
     */
    public static final boolean PSIM_PROXY_OUT_OF_RANGE = true;
    public static final boolean PSIM_PROXY_NOT_OUT_OF_RANGE = false;

    public static final String DELTA_SIM_STATE = "DeltaSimState";
    /**
     * Returned as it stands when no SIM state has been stored.
     */
    public static final String DEFAULT_DELTA_SIM_STATE = "0000";

    public static final String DELTA_SELECTED_SLOT = "DeltaSelectedSlot";
    /**
     * Slot index returned when none has been stored.
     */
    public static final int DEFAULT_DELTA_SELECTED_SLOT = 0;

    public static final String DELTA_SERIAL_NUMBER = "DeltaSerialNumber";
    public static final String DEFAULT_DELTA_SERIAL_NUMBER = "";

    public static final String DELTA_BATTERY_LEVEL = "DeltaBatteryLevel";
    public static final int DEFAULT_DELTA_BATTERY_LEVEL = 0;

    public static final String DFU_FAILED_NAME = "DfuFailedName";
    public static final String DEFAULT_DFU_FAILED_NAME = "";

    public static final String DELTA_SLOT_1_NAME = "DeltaSlot1Name";
    public static final String DEFAULT_DELTA_SLOT_1_NAME = "";

    public static final String DELTA_SLOT_2_NAME = "DeltaSlot2Name";
    public static final String DEFAULT_DELTA_SLOT_2_NAME = "";

    public static final String DELTA_SLOT_3_NAME = "DeltaSlot3Name";
    public static final String DEFAULT_DELTA_SLOT_3_NAME = "";

    public static final String DELTA_SLOT_4_NAME = "DeltaSlot4Name";
    public static final String DEFAULT_DELTA_SLOT_4_NAME = "";

    public static final String SHOULD_PRECAUTION_AGREE = "PrecautionShouldAgree";

    /**
     * These two keys live in the default SharedPreferences; changing a key string makes values
     * stored under the old string unreachable.
     */
    public static final String NOTIFY_OUT_OF_RANGE = "NotifyOutOfRange";
    public static final boolean DEFAULT_NOTIFY_OUT_OF_RANGE = true;

    public static final String NOTIFY_OUT_OF_RANGE_SOUND = "NNotifySignalStrengthSoundotifyOutOfRangeSound";
    public static final boolean DEFAULT_NOTIFY_OUT_OF_RANGE_SOUND = true;

    public static final boolean DEFAULT_NOTIFY_SIGNAL_STRENGTH = true;

    public static final boolean DEFAULT_NOTIFY_SIGNAL_STRENGTH_SOUND = true;

    public static final boolean DEFAULT_DISCONNECT_BY_SIGNALSTRENGTH = false;

    private SharedPreferences preferences = null;
    /**
     * One editor serves every setter, so each commit also writes any put still pending on it.
     */
    private SharedPreferences.Editor editor = null;

    public Settings(Context context) {
        if (debugLog)
            DcmLog.debug("psimproxy.utility", "Settings.Settings:" );

        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(
                PSIM_PROXY_SETTINGS, Context.MODE_PRIVATE);
        // The editor is created once here; after release it is null and every setter throws.
        editor = preferences.edit();

    }

    public void setPsimProxyDeviceName(String setName) {
        editor.putString(PSIM_PROXY_DEVICE_NAME, setName);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void setPsimProxyAddress(String setAddress) {
        editor.putString(PSIM_PROXY_ADDRESS, setAddress);
        editor.commit();
    }

    public void setPsimParentDeviceName(String setName) {
        editor.putString(PSIM_PARENT_DEVICE_NAME, setName);
        editor.commit();
    }

    public void setPsimParentAddress(String setAddress) {
        editor.putString(PSIM_PARENT_ADDRESS, setAddress);
        editor.commit();
    }

    /**
     * Any int is accepted; nothing checks it against the HUB_ constants.
     */
    public void setHubConnectionState(int setState) {
        editor.putInt(HUB_CONNECTION_STATE, setState);
        editor.commit();
    }

    /**
     * Any int is accepted; nothing checks it against the PSIM_DEVICE_TYPE_ constants.
     */
    public void setPsimDeviceType(int setType) {
        editor.putInt(PSIM_DEVICE_TYPE, setType);
        editor.commit();
    }

    public void setOutOfRange(boolean setState) {
        editor.putBoolean(OUT_OF_RANGE, setState);
        editor.commit();
    }

    public void setDeltaSimState(String setState) {
        editor.putString(DELTA_SIM_STATE, setState);
        editor.commit();
    }

    /**
     * Stored without a range check.
     */
    public void setDeltaSelectedSlot(int deltaselectedslot) {
        editor.putInt(DELTA_SELECTED_SLOT, deltaselectedslot);
        editor.commit();
    }

    public void setDeltaSerialNumber(String setSerial) {
        editor.putString(DELTA_SERIAL_NUMBER, setSerial);
        editor.commit();
    }

    public void setDeltaBatteryLevel(int setBattery) {
        editor.putInt(DELTA_BATTERY_LEVEL, setBattery);
        editor.commit();
    }

    public void setDfuFailedName(String dfufailedname) {
        editor.putString(DFU_FAILED_NAME, dfufailedname);
        editor.commit();
    }

    public void setDeltaSlot1Name(String setName) {
        editor.putString(DELTA_SLOT_1_NAME, setName);
        editor.commit();
    }

    public void setDeltaSlot2Name(String setName) {
        editor.putString(DELTA_SLOT_2_NAME, setName);
        editor.commit();
    }

    public void setDeltaSlot3Name(String setName) {
        editor.putString(DELTA_SLOT_3_NAME, setName);
        editor.commit();
    }

    public void setDeltaSlot4Name(String setName) {
        editor.putString(DELTA_SLOT_4_NAME, setName);
        editor.commit();
    }

    public String getPsimProxyDeviceName() {
        // A key stored with a different value type would make the typed getter throw
        // ClassCastException.
        return preferences.getString(PSIM_PROXY_DEVICE_NAME, DEFAULT_PSIM_PROXY_DEVICE_NAME);
    }

    public String getPsimProxyAddress() {
        return preferences.getString(PSIM_PROXY_ADDRESS, DEFAULT_PSIM_PROXY_ADDRESS);
    }

    public String getPsimParentDeviceName() {
        return preferences.getString(PSIM_PARENT_DEVICE_NAME, DEFAULT_PSIM_PARENT_DEVICE_NAME);
    }

    public String getPsimParentAddress() {
        return preferences.getString(PSIM_PARENT_ADDRESS, DEFAULT_PSIM_PARENT_ADDRESS);
    }

    public int getHubConnectionState() {
        return preferences.getInt(HUB_CONNECTION_STATE, DEFAULT_HUB_CONNECTION_STATE);
    }

    public int getPsimDeviceType() {
        return preferences.getInt(PSIM_DEVICE_TYPE, DEFAULT_PSIM_DEVICE_TYPE);
    }

    public boolean getOutOfRange() {
        return preferences.getBoolean(OUT_OF_RANGE, DEFAULT_OUT_OF_RANGE);
    }

    public String getDeltaSimState() {
        return preferences.getString(DELTA_SIM_STATE, DEFAULT_DELTA_SIM_STATE);
    }

    public int getDeltaSelectedSlot() {
        return preferences.getInt(DELTA_SELECTED_SLOT, DEFAULT_DELTA_SELECTED_SLOT);
    }

    public String getDeltaSerialNumber() {
        return preferences.getString(DELTA_SERIAL_NUMBER, DEFAULT_DELTA_SERIAL_NUMBER);
    }

    public int getDeltaBatteryLevel() {
        return preferences.getInt(DELTA_BATTERY_LEVEL, DEFAULT_DELTA_BATTERY_LEVEL);
    }

    public String getDfuFailedName() {
        return preferences.getString(DFU_FAILED_NAME, DEFAULT_DFU_FAILED_NAME);
    }

    public String getDeltaSlot1Name() {
        return preferences.getString(DELTA_SLOT_1_NAME, DEFAULT_DELTA_SLOT_1_NAME);
    }

    public String getDeltaSlot2Name() {
        return preferences.getString(DELTA_SLOT_2_NAME, DEFAULT_DELTA_SLOT_2_NAME);
    }

    public String getDeltaSlot3Name() {
        return preferences.getString(DELTA_SLOT_3_NAME, DEFAULT_DELTA_SLOT_3_NAME);
    }

    public String getDeltaSlot4Name() {
        return preferences.getString(DELTA_SLOT_4_NAME, DEFAULT_DELTA_SLOT_4_NAME);
    }

    public boolean getIsEnabledNotifyOutOfRange() {
        // Reads the default SharedPreferences through CDApplication.context() instead of the
        // preferences field, so this still works after release.
        return PreferenceManager.getDefaultSharedPreferences(CDApplication.context())
                .getBoolean(NOTIFY_OUT_OF_RANGE, DEFAULT_NOTIFY_OUT_OF_RANGE);
    }

    public boolean getIsEnabledNotifyOutOfRangeSound() {
        return PreferenceManager.getDefaultSharedPreferences(CDApplication.context())
                .getBoolean(NOTIFY_OUT_OF_RANGE_SOUND, DEFAULT_NOTIFY_OUT_OF_RANGE_SOUND);
    }

    /**
     * Releases the preferences and editor objects.
     */
    public void release() {
        // After this only the two notification getters remain usable; a new Settings must be
        // constructed for any other access.
        preferences = null;
        editor = null;
    }
}
