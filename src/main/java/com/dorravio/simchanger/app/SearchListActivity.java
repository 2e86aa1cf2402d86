/*
 * Lets the user pick a Bluetooth LE device, either a parent (device or soft type) or a proxy,
 * according to the search type in the starting intent. Devices recorded in DeviceDataBase fill the
 * configured list. A scan fills the discovered list, keeping the device, type and DeviceInfo lists
 * index-aligned. Each scan start schedules a 30-second Timer whose task posts to ScanHandler, so
 * the timeout stops the scan and deactivates the wakelock on the main thread. A tap saves the
 * choice in Settings, records newly found devices, and finishes with a result saying whether the
 * caller must connect to the proxy.
 */
package com.dorravio.simchanger.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.DeviceDataBase;
import com.dorravio.simchanger.utility.Settings;
import com.dorravio.simchanger.utility.Wakelock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for both lists; onItemClick tells them apart by comparing the parent
 * view with the static list fields.
 */
public class SearchListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Gates the debug traces and most enter traces; info and error logs, and the stop-scan enter
     * trace in onScanTimeout, are written regardless.
     */
    boolean debugEnabled = false;

    private static final String TAG = "psimproxy.app";

    /**
     * The search type is read from the starting intent and echoed back in the result;
     * PROXY_CONNECTED is only read from the starting intent, and NEED_CONNECT_TO_PROXY is only
     * written to the result.
     */
    public static final String EXTRA_VALUE_SEARCH_DEVICE = "com.dorravio.simchanger.app.extra.value.SEARCH_DEVICE";
    public static final String EXTRA_VALUE_NEED_CONNECT_TO_PROXY = "com.dorravio.simchanger.app.extra.value.NEED_CONNECT_TO_PROXY";
    public static final String EXTRA_VALUE_PROXY_CONNECTED = "com.dorravio.simchanger.app.extra.value.PROXY_CONNECTED";

    /**
     * Search types; they are also passed as the category key to the DeviceDataBase insert and
     * count calls.
     */
    public static final int SEARCH_DEVICE_PSIM_PARENT = 0;
    public static final int SEARCH_DEVICE_PSIM_PROXY = 1;

    /**
     * Device types stored in the database's first column and in the type lists; a parent search
     * admits the first two, a proxy search only the proxy type.
     */
    public static final int DEVICE_TYPE_PSIM_DEVICE = 0;
    public static final int DEVICE_TYPE_PSIM_SOFT = 1;
    public static final int DEVICE_TYPE_PSIM_PROXY = 2;

    private Settings settings = null;
    private DeviceDataBase deviceDataBase = null;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner leScanner = null;

    /**
     * Created in onCreate on the main thread, so messages posted from the Timer thread are handled
     * on that thread's looper.
     */
    private static ScanHandler handler = null;
    /**
     * Compared by reference in onItemClick; each onCreate rebinds these fields to the newly
     * inflated views.
     */
    private static ListView configuredList = null;
    private static ListView discoveredList = null;

    /**
     * Parallel lists: entry i of each names, devices and infos list describes the same row, and
     * onItemClick indexes the device list by the tapped position.
     */
    private ArrayList<String> configuredNames = new ArrayList<String>();
    private ArrayList<String> discoveredNames = new ArrayList<String>();
    private ArrayList<BluetoothDevice> configuredDevices = new ArrayList<BluetoothDevice>();
    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();

    /**
     * Static and cleared in onCreate. Entries are appended in step with the device lists only for
     * parent searches, so types.get(position) matches devices.get(position) there; the proxy path
     * appends no types and never reads them.
     */
    private static ArrayList<Integer> configuredDeviceTypes = new ArrayList<Integer>();
    private static ArrayList<Integer> discoveredDeviceTypes = new ArrayList<Integer>();
    /**
     * Row models handed to the adapters; new lists are created in each onCreate.
     */
    private List<DeviceInfo> configuredInfos;
    private List<DeviceInfo> discoveredInfos;

    /**
     * Stays a parent search when the intent carries no search type.
     */
    private int searchType = SEARCH_DEVICE_PSIM_PARENT;

    /**
     * Cancelled and replaced by startTimer and cancelled by stopTimer, so at most one timeout is
     * pending.
     */
    private Timer timer = null;

    private static final int TIMER_SCAN = 1;
    /**
     * Delay in milliseconds before the scan is stopped: 30 * 1000 = 30000.
     */
    private static final int TIMEOUT_SACN = 30 * 1000; // 30sec

    private static final int MSG_SCAN_TIMEOUT = 1;

    private TextView stateMessageView = null;

    private String stateMessageText = "";

    private AlertDialog dialog = null;

    /**
     * Makes the divider footer go onto the discovered list only once, on the first refresh that
     * has rows.
     */
    private boolean discoveredFooterPending = true;

    private Wakelock wakelock = null;

    /**
     * Set once startScan has been issued and cleared when the scan is stopped; startLeScan uses it
     * to skip a second start.
     */
    private boolean scanning = false;

    // true:接続中, false:未接続中
    private boolean proxyConnected = false;

    /**
     * Reads the search type and proxy state from the intent, wires both lists to this listener,
     * sets the status text, fills the configured list and starts scanning.
     */
    @Override
    public void  onCreate(Bundle savedInstanceState) {

        if (debugEnabled) {
            DcmLog.debug(TAG, "SearchListActivity.onCreate:");
        }

        getResources().getInteger(R.integer.screen_size_type);
        super.onCreate(savedInstanceState);

        settings = new Settings(this);
        deviceDataBase = new DeviceDataBase(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Must exist before startLeScan arms the timer, because ScanTimeoutTask posts to this
        // handler.
        handler = new ScanHandler(this);

        Intent intent = getIntent();
        int type = intent.getIntExtra(EXTRA_VALUE_SEARCH_DEVICE, SEARCH_DEVICE_PSIM_PARENT);
        boolean connected = intent.getBooleanExtra(EXTRA_VALUE_PROXY_CONNECTED, false);

        searchType = type;
        proxyConnected = connected;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setContentView(R.layout.search_device);

        configuredInfos = new ArrayList<DeviceInfo>();
        discoveredInfos = new ArrayList<DeviceInfo>();
        // The type lists are static and can hold entries from an earlier instance; clearing them
        // keeps their indexes aligned with the fresh device lists.
        configuredDeviceTypes.clear();
        discoveredDeviceTypes.clear();

        configuredList = (ListView)this.findViewById(R.id.device_configured_list);
        configuredList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        configuredList.setOnItemClickListener(this);

        discoveredList = (ListView)this.findViewById(R.id.device_discovered_list);
        discoveredList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        discoveredList.setOnItemClickListener(this);

        wakelock = new Wakelock("SearchListActivity", this);

        stateMessageView = (TextView)findViewById(R.id.state_message);

        // Any other search type leaves the status text empty.
        if (searchType == SEARCH_DEVICE_PSIM_PARENT) {
            stateMessageText = getString(R.string.hub_state_searching_delta);
        }
        else if (searchType == SEARCH_DEVICE_PSIM_PROXY) {
            stateMessageText = getString(R.string.hub_state_searching_proxy);
        }

        stateMessageView.setText(stateMessageText);

        loadConfiguredDevices();

        // With no results yet this sets a null adapter, so the discovered list starts empty.
        updateDiscoveredList();
        // onResume calls startLeScan again right after; the scanning flag makes that second call
        // return early.
        startLeScan();
    }

    /**
     * Saves the tapped device as parent or proxy in Settings and returns it to the caller. For a
     * parent search the stored type comes from the type list at the same position, and a
     * discovered row is also written to the database. For a proxy search, a discovered row is
     * written to the database and never requests a connection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ArrayList<BluetoothDevice> devices;
        ArrayList<Integer> types;
        int listIndex;

        Intent intent = new Intent();
        intent.putExtra(EXTRA_VALUE_SEARCH_DEVICE, searchType);
        intent.putExtra(EXTRA_VALUE_NEED_CONNECT_TO_PROXY, false);

        // Reference comparison against the static fields picks the backing lists and marks the row
        // as configured (0) or discovered (1).
        if ((ListView)parent == configuredList) {
            devices = configuredDevices;
            types = configuredDeviceTypes;
            listIndex = 0;
        }
        else {
            devices = discoveredDevices;
            types = discoveredDeviceTypes;
            listIndex = 1;
        }

        // With no devices the result is still RESULT_OK, carrying only the search type and a false
        // connect flag.
        if (devices.size() > 0) {
            BluetoothDevice device = devices.get(position);
            if (searchType == SEARCH_DEVICE_PSIM_PARENT) {
                settings.setPsimParentDeviceName(device.getName());
                settings.setPsimParentAddress(device.getAddress());
                settings.setPsimDeviceType(types.get(position));
                if (listIndex == 1) {
                    // Only the two parent device types are written to the database; any other
                    // value is saved in Settings only.
                    if (types.get(position) == DEVICE_TYPE_PSIM_DEVICE) {
                        deviceDataBase.insertDeviceData(SEARCH_DEVICE_PSIM_PARENT, DEVICE_TYPE_PSIM_DEVICE, device.getAddress());
                    }
                    else if (types.get(position) == DEVICE_TYPE_PSIM_SOFT) {
                        deviceDataBase.insertDeviceData(SEARCH_DEVICE_PSIM_PARENT, DEVICE_TYPE_PSIM_SOFT, device.getAddress());
                    }
                }
            }
            else if (searchType == SEARCH_DEVICE_PSIM_PROXY) {
                // Worked cases: connected and a configured row with the saved address gives false;
                // connected with another address gives true; not connected and a configured row
                // gives true; any discovered row gives false.
                if (proxyConnected) {
                    if (listIndex == 0) {
                        // Compares against the address saved before this tap, so this check has to
                        // run before the Settings update below.
                        if (!settings.getPsimProxyAddress().equals(device.getAddress())) {
                            intent.putExtra(EXTRA_VALUE_NEED_CONNECT_TO_PROXY, true);
                        }
                    }
                }
                else {
                    if (listIndex == 0) {
                        intent.putExtra(EXTRA_VALUE_NEED_CONNECT_TO_PROXY, true);
                    }
                }
                // Saved for both lists, after the connect decision that reads the previous
                // address.
                settings.setPsimProxyDeviceName(device.getName());
                settings.setPsimProxyAddress(device.getAddress());
                if (listIndex == 1) {
                    deviceDataBase.insertDeviceData(SEARCH_DEVICE_PSIM_PROXY, DEVICE_TYPE_PSIM_PROXY, device.getAddress());
                }
            }
        }

        // 呼び出し元へ結果を返す
        this.setResult(Activity.RESULT_OK, intent);

        // The result set above is delivered to the caller when the activity finishes.
        finish();
    }

    /**
     * デバイスリスト（登録済み）読み込み
     */
    private synchronized void loadConfiguredDevices() {

        deviceDataBase.checkHelper(this);

        // Walks every stored record and filters by search type per row, reading column 0 as a
        // device type and column 1 as the Bluetooth address.
        Cursor cursor = deviceDataBase.getDeviceData();

        int rows = cursor.getCount();
        // The count for this search type, not the cursor's row count, decides whether the adapter
        // is attached; at zero the configured list gets no adapter and stays empty.
        long recordCount = deviceDataBase.getDeviceRecordCount(searchType);

        cursor.moveToFirst();
        for (int i = 0; i < rows; i++) {
            // Column 0 is parsed as a decimal integer; a non-numeric value throws
            // NumberFormatException.
            Integer id = new Integer(cursor.getString(0));

            // Example: in a parent search a row of type 1 (soft) is listed and a row of type 2
            // (proxy) is skipped; a proxy search lists only type 2.
            if ((searchType == SEARCH_DEVICE_PSIM_PARENT &&
                 (id == DEVICE_TYPE_PSIM_DEVICE || id == DEVICE_TYPE_PSIM_SOFT)) ||
                (searchType == SEARCH_DEVICE_PSIM_PROXY &&
                 id == DEVICE_TYPE_PSIM_PROXY)) {
                // getRemoteDevice builds a device from the stored address without scanning and
                // throws IllegalArgumentException for a malformed address; getName can return
                // null, and the row then shows only the address.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(cursor.getString(1));
                String name = device.getName();
                addConfiguredDevice(device, id, cursor.getString(1), name);
            }
            cursor.moveToNext();
        }
        cursor.close();

        if (recordCount > 0) {
            ConfiguredArrayAdapter adapter = new ConfiguredArrayAdapter(this, R.layout.configuredlist, configuredInfos);
            View configuredDeviceView = getLayoutInflater().inflate(R.layout.divider, null);
            // The footer is not selectable, so taps on the divider do not reach onItemClick.
            configuredList.addFooterView(configuredDeviceView, null, false);
            configuredList.setAdapter(adapter);
            configuredList.invalidate();
        }
    }

    /**
     * Rebuilds the discovered adapter from discoveredInfos on each call; with no discovered names
     * it sets a null adapter, which leaves the list empty.
     */
    private synchronized void updateDiscoveredList() {

        DiscoveredArrayAdapter adapter = null;

        if (discoveredNames.size() > 0) {
            adapter = new DiscoveredArrayAdapter(this, R.layout.discoveredlist, discoveredInfos);
            if (discoveredFooterPending) {
                View discoveredDeviceView = getLayoutInflater().inflate(R.layout.divider, null);
                discoveredList.addFooterView(discoveredDeviceView, null, false);
                discoveredFooterPending = false;
            }
        }

        discoveredList.setAdapter(adapter);
        discoveredList.invalidate();
    }

    /**
     * BLE スキャン開始
     */
    private void startLeScan() {

        // Returns before touching the timer, so an ongoing scan keeps its original 30-second
        // deadline.
        if (scanning) {
            DcmLog.info(TAG, "SearchListActivity.scanDevice: Already scanning.");
            return;
        }

        // The timeout is armed and the wakelock activated before the scanner is fetched, so the
        // timeout still fires and deactivates the wakelock when no scan starts.
        startTimer(TIMER_SCAN);

        ScanSettings.Builder builder = new ScanSettings.Builder();
        try {
            // If the mode is rejected, the builder keeps its default scan mode.
            builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        } catch (IllegalArgumentException e) {
            DcmLog.error(TAG, "SearchListActivity.scanDevice: setScanMode() Fail.");
        }

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // Proxy searches filter by the proxy service UUID at the scanner; parent searches scan
        // unfiltered and classify each result in the callback.
        if (searchType == SEARCH_DEVICE_PSIM_PROXY) {
            ScanFilter.Builder filterbuilder = new ScanFilter.Builder();
            filterbuilder.setServiceUuid(BleUuid.PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE);
            filters.add(filterbuilder.build());
        }

        // getBluetoothLeScanner returns null while Bluetooth is off; then no scan starts and
        // scanning stays false.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner != null) {
            DcmLog.info(TAG, "SearchListActivity.scanDevice: startScan");
            if (searchType == SEARCH_DEVICE_PSIM_PROXY) {
                leScanner.startScan(filters, builder.build(), scanCallback);
            }
            else {
                leScanner.startScan(null, builder.build(), scanCallback);
            }
            scanning = true;
        }
    }

    /**
     * Appends one configured row: the device, its display name (the address when the name is
     * null), a two-line label and its check state. Example: name "Hub" with address "AA:BB" gives
     * "Hub\nAA:BB"; a null name gives "\nAA:BB", with an empty first line.
     */
    private void addConfiguredDevice(BluetoothDevice device, int deviceType, String address, String name) {
        StringBuffer textOnList = new StringBuffer();
        DeviceInfo deviceInfo = new DeviceInfo();

        configuredDevices.add(device);

        if (name != null) {
            configuredNames.add(name);
            textOnList.append(name + "\n");
        }
        else {
            configuredNames.add(address);
            textOnList.append("\n");
        }

        textOnList.append(address);

        deviceInfo.setText(textOnList.toString());
        // A row is checked when its address equals the one saved for its role: the parent address
        // for both parent types, the proxy address for the proxy type. Only the parent types
        // append to configuredDeviceTypes; an unknown type leaves devCheck at false.
        switch (deviceType) {
            case DEVICE_TYPE_PSIM_DEVICE:
                configuredDeviceTypes.add(DEVICE_TYPE_PSIM_DEVICE);
                if (address.equals(settings.getPsimParentAddress())) {
                    deviceInfo.setDevCheck(true);
                }
                else {
                    deviceInfo.setDevCheck(false);
                }
                break;
            case DEVICE_TYPE_PSIM_SOFT:
                configuredDeviceTypes.add(DEVICE_TYPE_PSIM_SOFT);
                if (address.equals(settings.getPsimParentAddress())) {
                    deviceInfo.setDevCheck(true);
                }
                else {
                    deviceInfo.setDevCheck(false);
                }
                break;
            case DEVICE_TYPE_PSIM_PROXY:
                if (address.equals(settings.getPsimProxyAddress())) {
                    deviceInfo.setDevCheck(true);
                }
                else {
                    deviceInfo.setDevCheck(false);
                }
                break;
        }
        configuredInfos.add(deviceInfo);
    }

    /**
     * Builds the label like addConfiguredDevice but sets no check state or type; the callback
     * appends the type right after, keeping discoveredDeviceTypes aligned for parent searches.
     */
    private void addDiscoveredDevice(BluetoothDevice device, String name, int rssi) {
        StringBuffer textOnList = new StringBuffer();
        DeviceInfo deviceInfo = new DeviceInfo();

        discoveredDevices.add(device);

        if (name != null) {
            discoveredNames.add(name);
            textOnList.append(name + "\n");
        }
        else {
            discoveredNames.add(device.getAddress());
            textOnList.append("\n");
        }
        textOnList.append(device.getAddress());

        deviceInfo.setText(textOnList.toString());
        discoveredInfos.add(deviceInfo);
    }

    /*
     * タイマ開始
     * 
     * nId: タイマID
     */
    private void startTimer(int nId) {
        if (debugEnabled) {
            DcmLog.enter(TAG, "SearchListActivity.startTimer: id: " + nId);
        }

        // Activated on every call, even for an id that schedules nothing; stopTimer and
        // onScanTimeout deactivate it.
        wakelock.CheckWakelock(true); // WL Activate

        switch (nId) {
            case TIMER_SCAN:
                // Cancelling the previous timer first leaves at most one pending timeout.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // A daemon timer thread does not keep the process alive; its task only posts a
                // message, so the timeout work runs on the handler's thread.
                timer = new Timer(true); // daemon
                try {
                    // A rejected schedule is only logged, leaving no timeout armed.
                    timer.schedule(new ScanTimeoutTask(), TIMEOUT_SACN);
                } catch (IllegalArgumentException e) {
                    DcmLog.error(TAG, "SearchListActivity.startTimer: schedule() Fail.");
                }
                break;
        }
    }

    /*
     * タイマ停止/解除
     * 
     * nId: タイマID
     */
    private void stopTimer(int nId) {
        if (debugEnabled) {
            DcmLog.enter(TAG, "SearchListActivity.stopTimer: id: " + nId);
        }
        switch (nId) {
            case TIMER_SCAN:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
        }

        // Deactivated even when no timer was pending.
        wakelock.CheckWakelock(false); // WL Deactivate
    }

    /**
     * BLE スキャンタイムアウト
     */
    private void onScanTimeout() {

        if (debugEnabled) {
            DcmLog.enter(TAG, "SearchListActivity.doLeScanTimeOut:");
        }
        // Clearing scanning lets the next onResume start a new scan with a fresh timeout.
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
            DcmLog.enter(TAG, "SearchListActivity.doLeScanTimeOut: stopScan.");
            scanning = false;
        }

        // Balances the activation in startTimer; the finished Timer stays in the field until the
        // next startTimer or stopTimer cancels it.
        wakelock.CheckWakelock(false); // WL Deactivate
    }

    /**
     * Without location permission it hands over to PermissionActivity and finishes; with location
     * off it opens the alert activity and does not scan; otherwise it refreshes the discovered
     * list and starts a scan unless one is running.
     */
    @Override
    public void onResume() {

        boolean isPermissionOk = true;

        super.onResume();

        // LOCATION_MODE_OFF is the fallback when the setting cannot be read.
        int locationMode = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
        // Before Android 6.0 the mode is forced to high accuracy, so the location-off branch never
        // runs there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationMode = android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }

        isPermissionOk = hasLocationPermission();

        if (!isPermissionOk) {
            // 権限がない場合は設定画面へ！
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            intent.putExtra("com.dorravio.simchanger.app.extra.value.RCV_NDEF_DATA", false);
            startActivity(intent);
            finish();
        }
        else if (locationMode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
            Intent dialog = new Intent(this, AlertDialogActivity.class);
            dialog.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            dialog.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.DIALOG", 4);
            startActivity(dialog);
        }
        else {
            updateDiscoveredList();
            startLeScan();
        }
    }

    /**
     * Stops the scan, then stopTimer cancels the timeout and deactivates the wakelock, before the
     * wakelock, Settings and database helpers are released.
     */
    @Override
    protected void onDestroy() {

        if (debugEnabled) {
            DcmLog.debug(TAG, "SearchListActivity.onDestroy:");
        }
        if (leScanner != null) {
            DcmLog.info(TAG, "SearchListActivity.onDialogClosed: stopScan");
            leScanner.stopScan(scanCallback);
            scanning = false;
        }
        stopTimer(TIMER_SCAN);
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
        bluetoothAdapter = null;
        if (settings != null) {
            settings.release();
            settings = null;
        }
        if (deviceDataBase != null) {
            deviceDataBase.release();
            deviceDataBase = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the version entry handled by case 0 in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.app_version_label);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean result = false;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            // バージョン情報
            case 0:
                // A screen_size_type of 1 opens the version information as a full activity; any
                // other value shows it in a themed dialog.
                if (getResources().getInteger(R.integer.screen_size_type) == 1) {
                    Intent intent = new Intent(this, AppInfoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else {
                    LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.ThemeDialog));

                    AlertDialog.Builder builder;

                    View dialogView = inflater.inflate(R.layout.app_info_dialog, null);
                    Button checkButton = (Button)dialogView.findViewById(R.id.button_new_version);

                    String versionNameText = getVersionName(this);

                    TextView versionName = (TextView)dialogView.findViewById(R.id.info_app_version);
                    versionName.setText(versionNameText);

                    // Both buttons cancel the dialog field, which builder.show() assigns below
                    // before any click can happen.
                    checkButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                            }
                        });

                    final TextView closeButton = (TextView)dialogView.findViewById(R.id.dialogbutton);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.cancel();
                                }
                            });

                    ContextThemeWrapper theme = new ContextThemeWrapper(this, R.style.ThemeDialog);
                    builder = new AlertDialog.Builder(theme);
                    builder.setView(dialogView);
                    dialog = builder.show();
                }
                result = true;
                break;
        }

        // Stays false for items not handled above.
        return result;

    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Runs on the Timer thread and only forwards MSG_SCAN_TIMEOUT, so the scan stop itself runs on
     * the handler's thread.
     */
    class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {

            Message msg = new Message();
            msg.what = MSG_SCAN_TIMEOUT;
            handler.sendMessage(msg);
        }
    }

    /**
     * Holds the activity weakly, so a queued timeout does not keep a destroyed activity in memory;
     * if it has been collected, the message is dropped.
     */
    private static class ScanHandler extends Handler {
        private final WeakReference<SearchListActivity> activity;

        public ScanHandler(SearchListActivity _activity) {
            activity = new WeakReference<SearchListActivity>(_activity);
        }

        @Override
        public void handleMessage(final Message _msg) {

            SearchListActivity _activity = activity.get();

            switch (_msg.what) {
                case MSG_SCAN_TIMEOUT:
                    if (_activity != null) {
                        _activity.onScanTimeout();
                    }
                    break;

                default:
                break;
            }
        }
    }

    /**
     * 今回対象となるデバイスとして表示するアイコンを決めるクラス
     */
    public class DeviceInfo {
        // 表示する文字
        private String text;

        // アイコンとして表示する画像のリソースID
        private int imageId;

        /**
         * Drives the radio button of a configured row; discovered rows never set it.
         */
        private boolean devCheck;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public boolean getDevCheck() {
            return devCheck;
        }

        public void setDevCheck(boolean devCheck) {
            this.devCheck = devCheck;
        }
    }

    /**
     * DeviceInfoを元に表示するリストを作るアダプタクラス
     */
    public class DiscoveredArrayAdapter extends ArrayAdapter<DeviceInfo> {
        private int layoutResId;
        private List<DeviceInfo> infos;
        private LayoutInflater inflater;

        public DiscoveredArrayAdapter(Context context, int textViewResourceId, List<DeviceInfo> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            infos = objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when given; each row shows the info text and sets the icon from
         * imageId.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(layoutResId, null);
            }

            DeviceInfo info = infos.get(position);

            TextView textView = (TextView)convertView.findViewById(R.id.dev_name);
            textView.setText(info.getText());

            ImageView icon = (ImageView)convertView.findViewById(R.id.dev_icon);
            icon.setImageResource(info.getImageId());

            return convertView;
        }
    }

    /**
     * DeviceInfoを元に表示するリストを作るアダプタクラス
     */
    public class ConfiguredArrayAdapter extends ArrayAdapter<DeviceInfo> {
        private int layoutResId;
        private List<DeviceInfo> infos;
        private LayoutInflater inflater;

        public ConfiguredArrayAdapter(Context context, int textViewResourceId, List<DeviceInfo> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            infos = objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when given; the radio button state comes from devCheck, not from the
         * list's choice mode.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(layoutResId, null);
            }

            DeviceInfo info = infos.get(position);

            TextView textView = (TextView)convertView.findViewById(R.id.dev_name);
            textView.setText(info.getText());

            RadioButton radioButton  = (RadioButton)convertView.findViewById(R.id.device_radio);
            radioButton.setChecked(info.getDevCheck());

            return convertView;
        }
    }

    /**
     * Coarse location is the only permission checked; before Android 6.0 it returns true without
     * checking.
     */
    private boolean hasLocationPermission() {
        boolean isPermission = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // OSバージョンが6.0未満のときは、runtime permissionの対応が不要なため常にtrueを返す
            if (debugEnabled) {
                DcmLog.debug(TAG, "SearchListActivity.checkPermission: Not check permission.");
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (debugEnabled) {
                    DcmLog.debug(TAG,"SearchListActivity.checkPermission:Permission ACCESS_COARSE_LOCATION denied.");
                }
                isPermission = false;
            }
            else if (debugEnabled) {
                DcmLog.debug(TAG,"SearchListActivity.checkPermission:All Permission granted.");
            }
        }

        return isPermission;
    }

    /**
     * Handles results for both search types; duplicates are dropped through BluetoothDevice
     * equality, which compares addresses.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            if (debugEnabled) {
                DcmLog.debug(TAG, "SearchListActivity.onScanResult: callbackType = " + callbackType);
            }

            final BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();

            if (device != null) {
                String deviceName = device.getName();

                if (searchType == SEARCH_DEVICE_PSIM_PROXY) {
                    // Proxy results are already filtered by service UUID at the scanner, so any
                    // new device is listed.
                    if (!discoveredDevices.contains(device)) { // 新しく発見したデバイスだけを追加
                        addDiscoveredDevice(device, deviceName, rssi);
                        DcmLog.info(TAG, "SearchListActivity.onScanResult: Device found proxy.");
                    }
                }
                else if (searchType == SEARCH_DEVICE_PSIM_PARENT) {
                    // Service data under the SIM access UUID marks a soft device; only when it is
                    // absent are the advertised service UUIDs checked for the device service.
                    if (result.getScanRecord().getServiceData(BleUuid.PARCEL_UUID_SIM_ACCESS_SERVICE) != null) {
                        if (!discoveredDevices.contains(device)) { // 新しく発見したデバイスだけを追加
                            addDiscoveredDevice(device, deviceName, rssi);
                            // Appended right after the row so the type index matches the device
                            // index that onItemClick uses.
                            discoveredDeviceTypes.add(DEVICE_TYPE_PSIM_SOFT);
                            DcmLog.info(TAG, "SearchListActivity.onScanResult: Device found soft psim.");
                        }
                    }
                    else {
                        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                        if (uuids != null) {
                            for (ParcelUuid uuid : uuids) {
                                // Matched by string equality with ParcelUuid.toString, which gives
                                // the lowercase hyphenated form.
                                if (uuid.toString().equals(BleUuid.STR_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE)) {
                                    if (!discoveredDevices.contains(device)) { // 新しく発見したデバイスだけを追加
                                        addDiscoveredDevice(device, deviceName, rssi);
                                        discoveredDeviceTypes.add(DEVICE_TYPE_PSIM_DEVICE);
                                        DcmLog.info(TAG, "SearchListActivity.onScanResult: Device found psim device.");
                                    }
                                    // Stops at the first matching UUID, whether or not the device
                                    // was new.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Runs for every result, even ignored ones, rebuilding the discovered adapter each
            // time.
            updateDiscoveredList();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (debugEnabled) {
                DcmLog.debug(TAG, "SearchListActivity.onBatchScanResults:");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; scanning stays true, so startLeScan will not retry
            // while this activity lives.
            DcmLog.error(TAG, "SearchListActivity.onScanFailed: errorCode = " + errorCode);
        }

    };

}
