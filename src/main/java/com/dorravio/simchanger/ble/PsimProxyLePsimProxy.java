/*
 * Runs an Android BLE GATT server that publishes one primary SIM-access service and links it to a
 * single remote device, given by address. connect(address, false) opens or reuses the server and
 * adds the service. When onServiceAdded succeeds, a handler message calls startScanForProxy, which
 * either connects to an already bonded LE device or scans for the address and then connects or
 * bonds. Incoming write-without-response requests and the local write() notifications move data.
 * All results, including timeouts from a 30 s scan timer and a 60 s connect timer, go to the one
 * status callback as LE_STATE codes. release() must come last, because it drops every reference.
 */
package com.dorravio.simchanger.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.Wakelock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The Bluetooth callbacks, the bond receiver, the handler and the two Timer threads all read and
 * write the fields below.
 */
public class PsimProxyLePsimProxy implements PsimProxyLeInterface {

	/**
	 * Gates only the debug, enter and exit logs. Warning, info and error logs are written either
	 * way.
	 */
	boolean	debugEnabled	= false;

	private BluetoothAdapter			mBluetoothAdapter			= null;
	private BluetoothManager			mBluetoothManager			= null;
	/**
	 * The one tracked peer. It is set in connect or onScanResult and cleared on disconnect or
	 * error. While it is null, connection callbacks are ignored and write requests are refused.
	 */
	private BluetoothDevice				mBluetoothDevice			= null;
	private BluetoothGattServer			mBluetoothGattServer		= null;
	private BluetoothGattService		mBluetoothGattService		= null;
	private BluetoothLeScanner			mBluetoothLeScanner			= null;
	private Context						mContext					= null;
	private ProxyHandler				mHandler					= null;
	private Wakelock					mWakelock					= null;
	/**
	 * Scan timeout timer, id 1 in startTimer and stopTimer; mConnectTimer below is id 2.
	 */
	private Timer						mScanTimer					= null;
	private Timer						mConnectTimer				= null;
	/**
	 * Set by write() and read back in onNotificationSent to decide which status to report.
	 */
	private UUID						mPendingUUID				= null;
	private byte[]						mPendingData				= null;
	/**
	 * Set by disconnect(), by a set-parameter write, or by a matching report-status notification.
	 * When it or mIsRemoveBond is true, a remote disconnect does not lead to cancelConnection.
	 */
	private boolean						mIsLocalUser				= false;
	private boolean						mIsRemoveBond				= false;
	/**
	 * True from write() until onNotificationSent, a disconnect or an error clears it. While it is
	 * true, write() returns false.
	 */
	private boolean						mWritePending				= false;
	/**
	 * Pairs the registerReceiver in the constructor with the single unregisterReceiver in
	 * release().
	 */
	private boolean						mReceiverRegistered			= false;
	/**
	 * Target address, compared by exact string equality with each scan result.
	 */
	String								mAddress					= null;
	/**
	 * Picks which of the two service UUIDs addService publishes.
	 */
	private boolean						mIsSoftPsim					= false;
	/**
	 * Set by connect(address, true) and cleared on STATE_CONNECTED. While it is true, disconnect()
	 * reports DISCONNECTED itself.
	 */
	private boolean						mIsReconnect				= false;

	private final PsimProxyLeCommon.LeCommonStatusCallback		mStatusCallback;

	// ペアリングのイベントを受信するネストクラス
	private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){

			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				if (debugEnabled)
					DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onReceive: ACTION_BOND_STATE_CHANGED");

		        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		        // Only the tracked device reaching BOND_BONDED counts. This is how a link started
		        // with createBond in connectLeCentral gets reported as connected, and it also
		        // stops the 60 s connect timer.
		        if (mBluetoothDevice != null
		        &&  device.getAddress().equals(mBluetoothDevice.getAddress())
		        &&  device.getBondState() == BluetoothDevice.BOND_BONDED) {
		        	stopTimer(2);
		        	notifyLeStatus(PsimProxyLeCommon.LE_STATE_CONNECTED, null, null);
		        }
			}
		}
	};

	/**
	 * Stack callbacks for the server opened in setupGattServer, each checked against
	 * mBluetoothDevice before acting.
	 */
	private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onConnectionStateChange: status = " + status + ", newState = " + newState);

			// No tracked device means no connect is in progress, so even a disconnect arriving
			// after the device was cleared is dropped.
			if (mBluetoothDevice == null)
				return;

			if (!device.getAddress().equals(mBluetoothDevice.getAddress())) {
				DcmLog.warning("psimproxy.ble", "PsimProxyLePsimProxy.onConnectionStateChange: Other device.");
				return;
			}

			if (status == BluetoothGatt.GATT_SUCCESS) {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					// Issues a direct (autoConnect false) server connect to the device that just
					// connected. Clearing mIsReconnect makes disconnect() wait for this method's
					// STATE_DISCONNECTED branch instead of reporting on its own.
					mBluetoothGattServer.connect(mBluetoothDevice, false);
					mIsReconnect = false;

					// An unbonded device is reported as connected later, by mBondStateReceiver,
					// once bonding ends.
					if (device.getBondState() == BluetoothDevice.BOND_BONDED){
						stopTimer(2);
						notifyLeStatus(PsimProxyLeCommon.LE_STATE_CONNECTED, null, null);
					}
					break;

				case BluetoothProfile.STATE_DISCONNECTED:
					// The server is left open on a clean disconnect, unlike the error branches
					// below, and connect(address, true) relies on reusing it.
					if (!mIsLocalUser && !mIsRemoveBond) {
						// Send disconnection
						mBluetoothGattServer.cancelConnection(mBluetoothDevice);
					}

					// A notification still awaiting onNotificationSent will get none now.
					mWritePending = false;
					notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
					// From here on, callbacks are ignored until connect or a scan sets a device
					// again.
					mBluetoothDevice = null;
					break;
				default:
					break;
				}
			}
			else {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					// Stopping the connect timer keeps its timeout from reporting a second
					// ERR_CONNECT.
					stopTimer(2);

					// On a failed state change the server is closed and dropped, so the next connect
					// opens a new one, and the pending-write flag is reset, so write() is not blocked
					// by a notification that will never be confirmed.
					mBluetoothGattServer.close();
					mBluetoothGattServer = null;
					mWritePending = false;
					mBluetoothDevice = null;
					notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
					break;

				case BluetoothProfile.STATE_DISCONNECTED:
					mBluetoothGattServer.close();
					mBluetoothGattServer = null;
					mWritePending = false;
					mBluetoothDevice = null;
					notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_DISCONNECT, null, null);
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onServiceAdded: status = " + status);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// ProxyHandler turns message 1 into startScanForProxy on the looper of the thread
				// that built this object, so the scan or connect does not run inside this
				// Bluetooth callback.
				mHandler.sendEmptyMessage(1);
			}
			else {
				// No message is posted on failure, so neither the scan nor the connect starts.
				notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
			}

		}

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onCharacteristicReadRequest: device = " + device.getAddress() + ", requestId =" + requestId + ", UUID = " + characteristic.getUuid());
		}

		@Override
		public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, BluetoothGattCharacteristic characteristic,
				boolean preparedWrite, boolean responseNeeded, final int offset, byte[] value) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onCharacteristicWriteRequest: device = " + device.getAddress() + ", requestId =" + requestId + ", responseNeeded = " + responseNeeded + ", UUID = " + characteristic.getUuid());

			// Writes from any other device, or when none is tracked, get GATT_FAILURE if a
			// response is expected and are otherwise dropped.
			if (mBluetoothDevice == null
			||  !device.getAddress().equals(mBluetoothDevice.getAddress())) {
				DcmLog.warning("psimproxy.ble", "PsimProxyLePsimProxy.onCharacteristicWriteRequest: Other device.");
				if (responseNeeded && mBluetoothGattServer != null) {
					mBluetoothGattServer.sendResponse(device, requestId, offset, BluetoothGatt.GATT_FAILURE, null);
				}
				return;
			}

			final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PSIMPROXY_BLE");

			// With a 300 ms timeout the partial wake lock releases itself, which is why no release
			// call follows.
			wakeLock.acquire(300);

			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onCharacteristicWriteRequest: WakeLock.");

			// Only write-without-response passes the payload on, as LE_STATE_NOTIFY with the
			// characteristic UUID and raw bytes. A write that needs a response gets GATT_SUCCESS
			// and its value goes nowhere.
			if (!responseNeeded)
			{
				if (characteristic.getUuid() == BleUuid.UUID_SET_PARAMETER)
				{
					if (value != null && value.length > 1 && value[1] == 1)
					{
						mIsLocalUser = true;
					}
				}

				notifyLeStatus(PsimProxyLeCommon.LE_STATE_NOTIFY, characteristic.getUuid(), value);
			}
			else
			{
				mBluetoothGattServer.sendResponse(device, requestId, offset, BluetoothGatt.GATT_SUCCESS, null);

			}
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onDescriptorReadRequest: device = " + device.getAddress() + ", requestId =" + requestId + ", UUID = " + descriptor.getUuid());
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onDescriptorWriteRequest: device = " + device.getAddress() + ", requestId =" + requestId
					+ ", responseNeeded = " + responseNeeded + ", UUID = " + descriptor.getUuid());

			// Descriptor writes, such as a client enabling notifications, are acknowledged but
			// their values are not stored. write() sends notifications either way.
			if (responseNeeded){
				mBluetoothGattServer.sendResponse(device, requestId, offset, BluetoothGatt.GATT_SUCCESS, null);
			}

		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onExecuteWrite: device = " + device.getAddress() + ", requestId =" + requestId + ", execute = " + execute);

		}

		@Override
		public void onNotificationSent(BluetoothDevice device, int status) {
			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onNotificationSent: device = " + device.getAddress() + ", status =" + status);

			// Cleared before the status is checked, so a failed notification also unblocks
			// write().
			mWritePending = false;

			if (status == BluetoothGatt.GATT_SUCCESS) {

				// Reads byte 1 of the array last passed to write(), which therefore needs at least
				// two bytes here. Worked example: 0x91 & 0x7f = 0x11 = 17, so 0x91 matches just as
				// 0x11 does, because the mask ignores the top bit.
				if (BleUuid.UUID_REPORT_STATUS.equals(mPendingUUID) &&
					(mPendingData[1] & 0x7f) == 17) {

					mIsLocalUser = true;

    				notifyLeStatus(PsimProxyLeCommon.LE_STATE_HUB_DISC_IND, mPendingUUID, null);
    				// This return skips the clearing at the end, so the pending fields keep these
    				// values until the next write() replaces them.
    				return;
				}
				else {
					notifyLeStatus(PsimProxyLeCommon.LE_STATE_WRITE_END, mPendingUUID, null);
				}

			}
			else {
				notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_WRITE, null, null);
			}

			mPendingUUID = null;
			mPendingData = null;
		}
	};

	// スキャン結果から接続先アドレスのデバイスを探す
	private final ScanCallback mLeScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {

			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onScanResult: callbackType = " + callbackType);

	        final BluetoothDevice device = result.getDevice();

	        // Once a device is chosen, further results, which can still arrive before stopScan
	        // takes effect, are ignored.
	        if (mBluetoothDevice != null) {
		        if (debugEnabled)
		        	DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onScanResult: Already device found psim device.");

		        return;
	        }

	        if (device == null ||
	        	!mAddress.equals(device.getAddress())) {

		        return;
	        }

			DcmLog.info("psimproxy.ble", "PsimProxyLePsimProxy.onScanResult: Device found proxy.");

	        mBluetoothDevice = device;

	        // スキャンをストップ
	        stopTimer(1);
	        // The scan is stopped and its 30 s timer cancelled before the 60 s connect timer
	        // starts.
	        if (mBluetoothLeScanner != null) {
	        	mBluetoothLeScanner.stopScan(mLeScanCallback);
	        }
	        // 接続タイマースタート
	        startTimer(2);

	        // false means only that createBond would not start. The bonded path always returns
	        // true, and its outcome comes later through onConnectionStateChange or the bond
	        // receiver.
	        if (!connectLeCentral()) {
	        	notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
	        }
		}

		@Override
	    public void onBatchScanResults(List<ScanResult> results) {

			if (debugEnabled)
				DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.onBatchScanResults:");

		}

		@Override
	    public void onScanFailed(int errorCode) {

			DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.onScanFailed: errorCode = " + errorCode);
	        // Cancelling the scan timer keeps its timeout from reporting ERR_CONNECT a second
	        // time.
	        stopTimer(1);
	        notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
		}
	};

	/**
	 * BLE関係コンストラクタ
	 * @param context
	 * @param callback
	 */
	public PsimProxyLePsimProxy(Context context, PsimProxyLeCommon.LeCommonStatusCallback callback, BluetoothAdapter adapter, BluetoothManager manager, boolean enableSoftPsim) {

		if (debugEnabled)
			DcmLog.debug("psimproxy.ble", "PsimProxyLePsimProxy.PsimProxyLePsimProxy: BLE Start");

		// The adapter and manager are taken from the caller rather than looked up here.
		mBluetoothManager = manager;
		mBluetoothAdapter = adapter;
		mContext = context;
		mStatusCallback = callback;
		mIsSoftPsim = enableSoftPsim;

		// ProxyHandler binds to the looper of the calling thread, and startScanForProxy later runs
		// there.
		mHandler = new ProxyHandler(this);
		mWakelock = new Wakelock("PsimProxyLePsimProxy", mContext);

		// A new object always has the flag false, so the receiver is registered on every
		// construction and release() removes it.
		if (!mReceiverRegistered) {

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

			mContext.registerReceiver(mBondStateReceiver, filter);

			mReceiverRegistered = true;
		}
	}

	@Override
	public boolean connect(String address, boolean isReconnect) {

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.connect: address = " + address);

		// Stored before the null check. A null address returns early, before any scan that would
		// compare against it.
		mAddress   = address;
		boolean ret = false;

		mIsReconnect = isReconnect;

		if (address == null) {
			DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.connect: address is null.");

		    return ret;
		}

		// The reconnect path reuses the server and service from an earlier non-reconnect call. It
		// looks up only a bonded device with this address and uses auto-connect; with no such
		// device, or no server left, it fails.
		if (isReconnect)
		{
			mBluetoothDevice = checkBondedDevice(address);

		    // The short-circuit order means the server's connect is only called with a device and
		    // a server both present.
		    ret = mBluetoothDevice != null && mBluetoothGattServer != null && mBluetoothGattServer.connect(mBluetoothDevice, true);
	        if (ret == false) {
				DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.connect: connect() Error");
			    return ret;
	        }
		}
		else
		{

					// GattサーバーをOPEN
					ret = setupGattServer();
					// On failure no device or service is set up, and nothing is reported through
					// the callback.
					if (! ret) {
						DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.connect: setupService() Error");
					    return ret;
					}

					//Service追加
			        mBluetoothDevice = checkBondedDevice(address);
				    // The device is null when the address is not bonded, and startScanForProxy
				    // then scans for it. true only means the service add was started;
				    // onServiceAdded delivers the outcome.
				    ret = addService();
				    if (ret == false) {
						DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.connect: addservice() Error");
				    }
		}

		if (debugEnabled)
			DcmLog.exit("psimproxy.ble", "PsimProxyLePsimProxy.connect: return = " + ret);

		return ret;
	}

	@Override
	public boolean disconnect(boolean isLocalUser, boolean isRemoveBond) {

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.disconnect: isLocalUser = " + isLocalUser + ", isRemoveBond = " + isRemoveBond);

		boolean ret = false;

		// Stored first so that the STATE_DISCONNECTED callback triggered by cancelConnection sees
		// them.
		mIsLocalUser = isLocalUser;
		mIsRemoveBond = isRemoveBond;

		if (mBluetoothGattServer == null) {
			ret = false;
			DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.disconnect: mBluetoothGattServer: null");
			notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_DISCONNECT, null, null);
		}
		else {

			if (mBluetoothDevice != null)
			{
				DcmLog.info("psimproxy.ble", "PsimProxyLePsimProxy.disconnect: cancelConnection");

				mBluetoothGattServer.cancelConnection(mBluetoothDevice);
				// Before any STATE_CONNECTED, no disconnect callback is certain, so DISCONNECTED
				// is reported here. Otherwise it comes from onConnectionStateChange.
				if (mIsReconnect)
				{
					notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
					mIsReconnect = false;

				}
			}
			else
			{
		        // With no device there is nothing to cancel, so DISCONNECTED is reported at once.
		        notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
			}
			ret = true;
			if (debugEnabled)
				DcmLog.exit("psimproxy.ble", "PsimProxyLePsimProxy.disconnect: return = " + ret);
		}

		return ret;

	}

	@Override
	public boolean write(UUID uuid, byte[] data, int len) {

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.write: uuid = " + uuid.toString() + ", data.len = " + data.length + " len: " + len);

		boolean ret = false;

		// Returns false before the pending check whenever no server is open, for example before
		// connect or after an error.
		if (mBluetoothGattServer == null)
			return ret;

		ret = true;

		// Only one notification may be in flight. Callers must wait for WRITE_END, HUB_DISC_IND or
		// ERR_WRITE before writing again.
		if (!mWritePending)
		{
			// Copies the first len bytes. For example, len 3 with a 5-byte array sends 3 bytes,
			// len 0 sends an empty value, and a len longer than the array throws
			// ArrayIndexOutOfBoundsException.
			byte[] newData = new byte[len];
			for (int i = 0; i < len; i++)
				newData[i] = data[i];

			BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(uuid);
			characteristic.setValue(newData);
			mPendingUUID = uuid;
			// The whole caller array is kept, not the copy, and onNotificationSent indexes into
			// it.
			mPendingData = data;
			mWritePending = true;
			// confirm false sends a notification rather than an indication. The call's own return
			// value is not checked, so true here means only that it was issued.
			mBluetoothGattServer.notifyCharacteristicChanged(mBluetoothDevice, characteristic, false);
		}
		else
			ret = false;

		if (debugEnabled)
			DcmLog.exit("psimproxy.ble", "PsimProxyLePsimProxy.write: return = " + ret);

		return ret;

	}

	@Override
	public boolean read(UUID uuid) {

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.read: uuid = " + uuid.toString());

		// No read is performed; the result is always true.
		return true;
	}

	@Override
	public boolean writeConnectionInterval(int interval) {
		// Not support
		return false;
	}

	@Override
	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}

	@Override
	public boolean setPincode(String pincode) {
		// Not support
		return false;
	}

	@Override
	public void release(boolean isTurningOff) {
		// Bluetooth calls happen only while the adapter is on and not turning off. Otherwise the
		// references below are just dropped.
		if (mBluetoothAdapter.isEnabled() &&
				!isTurningOff) {
			if (mBluetoothLeScanner != null) {
				mBluetoothLeScanner.stopScan(mLeScanCallback);
			}

			if (mBluetoothGattServer != null) {
				if (mBluetoothGattService != null) {
					mBluetoothGattServer.removeService(mBluetoothGattService);
					mBluetoothGattService = null;
				}

				mBluetoothGattServer.close();
			}
		}

		// Runs before mWakelock is nulled, because stopTimer calls mWakelock.CheckWakelock.
		stopTimer(1);
		stopTimer(2);
		// Drops a queued startScanForProxy so it cannot run after teardown.
		mHandler.removeMessages(1);

		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
		}

		mBluetoothGattServer 	= null;
		mBluetoothGattService 	= null;
		mPendingUUID = null;
		mPendingData = null;
		mBluetoothAdapter = null;
		mBluetoothManager = null;
		mBluetoothDevice = null;
		mBluetoothLeScanner = null;
		mIsRemoveBond = false;
	    if (mReceiverRegistered) {
	    	mContext.unregisterReceiver(mBondStateReceiver);
	    	mReceiverRegistered = false;
	    }

		// After this the object cannot be reused, since the handler, context and adapter are all
		// null.
		mHandler = null;
		mContext = null;
	}

	private boolean setupGattServer(){
		// Reuses a server left open by an earlier connect and opens a new one only when none
		// exists.
		if (mBluetoothGattServer == null && mBluetoothManager != null) {
			mBluetoothGattServer = mBluetoothManager.openGattServer(mContext, mGattServerCallback);
		}

		if (mBluetoothGattServer == null) {
			DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.setupService: error");
			return false;
		}

		return true;
	}

	private void addCharacteristic(BluetoothGattService service, BluetoothGattDescriptor descriptor, UUID uuid, int property, int permission)
	{
		// Each characteristic receives the descriptor object it is given and joins the given
		// service.
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, permission);
		characteristic.addDescriptor(descriptor);

		service.addCharacteristic(characteristic);
	}

	private boolean addService(){

		DcmLog.info("psimproxy.ble", "PsimProxyLePsimProxy.addservice:");

		// Removing the old service first keeps a repeated connect from registering the service
		// twice on the reused server.
		if (mBluetoothGattService != null) {
			mBluetoothGattServer.removeService(mBluetoothGattService);
			mBluetoothGattService = null;
		}

		if (mIsSoftPsim)
			mBluetoothGattService = new BluetoothGattService(BleUuid.UUID_SIM_ACCESS_SERVICE,  BluetoothGattService.SERVICE_TYPE_PRIMARY);
		else
			mBluetoothGattService = new BluetoothGattService(BleUuid.UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE,  BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // One descriptor object, preset to the enable-notification value, is shared by all 16
        // characteristics. Eight are write-without-response with write permission and feed
        // onCharacteristicWriteRequest. The other eight are notify-only with no permission, and
        // write() sends them.
        BluetoothGattDescriptor  clientConfig = new BluetoothGattDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // characteristic 追加
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_COMMAND_APDU,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_RESPONSE_APDU,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_REQUEST_ATR,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_ANSWER_TO_RESET,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_SIM_POWER_STATE,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_SIM_POWER_MANAGE,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_RESET_SIM,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_NOTIFY_RESET,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_REPORT_STATUS,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_REQUEST_CARD_READER_STATUS,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_NOTIFY_CARD_READER_STATUS,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_NOTIFY_ERROR,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_SET_TRANSPORT_PROTOCOL,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_SET_PARAMETER,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_REQUEST_ID,  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        addCharacteristic(mBluetoothGattService, clientConfig, BleUuid.UUID_RESPONSE_ID,  BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

	    // add service
		return mBluetoothGattServer.addService(mBluetoothGattService);

	}

	private boolean connectLeCentral() {

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.leCentralConnect:");

    	boolean isSuccess = true;

    	// BONDING counts like BONDED and connects directly. Any other state starts pairing, and
    	// mBondStateReceiver reports its end.
    	switch (mBluetoothDevice.getBondState()) {
    		case BluetoothDevice.BOND_BONDING:
    		case BluetoothDevice.BOND_BONDED:
    			mBluetoothGattServer.connect(mBluetoothDevice, false);
    			break;

    		default:
    			isSuccess = mBluetoothDevice.createBond();
    			break;
    	}

		if (debugEnabled)
			DcmLog.exit("psimproxy.ble", "PsimProxyLePsimProxy.leCentralConnect: return = " + isSuccess);

		return isSuccess;
	}

	/**
	 * Searches the system's bonded set by exact, case-sensitive address match. It returns null for
	 * a null address or when nothing matches.
	 */
	public BluetoothDevice checkBondedDevice(String address) {

		BluetoothDevice bondedDevice   	    = null;
		if (address == null)
			return bondedDevice;

	    // OSに登録されているペアリング済みデバイスを取得する
		Set<BluetoothDevice> bondedDeviceSet = mBluetoothAdapter.getBondedDevices();
		if (bondedDeviceSet != null) {
			for (BluetoothDevice s : bondedDeviceSet) {

				if (s.getAddress().equals(address)) {
					bondedDevice = s;
					break;
				}
			}
		}

	    return bondedDevice;
	}

	private void startTimer(int id) {

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.startTimer: id: " + id);

		// Called before either timer is scheduled; stopTimer and both timeout tasks call it with
		// false.
		mWakelock.CheckWakelock(true);

	    switch (id) {
	    	// Any running timer with the same id is cancelled first, so at most one scan timer and
	    	// one connect timer exist. Timer(true) uses a daemon thread, and the timeout task runs
	    	// on it.
	    	case 1:
	    	    /* 既にタイマー作成されていたら削除 */
	    	    if (mScanTimer != null) {
	    		    mScanTimer.cancel() ;
	    		    mScanTimer  = null ;
	    	    }

	    	    mScanTimer = new Timer(true);

	    	    try {
	    	    	mScanTimer.schedule(new ScanTimeoutTask(), 30000L);
	    	    }
	    	    catch (IllegalArgumentException ex) {
					DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.startTimer: schedule() Fail.");

					notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
	    	    }

	    		break;

	    	case 2:
	        	/* 既にタイマー作成されていたら削除 */
	        	if (mConnectTimer != null) {
	        	    mConnectTimer.cancel() ;
	        	    mConnectTimer  = null ;
	        	}

	        	mConnectTimer = new Timer(true);
	        	try {
	        		mConnectTimer.schedule(new ConnectTimeoutTask(), 60000L);
	        	}
	        	catch (IllegalArgumentException ex) {
					DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.startTimer: schedule() Fail.");

					notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
	        	}

	        	break;
	    }
	}

	private void stopTimer(int id) {

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.stopTimer: id: " + id);

	    switch (id) {
	    	case 1:
				if( mScanTimer != null ){
					mScanTimer.cancel();
					mScanTimer = null;
				}

	    		break;

	    	case 2:
	    		if( mConnectTimer != null ){
	    			mConnectTimer.cancel();
	    			mConnectTimer = null;
	    		}

	    		break;
	    }

		// Runs on every call, even when no timer with that id was running.
		mWakelock.CheckWakelock(false);
	}

	/**
	 * Reports ERR_CONNECT from the timer thread. It does not cancel the bond or connection
	 * attempt, and it leaves mConnectTimer set until stopTimer(2).
	 */
	class ConnectTimeoutTask extends TimerTask {
        public void run() {
        	notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
        	mWakelock.CheckWakelock(false);
     	}
    }
    /**
     * Stops the scan first so that onScanResult cannot pick a device after the timeout has already
     * been reported.
     */
    class ScanTimeoutTask extends TimerTask {
        public void run() {

            if (mBluetoothLeScanner != null) {
            	mBluetoothLeScanner.stopScan(mLeScanCallback);
            }

        	notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
        	mWakelock. CheckWakelock(false);
        }
    }

    private void startScanForProxy()
    {
    	if (debugEnabled)
    		DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.addServiceFromMainHandler:");

        // The direct path is taken only for a bonded device of type LE. Unbonded devices and
        // bonded ones of another type go to the scan.
        if (mBluetoothDevice != null &&
        	mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {

        	startTimer(2);

            if (!connectLeCentral()) {
            	notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
            }
        }
    	else
    	{
    		// onScanResult takes the device that the scan finds.
    		mBluetoothDevice = null;
    		ScanSettings.Builder builder = new ScanSettings.Builder();

    		try {
        		builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
    		}
    		catch (IllegalArgumentException e) {
    			DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.addServiceFromMainHandler: setScanMode() Fail.");
       		}

    		// The filter keeps only devices that advertise the proxy service UUID. onScanResult
    		// then checks the address.
    		List<ScanFilter> filterList = new ArrayList<ScanFilter>();
    		ScanFilter.Builder b = new ScanFilter.Builder();
    		b.setServiceUuid(BleUuid.PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE);
    		filterList.add(b.build());

    		// 接続先をスキャンし、見つかったらコールバック内で接続する
        	mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        	// With no scanner, ERR_CONNECT is reported and no scan timer starts.
        	if (mBluetoothLeScanner != null) {

    			DcmLog.info("psimproxy.ble", "PsimProxyLePsimProxy.addServiceFromMainHandler: startScan");

    	    	startTimer(1);

    	    	mBluetoothLeScanner.startScan(filterList, builder.build(), mLeScanCallback);
            }
        	else {
            	notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
            }
    	}
    }

    /**
     * Every outcome passes through here, on whichever thread raised it: a Bluetooth callback, the
     * receiver, the handler or a Timer thread.
     */
    private void notifyLeStatus(int status, UUID uuid, byte[] data){

		if (debugEnabled)
			DcmLog.enter("psimproxy.ble", "PsimProxyLePsimProxy.callbackonLeStatus: start");
 		if (mStatusCallback == null) {
			DcmLog.error("psimproxy.ble", "PsimProxyLePsimProxy.callbackonLeStatus: error");
			return;
		}

 		mStatusCallback.onLeStatus(status, uuid, data);

		if (debugEnabled)
			DcmLog.exit("psimproxy.ble", "PsimProxyLePsimProxy.callbackonLeStatus: end");

	}

    /**
     * Static, with only a weak reference to the proxy, so a queued message does not keep a
     * released proxy alive.
     */
    private static class ProxyHandler extends Handler {

		private final WeakReference<PsimProxyLePsimProxy> mHandlerRef;

		public ProxyHandler(PsimProxyLePsimProxy hr) {
			mHandlerRef = new WeakReference<PsimProxyLePsimProxy>(hr);
		}


		// サービス追加後、メインスレッドでスキャンまたは接続を開始する
		@Override
		public void handleMessage(Message msg) {

			// If the proxy has been collected, the message is dropped.
			final PsimProxyLePsimProxy proxy = mHandlerRef.get();

			switch (msg.what) {
				// Only message 1, posted by onServiceAdded, is handled; any other value is
				// ignored.
				case 1:
					if (proxy != null) {
						proxy.startScanForProxy();
					}
					break;
			}
		}
    }
}
