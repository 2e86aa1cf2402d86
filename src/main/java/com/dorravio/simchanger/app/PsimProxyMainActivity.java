/*
 * Has no layout of its own: each incoming intent, at creation or later through onNewIntent, is
 * routed by its action to another screen or to PsimProxyService, after which the activity
 * finishes. Launcher and notification starts pass through the precaution flag, permission and
 * location checks before reaching the top screen. Connect and disconnect actions become service
 * requests. A tag read with an NDEF message is parsed record by record, a 32-byte preference
 * payload being descrambled into an address, PIN and ID that go to the service before a connect.
 * On create it refuses a secondary profile and resets stored connection state when the service is
 * not running.
 */
package com.dorravio.simchanger.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.service.PsimProxyService;
import com.dorravio.simchanger.utility.Settings;

public class PsimProxyMainActivity extends AppCompatActivity {

    boolean debug = false;

    public static final String ACTION_REQUEST_START_FROM_NOTIFY = "com.dorravio.simchanger.app.action.REQUEST_START_FROM_NOTIFY";
    public static final String ACTION_REQUEST_CONNECT = "com.dorravio.simchanger.app.action.REQUEST_CONNECT_MASTER";
    public static final String ACTION_REQUEST_DISCONNECT = "com.dorravio.simchanger.app.action.REQUEST_DISCONNECT";
    /**
     * Boolean extra for PermissionActivity: true makes it send a connect request back here once
     * permission is granted.
     */
    public static final String EXTRA_VALUE_RCV_NDEF_DATA = "com.dorravio.simchanger.app.extra.value.RCV_NDEF_DATA";

    public static final String PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    /**
     * Record type strings compared with each NDEF record's type bytes in handleNdefRecords.
     */
    public static final String DATA_TYPE_PSIM_PREF = "psim:pref";
    public static final String DATA_TYPE_PSIM_SOFT = "psim:soft";
    public static final String DATA_TYPE_PSIM_NFC = "psim:nfc";
    public static final String DATA_TYPE_BLE_MAC = "ble:mac";
    public static final String DATA_TYPE_BLE_PIN = "ble:pin";
    public static final String DATA_TYPE_PSIM_ID = "psim:id";

    /**
     * Exact payload length a psim:pref record must have; descramble reads and returns this many
     * bytes.
     */
    public static final int LEN_PSIM_PREF = 32;
    /**
     * Offsets into the descrambled payload: address in bytes 0 to 5, PIN from byte 6, ID length at
     * byte 11 with ID bytes after it, key bytes at 0x1e and 0x1f.
     */
    public static final int OFFSET_BTPIN = 0x06;
    public static final int LEN_PIN = 6;
    public static final int LEN_BDADDR = 6;
    public static final int OFFSET_SCRAMBLE    = 0x1e;
    public static final int OFFSET_LOCK    = 0x1c;
    public static final int LEN_SIMID   = 16;
    public static final int OFFSET_SIMID   = 11;

    /**
     * Source index for each output byte in descramble: output byte i is read from payload byte
     * NDEF_REPLACE_TBL[i], so every entry must stay within 0 to 31.
     */
    public static final int[] NDEF_REPLACE_TBL = new int [] {
        0x0b, 0x1f, 0x1e,  0x08,
        0x1b, 0x14, 0x1d,  0x01,
        0x0d, 0x11, 0x17,  0x19,
        0x04, 0x09, 0x16,  0x0f,
        0x13, 0x06, 0x0a,  0x12,
        0x0c, 0x02, 0x15,  0x0e,
        0x05, 0x1c, 0x00,  0x18,
        0x07, 0x1a, 0x10,  0x03 };

    /**
     * Created only on the accepted-profile path and released in onDestroy, so it stays null when
     * onCreate refused the profile.
     */
    private Settings settings = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (debug) {
            DcmLog.debug("psimproxy.app", "PsimProxyMainActivity.onCreate:");
        }

        // A value of 1 forces portrait; other values leave orientation free.
        int nScreenSizeType = getResources().getInteger(R.integer.screen_size_type);

        super.onCreate(savedInstanceState);

        UserManager manager = (UserManager) getSystemService(Context.USER_SERVICE);
        // A nonzero serial number means the app is not running as the device's primary user;
        // together with more than one profile this case is refused with a toast and the intent is
        // never routed.
        if( (manager.getSerialNumberForUser(android.os.Process.myUserHandle()) != 0L)
            && (manager.getUserProfiles().size() > 1)) {
            Toast.makeText(this,R.string.psim_toast_work_profile, Toast.LENGTH_LONG).show();
            finish();
        }
        else {

            if (nScreenSizeType == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            settings = new Settings(this);

            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            boolean isRunningService = false;
            // Scans running services for PsimProxyService by class name; when it is absent, any
            // stored hub connection state is stale and is reset below.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (PsimProxyService.class.getName().equals(service.service.getClassName())) {
                    if (debug) {
                        DcmLog.debug("psimproxy.app", "PsimProxyMainActivity.onCreate: service running");
                    }
                    isRunningService = true;
                    break;
                }
            }
            if (!isRunningService) {
                if (debug) {
                    DcmLog.debug("psimproxy.app", "PsimProxyMainActivity.onCreate: service not running. status init");
                }
                // Reset the stored connection state
                settings.setHubConnectionState(Settings.HUB_ALL_DISCONNECTED);
                settings.setOutOfRange(false);
            }


            Intent oIntent = getIntent();
            // startIntent finishes the activity on every path, so nothing follows this call.
            startIntent(oIntent);
        }


    }


    @Override
    protected void onDestroy() {

        if (debug) {
            DcmLog.debug("psimproxy.app",
                "PsimProxyMainActivity.onDestroy:");
        }

        // Resource release
        if (null != settings) {
            // Nulled after release so a second onDestroy cannot release the same Settings twice.
            settings.release();
            settings = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Later intents take the same routing, which again ends by finishing the activity.
        startIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void startIntent(Intent oIntent) {

        // A null intent or one without an action gives nothing to route, so the activity just
        // closes.
        if (null == oIntent) {
            finish();
        } else {
            if (null == oIntent.getAction()) {
                finish();
            } else {

                // Defaulting to LOCATION_MODE_OFF means a missing setting is treated as location
                // switched off.
                int mode = android.provider.Settings.Secure.getInt(getContentResolver(),
                                                                        android.provider.Settings.Secure.LOCATION_MODE,
                                                                        android.provider.Settings.Secure.LOCATION_MODE_OFF);
                // Before Android 6.0 mode is forced to high accuracy, so the location-off dialog
                // is never shown there.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    mode = android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                }
                if ((oIntent.getAction().equals(Intent.ACTION_MAIN))
                    || (oIntent.getAction().equals(ACTION_REQUEST_START_FROM_NOTIFY))) {
                    if (debug) {
                        DcmLog.debug("psimproxy.app",
                            "PsimProxyMainActivity.startIntent: MAIN");
                    }
                    SharedPreferences preferences =getSharedPreferences("com.dorravio.simchanger.utility.Setting",Context.MODE_PRIVATE);
                    // Until false is stored under PrecautionShouldAgree, a launch goes to
                    // IntroActivity instead of the permission and location checks.
                    boolean shouldAgree = preferences.getBoolean("PrecautionShouldAgree",true);
                    if (shouldAgree) {
                        Intent next = new Intent(PsimProxyMainActivity.this,IntroActivity.class);
                        next.putExtra("com.dorravio.simchanger.app.extra.value.SHOW_PRECAUTION", false);
                        startActivity(next);
                    }
                    else {
                        Intent oIntentLauncher;
                        // Checks run in a fixed order, permission first, then location mode, then
                        // the target; the connect and NDEF paths use the same order.
                        if (!hasLocationPermission()) {
                            oIntentLauncher = new Intent(this, PermissionActivity.class);
                            oIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                         | Intent.FLAG_ACTIVITY_NEW_TASK);
                            // false makes PermissionActivity open the top screen after granting
                            // rather than start a connect.
                            oIntentLauncher.putExtra(EXTRA_VALUE_RCV_NDEF_DATA,false);
                            startActivity(oIntentLauncher);
                        } else if (mode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
                            oIntentLauncher = new Intent(this, AlertDialogActivity.class);
                            oIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                         | Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The extra tells AlertDialogActivity which dialog to show, here the
                            // location one.
                            oIntentLauncher.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.DIALOG", PsimProxyService.PSIM_PROXY_DIALOG_LOCATION);
                            startActivity(oIntentLauncher);
                        } else {
                            oIntentLauncher = new Intent(this, PsimProxyTopActivity.class);
                            oIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                         | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(oIntentLauncher);
                        }
                    }
                } else if (oIntent.getAction().equals(ACTION_REQUEST_CONNECT)) {
                    if (debug) {
                        DcmLog.debug("psimproxy.app",
                            "PsimProxyMainActivity.startIntent: ACTION_REQUEST_CONNECT");
                    }
                    Intent oIntentLauncher;

                    if (!hasLocationPermission()) {
                        oIntentLauncher = new Intent(this, PermissionActivity.class);
                        oIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                         | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // true makes PermissionActivity send ACTION_REQUEST_CONNECT back here once
                        // granted, so this branch runs again with permission in place.
                        oIntentLauncher.putExtra(EXTRA_VALUE_RCV_NDEF_DATA,true);
                        startActivity(oIntentLauncher);
                    } else if (mode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
                        oIntentLauncher = new Intent(this, AlertDialogActivity.class);
                        oIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                     | Intent.FLAG_ACTIVITY_NEW_TASK);
                        oIntentLauncher.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.DIALOG", PsimProxyService.PSIM_PROXY_DIALOG_LOCATION);
                        startActivity(oIntentLauncher);
                    } else {
                        // The service is asked to connect only once permission is held and
                        // location mode is not off.
                        oIntentLauncher = new Intent(this, PsimProxyService.class);
                        oIntentLauncher.setAction("com.nttdocomo.android.psimproxy.action.REQUEST_CONNECT");
                        startService(oIntentLauncher);
                    }
                } else if (oIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                    if (debug) {
                        DcmLog.debug("psimproxy.app",
                            "PsimProxyMainActivity.startIntent: ACTION_NDEF_DISCOVERED");
                    }
                    // Null when the intent carries no NDEF messages extra; handleNdefRecords reads
                    // only its first element.
                    Parcelable[] msg = oIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    handleNdefRecords(msg, mode);

                } else if (oIntent.getAction().equals(ACTION_REQUEST_DISCONNECT)) {
                    if (debug) {
                        DcmLog.debug("psimproxy.app",
                            "PsimProxyMainActivity.startIntent: ACTION_REQUEST_DISCONNECT");
                    }
                    Intent oIntentLauncher = new Intent(this, PsimProxyService.class);
                    // Disconnecting needs no permission or location check.
                    oIntentLauncher.setAction("com.nttdocomo.android.psimproxy.action.REQUEST_BLUETOOTH_DISCONNECT");
                    startService(oIntentLauncher);
                }
                // Every action, including unrecognized ones, ends here; the started activity or
                // service carries on after this one closes.
                finish();
            }
        }
    }


    private void handleNdefRecords(Parcelable[] messages, int mode) {
        // Only the first NDEF message is used, and a message with fewer than two records is
        // ignored with nothing sent to the service.
        NdefMessage msg = (NdefMessage) messages[0];
        NdefRecord[] records = msg.getRecords();
        String strType;
        int nRecLen = records.length;

        if (nRecLen >= 2) {
            Intent oIntentNext = new Intent(this, PsimProxyService.class);

            byte[] prefData;
            // Both flags default to false so the service always gets explicit values, even with no
            // psim:soft or psim:nfc record.
            oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.SOFT_PSIM",false);
            oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.NFC",false);
            for (int i = 0; i < nRecLen; i++) {
                // Type bytes are decoded with the platform default charset before comparing with
                // the type constants.
                strType = new String(records[i].getType());
                if (strType.equals(DATA_TYPE_PSIM_PREF)) {
                    prefData = records[i].getPayload();
                    // A psim:pref payload of any other length is skipped without notice.
                    if (prefData.length == LEN_PSIM_PREF) {
                        int[] data;
                        String addr;
                        String pin;
                        String simId;
                        data = descramble(prefData);
                        addr = formatAddress(data);
                        pin = extractPinCode(data);
                        simId = extractSimId(data);
                        oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_ADDRESS", addr);
                        oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_PINCODE", pin);
                        oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_PSIM_ID",simId);
                    }
                } else if (strType.equals(DATA_TYPE_PSIM_SOFT)) {
                    oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.SOFT_PSIM",true);
                } else if (strType.equals(DATA_TYPE_PSIM_NFC)) {
                    oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.NFC",true);
                } else if (strType.equals(DATA_TYPE_BLE_MAC)) {
                    byte[] macArray = records[i].getPayload();
                    String mac = new String(macArray);
                    oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_ADDRESS",mac);
                } else if (strType.equals(DATA_TYPE_BLE_PIN)) {
                    byte[] pinArray = records[i].getPayload();
                    String pin = new String(pinArray);
                    oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_PINCODE",pin);
                } else if (strType.equals(DATA_TYPE_PSIM_ID)) {
                    byte[] idArray = records[i].getPayload();
                    String id = new String(idArray);
                    oIntentNext.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_PSIM_ID",id);
                }
            }

            // The parsed data is sent to the service before any connect request below, so the
            // address and PIN are set first.
            oIntentNext.setAction("com.nttdocomo.android.psimproxy.action.REQUEST_DATA_SET_FROM_NFC");
            startService(oIntentNext);

            Intent oIntentLauncher;
            // If permission is missing, PermissionActivity later sends ACTION_REQUEST_CONNECT
            // through startIntent, which issues the generic connect action rather than the
            // from-NFC one.
            if(!hasLocationPermission()) {
                oIntentLauncher = new Intent(this, PermissionActivity.class);
                oIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                             | Intent.FLAG_ACTIVITY_NEW_TASK);
                oIntentLauncher.putExtra(EXTRA_VALUE_RCV_NDEF_DATA,true);
                startActivity(oIntentLauncher);
            }
            else if(mode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
                oIntentLauncher = new Intent(this, AlertDialogActivity.class);
                oIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                             | Intent.FLAG_ACTIVITY_NEW_TASK);
                oIntentLauncher.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.DIALOG",PsimProxyService.PSIM_PROXY_DIALOG_LOCATION);
                startActivity(oIntentLauncher);
            }
            else {
                // permission OK
                oIntentLauncher = new Intent(this, PsimProxyService.class);
                oIntentLauncher.setAction("com.nttdocomo.android.psimproxy.action.REQUEST_CONNECT_FROM_NFC");
                startService(oIntentLauncher);
            }

        }
    }

    // Undoes the byte permutation, then rotates and XORs the leading bytes with a key taken from the last two bytes
    private int[] descramble(byte[] data) {
        int[] intArray = new int[LEN_PSIM_PREF];
        int[] key = new int[3];
        int i;

        for (i = 0; i < LEN_PSIM_PREF; i++) {
            // & 0xff turns each signed Java byte into 0 to 255 before the bit operations.
            intArray[i] = data[NDEF_REPLACE_TBL[i]] & 0xff;

        }

        // The high nibble of byte 0x1e gives the rotate count and mask keeps the low repcount
        // bits; e.g. a byte 0x3a gives repcount 3 and mask 7.
        int repcount = (intArray[OFFSET_SCRAMBLE] & 0xf0) >>> 4;
        int mask = (int) Math.pow(2, repcount) - 1;

        // Three key bytes come from the two trailing bytes by mixing nibbles; e.g. bytes 0x3a and
        // 0x5c give key[0] = 0xca, key[1] = 0xa5, key[2] = 0x5c.
        key[0] = (intArray[OFFSET_SCRAMBLE] & 0x0f) | ((intArray[OFFSET_SCRAMBLE + 1] & 0x0f) << 4);
        key[1] = ((intArray[OFFSET_SCRAMBLE] & 0x0f) << 4) | ((intArray[OFFSET_SCRAMBLE + 1] & 0xf0) >>> 4);
        key[2] = intArray[OFFSET_SCRAMBLE + 1];


        int x;
        // Only bytes 0 to 29 are unscrambled; bytes 30 and 31 keep their permuted values because
        // they hold the key. Each byte is rotated right by repcount within 8 bits, then XORed with
        // key[i % 3]; e.g. with repcount 3, 0xb1 becomes 0x16 | 0x20 = 0x36 before the XOR.
        for (i = 0; i < OFFSET_SCRAMBLE; i++) {
            x = i % 3;
            intArray[i] = (intArray[i] >>> repcount) | ((intArray[i] & mask) << (8 - repcount));
            intArray[i] = intArray[i] ^ key[x];
        }

        return intArray;
    }

    private String formatAddress(int[] data) {
        // Bytes 0 to 5 are printed in reverse order as uppercase hex pairs; bytes 01 02 03 04 05
        // 06 give "06:05:04:03:02:01".
        String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                                       data[5],data[4],data[3],
                                       data[2],data[1],data[0]);

        return address;
    }

    private String extractPinCode(int[]data ) {
        // Builds a 20-bit little-endian number from bytes 6 and 7 and the low nibble of byte 8;
        // e.g. bytes 0x39, 0x30, 0x00 give 12345.
        int pinInt = ((data[OFFSET_BTPIN + 2]&0x0f) << 16) + (data[OFFSET_BTPIN + 1] << 8) + data[OFFSET_BTPIN];
        String pinCode = "";
        int pinCodeLength;

        // Values up to 999999 are left-padded to six digits, so 12345 becomes "012345"; 1000000
        // and above yield an empty string.
        if (pinInt < 1000000) {
            pinCode = Integer.toString(pinInt);
            pinCodeLength = pinCode.length();

            for (int i = pinCodeLength; i< LEN_PIN; i++) {
                pinCode = "0" + pinCode;
            }
        }

        return pinCode;
    }

    private String extractSimId(int[]data ) {

        String simId;
        // The low 5 bits of byte 11 give a length of 0 to 31, capped at 16; a zero length returns
        // null rather than an empty string.
        int simIdLength = data[OFFSET_SIMID] & 0x1f;

        if (simIdLength == 0) {
            simId = null;
        }
        else {
            if (simIdLength > LEN_SIMID) {
                simIdLength = LEN_SIMID;
            }
            simId = "";

            for (int i = 1; i <= simIdLength ; i++) {
                // ID bytes start at index 12 and are appended as unpadded hex, so 0x0a adds "a"
                // and 0x3f adds "3f"; a length of 16 reads up to index 27.
                simId += Integer.toHexString(data[i + OFFSET_SIMID]);
            }
        }

        return simId;
    }

    private boolean hasLocationPermission() {
        boolean bRet = true;
        int ng;

        // Before Android 6.0 permissions are granted at install time, so true is returned without
        // checking.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            if (debug) {
                DcmLog.debug("psimproxy.app",
                    "PsimProxyMainActivity.checkPermission: Not check permission.");
            }
        } else {
            ng = checkSelfPermission(PERMISSION_ACCESS_COARSE_LOCATION);
            if (android.content.pm.PackageManager.PERMISSION_GRANTED != ng) {
                if (debug) {
                    DcmLog.debug("psimproxy.app", "PsimProxyMainActivity.checkPermission:Permission ACCESS_COARSE_LOCATION denied.");
                }
                bRet = false;
            } else {
                if (debug) {
                    DcmLog.debug("psimproxy.app",
                        "PsimProxyMainActivity.checkPermission:All Permission granted.");
                }
            }
        }

        return bRet;
    }
}
