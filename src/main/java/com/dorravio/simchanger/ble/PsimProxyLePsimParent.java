/*
 * Connects, as a BLE central, to one peripheral chosen by address, then relays its traffic as
 * status events to a single listener. connect finds the device either in the bonded list or by an
 * unfiltered scan, bonds if needed, and opens GATT; the connected callback waits 2 s, then
 * DiscoverServicesTask discovers services, and onServicesDiscovered starts a chain of descriptor
 * writes that onDescriptorWrite continues until it reports LE_STATE_CONNECTED. The callbacks share
 * the static gatt handle, the cached services, several flags and three timers (30 s scan, 60 s
 * connect, 2 s discovery delay), and every outcome leaves through notifyLeStatus. The expected
 * order is construct (which registers the broadcast receiver), connect, then write/read once
 * connected, and release last.
 */
package com.dorravio.simchanger.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.Wakelock;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Two modes are kept apart by softPsim: a soft peer is matched by the address carried in its
 * advertisement's service data and offers only the SIM access service, while a hardware peer is
 * matched by its own address and must also offer the battery, device information and UART
 * services.
 */
public class PsimProxyLePsimParent implements PsimProxyLeInterface {

    /**
     * Gates only the debug-level logs; info, warning and error logs are always written.
     */
    boolean debug = false;

    private BluetoothAdapter adapter = null;
    private BluetoothDevice device = null;
    /**
     * Static, so every instance shares one handle; the callbacks reach it through the class name
     * rather than their gatt parameter, and release or a disconnect on any instance nulls it for
     * all.
     */
    private static BluetoothGatt gatt = null;
    /**
     * Set by onServicesDiscovered in both modes; the three fields below are set only when softPsim
     * is false.
     */
    private BluetoothGattService simAccessService = null;
    private BluetoothGattService batteryService = null;
    private BluetoothGattService deviceInfoService = null;
    private BluetoothGattService nordicUartService = null;
    private BluetoothLeScanner leScanner = null;

    /**
     * Target address saved by connect; the scan callback compares each result against it.
     */
    String address = null;

    private Context context = null;

    /**
     * UTF-8 bytes from setPincode, handed to setPin on a pairing request only for a hardware peer
     * with nfc set.
     */
    private byte[] pincodeBytes = null;

    /**
     * Held while a timer runs: startTimer checks it with true, and stopTimer and the timer tasks
     * check it with false.
     */
    private Wakelock wakelock = null;

    /**
     * Order matters, because onServicesDiscovered and onDescriptorWrite walk this array by index.
     * For a hardware peer the last two entries are left out (16 entries, so size 14, indices 0 to
     * 13); a soft peer uses all 16.
     */
    private final UUID[] notificationUuids = {
            BleUuid.UUID_COMMAND_APDU,
            BleUuid.UUID_RESPONSE_APDU,
            BleUuid.UUID_REQUEST_ATR,
            BleUuid.UUID_ANSWER_TO_RESET,
            BleUuid.UUID_SIM_POWER_STATE,
            BleUuid.UUID_SIM_POWER_MANAGE,
            BleUuid.UUID_RESET_SIM,
            BleUuid.UUID_NOTIFY_RESET,
            BleUuid.UUID_REPORT_STATUS,
            BleUuid.UUID_REQUEST_CARD_READER_STATUS,
            BleUuid.UUID_NOTIFY_CARD_READER_STATUS,
            BleUuid.UUID_NOTIFY_ERROR,
            BleUuid.UUID_SET_TRANSPORT_PROTOCOL,
            BleUuid.UUID_SET_PARAMETER,
            BleUuid.UUID_REQUEST_ID,
            BleUuid.UUID_RESPONSE_ID
    };

    private final UUID batteryLevelUuid = BleUuid.UUID_BATTERY_LEVEL;
    private final UUID txCharacteristicUuid = BleUuid.UUID_TX_CHARACTERISTIC;

    /**
     * True while one characteristic write awaits its callback; write refuses new data until
     * onCharacteristicWrite, a refused write or a disconnect clears it.
     */
    private boolean writePending = false;
    /**
     * Set by disconnect; the error-status disconnect branch reads it to decide whether to keep the
     * cached services.
     */
    private boolean localDisconnect = false;
    private boolean softPsim = false;
    /**
     * Set when a REPORT_STATUS notification carries 17 in the low seven bits of its second byte,
     * and cleared on each new connection.
     */
    private boolean statusNotified = false;
    private boolean nfc = false;

    /**
     * Each timer field holds a daemon Timer for one kind, replaced on each start and nulled on
     * stop.
     */
    private Timer lescanTimer = null;
    private Timer connectTimer = null;
    private Timer completeWaitTimer = null;

    private boolean receiverRegistered = false;

    /**
     * Position in the descriptor chain: values below size index notificationUuids, size means
     * battery level, size + 1 means UART TX, and size + 2 means done.
     */
    private int descriptorIndex = 0;
    /**
     * Set by connect from its reconnect argument and cleared once a connection succeeds; while
     * true, disconnect reports DISCONNECTED at once.
     */
    private boolean reconnecting = false;

    /**
     * Taken only around the notification callback; notifyLeStatus also locks the instance, so that
     * path holds both locks in turn.
     */
    private final Object callbackLock = new Object();

    /**
     * startScan passes no filters, so every advertisement reaches this callback and is tested here
     * against the saved address.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onScanResult: callbackType = " + callbackType);
            // A soft peer is matched by the address decoded from its SIM access service data, not
            // by the advertiser's own address.
            if (softPsim == true) {
                ScanRecord record = result.getScanRecord();
                byte data[] = record.getServiceData(BleUuid.PARCEL_UUID_SIM_ACCESS_SERVICE);
                String macAddress = PsimProxyLeCommon.getAddressStringFromByte(data);
                // An advertisement whose service data yields no address is skipped, as is any
                // result before an address is set.
                if (address == null || macAddress == null) return;
                if (address.equals(macAddress)) {
                    // A non-null device means a match was already taken, so repeat advertisements
                    // are ignored and connectLe is not called twice.
                    if (device != null) {
                        if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onScanResult: Already soft psim found.");
                    } else {
                        DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.onScanResult: Soft psim found.");
                        device = result.getDevice();
                        if(leScanner != null) {
                            leScanner.stopScan(scanCallback);
                        }
                        // A failed GATT open or bond request is reported as a connect error; the
                        // scan stays stopped.
                        if (!connectLe(false)) {
                            notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                        }
                    }
                }
            } else {
                // Hardware mode compares the advertiser's own address with the saved one.
                if (address.equals(result.getDevice().getAddress())) {
                    if (device != null) {
                        if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onScanResult: Already psim device found.");
                    } else {
                        DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.onScanResult: Psim device found.");
                        device = result.getDevice();
                        if(leScanner != null) {
                            leScanner.stopScan(scanCallback);
                        }
                        if (!connectLe(false)) {
                            notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onBatchScanResults:");
        }

        @Override
        public void onScanFailed(int errorCode) {
            DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.onScanFailed: errorCode = " + errorCode);
            // Stopping the scan timeout first keeps ScanTimeoutTask from reporting a second error
            // for the same attempt.
            stopTimer(TIMER_LESCAN);
            notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onConnectionStateChange: status = " + status + ", newState = " + newState);

            // A success status carries an ordinary state change; any other status is handled as a
            // failed link below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                // After an orderly link loss, both connect timers stop, the handle is closed and
                // dropped, and the device is cleared; the cached services are kept in this branch.
                case BluetoothProfile.STATE_DISCONNECTED:
                    stopTimer(TIMER_CONNECT);
                    stopTimer(TIMER_CONNECT_COMPLETE_WAIT);
                    // A write still awaiting its callback gets none from the closed handle.
                    writePending = false;
                    PsimProxyLePsimParent.gatt.disconnect();
                    PsimProxyLePsimParent.gatt.close();
                    PsimProxyLePsimParent.gatt = null;
                    device = null;
                    notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
                    break;

                // Discovery is not started at once: the 2 s complete-wait timer runs
                // DiscoverServicesTask, which then raises connection priority and discovers
                // services.
                case BluetoothProfile.STATE_CONNECTED:
                    statusNotified = false;
                    reconnecting = false;
                    startTimer(TIMER_CONNECT_COMPLETE_WAIT);
                    break;

                default:
                    break;
                }
            } else {
                switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Only the complete-wait timer stops here; a running connect timer keeps
                    // going.
                    stopTimer(TIMER_CONNECT_COMPLETE_WAIT);
                    writePending = false;
                    // After a local disconnect or a status-17 report, the handle is closed and the
                    // services are kept. Otherwise the link is disconnected, closed and every
                    // cached service is dropped, so the next connection must rediscover them.
                    if(localDisconnect==true || statusNotified==true) {
                        PsimProxyLePsimParent.gatt.close();
                        PsimProxyLePsimParent.gatt = null;
                        device = null;
                        notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
                    } else {
                        PsimProxyLePsimParent.gatt.disconnect();
                        PsimProxyLePsimParent.gatt.close();
                        PsimProxyLePsimParent.gatt = null;
                        device = null;
                        simAccessService = null;
                        batteryService = null;
                        deviceInfoService = null;
                        nordicUartService = null;
                        notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
                    }
                    break;

                // A connect that arrives with an error status is closed at once and reported as a
                // connect error, but device is kept.
                case BluetoothProfile.STATE_CONNECTED:
                    stopTimer(TIMER_CONNECT_COMPLETE_WAIT);
                    PsimProxyLePsimParent.gatt.close();
                    PsimProxyLePsimParent.gatt = null;
                    notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                    break;

                default:
                    break;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: status = " + status);
            boolean connerror = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service == null || service.getUuid() == null)
                        continue;
                    // Hardware mode matches four service UUIDs across the whole list; soft mode
                    // matches only the SIM access service and stops at the first match.
                    if (softPsim == false) {
                        if (BleUuid.UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE.equals(service.getUuid())) {
                            if (debug) DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: found sim access service");
                            simAccessService = service;
                        } else if (BleUuid.UUID_PSIM_DEVICE_BATTERY_SERVICE.equals(service.getUuid())) {
                            if (debug) DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: found battery service");
                            batteryService = service;
                        } else if (BleUuid.UUID_PSIM_DEVICE_INFORMATION.equals(service.getUuid())) {
                            if (debug) DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: found device information service");
                            deviceInfoService = service;
                        } else if (BleUuid.UUID_PSIM_DEVICE_NORDIC_UART_SERVICE.equals(service.getUuid())) {
                            if (debug) DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: found nordic uart service");
                            nordicUartService = service;
                        }
                    } else {
                        if (BleUuid.UUID_SIM_ACCESS_SERVICE.equals(service.getUuid())) {
                            if (debug) DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: found service");
                            simAccessService = service;
                            break;
                        }
                    }
                }
                // Both modes need the SIM access service; without it, the connect fails before any
                // notification is enabled.
                if (PsimProxyLePsimParent.this.simAccessService == null) {
                    DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: service not found.");
                    notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                    return;
                }
            }
            else {
                DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: service discover error.");
                notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                return;
            }

            // Example: 16 UUIDs give size 16 for a soft peer and 14 for a hardware peer, the same
            // size that onDescriptorWrite computes.
            int size = notificationUuids.length;
            if (softPsim == false) {
                size -= 2;
            }
            BluetoothGattCharacteristic ch = null;
            for (int i = 0; i < size; i++) {
                ch = simAccessService.getCharacteristic(notificationUuids[i]);
                // A missing characteristic marks the connect as failed, but the loop goes on so
                // every characteristic that is present still gets local notification.
                if (ch == null) {
                    connerror = true;
                    continue;
                }
                // A characteristic without the notify property is skipped and is not an error.
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }
                // This enables delivery only on the phone side; the peer starts sending once its
                // client configuration descriptor is written, which the chain below does.
                PsimProxyLePsimParent.gatt.setCharacteristicNotification(ch, true);
            }
            // Only a hardware pSIM offers the battery and UART services.
            if (softPsim == false) {
            // Battery level and UART TX follow the same rules: missing marks an error, and
            // non-notifying is skipped.
            ch = batteryService.getCharacteristic(batteryLevelUuid);
            if (ch == null) {
                connerror = true;
            } else if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                PsimProxyLePsimParent.gatt.setCharacteristicNotification(ch, true);
            }
            ch = nordicUartService.getCharacteristic(txCharacteristicUuid);
            if (ch == null) {
                connerror = true;
            } else if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                PsimProxyLePsimParent.gatt.setCharacteristicNotification(ch, true);
            }
            }

            // Only one descriptor is written here because Android GATT runs one operation at a
            // time; onDescriptorWrite issues each later write from its callback.
            if (connerror == false) {
                // Index 1 is RESPONSE_APDU, written directly; the chain goes on from index 2, so
                // the descriptor of COMMAND_APDU at index 0 is never written by it.
                descriptorIndex = 1;
                ch = simAccessService.getCharacteristic(BleUuid.UUID_RESPONSE_APDU);
                BluetoothGattDescriptor desc = ch.getDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG);
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                PsimProxyLePsimParent.gatt.writeDescriptor(desc);
            } else {
                DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.onServicesDiscovered: connect error.");
                notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onCharacteristicRead: UUID = " + characteristic.getUuid().toString() + ", status = " + status);
            // Reported as READ_END whatever the status, together with the characteristic's current
            // value.
            notifyLeStatus(PsimProxyLeCommon.LE_STATE_READ_END, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onCharacteristicWrite: UUID = " + characteristic.getUuid().toString() + ", status = " + status);
            // Cleared before the listener is called, so the listener can issue the next write from
            // inside its callback.
            writePending = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleUuid.UUID_SET_PARAMETER.equals(characteristic.getUuid())) {
                    // A SET_PARAMETER write whose second byte is 0x01 is reported as HUB_DISC_IND
                    // instead of WRITE_END; the value needs at least two bytes.
                    if (characteristic.getValue()[1] == 0x01) {
                        notifyLeStatus(PsimProxyLeCommon.LE_STATE_HUB_DISC_IND, characteristic.getUuid(), null);
                    } else {
                        notifyLeStatus(PsimProxyLeCommon.LE_STATE_WRITE_END, characteristic.getUuid(), null);
                    }
                } else {
                    notifyLeStatus(PsimProxyLeCommon.LE_STATE_WRITE_END, characteristic.getUuid(), null);
                }
            } else {
                notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_WRITE, characteristic.getUuid(), null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onCharacteristicChanged: UUID = " + characteristic.getUuid().toString());

            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PSIMDEVICE_BLE");
            // Each notification takes a fresh partial wake lock that ends on its own after 300 ms,
            // keeping the CPU up while the listener handles the data.
            wl.acquire(300);
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onCharacteristicChanged: WakeLock.");

            if (BleUuid.UUID_REPORT_STATUS.equals(characteristic.getUuid())
                    && (characteristic.getValue()[1] & 0x7f) == 17) {
                statusNotified = true;
            }

            synchronized (callbackLock) {
                notifyLeStatus(PsimProxyLeCommon.LE_STATE_NOTIFY, characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onDescriptorRead: UUID = " + descriptor.getUuid().toString() + ", status = " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not checked; the chain advances the same way after any result.
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onDescriptorWrite: UUID = " + descriptor.getUuid().toString() + ", status = " + status);

            // Notifications are enabled one descriptor per callback: sim access characteristics,
            // then battery level, then UART TX.
            BluetoothGattCharacteristic ch = null;
            int size = notificationUuids.length;
            if (softPsim == false) {
                size -= 2;
            }

            // Advances past the descriptor just written, then searches from there for the next
            // characteristic that exists and can notify.
            descriptorIndex++;

            // Trace for a hardware peer (size 14): after index 13 the index becomes 14, the loop
            // does not run, and 14 selects battery level. The next callback gives 15, the UART TX,
            // and the one after gives 16, which means done. If no later characteristic can notify,
            // the index becomes size.
            for(int i=descriptorIndex; i<size; i++) {
                ch = simAccessService.getCharacteristic(notificationUuids[i]);
                if(ch!=null
                        && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptorIndex = i;
                    break;
                }
                if(i==size-1)
                    descriptorIndex = i + 1;
            }

            // A soft pSIM has no battery or UART service, so its chain ends after the SIM access ones.
            if (softPsim == true && descriptorIndex == size) {
                // Soft example: size 16; after index 15 the index is 16, is moved to 18, and the
                // chain finishes on this callback.
                descriptorIndex = size + 2;
            }
            // Covers the two hardware-only steps: size writes the battery level descriptor, and
            // size + 1 writes the UART TX one.
            if (size <= descriptorIndex && descriptorIndex < size + 2) {
                BluetoothGattDescriptor desc = null;

                if (descriptorIndex == size) {
                    ch = batteryService.getCharacteristic(batteryLevelUuid);
                    desc = ch.getDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG);
                } else if (descriptorIndex == size + 1) {
                    ch = nordicUartService.getCharacteristic(txCharacteristicUuid);
                    desc = ch.getDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG);
                }
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                PsimProxyLePsimParent.gatt.writeDescriptor(desc);
            }

            // Only the end of the whole chain stops the 60 s connect timer and reports CONNECTED.
            if (descriptorIndex == size + 2) {
                stopTimer(TIMER_CONNECT);
                notifyLeStatus(PsimProxyLeCommon.LE_STATE_CONNECTED, null, null);
            } else if (descriptorIndex < size) {
                BluetoothGattDescriptor desc = ch.getDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG);
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                PsimProxyLePsimParent.gatt.writeDescriptor(desc);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onReliableWriteCompleted: status = " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onMtuChanged: mtu = " + mtu + ", status = " + status);
        }

    };

    /**
     * Watches bonding, ACL connection and pairing requests, and acts only when the broadcast
     * concerns the device currently held.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onReceive: ACTION_BOND_STATE_CHANGED");
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // When bonding completes for this device, connectLe runs again and now opens GATT,
                // continuing an attempt that earlier called createBond.
                if (device != null && bondDevice.getAddress().equals(device.getAddress()) && bondDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    connectLe(false);
                }
            } else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onReceive: ACTION_ACL_CONNECTED");
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Once the link is up, the 30 s scan timeout gives way to a 60 s connect timeout
                // that covers discovery and the whole descriptor chain.
                if (device != null && bondDevice.getAddress().equals(device.getAddress())) {
                    stopTimer(TIMER_LESCAN);
                    startTimer(TIMER_CONNECT);
                }
            } else if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.onReceive: ACTION_PAIRING_REQUEST");
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && bondDevice.getAddress().equals(device.getAddress())) {
                    // The stored PIN is supplied only for a hardware peer with nfc set and only
                    // after setPincode succeeded.
                    if (softPsim == false && nfc == true) {
                        if (pincodeBytes != null) {
                            device.setPin(pincodeBytes);
                        }
                    }
                }
            }
        }
    };

    /**
     * The only outlet for events; if it is null, notifyLeStatus logs an error and the event is
     * dropped.
     */
    private final PsimProxyLeCommon.LeCommonStatusCallback statusCallback;

    /**
     * The receiver is registered here for a fresh instance, so release must run to unregister it.
     */
    public PsimProxyLePsimParent(Context context, PsimProxyLeCommon.LeCommonStatusCallback callback, BluetoothAdapter adapter, boolean softPsim, boolean nfc) {

        if (debug) DcmLog.debug("psimproxy.ble", "PsimProxyLePsimParent.PsimProxyLePsimParent: BLE Start");

        this.adapter = adapter;
        this.statusCallback = callback;
        this.softPsim = softPsim;
        this.nfc = nfc;
        this.context = context;

        wakelock = new Wakelock("PsimProxyLePsimParent", context);

        if (receiverRegistered == false) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            context.registerReceiver(bondReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    public boolean connect(String addr, boolean reconnect) {
        boolean result = true;

        if (debug) DcmLog.enter("psimproxy.ble", "PsimProxyLePsimParent.connect: address = " + addr);
        this.address = addr;

        reconnecting = reconnect;

        if(addr == null) {
            DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.connect: address is null.");
            result = false;
        } else {
            // The reconnect path skips scanning and timers: it needs a bonded device and opens
            // GATT with autoConnect set to true.
            if(reconnect == true) {
                device = checkBondedDevice(addr);
                result = device != null && connectLe(reconnect);
            } else {
                // The scan timeout starts before the path is chosen, so even a direct connect to a
                // bonded LE device is bounded by 30 s until ACL_CONNECTED replaces that timer.
                startTimer(TIMER_LESCAN);
                device = checkBondedDevice(addr);
                // A bonded device that is dual-mode or of unknown type is still scanned for, as is
                // an unbonded one; the scan result then sets device.
                if(device == null || device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    device = null;
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    try {
                        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                    } catch(IllegalArgumentException e) {
                        DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.connect: setScanMode() Fail.");
                        notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                        return false;
                    }
                    // Scanning uses balanced mode with no filters; a null scanner makes connect
                    // return false.
                    leScanner = adapter.getBluetoothLeScanner();
                    if(leScanner != null) {
                        DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.connect: startScan");
                        leScanner.startScan(null, builder.build(), scanCallback);
                    } else {
                        result = false;
                    }
                } else {
                    // A bonded LE-only device is connected directly with autoConnect false.
                    result = connectLe(reconnect);
                }
            }

            if (debug) DcmLog.exit("psimproxy.ble", "PsimProxyLePsimParent.connect: return = " + result);
        }
        return result;
    }

    @Override
    public boolean disconnect(boolean local, boolean remove) {
        if (debug) DcmLog.enter("psimproxy.ble", "PsimProxyLePsimParent.disconnect: isLocalUser = " + local + ", isRemoveBond = " + remove);

        localDisconnect = local;

        if (gatt != null) {
            DcmLog.info("psimproxy.ble", "PsimProxyLePsimParent.disconnect: disconnect start");
            gatt.disconnect();
            // While a reconnect attempt is pending, DISCONNECTED is reported here right away and
            // the flag is cleared.
            if (reconnecting == true) {
                notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
                reconnecting = false;
            }
        } else {
            // With no open handle, disconnection is reported immediately.
            notifyLeStatus(PsimProxyLeCommon.LE_STATE_DISCONNECTED, null, null);
        }

        if (debug) DcmLog.exit("psimproxy.ble", "PsimProxyLePsimParent.disconnect: end");
        return true;
    }

    @Override
    public boolean write(UUID uuid, byte[] value, int len) {
        if (debug) DcmLog.enter("psimproxy.ble", "PsimProxyLePsimParent.write: uuid = " + uuid.toString() + ", data.len = "+ value.length + " len: " + len);

        boolean result = false;
        if (writePending == false) {
            BluetoothGattCharacteristic ch;

            String strUuid = BleUuid.STR_UUID_RX_CHARACTERISTIC;

            // UUID.toString gives lowercase hex, so the RX string constant must match that form to
            // route to the UART service; any other UUID goes to the SIM access service.
            if (uuid.toString().equals(strUuid)) {
                ch = nordicUartService.getCharacteristic(uuid);
            } else {
                ch = simAccessService.getCharacteristic(uuid);
            }

            byte data[] = new byte[len];
            for(int i=0; i<len; i++) {
                data[i] = value[i];
            }
            ch.setValue(data);
            // Set before the call because the write callback, which clears it, may arrive on
            // another thread before writeCharacteristic returns.
            writePending = true;
            result = gatt.writeCharacteristic(ch);
            // A refused write gets no write callback to clear the flag.
            if (!result) writePending = false;
        }

        if (debug) DcmLog.exit("psimproxy.ble", "PsimProxyLePsimParent.write: return = " + result);
        return result;
    }

    @Override
    public boolean read(UUID uuid) {
        if (debug) DcmLog.enter("psimproxy.ble", "PsimProxyLePsimParent.read: uuid = " + uuid.toString());

        BluetoothGattCharacteristic ch = null;

        String strUuid = BleUuid.STR_UUID_SOFTWARE_REVISION;
        if (uuid.toString().equals(strUuid)) {
            ch = deviceInfoService.getCharacteristic(uuid);
        } else {
            strUuid = BleUuid.STR_UUID_BATTERY_LEVEL;
            if (uuid.toString().equals(strUuid)) {
                ch = batteryService.getCharacteristic(uuid);
            }
        }

        // Without an open handle the read fails at once.
        return gatt == null ? false : gatt.readCharacteristic(ch);
    }

    @Override
    public boolean writeConnectionInterval(int priority) {
        // Passes a BluetoothGatt connection priority constant through; an open handle is required.
        return gatt.requestConnectionPriority(priority);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public boolean setPincode(String pincode) {
        boolean result = false;

        if (pincode == null) {
            DcmLog.warning("psimproxy.ble", "PsimProxyLePsimParent.setPincode: pincode is null!.");
        } else {
            try{
                pincodeBytes = pincode.getBytes("UTF-8");
                result = true;
            } catch (UnsupportedEncodingException e) {
                DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.setPincode: error");
            }
        }
        return result;
    }

    @Override
    public void release(boolean btOff) {
        // The scan is stopped and the handle closed only while Bluetooth is on and the caller has
        // not reported it turning off.
        if(adapter.isEnabled() && btOff == false) {
            if(leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
            if (gatt != null) {
                gatt.close();
            }
        }

        // Unregistering, stopping the timers and releasing the wake lock happen in every case.
        if (receiverRegistered == true) {
            context.unregisterReceiver(bondReceiver);
            receiverRegistered = false;
        }

        stopTimer(TIMER_LESCAN);
        stopTimer(TIMER_CONNECT);
        stopTimer(TIMER_CONNECT_COMPLETE_WAIT);

        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }

        // Nulls every reference, including adapter and context, so the instance cannot be reused
        // and connect must go through a new instance.
        gatt = null;
        simAccessService = null;
        batteryService = null;
        deviceInfoService = null;
        nordicUartService = null;
        adapter = null;
        device = null;
        leScanner = null;
        context = null;
    }

    /**
     * Bonded or bonding devices get a GATT connection; any other bond state gets createBond
     * instead, and the GATT connect then comes from the receiver once bonding completes. device
     * must be set before the call.
     */
    private boolean connectLe(boolean autoConnect) {
        boolean result = true;

        switch (device.getBondState()) {
        case BluetoothDevice.BOND_BONDED:
        case BluetoothDevice.BOND_BONDING:
            // The four-argument connectGatt that forces the LE transport exists only from API
            // level 23, so older systems use the three-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                gatt = device.connectGatt(context, autoConnect, gattCallback);
            } else {
                gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            if (gatt == null) {
                DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.leCentralConnect: error");
                result = false;
            }
            break;

        default:
            result = device.createBond();
            break;
        }

        return result;
    }

    /**
     * Searches the adapter's bonded set for an exact, case-sensitive address match; a null address
     * or bonded set gives null.
     */
    public BluetoothDevice checkBondedDevice(String addr) {
        if(addr == null) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if(bondedDevices == null) {
            return null;
        }
        for (BluetoothDevice device : bondedDevices) {
            if(device.getAddress().equals(addr)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Timer kinds used by startTimer and stopTimer; any other value is ignored.
     */
    private static final int TIMER_CONNECT = 1;
    private static final int TIMER_LESCAN = 2;
    private static final int TIMER_CONNECT_COMPLETE_WAIT = 3;

    /**
     * Starting a kind cancels any earlier timer of that kind, so at most one timer per kind is
     * pending. Delays are 30 s for the scan, 60 s for the connect and 2 s before discovery.
     */
    private void startTimer(int kind) {
        if (debug) DcmLog.enter("psimproxy.ble", "PsimProxyLePsimParent.startTimer: id: " + kind);
        wakelock.CheckWakelock(true);
        switch (kind) {
            case TIMER_LESCAN:
                if (lescanTimer != null) {
                    lescanTimer.cancel();
                    lescanTimer = null;
                }
                lescanTimer = new Timer(true);
                try {
                    lescanTimer.schedule(new ScanTimeoutTask(), 30000L);
                } catch (IllegalArgumentException e) {
                    DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.startTimer: TIMER_LESCAN schedule() Fail.");
                    notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                }
                break;

            case TIMER_CONNECT:
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                connectTimer = new Timer(true);
                try {
                    connectTimer.schedule(new ConnectTimeoutTask(), 60000L);
                } catch (IllegalArgumentException e) {
                    DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.startTimer: TIMER_CONNECT schedule() Fail.");
                    notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                }
                break;

            case TIMER_CONNECT_COMPLETE_WAIT:
                if (completeWaitTimer != null) {
                    completeWaitTimer.cancel();
                    completeWaitTimer = null;
                }
                completeWaitTimer = new Timer(true);
                try {
                    completeWaitTimer.schedule(new DiscoverServicesTask(), 2000L);
                } catch (IllegalArgumentException e) {
                    DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.startTimer: TIMER_CONNECT_COMPLETE_WAIT schedule() Fail.");
                    notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The wake lock is checked with false even when no timer of that kind was running.
     */
    private void stopTimer(int kind) {
        if (debug) DcmLog.enter("psimproxy.ble", "PsimProxyLePsimParent.stopTimer: id: " + kind);

        switch(kind) {
            case TIMER_LESCAN:
                if (lescanTimer != null) {
                    lescanTimer.cancel();
                    lescanTimer = null;
                }
                break;
            case TIMER_CONNECT:
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                break;
            case TIMER_CONNECT_COMPLETE_WAIT:
                if (completeWaitTimer != null) {
                    completeWaitTimer.cancel();
                    completeWaitTimer = null;
                }
                break;
            default:
                break;
            }

        wakelock.CheckWakelock(false);
    }

    /**
     * Synchronized so that scan, GATT, broadcast and timer threads reach the listener one at a
     * time.
     */
    private synchronized void notifyLeStatus(int status, UUID uuid, byte[] value) {
        if (debug) DcmLog.enter("psimproxy.ble", "PsimProxyLePsimParent.callbackonLeStatus: start");
        if (statusCallback == null) {
            DcmLog.error("psimproxy.ble", "PsimProxyLePsimParent.callbackonLeStatus: error");
        } else {
            statusCallback.onLeStatus(status, uuid, value);
            if (debug) DcmLog.exit("psimproxy.ble", "PsimProxyLePsimParent.callbackonLeStatus: end");
        }
    }

    /**
     * Fires when the descriptor chain has not finished within 60 s of ACL_CONNECTED; it reports an
     * error but leaves the GATT handle open.
     */
    class ConnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
            wakelock.CheckWakelock(false);
        }
    }

    /**
     * Fires when no matching device connects within 30 s: it stops any scan and reports a connect
     * error.
     */
    class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
            notifyLeStatus(PsimProxyLeCommon.LE_STATE_ERR_CONNECT, null, null);
            wakelock.CheckWakelock(false);
        }
    }

    /**
     * Runs 2 s after a successful connect; the service discovery it starts leads to
     * onServicesDiscovered.
     */
    class DiscoverServicesTask extends TimerTask {
        @Override
        public void run() {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            gatt.discoverServices();
            wakelock.CheckWakelock(false);
        }
    }
}
