/*
 * Scans for a BLE device that advertises the DFU service and whose advertised name equals a serial
 * number set by a bound client, opens a GATT link to it, and re-sends connection and DFU library
 * progress events as app-wide broadcasts. A client binds through LocalBinder, calls
 * setSerialNumber, then calls scanDfuDevice. A matching scan result stops the scan and the
 * 30-second timeout and connects. If nothing matches in time, a Timer task posts a message to the
 * Handler, which stops the scan and broadcasts not-found. Settings records the serial as the
 * failed name when the scan, a connect error, the timeout or the DFU start happens, and only
 * onDfuCompleted clears it, so an interrupted update leaves it recorded.
 */
package com.dorravio.simchanger.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.Settings;
import com.dorravio.simchanger.utility.Wakelock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * DFU モードのデバイスへ接続するサービス
 */
public class EnterDfuService extends Service {

    /**
     * デバイスに接続する為のキーとして、シリアル番号を使用
     */
    private String serialNumber = null;
    /**
     * MAC address of the matched device, set in onScanResult and read through getDfuAddress; it
     * stays null until a match.
     */
    private String dfuAddress = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner scanner = null;

    /**
     * Stops scanDfuDevice from starting a second scan; it is set true only when startScan is
     * really called, and cleared on a match, on timeout and on destroy.
     */
    private boolean scanning = false;
    /**
     * Set when progress reaches 100 and reset on each onStartCommand; it lets a failed-status
     * disconnect after a full transfer skip the connect-error broadcast.
     */
    private boolean progressComplete = false;

    /**
     * サービス継続の為のWakeLock
     */
    private Wakelock wakelock = null;

    /**
     * スレッド
     */
    private Timer timer = null;

    /**
     * スレッドタイムアウトタイマのタイマ種別値
     */
    private static final int TIMER_SCAN_TIMEOUT = 1;

    /**
     * スレッドタイムアウトタイマ起動時間（ミリ秒）
     */
    private static final int TIMER_SCAN_INTERVAL = 30000;

    /**
     * Created in onCreate, so the scan timeout is handled on the thread that created the service
     * rather than on the Timer thread.
     */
    private Handler handler = null;
    private static final int START_TIMEOUT_TASK = 1;

    private Settings settings = null;

    /**
     * Every broadcast is a plain Intent with only an action, so receivers must filter on these
     * strings; only PROGRESS_CHANGED adds an extra, the percent as an int under
     * EXTRA_VALUE_PROGRESS.
     */
    public static final String ACTION_NOTIFY_DEVICE_NOT_FOUND = "com.dorravio.simchanger.action.NOTIFY_DEVICE_NOT_FOUND";
    public static final String ACTION_NOTIFY_DFU_CONNECT = "com.dorravio.simchanger.action.NOTIFY_DFU_CONNECT";
    public static final String ACTION_NOTIFY_DFU_ERR_CONNECT = "com.dorravio.simchanger.action.NOTIFY_DFU_ERR_CONNECT";
    public static final String ACTION_NOTIFY_DFU_PROCESS_STARTING = "com.dorravio.simchanger.action.NOTIFY_DFU_PROCESS_STARTING";
    public static final String ACTION_NOTIFY_PROGRESS_CHANGED = "com.dorravio.simchanger.action.NOTIFY_PROGRESS_CHANGED";
    public static final String ACTION_NOTIFY_DEVICE_DISCONNECTING = "com.dorravio.simchanger.action.NOTIFY_DEVICE_DISCONNECTING";
    public static final String ACTION_NOTIFY_DEVICE_DISCONNECTED = "com.dorravio.simchanger.action.NOTIFY_DEVICE_DISCONNECTED";
    public static final String ACTION_NOTIFY_DFU_COMPLETED = "com.dorravio.simchanger.action.NOTIFY_DFU_COMPLETED";
    public static final String ACTION_NOTIFY_DFU_ABORTED = "com.dorravio.simchanger.action.NOTIFY_DFU_ABORTED";
    public static final String ACTION_NOTIFY_DFU_ERROR = "com.dorravio.simchanger.action.NOTIFY_DFU_ERROR";
    public static final String EXTRA_VALUE_PROGRESS = "com.dorravio.simchanger.service.extra.value.PROGRESS";

    private final IBinder binder = new LocalBinder();

    /**
     * BLE scan timeout タスク
     */
    class ScanTimeoutTask extends TimerTask {
        /**
         * TimerTaskのrunメソッド
         */
        @Override
        public void run() {
            // Runs on the Timer's daemon thread; it only posts a message so the scanner and
            // broadcast work happen on the handler's thread.
            Message message = new Message();
            message.what = START_TIMEOUT_TASK;
            handler.sendMessage(message);
        }
    }

    /**
     * Static, so this connection is shared by every instance. It is set by connectDfuDevice and
     * again on the connected callback, and closed and cleared when the link ends or the service is
     * destroyed. onDfuAborted and onError use it to drop the link.
     */
    private static BluetoothGatt bluetoothGatt = null;
    /**
     * Branches on status first. On success, connected stores the client and broadcasts connect,
     * and disconnected stops DfuService and closes the client. On a failed status, connected
     * records the failure and reports an error but keeps the client open, and disconnected does
     * the same teardown, reporting an error only if progress never hit 100. Example: the transfer
     * reaches 100 percent, the device resets, and the link drops with a non-success status;
     * progressComplete is true, so only the teardown runs.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        bluetoothGatt = gatt;
                        broadcastDfuConnect();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // DfuService is stopped whenever this connection ends, whether the status
                        // was success or not, and the ended client is closed.
                        Intent mIntent = new Intent(EnterDfuService.this, DfuService.class);
                        stopService(mIntent);
                        gatt.close();
                        bluetoothGatt = null;
                        break;
                    default:
                        break;
                }
            } else {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        settings.setDfuFailedName(serialNumber);
                        broadcastDfuErrConnect();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (progressComplete == false) {
                            settings.setDfuFailedName(serialNumber);
                            broadcastDfuErrConnect();
                        }
                        Intent mIntent = new Intent(EnterDfuService.this, DfuService.class);
                        stopService(mIntent);
                        gatt.close();
                        bluetoothGatt = null;
                        break;
                }
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so events from the DFU library's
     * service arrive only while this service exists; onDeviceConnecting only delegates, and
     * onEnablingDfuMode and onFirmwareValidating do nothing.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            super.onDeviceConnecting(deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            // Marks the update as failed when it begins, so the mark stays unless onDfuCompleted
            // later clears it.
            settings.setDfuFailedName(serialNumber);
            broadcastDfuProcessStarting();
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Only an exact 100 sets the flag, and nothing here clears it; onStartCommand resets
            // it.
            if (percent == 100) {
                progressComplete = true;
            }
            broadcastProgressChanged(percent);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            broadcastDeviceDisconnecting();
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            broadcastDeviceDisconnected();
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // An empty name clears the failed-update mark.
            settings.setDfuFailedName("");
            broadcastDfuCompleted();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Only drops the link; the disconnected branch of gattCallback then closes the client
            // and clears the field.
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }
            broadcastDfuAborted();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }
            broadcastDfuError();
        }
    };

    // ------------------------------------------------------------------------
    /**
     * Bluetooth Low Energyデバイスのスキャンコールバック
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        /**
         * ScanCallbackメソッドBluetooth Low Energyデバイスのスキャンコールバック
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results are already filtered by the DFU service UUID. The name must equal
            // serialNumber exactly, so a device with no name never matches.
            BluetoothDevice device = result.getDevice();
            String bleAddress = device.getAddress();
            String bleName = device.getName();

            if (serialNumber != null) {
                if (serialNumber.equals(bleName)) {
                    dfuAddress = bleAddress;
                    // The scan and timer are stopped before connecting so the timeout cannot
                    // broadcast not-found after a match; stopTimer also releases the wakelock hold
                    // taken by startTimer.
                    scanner.stopScan(scanCallback);
                    scanning = false;
                    stopTimer(TIMER_SCAN_TIMEOUT);
                    connectDfuDevice(getApplicationContext(), device);
                }
            }
        }
    };

    /**
     * サービスの生成
     */
    @Override
    public void onCreate() {

        // The adapter's LE scanner can be null while Bluetooth is off, so scanDfuDevice fetches it
        // again before scanning.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        settings = new Settings(this);
        bluetoothAdapter = bluetoothManager.getAdapter();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        wakelock = new Wakelock("EnterDfuService", this);
        handler = new Handler() {
            /**
             * スレッドからのメッセージ通知ハンドラ
             */
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START_TIMEOUT_TASK:
                        handleScanTimeout();
                        break;
                    default:
                        break;
                }
            }
        };
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
    }

    /**
     * サービス起動
     *
     * @param intent
     * @param flags
     * @param startId
     * @return 常にSTART_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start clears progressComplete for a new update; START_STICKY asks the system to
        // recreate the service if it is killed.
        progressComplete = false;
        return START_STICKY;
    }

    /**
     * サービス結合
     *
     * @param intent
     * @return サービスとの結合オブジェクト
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * サービス停止
     */
    @Override
    public void onDestroy() {
        // Stops the scan and the timer first so no late result or timeout fires, then releases the
        // wakelock, unregisters the DFU listener and closes the shared GATT client.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanning = false;
        }
        stopTimer(TIMER_SCAN_TIMEOUT);

        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    // ------------------------------------------------------------------------
    /**
     * サービスへの接続に使用するクラス.
     */
    public class LocalBinder extends Binder {
        public EnterDfuService getService() {
            return EnterDfuService.this;
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Must be called before scanDfuDevice; with a null serial no result matches and the timeout
     * reports not-found after 30 seconds.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDfuAddress() {
        return dfuAddress;
    }

    // ------------------------------------------------------------------------
    /**
     * Bluetoothデバイスのスキャン
     */
    public void scanDfuDevice() {
        // A second call while scanning only logs; it neither restarts the scan nor resets the
        // timeout.
        if (scanning == true) {
            DcmLog.info("psimproxy.service", "EnterDfuService.scanDevice: Already scanning.");
        } else {
            settings.setDfuFailedName(serialNumber);
            // The timer starts before the scanner is checked, so if no scanner is available no
            // scan runs, but the timeout still broadcasts not-found after 30 seconds.
            startTimer(TIMER_SCAN_TIMEOUT);

            ScanSettings.Builder scanSettings = new ScanSettings.Builder();

            try {
                scanSettings.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            } catch (IllegalArgumentException e) {
                DcmLog.error("psimproxy.service", "SearchListActivity.scanDevice: setScanMode() Fail.");
            }

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.setServiceUuid(BleUuid.PARCEL_UUID_PSIM_DEVICE_DFU_SERVICE);
            filters.add(filterBuilder.build());
            // Fetched again because the scanner taken in onCreate may be null or stale if
            // Bluetooth was off then.
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(filters, scanSettings.build(), scanCallback);
                scanning = true;
            }
        }
    }


    /**
     * タイマースレッドの起動
     *
     * @param timerDiv スレッド種別
     */
    private void startTimer(int timerDiv) {
        // WakeLockの保持
        wakelock.CheckWakelock(true);

        // Any pending timeout is cancelled first, so only one is ever pending. Example: calls 10
        // seconds apart give a single timeout 30 seconds after the second call. Timer(true) runs
        // on a daemon thread.
        switch (timerDiv) {
            case TIMER_SCAN_TIMEOUT: {
                // タイマ停止
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // タイマーの生成
                timer = new Timer(true);
                try {
                    timer.schedule(new ScanTimeoutTask(), TIMER_SCAN_INTERVAL);
                } catch (IllegalArgumentException e) {
                    DcmLog.error("psimproxy.service", "EnterDfuService.startTimer: schedule() Fail.");
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * タイマースレッドの停止
     *
     * @param timerDiv スレッド種別
     */
    private void stopTimer(int timerDiv) {
        // The wakelock hold is released even when no timer was running.
        switch (timerDiv) {
            case TIMER_SCAN_TIMEOUT: {
                // タイマの停止
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
            }
            default:
                break;
        }

        // WakeLockの解放
        wakelock.CheckWakelock(false);
    }

    /**
     * BLE device scan timeout処理
     */
    private void handleScanTimeout() {
        // Releases the wakelock itself, because this path does not go through stopTimer; the spent
        // Timer stays in the field until the next startTimer or stopTimer cancels it.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            DcmLog.enter("psimproxy.service", "EnterDfuService.doLeScanTimeOut: stopScan.");
            scanning = false;
        }
        settings.setDfuFailedName(serialNumber);
        broadcastDeviceNotFound();
        wakelock.CheckWakelock(false);
    }

    public void connectDfuDevice(Context context, BluetoothDevice device) {
        // autoConnect is false, so it makes one direct attempt. The client is stored at once so
        // discoverService and the abort and error handlers can reach it before the connected
        // callback.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Does nothing if no link is open.
     */
    public void discoverService() {
        if (bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        }
    }

    private void broadcastDeviceNotFound() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DEVICE_NOT_FOUND);
        sendBroadcast(i);
    }

    private void broadcastDfuConnect() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DFU_CONNECT);
        sendBroadcast(i);
    }

    private void broadcastDfuErrConnect() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DFU_ERR_CONNECT);
        sendBroadcast(i);
    }

    private void broadcastDfuProcessStarting() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DFU_PROCESS_STARTING);
        sendBroadcast(i);
    }

    /**
     * The percent comes straight from onProgressChanged, normally 0 to 100.
     */
    private void broadcastProgressChanged(int progress) {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_PROGRESS_CHANGED);
        i.putExtra(EXTRA_VALUE_PROGRESS, progress);
        sendBroadcast(i);
    }

    private void broadcastDeviceDisconnecting() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DEVICE_DISCONNECTING);
        sendBroadcast(i);
    }

    private void broadcastDeviceDisconnected() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DEVICE_DISCONNECTED);
        sendBroadcast(i);
    }

    private void broadcastDfuCompleted() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DFU_COMPLETED);
        sendBroadcast(i);
    }

    private void broadcastDfuAborted() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DFU_ABORTED);
        sendBroadcast(i);
    }

    private void broadcastDfuError() {
        Intent i = new Intent();
        i.setAction(ACTION_NOTIFY_DFU_ERROR);
        sendBroadcast(i);
    }
}
