/*
 * Runs the main screen that pairs a parent device with a proxy device over Bluetooth and lets the
 * user pick one of four SIM slots or start bridging between them. onCreate wires the views,
 * registers stateReceiver, starts and binds DeltaService, and may begin a BLE scan for the saved
 * proxy address. Broadcast handlers, the service connection and the scan callback write shared
 * fields (connection flags, simState, selectedSlot, batteryLevel) and then call updateUi, which
 * re-derives hubState from Settings and repaints every widget. A scan runs under a 30-second Timer
 * whose task posts to the main-thread handler, so onScanTimeout can touch views. onDestroy stops
 * the scan, timer, listeners and binding.
 */
package com.dorravio.simchanger.app;

import android.Manifest;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.service.DeltaService;
import com.dorravio.simchanger.utility.Settings;
import com.dorravio.simchanger.utility.Wakelock;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PsimProxyのトップ画面
 *
 */
public class
PsimProxyTopActivity extends AppCompatActivity
    implements
        View.OnClickListener,
        View.OnLongClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Gates every DcmLog.debug and most DcmLog.enter calls in this class; the shown code never
     * sets it to true, so those messages stay off.
     */
    boolean	debugLogging = false;


    // broadcast Action定義
    public static final String ACTION_REQUEST_CONNECT = "com.dorravio.simchanger.action.ACTION_REQUEST_CONNECT ";

    // Intent Extra定義
    public static final String SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * Added to stateFilter like SIM_STATE_CHANGED; its handler in stateReceiver only logs the
     * "state" extra.
     */
    public static final String DATA_STATE = "android.intent.action.DATA_STATE";
    /**
     * Put as true by startForceFirmwareUpdateActivity, and absent when startFirmwareUpdateActivity
     * opens the same screen.
     */
    public static final String EXTRA_VALUE_IS_FORCE = "com.dorravio.simchanger.service.extra.value.IS_FORCE";
    /**
     * Serves both as the Message.what the handler switches on and as the id that startScanTimer
     * and stopScanTimer accept; any other id falls through their default branches and does
     * nothing.
     */
    private static final int MESSAGE_DO_TIMEOUT_SCAN = 1;
    /**
     * Returns 30000 ms, the same delay startScanTimer hard-codes when it schedules
     * ScanTimeoutTask, so a change here has to be made in both places.
     */
    public static int getTimeoutScan(){
        return 30 * 1000;
    }

    // 端末に関する変数
    private BluetoothAdapter	        bluetoothAdapter = null;
    private BluetoothManager							bluetoothManager = null;
    /**
     * Set by startScan and dropped to null when Bluetooth leaves STATE_ON; onDestroy and
     * onScanTimeout call stopScan only when it is non-null.
     */
    private BluetoothLeScanner   mLeScanner = null;
    /**
     * Refreshed from the adapter by updateBluetoothEnabled at the start of every updateUi, and
     * also set directly by the ACTION_STATE_CHANGED handler.
     */
    private boolean         bluetoothEnabled = false;
    private Settings        settings = null;

    // メイン画面表示に関する変数
    private String          parentDeviceName = null;
    private String          proxyDeviceName = null;
    /**
     * The address the scan callback compares each result against; updateDeviceNames fills it
     * together with the cached proxy name.
     */
    private String          proxyAddress = null;
    private TextView        stateMessageView = null;
    private TextView        deltaNameView = null;
    private TextView        proxyNameView = null;
    private TextView        deltaConnectStateView = null;
    private TextView        proxyConnectStateView = null;
    private ImageView       deltaSelectImage = null;
    private ImageView       proxySelectImage = null;
    private RelativeLayout  slot1Area = null;
    private TextView        slot1TitleView = null;
    private TextView        slot1NameView = null;
    private RelativeLayout  slot2Area = null;
    private TextView        slot2TitleView = null;
    private TextView        slot2NameView = null;
    private RelativeLayout  slot3Area = null;
    private TextView        slot3TitleView = null;
    private TextView        slot3NameView = null;
    private RelativeLayout  slot4Area = null;
    private TextView        slot4TitleView = null;
    private TextView        slot4NameView = null;
    private ListView        navListView = null;
    private TextView        deltaVersionView = null;
    /**
     * Loaded from a string resource in onCreate and compared for plain string equality with the
     * firmware version reported by DeltaService.
     */
    private String          latestVersion = null;
    private BatteryLevelView batteryView = null;

    /**
     * Set when a device picker opens from onClick; while it is true the preference listener
     * records which address changed in settingCompleteState (1 parent, 2 proxy). onResume clears
     * both through showSettingCompleteDialog.
     */
    private boolean         waitingSettingResult = false;
    private int             settingCompleteState = 0;

    /**
     * Created in onCreate on the main thread; the receiver posts repaints to it and
     * ScanTimeoutTask sends the timeout message to it.
     */
    private Handler         handler = null;
    /**
     * Holds at most one pending scan timeout; startScanTimer cancels any previous Timer before
     * creating a new one.
     */
    private Timer           mTimer = null;

    private Wakelock        wakelock = null;

    /**
     * Guards startScan against starting a second scan; cleared when a proxy is found, on timeout,
     * on destroy and when Bluetooth turns off.
     */
    private boolean         scanning = false;

    // 接続状態、UI表示を司るフラグ
    private boolean             proxyConnected = false;
    private boolean             deltaConnected = false;
    /**
     * One-shot message flags: updateHubStateText lets each one override the status text once and
     * then clears it. They are checked in declaration order, so when several are set the last one
     * checked wins, for example proxyNotFoundFlag over searchingProxyFlag.
     */
    private boolean             connectingDeltaFlag = false;
    private boolean             searchingProxyFlag = false;
    private boolean             disconnectedDeltaFlag = false;
    private boolean             notConnectedDeltaFlag = false;
    private boolean             proxyNotFoundFlag = false;
    private boolean             startBridgingFlag = false;
    /**
     * 1 is the normal setup state, 2 the bridging state and 3 out of range. updateUi recomputes it
     * from Settings before anything reads it, so values assigned directly by broadcast handlers
     * last only until that recomputation.
     */
    private int                 hubState = 1;
    /**
     * One character per slot, slot 1 first; a character that parses to 1 marks the slot as usable
     * (clickable and in the default colour). The reset value "0000" therefore disables all four
     * slots.
     */
    private String              simState = "0000";
    /**
     * Slot number 1 to 4, or 0 for none; outside hubState 1 it is replaced by the value stored in
     * Settings.
     */
    private int                 selectedSlot = 0;
    private int                 batteryLevel = 0;
    private String              hubStateText = "";

    private String[]            navItems = null;
    private DeltaService        deltaService = null;
    private Snackbar mSnackbar = null;
    private SettingRootFragment settingFragment = null;
    @State boolean              mShouldSnackbarShow = false;
    @State boolean              mIsFirstTimeShowApnMessage = true;

    // Preferenceの変更を取得
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener(){
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                    if ( s.equals("PsimProxyAddress")) {
                        // Proxyのアドレスが変更された時
                        if ( waitingSettingResult == true ) {
                            proxyDeviceName = null;
                            settingCompleteState = 2;
                        }
                    }
                    else
                    if ( s.equals("PsimParentAddress")) {
                        // Parentのアドレスが変更された時
                        if ( waitingSettingResult == true ) {
                            parentDeviceName = null;
                            settingCompleteState = 1;
                        }
                    }
                }
            };

    // 各種ブロードキャストを取得
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_STATE_CHANGED");
                }
                // Any state other than STATE_ON, including the turning-on and turning-off states,
                // is treated as off: the scanner is dropped, scanning is cleared so a later
                // startScan can run, and the not-found message is queued once.
                int mBluetoothState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if ( mBluetoothState == BluetoothAdapter.STATE_ON) {
                    bluetoothEnabled = true;
                }
                else {
                    bluetoothEnabled = false;
                    mLeScanner = null;
                    scanning = false;
                    proxyNotFoundFlag = true;
                }

                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: mConditionBt = " + bluetoothEnabled);
                }

                updateUi();
            } else if (intent.getAction().equals("com.nttdocomo.android.psimproxy.action.NOTIFY_CONNECT_COMPLETE")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_CONNECT_COMPLETE");
                }
                // Both devices are marked connected and the cached names are cleared, so the
                // repaint reads them from Settings again.
                hubState = 2;
                parentDeviceName = null;
                proxyDeviceName = null;
                deltaConnected = true;
                proxyConnected = true;
                // The broadcast can come before DeltaService is bound.
                if (deltaService != null) {
                    deltaService.setIsConnectedDelta(true);
                }
                updateUi();

                // The APN snackbar appears once per connection: showApnSnackbar clears the flag,
                // and the disconnect-complete and out-of-range-complete handlers set it back to
                // true.
                if (mIsFirstTimeShowApnMessage) {
                    showApnSnackbar();
                }
            } else if (intent.getAction().equals("com.nttdocomo.android.psimproxy.action.NOTIFY_DISCONNECT_COMPLETE")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_DISCONNECT_COMPLETE");
                }

                // Full reset after a completed disconnect: both links down and slot, SIM and
                // battery data cleared, so every slot becomes unclickable until new data arrives.
                hubState = 1;
                deltaConnected = false;
                proxyConnected = false;
                mIsFirstTimeShowApnMessage = true;
                if (deltaService != null) {
                    deltaService.setIsConnectedDelta(false);
                }
                simState = "0000";
                selectedSlot = 0;
                batteryLevel = 0;
                updateUi();
            } else if (intent.getAction().equals("com.nttdocomo.android.psimproxy.action.NOTIFY_OUT_OF_RANGE_COMPLETE")) {
                if ( debugLogging ){
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: " + intent.getAction());
                }

                // Same reset as for a completed disconnect, applied when the out-of-range sequence
                // completes.
                hubState = 1;
                deltaConnected = false;
                proxyConnected = false;
                mIsFirstTimeShowApnMessage = true;
                if (deltaService != null) {
                    deltaService.setIsConnectedDelta(false);
                }
                simState = "0000";
                selectedSlot = 0;
                batteryLevel = 0;
                updateUi();
            } else if (intent.getAction().equals("com.nttdocomo.android.psimproxy.action.NOTIFY_OUT_OF_RANGE")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_OUT_OF_RANGE");
                }

                // Both links are marked down, but SIM, slot and battery data are kept;
                // findProxyAdvertising then starts a scan so the proxy can be found again.
                hubState = 3;
                deltaConnected = false;
                proxyConnected = false;
                if (deltaService != null) {
                    deltaService.setIsConnectedDelta(false);
                }
                updateUi();
                findProxyAdvertising();
            } else if (intent.getAction().equals("com.nttdocomo.android.psimproxy.action.NOTIFY_SERVICE_ON_DESTROY")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_SERVICE_ON_DESTROY");
                }
                // ServiceがDestroyされた時
                if (deltaService != null) {
                    // The activity still holds its binder reference and asks DeltaService to
                    // reconnect to the parent device.
                    deltaService.requestConnectToDelta();
                }
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_BATTERY_LEVEL")) {
                // バッテリー情報が更新された時の処理
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_BATTERY_LEVEL");
                }
                updateUi();
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_CONNECT")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_CONNECT");
                }
                // The connection state is taken from DeltaService rather than from the intent, and
                // the repaint is posted to the handler.
                deltaConnected = deltaService.getIsConnectedDelta();
                if (debugLogging) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_CONNECT " + "mIsConnectedToDelta "
                                    + deltaConnected);
                }
                // Posting defers the repaint to the main looper, after onReceive has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                });
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_ERR_CONNECT")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_ERR_CONNECT");
                }
                // The cached SIM, slot and battery values are copied from DeltaService and the
                // "not connected" message is queued for one repaint.
                deltaConnected = deltaService.getIsConnectedDelta();
                simState = deltaService.getDeltaSimState();
                selectedSlot = deltaService.getDeltaSelectedSlot();
                batteryLevel = deltaService.getDeltaBatteryLevel();
                notConnectedDeltaFlag = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                });
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_START_CONNECT")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_START_CONNECT");
                }
                // Only queues the "connecting" message; the connection flags are unchanged until a
                // later notification arrives.
                connectingDeltaFlag = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                });
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DISCONNECT")) {
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_DISCONNECT");
                }
                // Mirrors the error handler but queues the "disconnected" message instead.
                deltaConnected = deltaService.getIsConnectedDelta();
                simState = deltaService.getDeltaSimState();
                selectedSlot = deltaService.getDeltaSelectedSlot();
                batteryLevel = deltaService.getDeltaBatteryLevel();
                disconnectedDeltaFlag = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                });
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_REQUEST_READ")) {
                // 各種情報取得リクエストの結果が取得できた時
                String requestReadKey = intent.getStringExtra("com.dorravio.simchanger.service.extra.value.REQUEST_READ");
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: ACTION_NOTIFY_REQUEST_READ_KEY = "
                                    + requestReadKey);
                }
                // Maps the read-request key to a category; an unknown key leaves -1 and the second
                // switch then does nothing.
                int category = -1;
                switch (requestReadKey) {
                    case "DELTA_FIRMWARE_VERSION":
                        category = 0;
                        break;
                    case "DELTA_SIM_CARDINFO":
                        category = 1;
                        break;
                    case "DELTA_SELECTED_SLOT_NUM":
                        category = 2;
                        break;
                    case "DELTA_BATTERY_LEVEL":
                        category = 3;
                        break;
                }

                switch ( category ) {
                    case 0:
                        // ファームウェアバージョンを取得できた時
                        String version = deltaService.getDeltaFirmwareVersion();
                        // Any difference counts, older or newer, because the check is string
                        // equality and not a version comparison; for example "1.0.10" against
                        // "1.0.9" simply differs and shows the update dialog.
                        if (!latestVersion.equals(version)) {
                            // 取得したバージョンが最新でない時
                            showFirmwareUpdateRequiredDialog();
                        }
                        // The version label itself is set inside a posted runnable, after the
                        // dialog transaction has been committed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                deltaVersionView.setText(deltaService.getDeltaFirmwareVersion());
                            }
                        });
                        break;
                    case 1:
                        // SIM情報を取得できた時
                        simState = deltaService.getDeltaSimState();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                        break;
                    case 2:
                        // 選択中のスロット番号を取得できた時
                        selectedSlot = deltaService.getDeltaSelectedSlot();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                        break;
                    case 3:
                        // バッテリー情報を取得できた時
                        batteryLevel = deltaService.getDeltaBatteryLevel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                        break;
                }
            } else if(intent.getAction().equals(SIM_STATE_CHANGED)) {
                // SIMカードの状態が変更になった時の処理。
                // CARD_IO_ERRORの時はデバイスの再起動が必要なのでダイアログを表示
                String state = intent.getExtras().getString("ss");
                if (debugLogging) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: SIM_STATE_CHANGED state = " + state);
                }
                if ("CARD_IO_ERROR".equals(state)) {
                    // Show dialog that need to reboot.
                    showRequireRebootDialog();
                }
            } else if (intent.getAction().equals(DATA_STATE)) {
                // データの接続方法が変更された時の処理(ログ出力のみ)
                String state = intent.getExtras().getString("state");
                if ( debugLogging ) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onReceive: DATA_CONNECTION_STATE_CHANGED state = " + state);
                }
            }
        }
    };

    /**
     * AndroidOS 5以上の端末で、Proxyのスキャン（検索）結果を検知する
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if ( debugLogging ) {
                DcmLog.debug("psimproxy.app",
                        "PsimProxyTopActivity.onScanResult: callbackType = " + callbackType);
            }
            BluetoothDevice device = result.getDevice();
            result.getRssi();

            if (device.getAddress().equals(proxyAddress)) {
                // Found PsimProxy
                DcmLog.info("psimproxy.app", "PsimProxyTopActivity.onScanResult: Found proxy device");
                proxyConnected = true;
                mLeScanner.stopScan(scanCallback);
                scanning = false;
                stopScanTimer(MESSAGE_DO_TIMEOUT_SCAN);
                updateUi();
            }
        }
    };

    /**
     * DeltaServiceとの接続を取得する
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            DcmLog.debug("psimproxy.app",
                    "PsimProxyTopActivity.onServiceConnected");
            DeltaService.LocalBinder binder = (DeltaService.LocalBinder) iBinder;
            deltaService = binder.getService();
            deltaConnected = deltaService.getIsConnectedDelta();
            if ( deltaConnected ){
                deltaVersionView.setText(deltaService.getDeltaFirmwareVersion());
                batteryLevel = deltaService.getDeltaBatteryLevel();
                selectedSlot = deltaService.getDeltaSelectedSlot();
                simState = deltaService.getDeltaSimState();
            }
            updateUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DcmLog.debug("psimproxy.app",
                    "PsimProxyTopActivity.onServiceDisconnected");
            // With the reference cleared, slot clicks in hubState 1 return early and the
            // null-guarded calls in the broadcast handlers are skipped.
            deltaService = null;
        }
    };

    /**
     * onCreate()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app", "PsimProxyTopActivity.onCreate:");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Icepick.restoreInstanceState(this, savedInstanceState);

        // AppBarの表示
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Navigation Drawer表示設定
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Navigation ListViewのタッチリスナー
        navListView = (ListView )findViewById(R.id.nav_view);
        // addHeaderView makes the header position 0, so navItems[0] is reported to onItemClick as
        // position 1, navItems[1] as 2, and so on.
        navItems = getResources().getStringArray(R.array.nav_listview_items_array);
        //ArrayAdapterを生成
        ArrayAdapter adapter = new ArrayAdapter(PsimProxyTopActivity.this,
                R.layout.nav_listview_item_row, R.id.nav_list_textview, navItems);
        //navListViewに設定
        navListView.setAdapter(adapter);

        // ListViewにヘッダーを付与
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.nav_listview_header, null, false);
        View footer = inflater.inflate(R.layout.nav_listview_footer, null, false);
        navListView.addHeaderView(header, null, false);
        navListView.addFooterView(footer, null, false);
        // The header and footer are added as not selectable, so onItemClick only receives
        // positions of real items.
        navListView.setOnItemClickListener(this);

        // DeltaVersionの表示
        deltaVersionView = (TextView)findViewById(R.id.delta_version);

        // バッテリー表示
        batteryView = (BatteryLevelView) findViewById(R.id.battery_image);

        // BroadcastReceiverの登録
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction("com.nttdocomo.android.psimproxy.action.NOTIFY_CONNECT_COMPLETE");
        stateFilter.addAction("com.nttdocomo.android.psimproxy.action.NOTIFY_DISCONNECT_COMPLETE");
        stateFilter.addAction("com.nttdocomo.android.psimproxy.action.NOTIFY_OUT_OF_RANGE");
        stateFilter.addAction("com.nttdocomo.android.psimproxy.action.NOTIFY_OUT_OF_RANGE_COMPLETE");
        stateFilter.addAction("com.dorravio.simchanger.action.NOTIFY_BATTERY_LEVEL");
        stateFilter.addAction("com.nttdocomo.android.psimproxy.action.NOTIFY_SERVICE_ON_DESTROY");
        stateFilter.addAction("com.dorravio.simchanger.action.NOTIFY_CONNECT");
        stateFilter.addAction("com.dorravio.simchanger.action.NOTIFY_ERR_CONNECT");
        stateFilter.addAction("com.dorravio.simchanger.action.NOTIFY_DISCONNECT");
        stateFilter.addAction("com.dorravio.simchanger.action.NOTIFY_REQUEST_READ");
        stateFilter.addAction("com.dorravio.simchanger.action.NOTIFY_START_CONNECT");
        stateFilter.addAction(SIM_STATE_CHANGED);
        stateFilter.addAction(DATA_STATE);

        registerReceiver(stateReceiver, stateFilter);

        // Bluetoothの接続設定
        //端末のBluetoothデバイスの状態を確認する為Managerを取得する
        bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        //Adapterの取得
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Called before settings exists; it touches only the adapter, so it does not depend on
        // Settings.
        updateBluetoothEnabled();

        // アプリ内設定の読み込み
        settings = new Settings(this);

        // 最新のファームウェアバージョンを取得
        latestVersion = getString(R.string.latest_version);

        // UI初期化
        stateMessageView = (TextView)findViewById(R.id.state_message);
        // Default status text; updateHubStateText replaces it on the first updateUi.
        hubStateText = getString(R.string.hub_state_not_setting);
        deltaNameView = (TextView)findViewById(R.id.delta_name);
        proxyNameView = (TextView)findViewById(R.id.proxy_name);
        deltaConnectStateView = (TextView)findViewById(R.id.delta_connect_state);
        proxyConnectStateView = (TextView)findViewById(R.id.proxy_connect_state);
        slot1Area = (RelativeLayout)findViewById(R.id.slot1_area);
        slot1TitleView = (TextView)findViewById(R.id.slot1_title);
        slot1NameView = (TextView)findViewById(R.id.slot1_name);
        slot2Area = (RelativeLayout)findViewById(R.id.slot2_area);
        slot2TitleView = (TextView)findViewById(R.id.slot2_title);
        slot2NameView = (TextView)findViewById(R.id.slot2_name);
        slot3Area = (RelativeLayout)findViewById(R.id.slot3_area);
        slot3TitleView = (TextView)findViewById(R.id.slot3_title);
        slot3NameView = (TextView)findViewById(R.id.slot3_name);
        slot4Area = (RelativeLayout)findViewById(R.id.slot4_area);
        slot4TitleView = (TextView)findViewById(R.id.slot4_title);
        slot4NameView = (TextView)findViewById(R.id.slot4_name);

        // スロット名の読み込み
        if ( settings.getDeltaSlot1Name().equals("")) {
            settings.setDeltaSlot1Name(getString(R.string.slot1_default_name));
        }
        if ( settings.getDeltaSlot2Name().equals("")) {
            settings.setDeltaSlot2Name(getString(R.string.slot2_default_name));
        }
        if ( settings.getDeltaSlot3Name().equals("")) {
            settings.setDeltaSlot3Name(getString(R.string.slot3_default_name));
        }
        if ( settings.getDeltaSlot4Name().equals("")) {
            settings.setDeltaSlot4Name(getString(R.string.slot4_default_name));
        }
        slot1NameView.setText(settings.getDeltaSlot1Name());
        slot2NameView.setText(settings.getDeltaSlot2Name());
        slot3NameView.setText(settings.getDeltaSlot3Name());
        slot4NameView.setText(settings.getDeltaSlot4Name());
        deltaSelectImage = (ImageView)findViewById(R.id.delta_select_image);
        deltaSelectImage.setOnClickListener(this);
        proxySelectImage = (ImageView)findViewById(R.id.proxy_select_image);
        proxySelectImage.setOnClickListener(this);
        slot1Area.setOnClickListener(this);
        slot2Area.setOnClickListener(this);
        slot3Area.setOnClickListener(this);
        slot4Area.setOnClickListener(this);
        slot1NameView.setOnClickListener(this);
        slot2NameView.setOnClickListener(this);
        slot3NameView.setOnClickListener(this);
        slot4NameView.setOnClickListener(this);
        slot1TitleView.setOnClickListener(this);
        slot2TitleView.setOnClickListener(this);
        slot3TitleView.setOnClickListener(this);
        slot4TitleView.setOnClickListener(this);
        slot1NameView.setOnLongClickListener(this);
        slot2NameView.setOnLongClickListener(this);
        slot3NameView.setOnLongClickListener(this);
        slot4NameView.setOnLongClickListener(this);
        slot1TitleView.setOnLongClickListener(this);
        slot2TitleView.setOnLongClickListener(this);
        slot3TitleView.setOnLongClickListener(this);
        slot4TitleView.setOnLongClickListener(this);

        // Preferenceの変更を取得するリスナーの追加
        SharedPreferences preferences = getSharedPreferences(
                "com.dorravio.simchanger.utility.Setting", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // handlerの生成
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_DO_TIMEOUT_SCAN:
                        onScanTimeout();
                        break;
                }
            }
        };

        // Wakelockクラスの生成
        wakelock = new Wakelock("PsimProxyTopActivity", this);

        // startService keeps DeltaService running beyond this binding; deltaService is always null
        // at this point in onCreate, so the bind always happens.
        Intent intent = new Intent(this, DeltaService.class);
        startService(intent);
        if (deltaService == null) {
            bindDeltaService();
        }

        // A persisted all-connected state marks both links up, and a snackbar that was open before
        // recreation is shown again; otherwise a scan starts only when a proxy address is saved,
        // the proxy is not marked connected and Bluetooth is on.
        if (settings.getHubConnectionState() == Settings.HUB_ALL_CONNECTED) {
            deltaConnected = true;
            proxyConnected = true;
            if (mShouldSnackbarShow) {
                if (debugLogging) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.onCreate showApnSnackbarMessage");
                }
                showApnSnackbar();
            }
        } else {
            if (settings.getPsimProxyAddress().equals("") == false &&
                    proxyConnected == false && bluetoothEnabled == true) {
                startScan();
            }
        }

        // A non-empty stored name from a failed firmware update triggers the failure dialog on
        // every launch until that value is cleared.
        if (!settings.getDfuFailedName().equals("")) {
            showFirmwareUpdateFailedDialog();
        }
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app",
                    "PsimProxyTopActivity.onDestroy:");
        }
        // スキャンしていたらストップさせる
        if (mLeScanner != null) {
            DcmLog.info("psimproxy.app", "SearchListActivity.onDialogClosed: stopScan");
            mLeScanner.stopScan(scanCallback);
            scanning = false;
        }
        stopScanTimer(MESSAGE_DO_TIMEOUT_SCAN);

        // Wakelockクラスの解放
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }

        // Preferenceの変更を取得するリスナーの解除
        SharedPreferences preferences = getSharedPreferences(
                "com.dorravio.simchanger.utility.Setting", Context.MODE_PRIVATE);
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        if (settings != null) {
            settings.release();
            settings = null;
        }

        // UnRegister broadcast receive
        unregisterReceiver(stateReceiver);

        // BLEの終了処理
        bluetoothAdapter = null;
        super.onDestroy();

        // Unbinding happens after super.onDestroy, and the connection fields are then reset to
        // their initial values.
        unbindService(serviceConnection);
        deltaConnected = false;
        proxyConnected = false;
        simState = "0000";
        selectedSlot = 0;
        batteryLevel = 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * onBack()
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The back key closes an open drawer first and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 初期起動時、メインに来た時の処理
     */
    @Override
    public void onResume() {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app",
                    "PsimProxyTopActivity.onResume:");
        }
        super.onResume();

        int locationMode = 0;
        // A missing setting reads as LOCATION_MODE_OFF; below API 23 the value is replaced by high
        // accuracy so the location check always passes there.
        locationMode = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_OFF);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            // API23未満では位置情報の設定を確認しない
            locationMode = android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }

        // Missing permission leads to PermissionActivity and finishes this activity; location off
        // opens AlertDialogActivity without finishing. Only when both checks pass is the screen
        // repainted and a pending picker result cleared.
        if(!checkLocationPermission()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.dorravio.simchanger.app.extra.value.RCV_NDEF_DATA", false);
            startActivity(intent);
            finish();
        } else if((locationMode == android.provider.Settings.Secure.LOCATION_MODE_OFF)) {
            Intent intent = new Intent(this, AlertDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.nttdocomo.android.psimproxy.service.extra.value.DIALOG", 4);
            startActivity(intent);
        } else{
            updateUi();
            if (waitingSettingResult == true) {
                showSettingCompleteDialog();
            }
        }
    }

    /**
     * APP内でstartActivityしたActivityが終了したイベントを取得
     *
     * @param requestCode    リクエストコード
     * @param resultCode    結果コード
     * @param data            intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app",
                    "PsimProxyTopActivity.onActivityResult: requestCode = " + requestCode);
        }

        // Request code 1 is the only one, used by both pickers in onClick. A missing SEARCH_DEVICE
        // extra counts as the parent picker, which answers with a connect-request broadcast. The
        // proxy result is ignored while everything is connected; otherwise NEED_CONNECT_TO_PROXY
        // decides between scanning for the proxy and marking it connected at once.
        switch (requestCode) {
            case 1:
                if ( resultCode == RESULT_OK ) {
                    int searchDevice = data.getIntExtra("com.dorravio.simchanger.app.extra.value.SEARCH_DEVICE", SearchListActivity.SEARCH_DEVICE_PSIM_PARENT);
                    if (searchDevice == SearchListActivity.SEARCH_DEVICE_PSIM_PARENT) {
                        if (debugLogging) {
                            DcmLog.debug("psimproxy.app",
                                    "PsimProxyTopActivity.onActivityResult: SEARCH_DEVICE_PSIM_PARENT");
                        }
                        sendConnectRequestBroadcast();
                    } else if (searchDevice == SearchListActivity.SEARCH_DEVICE_PSIM_PROXY) {
                        if (debugLogging) {
                            DcmLog.debug("psimproxy.app",
                                    "PsimProxyTopActivity.onActivityResult: SEARCH_DEVICE_PSIM_PROXY");
                        }
                        if (settings.getHubConnectionState() != Settings.HUB_ALL_CONNECTED) {
                            if (data.getBooleanExtra("com.dorravio.simchanger.app.extra.value.NEED_CONNECT_TO_PROXY", false)) {
                                if (debugLogging) {
                                    DcmLog.debug("psimproxy.app",
                                            "PsimProxyTopActivity.onActivityResult: findProxyAdvertising");
                                }
                                proxyConnected = false;
                                findProxyAdvertising();
                            } else {
                                proxyConnected = true;
                            }
                            updateUi();

                        }
                    }
                }
                break;
        }
    }

    /**
     * UIがクリックされた時の処理
     *
     * @param v    UI
     */
    @Override
    public void onClick(View v) {
        // waitingSettingResult is set before the picker opens so that address changes made there
        // are recorded by the preference listener.
        if (v == deltaSelectImage) {
			waitingSettingResult = true;

			Intent intent = new Intent(this, SearchListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.dorravio.simchanger.app.extra.value.SEARCH_DEVICE", SearchListActivity.SEARCH_DEVICE_PSIM_PARENT);
			startActivityForResult(intent, 1);
        } else if (v == proxySelectImage) {
			waitingSettingResult = true;

			Intent intent = new Intent(this, SearchListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.dorravio.simchanger.app.extra.value.SEARCH_DEVICE", SearchListActivity.SEARCH_DEVICE_PSIM_PROXY);
			// Passes the current proxy link state so the picker can take it into account.
			intent.putExtra("com.dorravio.simchanger.app.extra.value.PROXY_CONNECTED", proxyConnected);
			startActivityForResult(intent, 1);
        } else if (v == slot1Area || v == slot1NameView || v == slot1TitleView){
            if ( debugLogging ) {
                DcmLog.debug("psimproxy.app", "PsimProxyTopActivity.onClick: mDeltaSlot1Area");
            }
            // In hubState 1 a tap on the selected slot offers bridging when both links are up, or
            // explains why not when only the parent is connected. A tap on another slot switches
            // to it when that slot's simState character is 1. For example, with simState "1010",
            // slot 1 parses "1" and is requested, while slot 2 parses "0" and nothing happens.
            if ( hubState == 1 ) {
                if ( deltaService == null ) {
                    return; // not bound yet: the parent's link is unknown
                }
                if (slot1Area.isSelected()) {
				    if ( deltaService.getIsConnectedDelta() && proxyConnected ) {
                        showBridgeConfirmDialog(getString(R.string.slot1_title), true);
				    }else if (deltaService.getIsConnectedDelta() && !proxyConnected ) {
				        showCannotStartBridgingDialog();
				    }
                } else {
				    if ( deltaService.getIsConnectedDelta() ) {
                    int simStatus = 0;
                    try{
                        // A non-digit character leaves simStatus at 0, so the tap is ignored.
                        simStatus = Integer.parseInt(simState.substring(0,1));
                    } catch (NumberFormatException e) {
                        if ( debugLogging ) {
                            DcmLog.debug("psimproxy.app",
                                    "PsimProxyTopActivity.onClick NumberFormatException!!!: " + e.getMessage());
                        }
                    }
                    if ( simStatus == 1 ) {
                        deltaService.requestChangeSelectedSlot( 1 );
                        try {
                            // The calling thread waits 200 ms between the change request and the
                            // read-back; the read result arrives later as NOTIFY_REQUEST_READ with
                            // DELTA_SELECTED_SLOT_NUM and updates selectedSlot.
                            Thread.sleep(200);
                        } catch (InterruptedException e){
                            // DO Nothing.
                        }
                        deltaService.requestSelectedSlotNum();
                    }
                }
                }
            } else {
                // In hubState 2 or 3 only the selected slot reacts, and the dialog opens with
                // START_BRIDGE false.
                if (slot1Area.isSelected()) {
                    showBridgeConfirmDialog(getString(R.string.slot1_title), false);
                }
            }
        } else if (v == slot2Area || v == slot2NameView || v == slot2TitleView){
            if ( debugLogging ) {
                DcmLog.debug("psimproxy.app", "PsimProxyTopActivity.onClick: mDeltaSlot2Area");
            }
            // Same flow as slot 1, reading the second simState character.
            if ( hubState == 1 ) {
                if ( deltaService == null ) {
                    return; // not bound yet: the parent's link is unknown
                }
                if (slot2Area.isSelected()) {
                    if ( deltaService.getIsConnectedDelta() && proxyConnected ) {
                        showBridgeConfirmDialog(getString(R.string.slot2_title), true);
                    }else if (deltaService.getIsConnectedDelta() && !proxyConnected ) {
				        showCannotStartBridgingDialog();
				    }
                } else {
				    if ( deltaService.getIsConnectedDelta() ) {
                    int simStatus = 0;
                    try{
                        // For example, simState "0100" parses "1" here, so slot 2 can be selected.
                        simStatus = Integer.parseInt(simState.substring(1,2));
                    } catch (NumberFormatException e) {
                        if ( debugLogging ) {
                            DcmLog.debug("psimproxy.app",
                                    "PsimProxyTopActivity.onClick NumberFormatException!!!: " + e.getMessage());
                        }
                    }
                    if ( simStatus == 1 ) {
                        deltaService.requestChangeSelectedSlot( 2 );
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e){
                            // DO Nothing.
                        }
                        deltaService.requestSelectedSlotNum();
                    }
                }
                }
            } else {
                if (slot2Area.isSelected()) {
                    showBridgeConfirmDialog(getString(R.string.slot2_title), false);
                }
            }
        } else if (v == slot3Area || v == slot3NameView || v == slot3TitleView){
            if ( debugLogging ) {
                DcmLog.debug("psimproxy.app", "PsimProxyTopActivity.onClick: mDeltaSlot3Area");
            }
            // Same flow as slot 1, reading the third simState character.
            if ( hubState == 1 ) {
                if ( deltaService == null ) {
                    return; // not bound yet: the parent's link is unknown
                }
                if (slot3Area.isSelected()) {
                    if ( deltaService.getIsConnectedDelta() && proxyConnected ) {
                        showBridgeConfirmDialog(getString(R.string.slot3_title), true);
                    }else if (deltaService.getIsConnectedDelta() && !proxyConnected ) {
				        showCannotStartBridgingDialog();
				    }
                } else {
				    if ( deltaService.getIsConnectedDelta() ) {
                    int simStatus = 0;
                    try{
                        // For example, simState "1110" parses "1" here, so slot 3 can be selected.
                        simStatus = Integer.parseInt(simState.substring(2,3));
                    } catch (NumberFormatException e) {
                        if ( debugLogging ) {
                            DcmLog.debug("psimproxy.app",
                                    "PsimProxyTopActivity.onClick NumberFormatException!!!: " + e.getMessage());
                        }
                    }
                    if ( simStatus == 1 ) {
                        deltaService.requestChangeSelectedSlot( 3 );
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e){
                            // DO Nothing.
                        }
                        deltaService.requestSelectedSlotNum();
                    }
                }
                }
            } else {
                if (slot3Area.isSelected()) {
                    showBridgeConfirmDialog(getString(R.string.slot3_title), false);
                }
            }
        } else if (v == slot4Area || v == slot4NameView || v == slot4TitleView){
            if ( debugLogging ) {
                DcmLog.debug("psimproxy.app", "PsimProxyTopActivity.onClick: mDeltaSlot4Area");
            }
            // Same flow as slot 1, reading the fourth simState character.
            if ( hubState == 1 ) {
                if ( deltaService == null ) {
                    return; // not bound yet: the parent's link is unknown
                }
                if (slot4Area.isSelected()) {
                    if ( deltaService.getIsConnectedDelta() && proxyConnected ) {
                        showBridgeConfirmDialog(getString(R.string.slot4_title), true);
                    }else if (deltaService.getIsConnectedDelta() && !proxyConnected ) {
				        showCannotStartBridgingDialog();
				    }
                } else {
				    if ( deltaService.getIsConnectedDelta() ) {
                    int simStatus = 0;
                    try{
                        // For example, simState "1110" parses "0" here, so a tap on slot 4 does
                        // nothing.
                        simStatus = Integer.parseInt(simState.substring(3,4));
                    } catch (NumberFormatException e) {
                        if ( debugLogging ) {
                            DcmLog.debug("psimproxy.app",
                                    "PsimProxyTopActivity.onClick NumberFormatException!!!: " + e.getMessage());
                        }
                    }
                    if ( simStatus == 1 ) {
                        deltaService.requestChangeSelectedSlot( 4 );
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e){
                            // DO Nothing.
                        }
                        deltaService.requestSelectedSlotNum();
                    }
                }
                }
            } else {
                if (slot4Area.isSelected()) {
                    showBridgeConfirmDialog(getString(R.string.slot4_title), false);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app", "PsimProxyTopActivity.onLongClick");
        }
        if (v == slot1TitleView || v == slot1NameView ){
            String slotName = settings.getDeltaSlot1Name();
            showEditSlotNameDialog(getString(R.string.slot1_title), slotName);
        } else if (v == slot2TitleView || v == slot2NameView){
            String slotName = settings.getDeltaSlot2Name();
            showEditSlotNameDialog(getString(R.string.slot2_title), slotName);
        } else if (v == slot3TitleView || v == slot3NameView){
            String slotName = settings.getDeltaSlot3Name();
            showEditSlotNameDialog(getString(R.string.slot3_title), slotName);
        } else if (v == slot4TitleView || v == slot4NameView){
            String slotName = settings.getDeltaSlot4Name();
            showEditSlotNameDialog(getString(R.string.slot4_title), slotName);
        }
        return true;
    }

    /**
     * ListViewがクリックされた時の処理
     *
     * @param parent        Listの親
     * @param view            Listです
     * @param pos            Listの座位置
     * @param id            ListのId
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app", "PsimProxyTopActivity.onItemClick pos = " + pos);
        }

        // Positions are offset by the header. Position 1 closes the drawer and removes the
        // settings fragment if it is showing, position 2 opens settings, and 3 to 6 open the
        // document page, precautions, legal notices and APN settings.
        switch (pos) {
            case 1:
                // Drawerを閉じて設定画面を外す
                DrawerLayout showDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (showDrawer.isDrawerOpen(GravityCompat.START)) {
                    showDrawer.closeDrawer(GravityCompat.START);

                    SettingRootFragment fragment = (SettingRootFragment) getFragmentManager().findFragmentByTag("setting_fragment");
                    if (fragment != null && fragment.isVisible()) {
                        getFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                }
                break;
            case 2:
                // Setting Click
                DrawerLayout hitDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                hitDrawer.closeDrawer(GravityCompat.START);

                // One SettingRootFragment is kept and reused each time, and it is replaced into
                // content_main under the tag that position 1 looks up.
                if (settingFragment == null) {
                    settingFragment = new SettingRootFragment();
                }
                // addToBackStack lets the back key pop the settings fragment before onBackPressed
                // leaves the activity.
                getFragmentManager().beginTransaction().replace(R.id.content_main, settingFragment, "setting_fragment")
                        .addToBackStack(null).commit();

                break;
            case 3:
                // Document Click
                Uri uri = Uri.parse("http://manual.example/docs");
                Intent documentIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(documentIntent);
                break;
            case 4:
                // Precaution Click
                Intent intent = new Intent(this, PrecautionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 5:
                // Legal notices Click
                Intent intentCredits = new Intent(this, LegalNoticesActivity.class);
                intentCredits.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentCredits);
                break;
            case 6:
                // APN settings Click
                startApnSettingsActivity();
                break;
        }
    }

    /**
     * ステータスメッセージを更新する
     */
    private void updateHubStateText(){
        // In hubState 1 the base text comes from the pair of link flags, then any set one-shot
        // flag overrides it and is cleared. For example, with searchingProxyFlag and
        // proxyNotFoundFlag both true, the not-found text is shown and both flags are cleared.
        // With Bluetooth off the flags are left untouched, so a not-found flag set when Bluetooth
        // dropped is shown on the first repaint after it comes back.
        switch ( hubState ) {
            case 1:

                if (!bluetoothEnabled) {
                    hubStateText = getString(R.string.hub_state_bluetooth_off);
                } else {
                    hubStateText = getString(R.string.hub_state_not_setting);
                    if ( deltaConnected && proxyConnected ) {
                        hubStateText = getString(R.string.hub_state_prepared);
                    } else if ( !deltaConnected && proxyConnected ) {
                        hubStateText = getString(R.string.hub_state_connected_proxy);
                    } else if ( deltaConnected && !proxyConnected ) {
                        hubStateText = getString(R.string.hub_state_connected_delta);
                    }

                    if (connectingDeltaFlag) {
                        hubStateText = getString(R.string.hub_state_connecting_delta);
                        connectingDeltaFlag = false;
                    }
                    if (searchingProxyFlag) {
                        hubStateText = getString(R.string.hub_state_searching_proxy);
                        searchingProxyFlag = false;
                    }
                    if (disconnectedDeltaFlag) {
                        hubStateText = getString(R.string.hub_state_disconnected_delta);
                        disconnectedDeltaFlag = false;
                    }
                    if (notConnectedDeltaFlag) {
                        hubStateText = getString(R.string.hub_state_not_connected_delta);
                        notConnectedDeltaFlag = false;
                    }
                    if (proxyNotFoundFlag) {
                        hubStateText = getString(R.string.hub_state_not_found_proxy);
                        proxyNotFoundFlag = false;
                    }
                }
                stateMessageView.setText(hubStateText);
                break;
            case 2:
                hubStateText = getString(R.string.hub_state_bridging);
                // Nothing in the shown code sets startBridgingFlag, so only the plain bridging
                // text is shown in this state.
                if ( startBridgingFlag ) {
                    hubStateText = getString(R.string.hub_state_start_bridging);
                    startBridgingFlag = false;
                }
                stateMessageView.setText(hubStateText);
                break;
            case 3:
                hubStateText = getString(R.string.hub_state_out_of_range);
                stateMessageView.setText(hubStateText);
                break;
            default:
                break;
        }
    }

    /**
     * DeltaとProxyのデバイス名を表示する
     */
    private void updateDeviceNames() {
        // Uses the cached name when there is one; otherwise it starts from the stored name and
        // asks the adapter for the device at the stored address. A non-empty device name that
        // differs from the stored one is saved and cached. When both names are empty the address
        // is shown, and because nothing is cached in that case the lookup is repeated on every
        // call.
        String parentName;
        if (parentDeviceName == null) {
            parentName = settings.getPsimParentDeviceName();
            String parentAddress = settings.getPsimParentAddress();

            if (!parentName.equals("")) {
                parentDeviceName = parentName;
            }
            if (!parentAddress.equals("")) {
                BluetoothDevice parent = bluetoothAdapter.getRemoteDevice(parentAddress);
                if (parent != null) {
                    if (parent.getName() == null || parent.getName().equals("")) {
                        if (parentName.equals("")) {
                            parentName = parentAddress;
                        }
                    } else if (!parentName.equals(parent.getName())) {
                        parentName = parent.getName();
                        settings.setPsimParentDeviceName(parentName);
                        parentDeviceName = parentName;
                    }
                }
            }
        } else {
            parentName = parentDeviceName;
        }

        String proxyName;
        // Same lookup as for the parent; proxyAddress is filled only on the two paths that also
        // cache a name.
        if (proxyDeviceName == null) {
            proxyName = settings.getPsimProxyDeviceName();
            String proxyAdd = settings.getPsimProxyAddress();
            if (!proxyName.equals("")) {
                proxyDeviceName = proxyName;
                proxyAddress = proxyAdd;
            }
            if (!proxyAdd.equals("")) {
                BluetoothDevice proxy = bluetoothAdapter.getRemoteDevice(proxyAdd);
                if (proxy != null) {
                    if (proxy.getName() == null || proxy.getName().equals("")) {
                        if (proxyName.equals("")) {
                            proxyName = proxyAdd;
                        }
                    } else if (!proxyName.equals(proxy.getName())) {
                        proxyName = proxy.getName();
                        String address = proxy.getAddress();
                        settings.setPsimProxyDeviceName(proxyName);
                        proxyDeviceName = proxyName;
                        proxyAddress = address;
                    }
                }
            }
        } else {
            proxyName = proxyDeviceName;
        }

        // The picker images can be tapped and are shown selected only in hubState 1 with Bluetooth
        // on; bridging and out of range lock both.
        switch ( hubState ) {
            case 1:
                if (bluetoothEnabled){
                    proxySelectImage.setClickable(true);
                    deltaSelectImage.setClickable(true);
                    proxySelectImage.setSelected(true);
                    deltaSelectImage.setSelected(true);
                } else {
                    proxySelectImage.setClickable(false);
                    deltaSelectImage.setClickable(false);
                    proxySelectImage.setSelected(false);
                    deltaSelectImage.setSelected(false);
                }
                break;
            case 2:
                proxySelectImage.setClickable(false);
                deltaSelectImage.setClickable(false);
                proxySelectImage.setSelected(false);
                deltaSelectImage.setSelected(false);
                break;
            case 3:
                proxySelectImage.setClickable(false);
                deltaSelectImage.setClickable(false);
                proxySelectImage.setSelected(false);
                deltaSelectImage.setSelected(false);
                break;
        }

        // An empty name leaves whatever text the view already shows.
        if (!parentName.equals("")) {
            deltaNameView.setText(parentName);
        }
        if (!proxyName.equals("")) {
            proxyNameView.setText(proxyName);
        }
    }

    /**
     * 選択スロットを更新する
     */
    private void updateSelectedSlotView() {
        // Outside hubState 1 the slot comes from Settings, where startBridging stored it.
        if ( hubState != 1 ) {
            selectedSlot = settings.getDeltaSelectedSlot();
        }

        // All four areas are deselected first, then only the current slot gets the selected state
        // and the accent colour. updateUi calls updateSlotTextColors before this method, so the
        // accent colour is not overwritten afterwards.
        slot1Area.setSelected(false);
        slot2Area.setSelected(false);
        slot3Area.setSelected(false);
        slot4Area.setSelected(false);

        if (selectedSlot == 1) {
            slot1Area.setSelected(true);
            slot1Area.bringToFront();
            slot1TitleView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
            slot1NameView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
        } else if (selectedSlot == 2) {
            slot2Area.setSelected(true);
            slot2Area.bringToFront();
            slot2TitleView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
            slot2NameView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
        } else if (selectedSlot == 3) {
            slot3Area.setSelected(true);
            slot3Area.bringToFront();
            slot3TitleView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
            slot3NameView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
        } else if (selectedSlot == 4) {
            slot4Area.setSelected(true);
            slot4Area.bringToFront();
            slot4TitleView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
            slot4NameView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
        }
    }

    /**
     * スロットの文字のColorを変更する
     */
    private void updateSlotTextColors() {
        // Outside hubState 1 every slot gets the dark colour. Otherwise each simState character is
        // parsed; a bad character stops the parse, so earlier slots keep their values and later
        // ones stay 0. For example, "1x10" gives slot 1 the default colour and slots 2 to 4 the
        // dark one.
        if (hubState != 1) {
            slot1TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            slot1NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            slot2TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            slot2NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            slot3TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            slot3NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            slot4TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            slot4NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
        } else {
            int slot1Status = 0;
            int slot2Status = 0;
            int slot3Status = 0;
            int slot4Status = 0;
            try {
                slot1Status = Integer.parseInt(simState.substring(0, 1));
                slot2Status = Integer.parseInt(simState.substring(1, 2));
                slot3Status = Integer.parseInt(simState.substring(2, 3));
                slot4Status = Integer.parseInt(simState.substring(3, 4));
            } catch (NumberFormatException e) {
                if (debugLogging) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.setDeltaSlotState NumberFormatException!!!: " + e.getMessage());
                }
            }

            if (slot1Status == 1) {
                slot1TitleView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
                slot1NameView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
            } else {
                slot1TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
                slot1NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            }

            if (slot2Status == 1) {
                slot2TitleView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
                slot2NameView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
            } else {
                slot2TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
                slot2NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            }

            if (slot3Status == 1) {
                slot3TitleView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
                slot3NameView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
            } else {
                slot3TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
                slot3NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            }

            if (slot4Status == 1) {
                slot4TitleView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
                slot4NameView.setTextColor(ContextCompat.getColor(this, R.color.default_font_color));
            } else {
                slot4TitleView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
                slot4NameView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            }
        }
    }

    /**
     * スロットの有効無効を設定する
     */
    private void updateSlotClickable() {
        // Outside hubState 1 only the selected slot's area stays clickable, which is the one tap
        // onClick answers with the bridge dialog. In hubState 1 an area is clickable exactly when
        // its simState character parses to 1, using the same partial-parse rule as
        // updateSlotTextColors.
        if (hubState != 1) {
            slot1Area.setClickable(false);
            slot2Area.setClickable(false);
            slot3Area.setClickable(false);
            slot4Area.setClickable(false);

            if (selectedSlot == 1){
                slot1Area.setClickable(true);
            } else if (selectedSlot == 2){
                slot2Area.setClickable(true);
            } else if (selectedSlot == 3){
                slot3Area.setClickable(true);
            } else if (selectedSlot == 4){
                slot4Area.setClickable(true);
            }

        } else {
            int slot1Status = 0;
            int slot2Status = 0;
            int slot3Status = 0;
            int slot4Status = 0;
            try {
                slot1Status = Integer.parseInt(simState.substring(0, 1));
                slot2Status = Integer.parseInt(simState.substring(1, 2));
                slot3Status = Integer.parseInt(simState.substring(2, 3));
                slot4Status = Integer.parseInt(simState.substring(3, 4));
            } catch (NumberFormatException e) {
                if (debugLogging) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.setDeltaSlotClickableState" + "NumberFormatException!!!: " + e.getMessage());
                }
            }

            // スロットがSIM有効状態の時のみクリックできる
            if (slot1Status == 1) {
                slot1Area.setClickable(true);
            } else {
                slot1Area.setClickable(false);
            }

            if (slot2Status == 1) {
                slot2Area.setClickable(true);
            } else {
                slot2Area.setClickable(false);
            }

            if (slot3Status == 1) {
                slot3Area.setClickable(true);
            } else {
                slot3Area.setClickable(false);
            }

            if (slot4Status == 1) {
                slot4Area.setClickable(true);
            } else {
                slot4Area.setClickable(false);
            }
        }
    }

    /**
     * ProxyのConnectステートを表示する
     */
    private void updateProxyConnectText() {
        // The proxy is shown as connected when Settings records the all-connected state or
        // proxyConnected is true; otherwise the NG text and the dark colour are shown.
        if ( settings.getHubConnectionState() == Settings.HUB_ALL_CONNECTED || proxyConnected ) {
            proxyConnectStateView.setText(R.string.connect_ok);
            proxyConnectStateView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
        } else {
            if ( settings.getOutOfRange() ) {
                if ( proxyConnected ) {
                    proxyConnectStateView.setText(R.string.connect_ok);
                    proxyConnectStateView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
                } else {
                    proxyConnectStateView.setText(R.string.connect_ng);
                    proxyConnectStateView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
                }
            } else {
                proxyConnectStateView.setText(R.string.connect_ng);
                proxyConnectStateView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
            }
        }
    }

    /**
     * DeltaのConnectステートを表示する
     */
    private void updateDeltaConnectText() {
        // Same rule as updateProxyConnectText, using deltaConnected.
        if ( settings.getHubConnectionState() == Settings.HUB_ALL_CONNECTED || deltaConnected ) {
            deltaConnectStateView.setText(R.string.connect_ok);
            deltaConnectStateView.setTextColor(ContextCompat.getColor(this, R.color.accent_font_color));
        } else {
            deltaConnectStateView.setText(R.string.connect_ng);
            deltaConnectStateView.setTextColor(ContextCompat.getColor(this, R.color.dark_font_color));
        }
    }

    /**
     * バッテリーステートを表示する
     */
    private void updateBatteryView( int value ) {
        // Passes the level straight to BatteryLevelView; the 0 set by the reset handlers is drawn
        // like any other value.
        batteryView.updateViewByValue( value );
    }

    /**
     * メイン画面を更新する
     */
    private void updateUi(){
        // アプリ設定の読み込み
        int stateValue = settings.getHubConnectionState();

        // 圏外か、否か
        if ( settings.getOutOfRange() ) {
            hubState = 3;
        } else {
            if ( stateValue == Settings.HUB_ALL_CONNECTED ) {
                hubState = 2;
            } else {
                hubState = 1;
            }
        }

        // 各種更新
        // BluetoothがON かOFF
        updateBluetoothEnabled();
        // デバイス名を更新
        updateDeviceNames();
        // Proxyの接続状態を更新
        updateProxyConnectText();
        // Deltaの接続状態を更新
        updateDeltaConnectText();

        // スロットの文字色の更新
        updateSlotTextColors();
        // 選択スロットの更新
        updateSelectedSlotView();
        // スロットの有効無効を更新
        updateSlotClickable();

        // Battery更新
        if ( hubState != 1 ) {
            batteryLevel = settings.getDeltaBatteryLevel();
        }
        updateBatteryView(batteryLevel);

        // ステータスメッセージの表示
        updateHubStateText();
    }

    private void updateBluetoothEnabled() {
        // A device without a Bluetooth adapter is treated as Bluetooth off.
        if ( bluetoothAdapter != null ) {
            bluetoothEnabled = bluetoothAdapter.isEnabled();
        } else {
            bluetoothEnabled = false;
        }
    }

    // 設定待ち状態を解除する
    public void showSettingCompleteDialog(){
        // Whatever settingCompleteState holds, both it and waitingSettingResult are reset, so
        // later address changes are ignored until a picker opens again.
        if ( settingCompleteState == 2) {
        } else if ( settingCompleteState == 1) {
        }
        settingCompleteState = 0;
        waitingSettingResult = false;
    }

    /**
     * 権限チェック
     *
     * @return	true:許可, false:不許可
     */
    private boolean checkLocationPermission() {
        // Below API 23 permission is always reported as granted; from API 23 only
        // ACCESS_COARSE_LOCATION is checked.
        boolean		isPermissionGranted = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 23未満のAndroid OSは権限チェックせず
            if (debugLogging) {
                DcmLog.debug("psimproxy.app",
                        "PsimProxyTopActivity.checkPermission: Not check permission.");
            }
        } else{
            // Android OS= Marshmallow以上の機種
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // ACCESS_COARSE_LOCATIONが許可されていなかった時
                if (debugLogging) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.checkPermission:Permission ACCESS_COARSE_LOCATION denied.");
                }

                isPermissionGranted = false;
            }  else {
                if (debugLogging) {
                    DcmLog.debug("psimproxy.app",
                            "PsimProxyTopActivity.checkPermission:All Permission granted.");
                }
                isPermissionGranted = true;
            }
        }

        return isPermissionGranted;
    }

    /**
     * Proxy端末のLE Scan/検索
     */
    public void findProxyAdvertising() {
        // Does nothing when no proxy address has been saved.
        String addr = settings.getPsimProxyAddress();
        if (!addr.equals("")) {
            startScan();
        }
    }

    /**
     * Proxy端末のScanを開始させる
     */
    private void startScan() {
        // A scan already in progress returns without restarting the timer. Otherwise the searching
        // text is shown and the 30-second timer is started before the scanner is requested. If the
        // adapter returns no scanner, the timer still runs, so the timeout later shows the
        // not-found text.
        if ( scanning ){
            DcmLog.info("psimproxy.app", "PsimProxyTopActivity.scanDevice: Already scanning.");
            return;
        } else {
            searchingProxyFlag = true;
            updateUi();
            // タイムアウトのタイマーを開始する
            startScanTimer(MESSAGE_DO_TIMEOUT_SCAN);

            ScanSettings.Builder builder = null;
            builder = new ScanSettings.Builder();
            try{
                // A rejected scan mode is only logged, and the builder keeps its default mode.
                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            }catch(IllegalArgumentException e){
                DcmLog.error("psimproxy.app", "SearchListActivity.scanDevice: setScanMode() Fail.");
            }

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter.Builder filterBuilder=new ScanFilter.Builder();
            // UUIDでScanをフィルタリング
            filterBuilder.setServiceUuid(BleUuid.PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE);
            filters.add(filterBuilder.build());
            // Null だった場合、BluetoothのOFF を確認しているとみなす
            mLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(mLeScanner != null){
                if ( debugLogging ) {
                    DcmLog.info("psimproxy.app",
                            "PsimProxyTopActivity.scanProxyDevice: startScan");
                }
                mLeScanner.startScan(filters, builder.build(), scanCallback);
                scanning = true;
            }
        }
    }

    /**
     * Startタイマーメソッド.<br>
     *
     * @param message	Message
     */
    private void startScanTimer(int message) {
        if (debugLogging) {
            DcmLog.enter("psimproxy.app", "PsimProxyTopActivity.startTimer: id: " + message);
        }
        // Takes the wakelock check for the length of the scan; stopScanTimer and onScanTimeout
        // release it.
        wakelock.CheckWakelock(true);

        switch (message) {
            case MESSAGE_DO_TIMEOUT_SCAN:
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                // Timer(true) runs on a daemon thread, so a pending timeout does not keep the
                // process alive.
                mTimer = new Timer(true);
                try{
                    mTimer.schedule(new ScanTimeoutTask(), 30000L); // 30sec.
                }catch(IllegalArgumentException e){
                    DcmLog.error("psimproxy.app", "PsimProxyTopActivity.startTimer: schedule() Fail.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stopタイマーメソッド.<br>
     *
     * @param message	Message
     */
    private void stopScanTimer(int message) {
        // The wakelock check is released even when no timer was pending.
        if (debugLogging) {
            DcmLog.enter("psimproxy.app", "PsimProxyTopActivity.stopTimer: id: " + message);
        }

        switch (message) {
            case MESSAGE_DO_TIMEOUT_SCAN:
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer= null;
                }
                break;
            default:
                break;
        }
        wakelock.CheckWakelock(false);
    }

    /**
     * BLEスキャン時のTimeout処理.<br>
     */
    private void onScanTimeout() {
        // Runs on the main thread through the handler 30 seconds after startScanTimer, unless a
        // match or stopScanTimer cancelled the Timer first. mTimer is not cleared here; the next
        // startScanTimer cancels the spent Timer.
        if ( debugLogging ) {
            DcmLog.enter("psimproxy.app", "PsimProxyTopActivity.doLeScanTimeOut:");
        }
        if (mLeScanner != null) {
            mLeScanner.stopScan(scanCallback);
            DcmLog.enter("psimproxy.app", "PsimProxyTopActivity.doLeScanTimeOut: stopScan.");
            scanning = false;
        }
        proxyNotFoundFlag = true;
        updateUi();

        wakelock.CheckWakelock(false);

    }

    /**
     * TimerTask.
     *<br>
     * 30sec
     */
    class ScanTimeoutTask extends TimerTask
    {
        /**
         * Runs on the Timer thread, so it only sends a message and leaves the view work to the
         * handler.
         */
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = MESSAGE_DO_TIMEOUT_SCAN;
            handler.sendMessage(msg);
        }
    }

    /**
     * Startbrigeアクティビティを起動させる
     */
    // ブリッジ状態にする
    public void startBridging() {
        // Releases the BLE link to the parent and waits 3 seconds on the calling thread before
        // starting the bridge. The SIM, slot and battery values are stored in Settings so that
        // updateUi can read them while hubState is 2 or 3. deltaService must be bound before this
        // is called.
        deltaService.releaseBleConnectionToDelta();

        try{
            Thread.sleep(3000);
        }catch (InterruptedException e) {
            // Nothing
        }

        settings.setDeltaSimState(simState);
        settings.setDeltaSelectedSlot(selectedSlot);
        settings.setDeltaBatteryLevel(batteryLevel);
        Intent intent = new Intent(this, PsimProxyMainActivity.class);
        intent.setAction("com.dorravio.simchanger.app.action.REQUEST_CONNECT_MASTER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * PsimMainアクティビティに切断を要求する
     */
    public void cancelBridging() {
        // Asks PsimProxyMainActivity to disconnect through the REQUEST_DISCONNECT action, with the
        // same flags startBridging uses.
        Intent intent = new Intent(this, PsimProxyMainActivity.class);
        intent.setAction("com.dorravio.simchanger.app.action.REQUEST_DISCONNECT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * ブリッジ or スロット切り替えを尋ねるダイアログを表示
     * @param slotNumber 設定スロット番号
     * @param isStartBridge ブリッジするか否か
     */
    private void showBridgeConfirmDialog(String slotNumber, boolean isStartBridge) {
        // The dialog reads the slot title and the START_BRIDGE flag from these argument keys;
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, without an exception.
        Bundle args = new Bundle();
        args.putString("SLOT_NUM", slotNumber);
        args.putBoolean("START_BRIDGE", isStartBridge);
        BridgeConfirmDialogFragment bridgeConfirmDialogFragment = new BridgeConfirmDialogFragment();
        bridgeConfirmDialogFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(bridgeConfirmDialogFragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * ブリッジを開始できない旨のダイアログを表示
     */
    private void showCannotStartBridgingDialog() {
        // Shown when the parent is connected but the proxy is not.
        CannotStartBridgingDialogFragment cannotBridgeDialogFragment = new CannotStartBridgingDialogFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(cannotBridgeDialogFragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * DeltaServiceへのバインド
     */
    private void bindDeltaService() {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app",
                    "PsimProxyTopActivity.bindDeltaService");
        }
        Intent intent = new Intent(this, DeltaService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Deltaのファームウェア更新要求ダイアログを表示
     */
    private void showFirmwareUpdateRequiredDialog() {
        // Shown from the NOTIFY_REQUEST_READ handler whenever the reported firmware version
        // differs from latestVersion.
        FirmwareUpdateRequiredDialogFragment fragment = new FirmwareUpdateRequiredDialogFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Deltaのファームウェア更新失敗ダイアログを表示
     */
    private void showFirmwareUpdateFailedDialog() {
        // Shown from onCreate while Settings holds a non-empty failed-update name.
        FirmwareUpdateFailedDialogFragment fragment = new FirmwareUpdateFailedDialogFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * スマートデバイスのリブート要求ダイアログを表示
     */
    // デバイスの再起動を勧めるダイアログの表示
    private void showRequireRebootDialog() {
        // Shown when a SIM_STATE_CHANGED broadcast reports CARD_IO_ERROR.
        RequireRebootDialogFragment fragment = new RequireRebootDialogFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * スロット名編集ダイアログを表示
     * @param slotTitle スロットのタイトル
     * @param displayText 表示テキスト
     */
    private void showEditSlotNameDialog(final String slotTitle, String displayText) {
        if ( debugLogging ) {
            DcmLog.debug("psimproxy.app",
                    "PsimProxyTopActivity.showEditSlotNameDialog slotName = " + displayText);
        }

        // EditDialogの設定
        final EditText editText = new EditText(this);
        editText.setText(displayText);

        EditSlotNameDialogFragment fragment =
                EditSlotNameDialogFragment.newInstance(getString(R.string.can_edit_slot_name, slotTitle));
        fragment.setOnOkClickListener(new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String slotName = editText.getText().toString();
                if (slotTitle.equals(getString(R.string.slot1_title))) {
                    if (slotName.equals("")) {
                        slotName = getString(R.string.slot1_default_name);
                    }
                    settings.setDeltaSlot1Name(slotName);
                    slot1NameView.setText(slotName);
                } else if (slotTitle.equals(getString(R.string.slot2_title))) {
                    if (slotName.equals("")) {
                        slotName = getString(R.string.slot2_default_name);
                    }
                    settings.setDeltaSlot2Name(slotName);
                    slot2NameView.setText(slotName);
                } else if (slotTitle.equals(getString(R.string.slot3_title))) {
                    if (slotName.equals("")) {
                        slotName = getString(R.string.slot3_default_name);
                    }
                    settings.setDeltaSlot3Name(slotName);
                    slot3NameView.setText(slotName);
                } else if (slotTitle.equals(getString(R.string.slot4_title))) {
                    if (slotName.equals("")) {
                        slotName = getString(R.string.slot4_default_name);
                    }
                    settings.setDeltaSlot4Name(slotName);
                    slot4NameView.setText(slotName);
                }
            }
        });
        fragment.setOnCancelClickListener(new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        fragment.setEditText(editText);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * APN画面に誘導するSnackbarのための描画を行う。
     */
    private void showApnSnackbar() {
        // The flags are set before the snackbar is shown, so a save during its display restores
        // it. LENGTH_INDEFINITE keeps it up until the action, an outside touch in
        // dispatchTouchEvent, or another dismissal, and onDismissed clears mShouldSnackbarShow.
        mIsFirstTimeShowApnMessage = false;
        mShouldSnackbarShow = true;

        mSnackbar = Snackbar.make(findViewById(R.id.content_main),
                R.string.apn_snackbar_message, Snackbar.LENGTH_INDEFINITE);
        TextView textView = (TextView) (mSnackbar.getView()).findViewById(
                R.id.snackbar_text);
        // Allows up to five lines of message text in the snackbar.
        textView.setMaxLines(5);
        mSnackbar.setAction(R.string.apn_settings_title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startApnSettingsActivity();
                mSnackbar.dismiss();
            }
        });
        mSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                mShouldSnackbarShow = false;
            }
        });
        mSnackbar.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On ACTION_DOWN while the snackbar should be showing, a touch outside its hit rectangle
        // dismisses it. The event is always passed on, so the same touch still reaches the views
        // below.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mShouldSnackbarShow) {
                Rect outRect = new Rect();
                try {
                    mSnackbar.getView().getHitRect(outRect);
                    if (!outRect.contains((int) event.getX(), (int) event.getY())) {
                        mSnackbar.dismiss();
                    }
                } catch (NullPointerException e) {
                    // snackbarがdismissになれば例外が発生するが
                    // 何もしないで次の操作に進む
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Dfuのアクティビティに遷移
     */
    public void startForceFirmwareUpdateActivity() {
        // Opens the firmware update screen with EXTRA_VALUE_IS_FORCE set to true.
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_VALUE_IS_FORCE, true);
        startActivity(intent);
    }

    public void startFirmwareUpdateActivity() {
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the system data roaming settings screen in a new task; used from the navigation item
     * and the snackbar action.
     */
    public void startApnSettingsActivity() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Broadcasts ACTION_REQUEST_CONNECT with no extras.
     */
    private void sendConnectRequestBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_REQUEST_CONNECT);
        sendBroadcast(intent);
    }

    /**
     * init stores the dialog id in the arguments under "DIALOGID"; onDetach and onDismiss drop the
     * held references to the activity, inflater and dialog.
     */
    public static class PsimProxyDialog extends DialogFragment {

        private LayoutInflater inflater;
        private AlertDialog alertDialog;

        private PsimProxyTopActivity activity;
        private int dialogId = 0;

        public static PsimProxyDialog init(int id) {
            PsimProxyDialog frag = new PsimProxyDialog();
            final Bundle args = new Bundle();
            args.putInt("DIALOGID", id);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            inflater = null;
            alertDialog = null;
        }
    }
}
