/*
 * Keeps two Bluetooth LE links open at once, one to a psim parent and one to a psim proxy, each
 * driven by its own PsimProxyLeCommon, and relays characteristic writes between them. A connect
 * start command opens the parent first. The parent's connected callback then opens the proxy while
 * connecting. The proxy's connected callback posts a delayed completion message to MainHandler,
 * which broadcasts the connection and flushes any buffered proxy write. When a link drops,
 * setNextActionNotifyDisconnected closes the other link; once both are down after a requested
 * disconnect it posts MESSAGE_FINISH, which ends the service normally or with an alert depending
 * on the StateManager state. Unrequested drops arm a 5 s Timer that reconnects in an out-of-range
 * state, and the callbacks, receiver and timers all share connectionState, disconnectRequested and
 * the StateManager.
 */
package com.dorravio.simchanger.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.app.AlertDialogActivity;
import com.dorravio.simchanger.ble.PsimProxyLeCommon;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.service.state.StateManager;
import com.dorravio.simchanger.utility.DeviceDataBase;
import com.dorravio.simchanger.utility.Notify;
import com.dorravio.simchanger.utility.Settings;
import com.dorravio.simchanger.utility.SystemView;
import com.dorravio.simchanger.utility.Wakelock;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Works as a started service: onBind returns null and every request arrives as an onStartCommand
 * action. START_STICKY lets Android restart it with a null intent after the process is killed, and
 * initFromForcedTermination handles that case.
 */
public class PsimProxyService extends Service implements Thread.UncaughtExceptionHandler {

    public static final String SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    /**
     * Gates the debug, enter and exit log calls; error, warning and info logs are written
     * regardless of this flag.
     */
    boolean debugEnabled = false;
    
    /**
     * Duration in ms passed to lifeCommandWakeLock.acquire, so each acquire holds the partial wake
     * lock for 3 s after a LifeCommand or an alarm.
     */
    public static final int TIMEOUT_WAKELOCK_EXECUTE = 3000;     // WakeLock Timeout Unit:ms

    /**
     * One LE link per peer: parentLe reports to parentLeCallback and proxyLe to proxyLeCallback.
     * Both are created in onStartCommand, set to null when the adapter turns off and released in
     * onDestroy, so code running before a connect command or after Bluetooth goes off can see null
     * here.
     */
    private PsimProxyLeCommon               parentLe = null;
    private PsimProxyLeCommon               proxyLe = null;
    /**
     * Tracks the service phase (idle, connecting, connected, disconnecting, out of range, error).
     * Most follow-up steps in this class run only when set returns true for the new state.
     * onDestroy sets it to null.
     */
    private StateManager                    stateManager = new StateManager();;
    private Settings                        settings = null;
    private DeviceDataBase                  deviceDataBase = null;
    private Context                         context = null;
    private Thread                          mainThread = null;
    private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
    
    /**
     * Owns the progress and disconnect dialogs; teardown paths call requestShowDisconnectDialog,
     * and requestClearProgressDialog runs when connecting ends or pauses for pairing.
     */
    private SystemView                      systemView = null;
    private boolean                         receiverRegistered = false;
    /**
     * True for a soft psim parent, taken from the NFC extras or from the stored device type. It is
     * passed into both link constructors, so it must be set before they are created, and it
     * selects the device type recorded for the parent.
     */
    private boolean                         softPsim = false;
    /**
     * Bit mask of the live links: 1 is the parent, 2 the proxy, so 3 means both are up and
     * relaying is enabled. setConnectionState persists it, and onCreate reads it back, so a
     * restarted service can see that links were up.
     */
    private int                             connectionState = 0;
    /**
     * True once a disconnect is deliberate: a user request, an error path or a peer's disconnect
     * request. Drop callbacks read it to choose between tearing down and reconnecting, and
     * setNextActionNotifyDisconnected passes it to the other link and schedules MESSAGE_FINISH
     * only when it is true.
     */
    private boolean                         disconnectRequested = false;
    /**
     * True while bound to PsimProxyCheckService. onServiceDisconnected rebinds only while it is
     * true, so the end paths clear it before unbinding.
     */
    private boolean                         serviceBound = false;
    /**
     * parentAddress is set from the NFC data-set extras or from settings on a plain connect.
     * requestConnect and BondNoneTimer call toUpperCase on it, so it must be non-null before
     * either runs.
     */
    private String                          parentAddress = null;
    private String                          proxyAddress = null;
    /**
     * Read from the extras only when the NFC peer is not soft psim, and handed to parentLe before
     * the NFC connect starts.
     */
    private String                          pinCode = null;
    /**
     * Dialog code used by illegalServiceEnd: the connect error while a connection is being set up
     * or re-established, the communication error once connected, and the cancel code, which shows
     * no dialog.
     */
    private int                             stopReason = 0;
    private MainHandler                     mainHandler = null;
    private BluetoothDevice                 parentDevice = null;
    private BluetoothDevice                 proxyDevice = null;
    /**
     * Set by the NFC connect action. The parent's connected callback then stores the parent's
     * address, name and type in settings, and pairing events for a non-soft parent leave the
     * dialogs alone.
     */
    private boolean                         nfcConnect = false;
    /**
     * One-slot buffer for a proxy write that arrives while connecting, before both links are up. A
     * later write overwrites it, and notifyBleConnectCompleteFromMainHandler sends it to the
     * parent and clears it.
     */
    private UUID                            pendingUuid = null;
    private byte[]                          pendingData = null;
    /**
     * Set when a pairing request for one of the peers clears the progress dialog; the matching
     * BOND_BONDED event shows the spinner again and clears the flag.
     */
    private boolean                         bondPending = false;
    /**
     * Set by illegalServiceEnd so that a PsimProxyCheckService connection delivered after the end
     * unbinds and stops again instead of marking the service bound; onDestroy resets it.
     */
    private boolean                         illegalEnd = false;
    /**
     * True after CiChangeTimer switched the parent link to the long connection interval. The next
     * non-LifeCommand proxy write switches back, and both drop callbacks reset the flag.
     */
    private boolean                         ciLongInterval = false;
    /**
     * startTimer calls CheckWakelock(true), and stopTimer or the end of a completed CiChangeTimer
     * or BondNoneTimer run calls CheckWakelock(false), for every id except the two alarm-based
     * LifeCommand ids.
     */
    private Wakelock                        wakelock = null;
    private Notify                          notifier = null;
    
    /**
     * Each java.util.Timer is single-use: startTimer cancels and replaces it, and stopTimer
     * cancels it and sets it to null. A cancelled Timer cannot take new tasks, so each start
     * creates a fresh one.
     */
    private Timer                           bondNoneTimer = null;
    private Timer                           ciChangeTimer = null;
    /**
     * Category passed as the first argument of deviceDataBase.insertDeviceData: the parent is
     * stored under 0 and the proxy under 1.
     */
    public static final int SEARCH_DEVICE_PSIM_PARENT = 0;
    public static final int SEARCH_DEVICE_PSIM_PROXY  = 1;
    
    /**
     * Peer type kept in settings and in the device database. A stored DEVICE_TYPE_PSIM_SOFT makes
     * a plain connect set softPsim before the links are created.
     */
    public static final int DEVICE_TYPE_PSIM_DEVICE    = 0;
    public static final int DEVICE_TYPE_PSIM_SOFT      = 1;
    public static final int DEVICE_TYPE_PSIM_PROXY     = 2;
    
    /**
     * Values of the EXTRA_VALUE_DIALOG extra sent to AlertDialogActivity through stopReason;
     * PSIM_PROXY_DIALOG_ERROR_CANCEL makes showAlertDialog show nothing.
     */
    public static final int PSIM_PROXY_DIALOG_ERROR_CONNECT           = 1;
    public static final int PSIM_PROXY_DIALOG_ERROR_COMMUNICATION     = 2;
    public static final int PSIM_PROXY_DIALOG_ERROR_CANCEL            = 3;
    public static final int PSIM_PROXY_DIALOG_LOCATION                = 4;

    /**
     * SOFT_PSIM, CONNECT_PINCODE and CONNECT_ADDRESS come with the NFC data-set action. TIMEOUT
     * and TIMEOUT_7S carry the timer id through the LifeCommand alarm broadcasts.
     */
    public static final String EXTRA_VALUE_DIALOG = "com.nttdocomo.android.psimproxy.service.extra.value.DIALOG";
    public static final String EXTRA_VALUE_NFC = "com.nttdocomo.android.psimproxy.service.extra.value.NFC";
    public static final String EXTRA_VALUE_SOFT_PSIM = "com.nttdocomo.android.psimproxy.service.extra.value.SOFT_PSIM";
    public static final String EXTRA_VALUE_BLUETOOTH_CONNECT_PINCODE = "com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_PINCODE";
    public static final String EXTRA_VALUE_BLUETOOTH_CONNECT_ADDRESS = "com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_ADDRESS";
    public static final String EXTRA_VALUE_BLUETOOTH_CONNECT_PSIM_ID = "com.nttdocomo.android.psimproxy.service.extra.value.CONNECT_PSIM_ID";
    public static final String EXTRA_VALUE_TIMEOUT = "com.nttdocomo.android.portablesim.service.extra.value.TIMEOUT";
    public static final String EXTRA_VALUE_TIMEOUT_7S = "com.nttdocomo.android.portablesim.service.extra.value.TIMEOUT_7S";

    /**
     * Start actions handled by onStartCommand. The NFC pair must arrive in order:
     * REQUEST_DATA_SET_FROM_NFC stores the address, pin and soft flag that
     * REQUEST_CONNECT_FROM_NFC then uses.
     */
    public static final String ACTION_REQUEST_BLUETOOTH_CONNECT_FROM_NFC = "com.nttdocomo.android.psimproxy.action.REQUEST_CONNECT_FROM_NFC";
    public static final String ACTION_REQUEST_BLUETOOTH_DATA_SET_FROM_NFC = "com.nttdocomo.android.psimproxy.action.REQUEST_DATA_SET_FROM_NFC";
    public static final String ACTION_REQUEST_BLUETOOTH_CONNECT = "com.nttdocomo.android.psimproxy.action.REQUEST_CONNECT";
    public static final String ACTION_REQUEST_BLUETOOTH_DISCONNECT = "com.nttdocomo.android.psimproxy.action.REQUEST_BLUETOOTH_DISCONNECT";
    /**
     * Broadcast actions sent by the send...Broadcast helpers. RSSI_OUT_OF_RANGE and RSSI_WEAK are
     * also accepted as start actions by onStartCommand.
     */
    public static final String ACTION_NOTIFY_CONNECT_COMPLETE = "com.nttdocomo.android.psimproxy.action.NOTIFY_CONNECT_COMPLETE";
    public static final String ACTION_NOTIFY_DISCONNECT_COMPLETE = "com.nttdocomo.android.psimproxy.action.NOTIFY_DISCONNECT_COMPLETE";
    public static final String ACTION_NOTIFY_OUT_OF_RANGE = "com.nttdocomo.android.psimproxy.action.NOTIFY_OUT_OF_RANGE";
    public static final String ACTION_NOTIFY_OUT_OF_RANGE_COMPLETE = "com.nttdocomo.android.psimproxy.action.NOTIFY_OUT_OF_RANGE_COMPLETE";
    public static final String ACTION_NOTIFY_RSSI_OUT_OF_RANGE = "com.nttdocomo.android.portablesim.action.NOTIFY_RSSI_OUT_OF_RANGE";
    public static final String ACTION_NOTIFY_RSSI_WEAK = "com.nttdocomo.android.psimproxy.action.NOTIFY_RSSI_WEAK";
    public static final String ACTION_NOTIFY_RSSI_WEAK_EXTRA = "com.nttdocomo.android.psimproxy.action.NOTIFY_RSSI_WEAK_EXTRA";
    public static final String ACTION_NOTIFY_BATTERY_LEVEL = "com.dorravio.simchanger.action.NOTIFY_BATTERY_LEVEL";
    public static final String ACTION_NOTIFY_SERVICE_ON_DESTROY = "com.nttdocomo.android.psimproxy.action.NOTIFY_SERVICE_ON_DESTROY";


    /** PsimProxyCheckService とのコネクション */
    private final ServiceConnection serviceConnection = new ServiceConnection(){

        // Completes the bind made in onCreate or onServiceDisconnected. If illegalServiceEnd
        // already ran while the bind was pending, it could not unbind because serviceBound was
        // still false, so the connection is dropped here and stopSelf is repeated.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onServiceConnected: start "); }
            if( illegalEnd ) {
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onServiceConnected: Already illegal Ended. will stop self. "); }
                unbindService(serviceConnection);
                stopSelf();
            } else {
                serviceBound = true;
            }
        }

        // Rebinds with BIND_AUTO_CREATE while serviceBound is true; the end paths clear the flag
        // first, so no rebind follows them.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onServiceDisconnected: start "); }
            if(serviceBound == true )
                bindService(new Intent(PsimProxyService.this, PsimProxyCheckService.class),
                        serviceConnection,  BIND_AUTO_CREATE);
          }
    };

    /** psim parent のステータスcallback */
    private final PsimProxyLeCommon.LeStatusCallback parentLeCallback = new PsimProxyLeCommon.LeStatusCallback() {
        // Handles the parent link's events. On connect it records the device and starts the proxy;
        // on a drop it escalates to an error, follows a requested disconnect, or begins the
        // out-of-range reconnect; received data goes to the proxy only while both links are up.
        @Override
        public void onLeStatusCallback(int status, UUID uuid, byte[] data) {
            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent."); }
            switch (status) {
            case PsimProxyLeCommon.LE_STATUS_CONNECTED:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent LE_STATUS_CONNECTED"); }
                // Only for an NFC-started connect that is not a reconnect: the bonded parent's
                // address, name and soft or device type are saved, so a later plain connect can
                // read them from settings.
                if( nfcConnect == true   && !stateManager.isState(StateManager.State.SERVICE_HUB_OUT_OF_RANGE) ) {
                    BluetoothDevice bd = null;
                    if ( parentLe != null ) {
                        bd = parentLe.getBluetoothDevice();
                    }
                    if ( bd != null ) {
                        settings.setPsimParentAddress( bd.getAddress() );
                        settings.setPsimParentDeviceName( bd.getName() );
                    }
                    if (softPsim) {
                        settings.setPsimDeviceType(DEVICE_TYPE_PSIM_SOFT);
                    } else {
                        settings.setPsimDeviceType(DEVICE_TYPE_PSIM_DEVICE);
                    }
                }
                // Sets the mask to parent-only, whatever its previous value, before the proxy is
                // started.
                setConnectionState(1);
                deviceDataBase.checkHelper( context );
                if (!softPsim) {
                    deviceDataBase.insertDeviceData(PsimProxyService.SEARCH_DEVICE_PSIM_PARENT, PsimProxyService.DEVICE_TYPE_PSIM_DEVICE, settings.getPsimParentAddress());
                } else {
                    deviceDataBase.insertDeviceData(PsimProxyService.SEARCH_DEVICE_PSIM_PARENT, PsimProxyService.DEVICE_TYPE_PSIM_SOFT, settings.getPsimParentAddress());
                }
                // Opens the proxy next, with reconnect true when this connect came from
                // BondNoneTimer and false on a first connect. In any other state the proxy is not
                // started.
                if (stateManager.isState(StateManager.State.SERVICE_HUB_OUT_OF_RANGE)) {
                    requestConnectPsimProxy(proxyAddress, true);
                } else if (stateManager.isState(StateManager.State.SERVICE_HUB_CONNECTING)) {
                    requestConnectPsimProxy(proxyAddress, false);
                }
                break;
            case PsimProxyLeCommon.LE_STATUS_DISCONNECTED:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent LE_STATUS_DISCONNECTED"); }
                // A drop on either link resets the interval flag, cancels the CI timer and removes
                // a pending connect-complete message. A drop within the 2000 ms after the proxy
                // connected therefore stops the connection from being reported.
                ciLongInterval = false;
                stopTimer(TimerType.CI_CHANGE);
                mainHandler.removeMessages(PsimProxyService.MessageId.MESSAGE_CONNECT_COMPLETE_BLE);
                // A drop while still connecting is a failed connect. The requested flag makes the
                // chain end in MESSAGE_FINISH and then illegalServiceEnd, because the state is now
                // the error state.
                if (stateManager.isState(StateManager.State.SERVICE_HUB_CONNECTING)) {
                    if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                        systemView.requestClearProgressDialog();
                        systemView.requestShowDisconnectDialog();
                        disconnectRequested = true;
                    }
                } else if (disconnectRequested == false) {
                    startTimer(TimerType.BOND_NONE);
                    if (stateManager.isState(StateManager.State.SERVICE_HUB_OUT_OF_RANGE)) {
                        if (connectionState == 1) {
                            proxyLe.disconnect(disconnectRequested);
                        }
                    } else {
                        if (stateManager.set(StateManager.State.SERVICE_HUB_DISCONNECTING)) {
                            systemView.requestShowDisconnectDialog();
                        }
                    }
                }
                // Hands over to the shared chain as device 1. For example, with mask 3 and an
                // unrequested drop, the mask becomes 2 and the proxy is disconnected with
                // requested false.
                setNextActionNotifyDisconnected(1, disconnectRequested);
                break;
            case PsimProxyLeCommon.LE_STATUS_RECV_DATA:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent LE_STATUS_RECV_DATA start uuid: " + uuid.toString()); }
                // The battery level is the first byte taken as a signed value; it is stored and
                // broadcast, never forwarded.
                if (uuid.toString().equals(BleUuid.STR_UUID_BATTERY_LEVEL)) {
                    byte batteryLevel = data[0];
                    if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.battery_level: " + batteryLevel); }
                    settings.setDeltaBatteryLevel(batteryLevel);
                    sendBatteryLevelBroadcast();
                    break;
                } else if (uuid.toString().equals(BleUuid.STR_UUID_REPORT_STATUS)) {
                    ReportStatus reportStatus = getReportStatusCode(data);
                    switch (reportStatus) {
                    case PSIM_PROXY_DISCONNCET_REQUEST:
                        if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent PSIM_PROXY_DISCONNCET_REQUEST"); }
                        systemView.requestShowDisconnectDialog();
                        disconnectRequested = true;
                        proxyLe.disconnect(disconnectRequested);
                        return;
                    default:
                        break;
                    }
                } else if (uuid.toString().equals(BleUuid.STR_UUID_TX_CHARACTERISTIC)) {
                    // psim proxy へは転送しない
                    break;
                }
                // Everything else is relayed to the proxy unchanged, and only while both links are
                // up; writes that arrive earlier are dropped. A failed write takes the same path
                // as a write error.
                if (connectionState == 3) {
                    boolean result = proxyLe.writeReq(uuid, data);
                    if ( result == false ) {
                        DcmLog.error("psimproxy.service", "PsimProxyService.onLeStatusCallback: BLE write failure to psim proxy. " + result );
                        if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                            systemView.requestShowDisconnectDialog();
                            disconnectRequested = true;
                            if (proxyLe.disconnect(disconnectRequested) == false) {
                                disconnectRequested = false;
                                proxyLe.disconnect(disconnectRequested);
                            }
                        }
                    }
                }
                break;
            // A connect failure is acted on only while connecting or reconnecting out of range.
            // The error path disconnects the parent, and its drop callback then finishes the
            // service.
            case PsimProxyLeCommon.LE_STATUS_ERR_CONNECT:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent LE_STATUS_ERR_CONNECT"); }
                if (stateManager.isState(StateManager.State.SERVICE_HUB_CONNECTING) || stateManager.isState(StateManager.State.SERVICE_HUB_OUT_OF_RANGE)) {
                    if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                        systemView.requestShowDisconnectDialog();
                        disconnectRequested = true;
                        if (parentLe.disconnect(disconnectRequested) == false) {
                            disconnectRequested = false;
                            parentLe.disconnect(disconnectRequested);
                        }
                    }
                }
                break;
            // An error while disconnecting ends the service at once, without waiting for the other
            // link.
            case PsimProxyLeCommon.LE_STATUS_ERR_DISCONNECT:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent LE_STATUS_ERR_DISCONNECT"); }
                illegalServiceEnd();
                break;
            // Write and notify errors on either link share one path: the error state, then a
            // requested disconnect of the proxy, repeated with false if the first call returns
            // false.
            case PsimProxyLeCommon.LE_STATUS_ERR_WRITE:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent LE_STATUS_ERR_WRITE"); }
                if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                    systemView.requestShowDisconnectDialog();
                    disconnectRequested = true;
                    if (proxyLe.disconnect(disconnectRequested) == false) {
                        disconnectRequested = false;
                        proxyLe.disconnect(disconnectRequested);
                    }
                }
                break;
            case PsimProxyLeCommon.LE_STATUS_ERR_NOTIFY:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim parent LE_STATUS_ERR_NOTIFY"); }
                if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                    systemView.requestShowDisconnectDialog();
                    disconnectRequested = true;
                    if (proxyLe.disconnect(disconnectRequested) == false) {
                        disconnectRequested = false;
                        proxyLe.disconnect(disconnectRequested);
                    }
                }
                break;
            }
        }
    };

    /** psim proxy のステータスcallback */
    private final PsimProxyLeCommon.LeStatusCallback proxyLeCallback = new PsimProxyLeCommon.LeStatusCallback() {
        // Handles the proxy link's events. It completes the connection, relays proxy data to the
        // parent with LifeCommand and connection-interval handling, and buffers one write while
        // the connection is still being set up.
        @Override
        public void onLeStatusCallback(int status, UUID uuid, byte[] data) {
            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy."); }
            switch (status) {
            case PsimProxyLeCommon.LE_STATUS_CONNECTED:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy LE_STATUS_CONNECTED"); }
                // The proxy counts as connected only when the parent bit is already set.
                // Completion is deferred by 2000 ms through MESSAGE_CONNECT_COMPLETE_BLE, and
                // either drop callback can still cancel it.
                if (connectionState == 1) {
                    setConnectionState(3);
                    mainHandler.sendEmptyMessageDelayed(PsimProxyService.MessageId.MESSAGE_CONNECT_COMPLETE_BLE, 2000);
                } else if (connectionState != 3) {
                    systemView.requestShowDisconnectDialog();
                    if (stateManager.isState(StateManager.State.SERVICE_HUB_OUT_OF_RANGE)) {
                        disconnectRequested = false;
                    } else {
                        disconnectRequested = true;
                    }
                    proxyLe.disconnect(disconnectRequested);
                }
                break;
            case PsimProxyLeCommon.LE_STATUS_DISCONNECTED:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy LE_STATUS_DISCONNECTED"); }
                ciLongInterval = false;
                stopTimer(TimerType.CI_CHANGE);
                mainHandler.removeMessages(PsimProxyService.MessageId.MESSAGE_CONNECT_COMPLETE_BLE);
                // Same failed-connect handling as the parent's drop. An unrequested drop outside
                // out-of-range arms the reconnect timer; out of range the timer is not rearmed
                // here.
                if (stateManager.isState(StateManager.State.SERVICE_HUB_CONNECTING)) {
                    if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                        systemView.requestClearProgressDialog();
                        systemView.requestShowDisconnectDialog();
                        disconnectRequested = true;
                    }
                } else if (disconnectRequested == false && !stateManager.isState(StateManager.State.SERVICE_HUB_OUT_OF_RANGE)) {
                    startTimer(TimerType.BOND_NONE);
                    if (stateManager.set(StateManager.State.SERVICE_HUB_DISCONNECTING)) {
                        systemView.requestShowDisconnectDialog();
                    }
                }
                // Device 2: with mask 3 the mask becomes 1 and the parent is disconnected; with
                // mask 2 it becomes 0.
                setNextActionNotifyDisconnected(2, disconnectRequested);
                break;
            case PsimProxyLeCommon.LE_STATUS_RECV_DATA:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy LE_STATUS_RECV_DATA start uuid: " + uuid.toString()); }
                // Relaying needs both links. Before that, a write is buffered only while
                // connecting and is otherwise dropped.
                if (connectionState == 3) {
                    boolean ccdUuid           = false;
                    boolean resultLifeCommand = false;

                    // A LifeCommand is a 6-byte write to the command APDU characteristic with
                    // fixed values in bytes 1 to 3. Java bytes are signed, which is why those
                    // values appear as negative literals. A byte 5 of 1 is rewritten to 0 in the
                    // same array before it is forwarded.
                    if ( uuid.toString().equals(BleUuid.STR_UUID_COMMAND_APDU) ) {
                        ccdUuid = true;
                        // LifeCommand 判定
                        if (data != null && data.length == 6 && data[1] == -128 && data[2] == -14 && data[3] == 0) {
                            if (data[5] == 1) {
                                data[5] = 0;
                            }
                            resultLifeCommand = true;
                        }
                    }
                    // The first LifeCommand after a connect ends the connect wake-lock period and
                    // takes the 3 s partial wake lock instead. With the screen off it also arms
                    // the 27 s and 7 s alarms, which take the wake lock again when they fire; any
                    // other write cancels both alarms.
                    if( resultLifeCommand == true ) {
                        if ( connectWakeLockPending == true) {
                            stopTimer(TimerType.CONNECT_WAKELOCK);
                            connectWakeLockPending = false;
                            lifeCommandWakeLock.acquire(TIMEOUT_WAKELOCK_EXECUTE);
                        }
                        if ( !powerManager.isInteractive() ){
                            startTimer(TimerType.LIFECOMMAND_WAKELOCK);
                            startTimer(TimerType.LIFECOMMAND_WAKELOCK_7S);
                        }
                    } else {
                        stopTimer(TimerType.LIFECOMMAND_WAKELOCK);
                        stopTimer(TimerType.LIFECOMMAND_WAKELOCK_7S);
                    }
                    // Interval handling is skipped for LifeCommands. A write while the long
                    // interval is set asks the parent link for the short one and rearms the 10 s
                    // CI timer; a command APDU write on the short interval rearms the timer; any
                    // other write cancels it. The long interval is requested 10 s after the latest
                    // rearm.
                    if( resultLifeCommand == false && ciLongInterval == false ) {
                        stopTimer(TimerType.CI_CHANGE);
                    }
                    if( resultLifeCommand == false && ciLongInterval == true ) {
                        if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: Change CI to short time"); }
                        if( parentLe.writeConnectionInterval( 0 ) == true ) {
                            ciLongInterval = false;
                        } else {
                            DcmLog.error("psimproxy.service", "PsimProxyService.onLeStatusCallback: Not change CI.");
                        }
                        startTimer(TimerType.CI_CHANGE);
                    } else if( ccdUuid == true && resultLifeCommand == false && ciLongInterval == false ) {
                        startTimer(TimerType.CI_CHANGE);
                    }

                    // Forwarded after the LifeCommand rewrite; a failed write takes the shared
                    // error path.
                    boolean result = parentLe.writeReq(uuid, data);
                    if ( result == false ) {
                        DcmLog.error("psimproxy.service", "PsimProxyService.onLeStatusCallback: BLE write failure to psim parent. " + result );
                        if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                            systemView.requestShowDisconnectDialog();
                            disconnectRequested = true;
                            if (proxyLe.disconnect(disconnectRequested) == false) {
                                disconnectRequested = false;
                                proxyLe.disconnect(disconnectRequested);
                            }
                        }
                    }
                } else if (stateManager.isState(StateManager.State.SERVICE_HUB_CONNECTING)) {
                    pendingUuid = uuid;
                    pendingData = data;
                }
                break;
            // A proxy connect failure disconnects the parent, retrying with false if the first
            // call returns false; the parent's drop callback then runs the finish chain.
            case PsimProxyLeCommon.LE_STATUS_ERR_CONNECT:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy LE_STATUS_ERR_CONNECT"); }
                if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                    systemView.requestShowDisconnectDialog();
                    disconnectRequested = true;
                    if (parentLe.disconnect(disconnectRequested) == false) {
                        disconnectRequested = false;
                        parentLe.disconnect(disconnectRequested);
                    }
                }
                break;
            // Unlike the parent's case, this error does not end the service directly: it marks a
            // requested disconnect and lets the chain close the parent if its bit is set.
            case PsimProxyLeCommon.LE_STATUS_ERR_DISCONNECT:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy LE_STATUS_ERR_DISCONNECT"); }
                stateManager.set(StateManager.State.SERVICE_HUB_ERROR);
                disconnectRequested = true;
                setNextActionNotifyDisconnected(2, disconnectRequested);
                break;
            case PsimProxyLeCommon.LE_STATUS_ERR_WRITE:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy LE_STATUS_ERR_WRITE"); }
                if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                    systemView.requestShowDisconnectDialog();
                    disconnectRequested = true;
                    if (proxyLe.disconnect(disconnectRequested) == false) {
                        disconnectRequested = false;
                        proxyLe.disconnect(disconnectRequested);
                    }
                }
                break;
            case PsimProxyLeCommon.LE_STATUS_ERR_NOTIFY:
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onLeStatusCallback: psim proxy LE_STATUS_ERR_NOTIFY"); }
                if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                    systemView.requestShowDisconnectDialog();
                    disconnectRequested = true;
                    if (proxyLe.disconnect(disconnectRequested) == false) {
                        disconnectRequested = false;
                        proxyLe.disconnect(disconnectRequested);
                    }
                }
                break;
            }
        }
    };

    /** 接続完了通知 */
    private void sendConnectCompleteBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFY_CONNECT_COMPLETE);
        sendBroadcast(intent);
        // Starts the connect wake-lock period. CONNECT_WAKELOCK schedules nothing itself; its
        // startTimer CheckWakelock(true) call stays open until the first LifeCommand or onDestroy
        // calls stopTimer for it.
        startTimer(TimerType.CONNECT_WAKELOCK);
        connectWakeLockPending = true;
    }

    /** 切断完了通知 */
    private void sendDisconnectCompleteBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFY_DISCONNECT_COMPLETE);
        sendBroadcast(intent);
    }

    /** out of range通知 */
    private void sendOutOfRangeBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFY_OUT_OF_RANGE);
        sendBroadcast(intent);
    }

    private void sendOutOfRangeCompleteBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFY_OUT_OF_RANGE_COMPLETE);
        sendBroadcast(intent);
    }

    /**
     * Carries no data; receivers read the level that the parent callback stored in settings just
     * before calling this.
     */
    private void sendBatteryLevelBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFY_BATTERY_LEVEL);
        sendBroadcast(intent);
    }

    /**
     * Sent as the last step of onDestroy.
     */
    private void sendServiceOnDestroyBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFY_SERVICE_ON_DESTROY);
        sendBroadcast(intent);
    }


    /** 失敗ダイアログ表示 */
    private void showAlertDialog(int dialog) {
        // The cancel code shows nothing. Any other code starts AlertDialogActivity with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
        // service context.
        if( dialog != PSIM_PROXY_DIALOG_ERROR_CANCEL ) {
            Intent intent = new Intent(this, AlertDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_VALUE_DIALOG, dialog);
            startActivity(intent);
        }
    }

    
    /**
     * ブロードキャストレシーバ
     * Bluetooth Bondingによる自動切断処理用
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Registered without a handler, so it runs on the main thread. It dispatches on the
        // action: pairing and bond changes for either peer, the adapter turning off, ACL connects,
        // the two LifeCommand alarm broadcasts, screen-on and SIM state.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.onReceive: start"); }
            if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_PAIRING_REQUEST"); }
                // The peer devices are fetched from the links the first time they are needed and
                // kept until onDestroy, so later events match against the devices first seen.
                if (proxyLe != null && proxyDevice == null) {
                    proxyDevice = proxyLe.getBluetoothDevice();
                }
                if (parentLe != null && parentDevice == null) {
                    parentDevice = parentLe.getBluetoothDevice();
                }
                BluetoothDevice tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A pairing prompt for a peer hides the progress dialog, and bondPending records
                // that the spinner must come back. For an NFC connect to a non-soft parent, which
                // got the pin through setPincode, the parent's prompt leaves the dialog alone.
                if (proxyDevice != null && proxyDevice.getAddress().equals(tmpDevice.getAddress())) {
                    systemView.requestClearProgressDialog();
                    bondPending = true;
                }
                if (parentDevice != null && parentDevice.getAddress().equals(tmpDevice.getAddress())) {
                    if (nfcConnect && !softPsim) {
                        // nop
                    } else {
                        systemView.requestClearProgressDialog();
                        bondPending = true;
                    }
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_BOND_STATE_CHANGED"); }
                if (proxyLe != null && proxyDevice == null) {
                    proxyDevice = proxyLe.getBluetoothDevice();
                }
                if (parentLe != null && parentDevice == null) {
                    parentDevice = parentLe.getBluetoothDevice();
                }
                BluetoothDevice tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A finished bond restores the spinner only at the matching stage: mask 1 for the
                // proxy and mask 0 for the parent. Losing the proxy bond while connecting is a
                // failed connect; at any other time it starts a deliberate teardown with the
                // parent link and cancels the reconnect timer.
                if (proxyDevice != null && proxyDevice.getAddress().equals(tmpDevice.getAddress())) {
                    if ( tmpDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        if ((connectionState == 1) && (bondPending == true)) {
                            systemView.requestShowConnectDialogSpinner();
                            bondPending = false;
                        }
                    } else if ( tmpDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        if (stateManager.isState(StateManager.State.SERVICE_HUB_CONNECTING)) {
                            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: connect cancel."); }
                            if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                                systemView.requestShowDisconnectDialog();
                                disconnectRequested = true;
                                parentLe.disconnect(disconnectRequested);
                            }
                        } else {
                            stopTimer(TimerType.BOND_NONE);
                            if (stateManager.set(StateManager.State.SERVICE_HUB_DISCONNECTING)) {
                                systemView.requestShowDisconnectDialog();
                            }
                            disconnectRequested = true;
                            parentLe.disconnect(disconnectRequested);
                        }
                    }
                }
                if (parentDevice != null && parentDevice.getAddress().equals(tmpDevice.getAddress())) {
                    if ( tmpDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        if (nfcConnect && !softPsim) {
                            // nop
                        } else {
                            if ((connectionState == 0) && (bondPending == true)) {
                                systemView.requestShowConnectDialogSpinner();
                                bondPending = false;
                            }
                        }
                    } else if ( tmpDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        // Losing the parent bond while connecting is treated as a cancel,
                        // delivered 500 ms later through MESSAGE_CANCEL_CONNECT to requestCancel.
                        // At any other time the teardown starts with the proxy link.
                        if (stateManager.isState(StateManager.State.SERVICE_HUB_CONNECTING)) {
                            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: connect cancel."); }
                            mainHandler.sendEmptyMessageDelayed(PsimProxyService.MessageId.MESSAGE_CANCEL_CONNECT, 500);
                        } else {
                            stopTimer(TimerType.BOND_NONE);
                            if (stateManager.set(StateManager.State.SERVICE_HUB_DISCONNECTING)) {
                                systemView.requestShowDisconnectDialog();
                            }
                            disconnectRequested = true;
                            proxyLe.disconnect(disconnectRequested);
                        }
                    }
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_STATE_CHANGED"); }
                // When the adapter turns off, both links are released rather than disconnected and
                // the mask is cleared. The error state set here makes the MESSAGE_FINISH that
                // follows in 2000 ms end through illegalServiceEnd.
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_STATE_CHANGED BluetoothAdapter.STATE_TURNING_OFF"); }
                    stateManager.set(StateManager.State.SERVICE_HUB_ERROR);
                    if (parentLe != null) {
                        parentLe.release(true);
                        parentLe = null;
                    }
                    if (proxyLe != null) {
                        proxyLe.release(true);
                        proxyLe = null;
                    }
                    if (connectionState != 0) {
                        systemView.requestShowDisconnectDialog();
                        setConnectionState(0);
                    }
                    // Removing before sending leaves at most one pending MESSAGE_FINISH.
                    mainHandler.removeMessages(PsimProxyService.MessageId.MESSAGE_FINISH);
                    mainHandler.sendEmptyMessageDelayed(PsimProxyService.MessageId.MESSAGE_FINISH, 2000);
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_ACL_CONNECTED"); }
                if (proxyLe != null && proxyDevice == null) {
                    proxyDevice = proxyLe.getBluetoothDevice();
                }
                if (parentLe != null && parentDevice == null) {
                    parentDevice = parentLe.getBluetoothDevice();
                }
            } else if (intent.getAction().equals("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT")) {
                // The alarm broadcast carries the timer id, which is routed through mainHandler to
                // doTimeOutFromMainHandler, and only LIFECOMMAND_WAKELOCK is acted on there. A
                // missing extra yields 0, which matches no timer.
                int id = intent.getIntExtra(EXTRA_VALUE_TIMEOUT, 0);
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_NOTIFY_TIMEOUT id: " + id); }
                Message msg = new Message();
                msg.what = PsimProxyService.MessageId.MESSAGE_LIFECOMMAND_WAKELOCK_TIMEOUT;
                msg.arg1 = id;
                mainHandler.sendMessage(msg);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Screen-on cancels both LifeCommand alarms; the proxy data path arms them only
                // while the device is not interactive.
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_SCREEN_ON"); }
                stopTimer(TimerType.LIFECOMMAND_WAKELOCK);
                stopTimer(TimerType.LIFECOMMAND_WAKELOCK_7S);
            } else if (intent.getAction().equals("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT_7S")) {
                int id = intent.getIntExtra(EXTRA_VALUE_TIMEOUT_7S, 0);
                if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: ACTION_NOTIFY_TIMEOUT id: " + id); }
                Message msg = new Message();
                msg.what = PsimProxyService.MessageId.MESSAGE_LIFECOMMAND_WAKELOCK_7S_TIMEOUT;
                msg.arg1 = id;
                mainHandler.sendMessage(msg);
            } else if (intent.getAction().equals(SIM_STATE_CHANGED)) {
                // Reads the string extra "ss"; only CARD_IO_ERROR calls notifier.invalid(true),
                // and every other state is ignored.
                String state = intent.getExtras().getString("ss");
                if( debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onReceive: SIM_STATE_CHANGED state = " + state);}
                if("CARD_IO_ERROR".equals(state)) {
                    notifier.invalid(true);
                }
            }
            if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.onReceive: end"); }
        }
    };

    /**
     * Prepares everything the callbacks and start commands use; Android runs it before the first
     * onStartCommand. connectionState is read back from settings here, so after a process kill the
     * persisted mask still shows whether links were up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings( PsimProxyService.this );
        deviceDataBase = new DeviceDataBase( PsimProxyService.this );
        if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onCreate:"); }
        mainThread = Thread.currentThread();
        // Replaces the default handler for every thread of the process, which it passes each
        // exception on to. It is restored in onDestroy.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        systemView = new SystemView(this);
        parentLe = null;
        proxyLe = null;
        mainHandler = new MainHandler(this);

        // The flag prevents a second registration; onDestroy unregisters the receiver and clears
        // it.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT");
            filter.addAction("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT_7S");
            filter.addAction(SIM_STATE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(ACTION_NOTIFY_RSSI_OUT_OF_RANGE);
            filter.addAction(ACTION_NOTIFY_RSSI_WEAK);
            registerReceiver(broadcastReceiver, filter);
            receiverRegistered = true;
        }
        
        notifier = new Notify(this);

        context = getApplicationContext();
        wakelock = new Wakelock( "PsimProxyService", context );
        connectionState = settings.getHubConnectionState();
        // Binds to PsimProxyCheckService for the service's lifetime; serviceBound is set when the
        // connection arrives, not here.
        bindService(new Intent(this, PsimProxyCheckService.class),
                serviceConnection,  BIND_AUTO_CREATE);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        powerManager = (PowerManager)context.getSystemService(POWER_SERVICE);
        // A partial wake lock that this class acquires only with TIMEOUT_WAKELOCK_EXECUTE, so each
        // hold ends after 3 s without an explicit release.
        lifeCommandWakeLock  = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "LIFECOMMAND" );
    }

    /**
     * Reverses onCreate: drops every handler message, clears the persisted mask and the
     * out-of-range flag, releases the dialogs, both links, settings, notifier and database, stops
     * every timer and sets the fields to null before the final broadcast.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onDestroy:"); }

        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        removeAllMessageFromMainHandler();
        // Must run before settings is released below, because setConnectionState writes the mask
        // to settings.
        if (connectionState != 0) {
            setConnectionState(0);
        }
        settings.setOutOfRange(false);

        if (systemView != null) {
            systemView.requestClearProgressDialog();
            systemView.release();
            systemView = null;
        }

        if (parentLe != null) {
            parentLe.release(false);
            parentLe = null;
        }

        if (proxyLe != null) {
            proxyLe.release(false);
            proxyLe = null;
        }

        if (settings != null) {
            settings.release();
            settings = null;
        }
        
        if (notifier != null) {
            notifier.release();
            notifier = null;
        }

        if(deviceDataBase != null) {
            deviceDataBase.release();
            deviceDataBase = null;
        }
        
        // Timers are stopped before context, alarmManager and wakelock are set to null, because
        // stopTimer needs context and alarmManager to cancel the alarms and wakelock for
        // CheckWakelock.
        stopTimer(TimerType.BOND_NONE);
        stopTimer(TimerType.CI_CHANGE);
        stopTimer(TimerType.LIFECOMMAND_WAKELOCK);
        stopTimer(TimerType.LIFECOMMAND_WAKELOCK_7S);
        stopTimer(TimerType.CONNECT_WAKELOCK);
        connectWakeLockPending = false;
        powerManager = null;
        alarmManager = null;
        lifeCommandWakeLock = null;
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
        serviceBound = false;
        illegalEnd = false;
        mainThread = null;
        parentAddress = null;
        stateManager = null;
        context = null;
        parentDevice = null;
        proxyDevice = null;
        sendServiceOnDestroyBroadcast();
    }

    /**
     * Every start returns START_STICKY except the null-intent restart, which returns
     * START_NOT_STICKY after scheduling the end. Requests are matched on the intent action, and an
     * unknown action unbinds and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int ret = START_STICKY;
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.onStartCommand: start"); }
        // A sticky restart after the process was killed delivers a null intent; recovery then
        // relies on the connectionState read back from settings in onCreate.
        if (intent == null) {
            DcmLog.error("psimproxy.service", "PsimProxyService.onStartCommand: intent null");
            initFromForcedTermination();
            ret = START_NOT_STICKY;
            return ret;
        } else if (ACTION_REQUEST_BLUETOOTH_CONNECT_FROM_NFC.equals(intent.getAction())) {
            DcmLog.info("psimproxy.service", "PsimProxyService.onStartCommand: BLUETOOTH_CONNECT_FROM_NFC");
            // Needs a prior REQUEST_DATA_SET_FROM_NFC, since parentAddress, pinCode and softPsim
            // come from it. Both links get true as their last constructor argument, unlike a plain
            // connect. A request while a link is up or the state is not idle only logs.
            if (connectionState == 0 && stateManager.isState(StateManager.State.SERVICE_IDLE)) {
                // psim parent接続
                parentLe = new PsimProxyLeCommon( PsimProxyService.this, parentLeCallback, false, softPsim, true);
                parentLe.setPincode(pinCode);
                // psim proxy接続
                proxyAddress = settings.getPsimProxyAddress();
                proxyLe = new PsimProxyLeCommon( PsimProxyService.this, proxyLeCallback, true, softPsim, true );
                nfcConnect = true;
                requestConnect(parentAddress);
            } else {
                DcmLog.error("psimproxy.service", "PsimProxyService.onStartCommand: Already connected.");
                return ret;
            }
        } else if (ACTION_REQUEST_BLUETOOTH_DATA_SET_FROM_NFC.equals(intent.getAction())) {
            DcmLog.info("psimproxy.service", "PsimProxyService.onStartCommand: REQUEST_DATA_SET_FROM_NFC");
            // Only stores values; no connection starts until REQUEST_CONNECT_FROM_NFC arrives.
            // When softPsim is true, pinCode keeps its previous value.
            softPsim = intent.getExtras().getBoolean(EXTRA_VALUE_SOFT_PSIM, false);
            if (softPsim == false) {
                pinCode = intent.getExtras().getString(EXTRA_VALUE_BLUETOOTH_CONNECT_PINCODE);
            }
            parentAddress = intent.getExtras().getString(EXTRA_VALUE_BLUETOOTH_CONNECT_ADDRESS);
        } else if (ACTION_REQUEST_BLUETOOTH_CONNECT.equals(intent.getAction())) {
            DcmLog.info("psimproxy.service", "PsimProxyService.onStartCommand: REQUEST_BLUETOOTH_CONNECT");
            // A plain connect reads the parent and proxy addresses and the device type from
            // settings, which the parent callback fills after an NFC connect.
            if (connectionState == 0) {
                if (settings.getPsimDeviceType() == DEVICE_TYPE_PSIM_SOFT) {
                    softPsim = true;
                }
                // psim parent接続
                parentLe = new PsimProxyLeCommon( PsimProxyService.this, parentLeCallback, false, softPsim, false );
                parentAddress = settings.getPsimParentAddress();
                // psim proxy接続
                proxyAddress = settings.getPsimProxyAddress();
                proxyLe = new PsimProxyLeCommon( PsimProxyService.this, proxyLeCallback, true, softPsim, false );
                requestConnect(parentAddress);
            } else {
                DcmLog.error("psimproxy.service", "PsimProxyService.onStartCommand: Already connected.");
                return ret;
            }
        } else if (ACTION_REQUEST_BLUETOOTH_DISCONNECT.equals(intent.getAction())) {
            DcmLog.info("psimproxy.service", "PsimProxyService.onStartCommand: REQUEST_BLUETOOTH_DISCONNECT");
            // The disconnect runs 500 ms later through MESSAGE_DISCONNECT, which calls
            // requestUserDisconnect.
            mainHandler.sendEmptyMessageDelayed(MessageId.MESSAGE_DISCONNECT, 500);
        } else if (ACTION_NOTIFY_RSSI_OUT_OF_RANGE.equals(intent.getAction())) {
            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onStartCommand: ACTION_NOTIFY_RSSI_OUT_OF_RANGE"); }
            // Treated like a user disconnect, but without the 500 ms delay.
            requestUserDisconnect();
        } else if (ACTION_NOTIFY_RSSI_WEAK.equals(intent.getAction())) {
            // nop
        } else {
            DcmLog.warning("psimproxy.service", "PsimProxyService.onStartCommand: invlaid start command action:" + intent.getAction());
            if (serviceBound) {
                serviceBound = false;
                unbindService(serviceConnection);
            }
            stopSelf();
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.onStartCommand: end"); }
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onBind:" + intent.getPackage()); }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.onUnbind:" + intent.getPackage()); }
        serviceBound = false;
        return false;
    }

    /** Bluetooth接続開始 ProgressDialog表示→psim parent接続開始 */
    public void requestConnect(final String address) {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.requestConnect: start address=" + address); }
        if ( stateManager.set(StateManager.State.SERVICE_HUB_CONNECTING) == true ) {
            systemView.requestShowConnectDialogSpinner();
            stopReason = PSIM_PROXY_DIALOG_ERROR_CONNECT;
            // psim parent接続開始
            if ( parentLe.connect(address.toUpperCase(), false) == false) {
                DcmLog.error("psimproxy.service", "PsimProxyService.requestConnect: connect faild.");
                illegalServiceEnd();
            }
        } else {
            DcmLog.warning("psimproxy.service", "PsimProxyService.requestConnect: faild.");
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.requestConnect: end"); }
    }

    /** psim proxy接続開始 */
    public void requestConnectPsimProxy(final String address, boolean reconnect) {
        boolean result;
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.requestConnectPsimProxy: start"); }
        result = proxyLe.connect(address.toUpperCase(), reconnect);
        if ( result == false) {
            DcmLog.error("psimproxy.service", "PsimProxyService.requestConnectPsimProxy: connect faild.");
            if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                systemView.requestClearProgressDialog();
                systemView.requestShowDisconnectDialog();
                disconnectRequested = true;
                result = parentLe.disconnect(disconnectRequested);
                if ( result == false ) {
                    disconnectRequested = false;
                    parentLe.disconnect(disconnectRequested);
                }
            }
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.requestConnectPsimProxy: end"); }
    }

    /** ユーザー要求による切断 */
    public void requestUserDisconnect() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.requestUserDisconnect: start"); }
        if (stateManager.set(StateManager.State.SERVICE_HUB_DISCONNECTING)) {
            systemView.requestShowDisconnectDialog();
            disconnectRequested = true;
            if (settings.getOutOfRange() == true) {
                switch (connectionState) {
                case 0:
                case 2:
                    parentLe.disconnect(disconnectRequested);
                    break;
                case 1:
                case 3:
                    proxyLe.disconnect(disconnectRequested);
                    break;
                default:
                    break;
                }
            } else {
                proxyLe.disconnect(disconnectRequested);
            }
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.requestUserDisconnect: end"); }
    }

    /** 接続中断遷移 */
    public void requestCancel() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.requestCancel: start"); }
        if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
            systemView.requestShowDisconnectDialog();
            disconnectRequested = true;
            setNextActionNotifyDisconnected(1, disconnectRequested);
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.requestCancel: end"); }
    }

    /**
     * 切断完了通知
     * device: 1 = psim parent, 2 = psim proxy
     */
    private synchronized void setNextActionNotifyDisconnected(int device, boolean requested) {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.setNextActionNotifyDisconnected: start"); }
        // This default is kept only when the parent drops with the proxy bit set (mask 2 or 3);
        // every other branch assigns its own action.
        int nextAction = MessageId.LINK_DISCONNECT_PROXY;
        // 接続状態を更新し、もう一方の切断かサービス終了かを決める
        if( device == 1 ) {
            switch(connectionState) {
            case 0:
            case 1:
                setConnectionState(0);
                if( requested == true ) {
                    nextAction = MessageId.LINK_DISCONNECTED_ALL;
                }else{
                    nextAction = MessageId.LINK_NO_ACTION;
                }
                break;
            case 2:
            case 3:
                setConnectionState(2);
                break;
            default:
                nextAction = MessageId.LINK_NO_ACTION;
                break;
            }
        } else if( device == 2 ) {
            switch(connectionState) {
            case 0:
            case 2:
                setConnectionState(0);
                if( requested == true ) {
                    nextAction = MessageId.LINK_DISCONNECTED_ALL;
                }else{
                    nextAction = MessageId.LINK_NO_ACTION;
                }
                break;
            case 1:
            case 3:
                setConnectionState(1);
                nextAction = MessageId.LINK_DISCONNECT_PARENT;
                break;
            default:
                nextAction = MessageId.LINK_NO_ACTION;
                break;
            }
        } else {
            nextAction = MessageId.LINK_NO_ACTION;
        }

        // The follow-up disconnect inherits the requested flag, so a deliberate teardown stays
        // deliberate on the second link. A null link, as after the adapter turned off, is skipped.
        if( nextAction == MessageId.LINK_DISCONNECT_PARENT ) {
            if( parentLe != null ) {
                parentLe.disconnect(requested);
            }
        } else if( nextAction == MessageId.LINK_DISCONNECT_PROXY ) {
            if(proxyLe != null) {
                proxyLe.disconnect(requested);
            }
        } else if(nextAction == MessageId.LINK_DISCONNECTED_ALL ) {
            mainHandler.removeMessages(MessageId.MESSAGE_FINISH);
            mainHandler.sendEmptyMessageDelayed(MessageId.MESSAGE_FINISH, 2000);
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.setNextActionNotifyDisconnected: end"); }
    }

    /** 強制終了からの復旧 */
    private void initFromForcedTermination() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.initFromForcedTermination: start"); }
        if (connectionState != 0) {
            stateManager.set(StateManager.State.SERVICE_HUB_ERROR);
            stopReason = PSIM_PROXY_DIALOG_ERROR_COMMUNICATION;
            setConnectionState(0);
            mainHandler.sendEmptyMessageDelayed(MessageId.MESSAGE_FINISH, 2000);
        } else {
            stopReason = PSIM_PROXY_DIALOG_ERROR_CANCEL;
            mainHandler.sendEmptyMessageDelayed(MessageId.MESSAGE_FINISH_CANCEL, 2000);
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.initFromForcedTermination: end"); }
    }

    /** サービス終了*/
    private void normalServiceEnd() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.normalServiceEnd: start"); }
        systemView.requestClearProgressDialog();
        if (settings.getOutOfRange() == true) {
            settings.setOutOfRange(false);
            sendOutOfRangeCompleteBroadcast();
        } else {
            sendDisconnectCompleteBroadcast();
        }
        stateManager.set(StateManager.State.SERVICE_IDLE);
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        stopSelf();
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.normalServiceEnd: end"); }
    }

    /** サービス強制終了 */
    private void illegalServiceEnd() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.illegalServiceEnd: start"); }
        systemView.requestClearProgressDialog();
        if (settings.getOutOfRange() == true) {
            settings.setOutOfRange(false);
        }
        sendDisconnectCompleteBroadcast();
        if (connectionState != 0) {
            setConnectionState(0);
        }

        showAlertDialog(stopReason);
        stateManager.set(StateManager.State.SERVICE_IDLE);
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        illegalEnd = true;
        stopSelf();
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.illegalServiceEnd: end"); }
    }

    /** 接続中断*/
    private void cancelEndFromMainHandler() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.cancelEndFromMainHandler: start"); }
        illegalServiceEnd();
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.cancelEndFromMainHandler: end"); }
    }

    /** 切断完了通知*/
    private void notifyBleDisconnectCompleteFromMainHandler() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.notifyBleDisconnectCompleteFromMainHandler: start"); }
        if (stateManager.isState(StateManager.State.SERVICE_HUB_ERROR) == false) {
            normalServiceEnd();
        } else {
            illegalServiceEnd();
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.notifyBleDisconnectCompleteFromMainHandler: end"); }
    }

    /** 接続完了通知*/
    private void notifyBleConnectCompleteFromMainHandler() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.notifyBleConnectCompleteFromMainHandler: start"); }
        if ( stateManager.isState(StateManager.State.SERVICE_HUB_OUT_OF_RANGE) ) {
            if( settings.getIsEnabledNotifyOutOfRange() == true ){
                notifier.done(false, settings.getIsEnabledNotifyOutOfRangeSound());
            }
            settings.setOutOfRange(false);
        }
        stateManager.set(StateManager.State.SERVICE_HUB_CONNECTED);
        stopReason = PSIM_PROXY_DIALOG_ERROR_COMMUNICATION;
        systemView.requestClearProgressDialog();
        sendConnectCompleteBroadcast();
        deviceDataBase.insertDeviceData(PsimProxyService.SEARCH_DEVICE_PSIM_PROXY, PsimProxyService.DEVICE_TYPE_PSIM_PROXY, settings.getPsimProxyAddress());
        if (pendingUuid != null) {
            parentLe.writeReq(pendingUuid, pendingData);
            pendingUuid = null;
            pendingData = null;
        }
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.notifyBleConnectCompleteFromMainHandler: end"); }
    }

    /**
     * Ignores any id other than LIFECOMMAND_WAKELOCK; the id comes from the alarm broadcast's
     * extra.
     */
    private void doTimeOutFromMainHandler(int id) {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.doTimeOutFromMainHandler: id: " + id); }
        switch (id) {
        case TimerType.LIFECOMMAND_WAKELOCK:
            lifeCommandWakelockTimeOut();
            break;
        }
    }

    /**
     * Counterpart for the 7 s alarm; both routes take the same 3 s wake lock.
     */
    private void doTimeOutFromMainHandler7s(int id) {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.doTimeOutFromMainHandler7s: id: " + id); }
        switch (id) {
        case TimerType.LIFECOMMAND_WAKELOCK_7S:
            lifeCommandWakelockTimeOut7s();
            break;
        }
    }

    /** 無処理例外  */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        DcmLog.error("psimproxy.service", "PsimProxyService.uncaughtException: thread:" + thread.getId() , ex);
        if (mainThread.equals(thread)) {
            DcmLog.error("psimproxy.service", "PsimProxyService.uncaughtException: main thread.");
        } else {
            DcmLog.error("psimproxy.service", "PsimProxyService.uncaughtException: worker thread.");
        }
        boolean result;
        try {
            if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                systemView.requestShowDisconnectDialog();
                disconnectRequested = true;
                result = proxyLe.disconnect(disconnectRequested);
                if (result == false) {
                    disconnectRequested = false;
                    proxyLe.disconnect(disconnectRequested);
                }
            }
        } finally {
            // The previous default handler (Android's ends the process) still gets the exception.
            if (previousExceptionHandler != null) {
                previousExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * what codes posted to mainHandler, plus LINK_ codes that setNextActionNotifyDisconnected uses
     * only as local values and never posts.
     */
    private static class MessageId {
        /** 接続中断*/
        public static final int MESSAGE_CANCEL_CONNECT              = 0x10000001;
        /** 切断実行*/
        public static final int MESSAGE_DISCONNECT                  = 0x10000002;
        /** 接続中断によるサービス終了 */
        public static final int MESSAGE_FINISH_CANCEL               = 0x10000003;
        /** 切断完了後のサービス終了 */
        public static final int MESSAGE_FINISH                      = 0x10000004;
        /** ble接続完通知*/
        public static final int MESSAGE_CONNECT_COMPLETE_BLE        = 0x10000005;
        /** LifeCommand Wakelock Timeout */
        public static final int MESSAGE_LIFECOMMAND_WAKELOCK_TIMEOUT    = 0x10000009;
        /** LifeCommand 7秒 Wakelock Timeout */
        public static final int MESSAGE_LIFECOMMAND_WAKELOCK_7S_TIMEOUT = 0x1000000A;

        // 切断後の次の動作
        public static final int LINK_NO_ACTION = 0;
        public static final int LINK_DISCONNECT_PARENT = 1;
        public static final int LINK_DISCONNECT_PROXY = 2;
        public static final int LINK_DISCONNECTED_ALL = 3;
    }

    /**
     * Removes pending messages for each posted MessageId; a new message id needs its own line here
     * so onDestroy drops it too.
     */
    private void removeAllMessageFromMainHandler() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.removeAllMessageFromMainHandler: start"); }
        mainHandler.removeMessages(MessageId.MESSAGE_CANCEL_CONNECT);
        mainHandler.removeMessages(MessageId.MESSAGE_DISCONNECT);
        mainHandler.removeMessages(MessageId.MESSAGE_FINISH_CANCEL);
        mainHandler.removeMessages(MessageId.MESSAGE_FINISH);
        mainHandler.removeMessages(MessageId.MESSAGE_CONNECT_COMPLETE_BLE);
        mainHandler.removeMessages(MessageId.MESSAGE_LIFECOMMAND_WAKELOCK_TIMEOUT);
        mainHandler.removeMessages(MessageId.MESSAGE_LIFECOMMAND_WAKELOCK_7S_TIMEOUT);

        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.removeAllMessageFromMainHandler: end"); }
    }

    /**
     * Created in onCreate on the main thread, so the no-argument Handler constructor ties it to
     * the main looper and every message runs there. It holds the service weakly, so a delayed
     * message cannot keep the service object alive, and a cleared reference turns each message
     * into a no-op.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<PsimProxyService> serviceRef;

        public MainHandler(PsimProxyService service) {
            serviceRef = new WeakReference<PsimProxyService>(service);
        }

        @Override
        public void handleMessage(Message message) {
            final PsimProxyService service = serviceRef.get();
            switch (message.what) {
            case MessageId.MESSAGE_CANCEL_CONNECT:
                if (service != null) {
                    service.requestCancel();
                }
                break;
            case MessageId.MESSAGE_DISCONNECT:
                if (service != null) {
                    service.requestUserDisconnect();
                }
                break;
            case MessageId.MESSAGE_FINISH_CANCEL:
                if (service != null) {
                    service.cancelEndFromMainHandler();
                }
                break;
            case MessageId.MESSAGE_FINISH:
                if (service != null) {
                    service.notifyBleDisconnectCompleteFromMainHandler();
                }
                break;
            case MessageId.MESSAGE_CONNECT_COMPLETE_BLE:
                if (service != null) {
                    service.notifyBleConnectCompleteFromMainHandler();
                }
                break;
            case MessageId.MESSAGE_LIFECOMMAND_WAKELOCK_TIMEOUT:
                if (service != null) {
                    service.doTimeOutFromMainHandler(message.arg1);
                }
                break;
            case MessageId.MESSAGE_LIFECOMMAND_WAKELOCK_7S_TIMEOUT:
                if (service != null) {
                    service.doTimeOutFromMainHandler7s(message.arg1);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Decoded form of a report-status write. Only PSIM_PROXY_DISCONNCET_REQUEST changes behaviour;
     * every other value is forwarded to the proxy like ordinary data.
     */
    public static enum ReportStatus {
        PSIM_PROXY_UNKNOWN_ERROR,
        PSIM_PROXY_CARD_RESET,
        PSIM_PROXY_CARD_NOT_ACCESSIBLE,
        PSIM_PROXY_CARD_REMOVED,
        PSIM_PROXY_CARD_INSERTED,
        PSIM_PROXY_CARD_RECOVERED,
        PSIM_PROXY_DISCONNCET_REQUEST,
        PSIM_PROXY_DEVICE_LOCKED,
        PSIM_PROXY_DEVICE_UNLOCKED,
        PSIM_PROXY_PIN_CHANGED,
        PSIM_PROXY_PIN_MISMATCH,
        PSIM_PROXY_REPORT_STATUS_OTHER,
    }

    /**
     * Maps the second byte with its top bit masked off, so 0x11 and 0x91 both give
     * PSIM_PROXY_DISCONNCET_REQUEST; codes not listed give PSIM_PROXY_REPORT_STATUS_OTHER. The
     * array must hold at least two bytes.
     */
    public static ReportStatus getReportStatusCode(byte[] data) {
        ReportStatus result = ReportStatus.PSIM_PROXY_REPORT_STATUS_OTHER;
        switch (data[1] & 0x7F) {
        case 0x00:
            result = ReportStatus.PSIM_PROXY_UNKNOWN_ERROR;
            break;

        case 0x01:
            result = ReportStatus.PSIM_PROXY_CARD_RESET;
            break;

        case 0x02:
            result = ReportStatus.PSIM_PROXY_CARD_NOT_ACCESSIBLE;
            break;

        case 0x03:
            result = ReportStatus.PSIM_PROXY_CARD_REMOVED;
            break;

        case 0x04:
            result = ReportStatus.PSIM_PROXY_CARD_INSERTED;
            break;

        case 0x05:
            result = ReportStatus.PSIM_PROXY_CARD_RECOVERED;
            break;

        case 0x11:
            result = ReportStatus.PSIM_PROXY_DISCONNCET_REQUEST;
            break;

        case 0x12:
            result = ReportStatus.PSIM_PROXY_DEVICE_LOCKED;
            break;

        case 0x13:
            result = ReportStatus.PSIM_PROXY_DEVICE_UNLOCKED;
            break;

        case 0x14: 
            result = ReportStatus.PSIM_PROXY_PIN_CHANGED;
            break;

        case 0x15:
            result = ReportStatus.PSIM_PROXY_PIN_MISMATCH;
            break;

        default:
            break;
        }

        return result;
    }
    
    /**
     * Logs and writes to settings only on an actual change, so repeating the same value does
     * nothing. settings must still be non-null.
     */
    private void setConnectionState(int state) {
        if ( this.connectionState != state ) {
            DcmLog.info("psimproxy.service", "PsimProxyService.setConnetionState: state change:[" + this.connectionState + "]->[" + state + "]");
            this.connectionState = state;
            settings.setHubConnectionState(this.connectionState);
        }
    }
    
    /**
     * Ids for startTimer and stopTimer. BOND_NONE and CI_CHANGE use java.util.Timer; the two
     * LIFECOMMAND ids use AlarmManager and also serve as PendingIntent request codes and timeout
     * extras; CONNECT_WAKELOCK only drives the CheckWakelock pairing.
     */
    private static class TimerType {
        /** 接続間隔(CI)変更用 Timerタイプ */
        public static final int CI_CHANGE            = 2;
        /** 圏外遷移・psim parent再接続用 Timerタイプ */
        public static final int BOND_NONE            = 1;
        /** LifeCommand用 Wakelock Timerタイプ */
        public static final int LIFECOMMAND_WAKELOCK = 5;
        /** LifeCommand用 7秒 Wakelock Timerタイプ */
        public static final int LIFECOMMAND_WAKELOCK_7S = 6;
        /** 接続完了後 Wakelock用 Timerタイプ */
        public static final int CONNECT_WAKELOCK = 7;
    }
    
    /**
     * Created in onCreate and set to null in onDestroy. connectWakeLockPending is true from a
     * connect-complete broadcast until the first LifeCommand or onDestroy.
     */
    PowerManager powerManager = null;
    private AlarmManager alarmManager = null;
    PowerManager.WakeLock lifeCommandWakeLock = null;
    private boolean connectWakeLockPending = false;
    
    /**
     * Every id except the two alarm ids calls CheckWakelock(true) first, to be matched by a
     * CheckWakelock(false) from stopTimer or from the timer's own run.
     */
    private void startTimer(int id) {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.startTimer: id: " + id); }
        if( id != TimerType.LIFECOMMAND_WAKELOCK && id != TimerType.LIFECOMMAND_WAKELOCK_7S)
            wakelock.CheckWakelock(true);

        switch (id) {
        // Restarting replaces any pending BOND_NONE task, so only the latest drop schedules a
        // reconnect. Timer(true) fires the task on a daemon thread, which posts it to mainHandler.
        case TimerType.BOND_NONE:
            if (bondNoneTimer != null) {
                bondNoneTimer.cancel();
                bondNoneTimer = null;
            }
            bondNoneTimer = new Timer(true);
            try {
                bondNoneTimer.schedule(new BondNoneTimer(), 5000);
            }catch(IllegalArgumentException e){
                DcmLog.error("psimproxy.service", "PsimProxyService.startTimer: schedule() Fail.");
                if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                    systemView.requestShowDisconnectDialog();
                    disconnectRequested = true;
                    if (proxyLe.disconnect(disconnectRequested) == false) {
                        disconnectRequested = false;
                        proxyLe.disconnect(disconnectRequested);
                    }
                }
            }
            break;
        // CI_CHANGE fires CiChangeTimer 10000 ms after the latest start; a failed schedule takes
        // the shared error path.
        case TimerType.CI_CHANGE:
            if (ciChangeTimer != null) {
                ciChangeTimer.cancel();
                ciChangeTimer = null;
            }
            ciChangeTimer = new Timer(true);
            try{
                ciChangeTimer.schedule(new CiChangeTimer(), 10000);
            }catch(IllegalArgumentException e){
                DcmLog.error("psimproxy.service", "PsimProxyService.startTimer: schedule() Fail.");
                if (stateManager.set(StateManager.State.SERVICE_HUB_ERROR)) {
                    systemView.requestShowDisconnectDialog();
                    disconnectRequested = true;
                    if (proxyLe.disconnect(disconnectRequested) == false) {
                        disconnectRequested = false;
                        proxyLe.disconnect(disconnectRequested);
                    }
                }
            }
            break;
        // Cancelling first replaces any pending alarm. The cancel matches the new PendingIntent
        // because action and request code are equal, and extras take no part in that match.
        // setAlarmClock then fires at an exact wall-clock time 27000 ms ahead, with the same
        // PendingIntent as its show intent.
        case TimerType.LIFECOMMAND_WAKELOCK:
            if ( context != null ) {
                Intent intent = new Intent("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT");
                intent.putExtra(EXTRA_VALUE_TIMEOUT, id);
				PendingIntent pendingintent;
                pendingintent = PendingIntent.getBroadcast(context, id, intent, 0);
                if ( alarmManager != null )
                    alarmManager.cancel(pendingintent);
                long time = System.currentTimeMillis() + 27000;  // 27000msec
                if ( alarmManager != null ) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, pendingintent), pendingintent);
                }
            }
             break;
        // Same scheme with a 7000 ms delay; distinct request codes (5 and 6) and actions keep the
        // two alarms independent.
        case TimerType.LIFECOMMAND_WAKELOCK_7S:
            if ( context != null ) {
                Intent intent = new Intent("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT_7S");
                intent.putExtra(EXTRA_VALUE_TIMEOUT_7S, id);
				PendingIntent pendingintent;
                pendingintent = PendingIntent.getBroadcast(context, id, intent, 0);
                if ( alarmManager != null )
                    alarmManager.cancel(pendingintent);
                long time = System.currentTimeMillis() + 7000;   // 7000msec
				if ( alarmManager != null ){
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, pendingintent), pendingintent);
                }
            }
            break;
        // No timer is started for this id; its only effect is the CheckWakelock(true) call above.
        case TimerType.CONNECT_WAKELOCK:
            if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.startTimer: Connection Wakelock Start"); }
            break;

        }
    }

    /**
     * Cancels what startTimer armed for the id and, except for the alarm ids, calls
     * CheckWakelock(false).
     */
    private void stopTimer(int id) {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.stopTimer: id: " + id); }
        switch (id) {
        case TimerType.BOND_NONE:
            if (bondNoneTimer != null) {
                bondNoneTimer.cancel();
                bondNoneTimer = null;
            }
            break;
        case TimerType.CI_CHANGE:
            if (ciChangeTimer != null) {
                ciChangeTimer.cancel();
                ciChangeTimer = null;
            }
            break;
        // Builds a PendingIntent equal to the one startTimer scheduled so that cancel finds it;
        // with context already null it returns without cancelling.
        case TimerType.LIFECOMMAND_WAKELOCK:
            if ( context != null ) {
                Intent intent = new Intent("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT");
				intent.putExtra(EXTRA_VALUE_TIMEOUT, id);
                PendingIntent pendingintent;
                pendingintent = PendingIntent.getBroadcast(context, id, intent, 0);
                if ( alarmManager != null )
                    alarmManager.cancel(pendingintent);
            } else
                return;
             break;
        case TimerType.LIFECOMMAND_WAKELOCK_7S:
            if ( context != null ) {
                Intent intent = new Intent("com.nttdocomo.android.portablesim.action.NOTIFY_TIMEOUT_7S");
				intent.putExtra(EXTRA_VALUE_TIMEOUT_7S, id);
                PendingIntent pendingintent;
                pendingintent = PendingIntent.getBroadcast(context, id, intent, 0);
                if ( alarmManager != null )
                    alarmManager.cancel(pendingintent);
            } else
                return;
             break;
        case TimerType.CONNECT_WAKELOCK:
            if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.stopTimer: Connection Wakelock End"); }
            break;
        }
        if( id != TimerType.LIFECOMMAND_WAKELOCK && id != TimerType.LIFECOMMAND_WAKELOCK_7S)
            wakelock.CheckWakelock(false);
    }
    
    /**
     * Runs on the Timer's own thread, not through mainHandler. It does nothing unless both links
     * are up; otherwise it calls writeConnectionInterval(2) on the parent and records success in
     * ciLongInterval, which the next non-LifeCommand proxy write reverses.
     */
    class CiChangeTimer extends TimerTask  {
        @Override
        public void run() {
            if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.CiChangeTimer: run() start"); }
            if ( connectionState != 3 ) {
                DcmLog.warning("psimproxy.service", "PsimProxyService.CiChangeTimer: BLE Disconnected.");
                return;
            }
            if (debugEnabled) { DcmLog.debug("psimproxy.service", "PsimProxyService.CiChangeTimer: Change CI to long time"); }
            if( parentLe.writeConnectionInterval( 2 ) == true ) {
                ciLongInterval = true;
            } else {
                DcmLog.error("psimproxy.service", "PsimProxyService.CiChangeTimer: Not change CI.");
            }
            wakelock.CheckWakelock(false);
            if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.CiChangeTimer: run() end"); }
        }
    }

    /**
     * Fires 5000 ms after an unrequested drop, on the Timer thread, and hands itself to mainHandler,
     * so that it runs on the main thread with the callbacks and onDestroy; it does nothing there if
     * the timer was stopped meanwhile. The first run moves to out-of-range and notifies; every run
     * reconnects the parent with reconnect true, and a refused connect ends the service with the
     * connect error. parentAddress must be set by then.
     */
    class BondNoneTimer extends TimerTask {
        @Override
        public void run() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(this);
                return;
            }
            if (bondNoneTimer == null) {
                return;
            }
            if (debugEnabled) { DcmLog.enter("psimproxy.service", "PsimProxyService.BondNoneTimer: run() start"); }
            if ( stateManager.set(StateManager.State.SERVICE_HUB_OUT_OF_RANGE) ) {
                settings.setOutOfRange(true);
                sendOutOfRangeBroadcast();
                if (settings.getIsEnabledNotifyOutOfRange() == true) {
                    notifier.done(true, settings.getIsEnabledNotifyOutOfRangeSound());
                }
                systemView.requestClearProgressDialog();
            }
            // A failed reconnect is reported with the connect dialog, even if an earlier
            // completion had set the communication code.
            stopReason = PSIM_PROXY_DIALOG_ERROR_CONNECT;
            if ( parentLe.connect( parentAddress.toUpperCase(), true ) == false ) {
                DcmLog.error("psimproxy.service", "PsimProxyService.BondNoneTimer: connect faild.");
                illegalServiceEnd();
            }
            // Matches the CheckWakelock(true) that startTimer made for BOND_NONE.
            wakelock.CheckWakelock(false);
            if (debugEnabled) { DcmLog.exit("psimproxy.service", "PsimProxyService.BondNoneTimer: run() end"); }
        }

    }

    /**
     * Alarm route for the 27 s timer: takes the partial wake lock for TIMEOUT_WAKELOCK_EXECUTE ms.
     */
    private void lifeCommandWakelockTimeOut() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PortableSimService.lifeCommandWakelockTimeOut: run()"); }
        lifeCommandWakeLock.acquire(TIMEOUT_WAKELOCK_EXECUTE);
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PortableSimService.lifeCommandWakelockTimeOut: run() end"); }
    }
    
    /**
     * Same action for the 7 s alarm. Both alarms are armed together, so with the screen off a
     * single LifeCommand leads to 3 s wake-lock windows at about 7 s and 27 s.
     */
    private void lifeCommandWakelockTimeOut7s() {
        if (debugEnabled) { DcmLog.enter("psimproxy.service", "PortableSimService.lifeCommandWakelockTimeOut7s: run()"); }
        lifeCommandWakeLock.acquire(TIMEOUT_WAKELOCK_EXECUTE);
        if (debugEnabled) { DcmLog.exit("psimproxy.service", "PortableSimService.lifeCommandWakelockTimeOut7s: run() end"); }
    }

}
