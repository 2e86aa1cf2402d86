/*
 * Frames and paces BLE traffic between the app and a device through one of two
 * PsimProxyLeInterface implementations, chosen by isMaster in the constructor. Outgoing data goes
 * through writeReq, which splits it into 20-byte packets and sends the first. LE_STATE_WRITE_END
 * events then arrive at LeCommonStatusCallback, which sends the rest; while a write is in flight,
 * one further request is parked and replayed afterwards. Incoming notifications are reassembled
 * using the packet count in the low nibble of the first byte, and in non-master mode a sequence
 * number is kept in the high nibble of header bytes in both directions. Every result reaches the
 * caller's LeStatusCallback on a fresh thread, and three timers, each calling into the wakelock,
 * turn stalled disconnects, writes and receives into error statuses.
 */
package com.dorravio.simchanger.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.Wakelock;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PsimProxyLeCommon {

    /**
     * Only gates the debug-level DcmLog calls; warnings and errors are logged regardless of it.
     */
    boolean debugEnabled = false;

    /** status definition **/
    public static final int LE_STATUS_IDLE 					= 0;
    public static final int LE_STATUS_CONNECTED 			= 1;
    public static final int LE_STATUS_DISCONNECTED		 	= 2;
    public static final int LE_STATUS_RECV_DATA				= 3;
    public static final int LE_STATUS_ERR_CONNECT 			= 4;
    public static final int LE_STATUS_ERR_DISCONNECT 		= 5;
    public static final int LE_STATUS_ERR_WRITE 			= 6;
    public static final int LE_STATUS_READ_DATA				= 9;
    public static final int LE_STATUS_ERR_NOTIFY			= 7;
    public static final int LE_STATUS_ERR_OTHER				= 8;

    /** OnLeCallback **/
    private LeStatusCallback			statusCallback					= null;
    /**
     * Handed to leInterface in the constructor as its sink for LE_STATE_* events, while
     * statusCallback is the separate outward listener that callers see.
     */
    private LeCommonStatusCallback		leCommonStatusCallback			= null;

    private PsimProxyLeInterface 		leInterface 					= null;

    private Context 					context 						= null;
    private BluetoothAdapter 			bluetoothAdapter 				= null;
    private BluetoothManager 			bluetoothManager 				= null;
    private Wakelock					wakelock				 		= null;
    /**
     * True selects PsimProxyLePsimProxy and false selects PsimProxyLePsimParent; when true,
     * sequence numbering and header rewriting are skipped and no connection interval is written on
     * connect.
     */
    private boolean						isMaster						= false;

    /**
     * Remembered from the last disconnect call so that a later LE_STATE_HUB_DISC_IND passes the
     * same flag to leInterface.disconnect; it is false until disconnect is first called.
     */
    private boolean						localDisconnect			 		= false;
    /**
     * With isSoftPsim, connection intervals go straight to leInterface, and a local disconnect by
     * a non-master writes DISCONNECT_COMMAND instead of dropping the link.
     */
    private boolean						isSoftPsim						= false;

    /**
     * Written to UUID_SET_PARAMETER by disconnect; buildPackets prefixes a header byte, so it goes
     * out as two bytes.
     */
    private static final byte DISCONNECT_COMMAND[] = { 0x01 };

    private enum WriteState{
        READY,				// Ready for send
        START,				// Startting packets send
        RECV_WAIT,			// Waiting respose (not underflow)
        DISCONNECT_PEND,	// Disconnect pending
        DISCONNECTED		// Disconnected
    };
    /**
     * Starts as DISCONNECTED; only READY lets writeReq send immediately, and any other state parks
     * the request in delayedWriteData.
     */
    private WriteState writeState = WriteState.DISCONNECTED;



    /////// for HUB -> SE /////////////
    private final byte txPackets[][] = new byte[20][22];	// TX packet buffer
    private final int txPacketLengths[] = new int[20];	// Packets data length
    private int packetIndex;						// now sending index
    private int packetCount;						// total packet
    /**
     * Target of the multi-packet write in progress: WRITE_END sends the remaining packets to it,
     * and WriteTimeoutTask reports it on timeout.
     */
    private UUID currentWriteUuid;
    /////// for HUB <- SE /////////////
    private final byte[] rxBuffer= new byte[1024];	// RX packet buffer
    private int rxLength=0;							// Received data length
    private int expectedPacketCount; 				// the number packets included by receiving data
    /**
     * Non-master only: the high nibble of data[0] from the last non-SET_PARAMETER payload, which
     * seeds nextSequence and is put back into received headers by onReceivedData.
     */
    private int txSequence = 0;
    /**
     * Non-master only: incremented on each SET_PARAMETER write and wrapped from 8 back to 0, then
     * added to txSequence to form the outgoing sequence.
     */
    private int sequenceCounter = 0;
    /**
     * High nibble of the first packet of a REPORT_STATUS or NOTIFY_ERROR notification, restored
     * into the header of the delivered message.
     */
    private int rxSequence = 0;
    private UUID lastNotifyUuid;					// notify uuid
    /**
     * Holds at most one request; a second request arriving while this is set is rejected by
     * writeReq with LE_STATUS_ERR_WRITE.
     */
    private byte delayedWriteData[] = null;			// delayed wirte
    private UUID delayedWriteUuid = null;			// delayed uuid
    // Rx state
    private int rxState = 0;		// 0 : idle [else: rx start]
    private int rxPacketCount = 0;	// Receive packets counter

    /**
     * Outward listener that receives the LE_STATUS_* codes, always from a new thread started in
     * callbackOnLeStatus.
     */
    static public interface LeStatusCallback {
        public void onLeStatusCallback(int status, UUID uuid, byte data[]);
    }

    // Local call back event
    public class LeCommonStatusCallback {

        /**
         * Translates LE_STATE_* events from leInterface into state changes and LE_STATUS_*
         * callbacks; it runs on whatever thread leInterface calls from, and only the
         * write-completion branch takes the outer lock that writeReq also uses.
         */
        public void onLeStatus(int status, UUID uuid, byte data[]) {
            if(debugEnabled)
                DcmLog.debug("psimproxy.ble", "PsimProxyLeCommon.LeStatus: status = " + status);
            switch(status) {
                case LE_STATE_IDLE:
                    break;
                case LE_STATE_WRITE_END:
                    // Multi-packet writes are driven one packet per completion event: for 3
                    // packets, writeReq sends index 0, then events move it to 1 and 2, and the
                    // event that reaches 3 finishes the write.
                    packetIndex++;
                    if(packetIndex < packetCount) {
                        // A rejected packet abandons the rest of the message and puts the state
                        // back to READY so new writes can be sent.
                        if (!leInterface.write(currentWriteUuid, txPackets[packetIndex], txPacketLengths[packetIndex])) {
                            writeState = WriteState.READY;
                            callbackOnLeStatus(LE_STATUS_ERR_WRITE, uuid, data);
                        }
                    } else {
                        // All packets have been acknowledged, so the write timeout is cancelled;
                        // then, under the same lock as writeReq, the state becomes READY and any
                        // parked request is replayed, which writeReq can now send at once.
                        stopTimer(2);
                        synchronized (PsimProxyLeCommon.this) {
                            writeState = WriteState.READY;
                            if(delayedWriteData != null) {
                                UUID delayUuid = delayedWriteUuid;
                                byte[] delayData = delayedWriteData;
                                delayedWriteData = null;
                                delayedWriteUuid = null;
                                writeReq(delayUuid, delayData);
                            }
                        }
                    }
                    break;
                case LE_STATE_ERR_CONNECT:
                    callbackOnLeStatus(LE_STATUS_ERR_CONNECT, null, null);
                    break;
                case LE_STATE_ERR_DISCONNECT:
                    callbackOnLeStatus(LE_STATUS_ERR_DISCONNECT, null, null);
                    break;
                case LE_STATE_HUB_DISC_IND:
                    // The peer asked to disconnect: cancel any write timeout and tear down with
                    // the localDisconnect flag stored by the last disconnect call.
                    stopTimer(2);
                    writeState = WriteState.DISCONNECT_PEND;
                    leInterface.disconnect(localDisconnect, false);
                    break;
                case LE_STATE_READ_END:
                    callbackOnLeStatus(LE_STATUS_READ_DATA, uuid, data);
                    break;
                case LE_STATE_ERR_OTHER:
                    callbackOnLeStatus(LE_STATUS_ERR_OTHER, uuid, data);
                    break;
                case LE_STATE_ERR_WRITE:
                    callbackOnLeStatus(LE_STATUS_ERR_WRITE, uuid, data);
                    break;
                case LE_STATE_CONNECTED:
                    // Writes are accepted only from here on; in non-master mode the first write is
                    // the short connection interval, so a caller write made right after connecting
                    // may be parked behind it.
                    writeState = WriteState.READY;
                    if(!isMaster) {
                        writeConnectionInterval(0);   // Set connection interval (short)
                    }
                    callbackOnLeStatus(LE_STATUS_CONNECTED, null, null);
                    break;
                case LE_STATE_DISCONNECTED:
                    // Resets all transmit and receive counters and drops any parked write, so the
                    // next connection starts at sequence 0 with no partial message.
                    stopAllTimers();
                    delayedWriteData = null;
                    delayedWriteUuid = null;
                    rxState = 0;
                    rxPacketCount = 0;
                    txSequence = 0;
                    sequenceCounter = 0;
                    rxSequence = 0;
                    writeState = WriteState.DISCONNECTED;
                    callbackOnLeStatus(LE_STATUS_DISCONNECTED, null, null);
                    break;
                case LE_STATE_NOTIFY:
                    // A single zero byte is passed instead of null when a notification arrives
                    // without data.
                    byte[] zeroPayload = new byte[1];
                    zeroPayload[0] = 0;
                    if(data == null) {
                        callbackOnLeStatus(LE_STATUS_ERR_NOTIFY, uuid, zeroPayload);
                    } else if(uuid.toString().equals(BleUuid.STR_UUID_TX_CHARACTERISTIC)) {
                        callbackOnLeStatus(LE_STATUS_RECV_DATA, uuid, data);
                    } else if(uuid.toString().equals(BleUuid.STR_UUID_BATTERY_LEVEL)) {
                        if(debugEnabled)
                            DcmLog.enter("psimproxy.ble", "PsimProxyLeCommon.battery_level: ");
                        callbackOnLeStatus(LE_STATUS_RECV_DATA, uuid, data);
                    } else {
                        // First packet of a message: for example, a first byte of 0x23 means 3
                        // packets and, for REPORT_STATUS or NOTIFY_ERROR, a sequence of 2.
                        if(rxState == 0) {
                            lastNotifyUuid = uuid;
                            expectedPacketCount = lowNibble(data[0]);
                            if(uuid.toString().equals(BleUuid.STR_UUID_REPORT_STATUS) ||
                                    uuid.toString().equals(BleUuid.STR_UUID_NOTIFY_ERROR)) {
                                rxSequence = highNibble(data[0]);
                            }
                            // A one-packet message is delivered without copying; otherwise the
                            // first packet, header byte included, is buffered and a 5 s receive
                            // timeout starts.
                            if(expectedPacketCount == 1) {
                                onReceivedData(uuid, data);
                            } else {
                                rxLength = 0;	// Reset recv sata length
                                rxState = 1;	// Rx start
                                startTimer(3);
                                int length = DATA_CHUNK_SIZE;
                                if(DATA_CHUNK_SIZE > data.length) length = data.length;
                                for(int i = 0; i < length; i++) {
                                    rxBuffer[i] = data[i];
                                    rxLength++;
                                }
                                rxPacketCount = 1;
                            }
                        }
                        else {
                            // A continuation packet from a different characteristic is reported as
                            // an error and ignored, and the message in progress keeps waiting for
                            // its own packets.
                            if(!lastNotifyUuid.equals(uuid)) {
                                callbackOnLeStatus(LE_STATUS_ERR_NOTIFY, uuid, data);
                                break;
                            }
                            int length = DATA_CHUNK_SIZE;
                            if(data != null)
                                if(DATA_CHUNK_SIZE > data.length) length = data.length;
                            // Copy data
                            for(int i = 0; i < length; i++) {
                                rxBuffer[rxLength] = data[i];
                                rxLength++;
                            }
                            rxPacketCount++;	// Increment recv packet counter

                            // Once the counted packets have arrived, the buffer is trimmed into a
                            // new array and delivered; for example, packets of 20, 20 and 7 bytes
                            // give a 47-byte message.
                            if(rxPacketCount >= expectedPacketCount) {
                                stopTimer(3);
                                byte message[] = new byte[rxLength];
                                System.arraycopy(rxBuffer, 0, message, 0, rxLength);
                                onReceivedData(lastNotifyUuid, message);
                                rxState = 0;
                            }
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Sets up the adapter, the wakelock and the role-specific leInterface. If there is no
     * Bluetooth manager or adapter, it reports LE_STATUS_ERR_OTHER through the callback already
     * stored and returns early, leaving leInterface null, so every public method then returns
     * false or null.
     */
    public PsimProxyLeCommon(Context context, LeStatusCallback callback, boolean isMaster, boolean isSoftPsim, boolean isNfc) {
        if(debugEnabled)
            DcmLog.debug("psimproxy.ble", "PsimProxyLeCommon.PsimProxyLeCommon:");

        statusCallback = callback;
        this.context = context;
        this.isMaster = isMaster;
        this.isSoftPsim = isSoftPsim;

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            callbackOnLeStatus(PsimProxyLeCommon.LE_STATUS_ERR_OTHER, null, null);
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            callbackOnLeStatus(PsimProxyLeCommon.LE_STATUS_ERR_OTHER, null, null);
            return;
        }
        wakelock = new Wakelock("PsimProxyLeCommon", this.context);

        // Local callback
        leCommonStatusCallback = new LeCommonStatusCallback();

        if(isMaster)
            leInterface = new PsimProxyLePsimProxy(this.context, leCommonStatusCallback, bluetoothAdapter, bluetoothManager, isSoftPsim);
        else
            leInterface = new PsimProxyLePsimParent(this.context, leCommonStatusCallback, bluetoothAdapter, isSoftPsim, isNfc);

        rxState = 0;
        rxPacketCount = 0;
    }

    /**
     * For a fresh connection, discovery runs for about 200 ms and is then cancelled before handing
     * off to leInterface.connect; reconnects skip this step, the calling thread blocks during the
     * sleep, and an interruption is only logged.
     */
    public boolean connect(String address, boolean isReconnect) {
        if (leInterface == null)
            return false;

        // Start and cancel discovery before a new connection
        if(!isReconnect) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (!bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.startDiscovery();
                }
            }
            try
            {
                Thread.sleep(200);
            }
            catch(InterruptedException ex)
            {
                DcmLog.warning("psimproxy.ble", "PsimProxyLeCommon.connect: sleep failed");
            }
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        }
        return leInterface.connect(address, isReconnect);
    }

    // BLE interface disconnect
    public boolean disconnect(boolean isLocalUser) {
        if (leInterface == null)
            return false;
        // The 6 s disconnect timeout is armed in both branches; if LE_STATE_DISCONNECTED does not
        // arrive and stop it in time, DisconnectTimeoutTask forces DISCONNECTED and reports
        // LE_STATUS_ERR_DISCONNECT.
        startTimer(1);
        localDisconnect = isLocalUser;
        // A user-initiated disconnect of a connected non-master soft pSIM only writes
        // DISCONNECT_COMMAND here without dropping the link, and returns writeReq's result, which
        // may mean the command was just parked.
        if(localDisconnect && (writeState != WriteState.DISCONNECTED) && isSoftPsim && !isMaster) {
            return writeReq(BleUuid.UUID_SET_PARAMETER, DISCONNECT_COMMAND);
        }else {
            writeState = WriteState.DISCONNECT_PEND;
            return leInterface.disconnect(localDisconnect, false);
        }
    }

    // BLE interface write request
    public synchronized boolean writeReq(UUID uuid, byte data[]) {
        boolean ret = false;
        if(debugEnabled)
            DcmLog.enter("psimproxy.ble", "PsimProxyLeCommon.writeReq start WriteState: " + writeState);
        if (leInterface == null)
            return ret;

        // When not READY (sending, disconnecting or disconnected), one request is kept for later
        // and reported as success; a second one while a request is parked is rejected with
        // LE_STATUS_ERR_WRITE.
        if  (writeState != WriteState.READY) {
            if (delayedWriteData != null) {
                DcmLog.error("psimproxy.ble", "PsimProxyLecommon.writeReq: DelayedWriteData exist.");
                callbackOnLeStatus(PsimProxyLeCommon.LE_STATUS_ERR_WRITE, uuid, data);
            } else {
                delayedWriteData = data;
                delayedWriteUuid = uuid;
                ret = true;
            }
        } else {
            // Writes to the RX characteristic go out as one unframed write and change neither
            // writeState nor the write timer.
            if(uuid.toString().equals(BleUuid.STR_UUID_RX_CHARACTERISTIC)) {
                ret = leInterface.write(uuid, data, data.length);
            } else {
                // Any other UUID is framed into txPackets, the 1 s write timeout is armed and only
                // packet 0 is sent now; the rest follow on each LE_STATE_WRITE_END.
                packetCount = buildPackets(data, uuid);
                currentWriteUuid = uuid;
                packetIndex = 0;
                startTimer(2);
                writeState = WriteState.START;
                ret = leInterface.write(uuid, txPackets[packetIndex], txPacketLengths[0]);
            }
            // A refused write returns the state to READY and reports LE_STATUS_ERR_WRITE with the
            // original payload, and the caller also gets false.
            if (!ret) {
                writeState = WriteState.READY;
                DcmLog.error("psimproxy.ble", "PsimProxyLecommon.writeReq: failed.");
                callbackOnLeStatus(PsimProxyLeCommon.LE_STATUS_ERR_WRITE, uuid, data);
            }
            if(debugEnabled)
                DcmLog.exit("psimproxy.ble", "PsimProxyLeCommon.writeReq end WriteState: " + writeState);
        }
        return ret;
    }

    // BLE interface read request
    public synchronized boolean readReq(UUID uuid) {
        if(debugEnabled)
            DcmLog.enter("psimproxy.ble", "PsimProxyLeCommon.readReq");
        if (leInterface == null)
            return false;
        // The value arrives later as LE_STATE_READ_END and is passed on as LE_STATUS_READ_DATA.
        return leInterface.read(uuid);
    }

    /**
     * Priority 2 selects the long interval and any other value selects the short one; a soft pSIM
     * hands the priority itself to leInterface, otherwise a three-byte command is written to the
     * parameter characteristic.
     */
    public boolean writeConnectionInterval(int priority) {
        if (leInterface == null)
            return false;
        if(isSoftPsim) {
            return leInterface.writeConnectionInterval(priority);
        }else
        {
            byte data[] = new byte[3];
            int ms;
            if( priority == 2 )
                ms = CONNECTION_INTERVAL_LONG;
            else
                ms = CONNECTION_INTERVAL_SHORT;
            // Converts milliseconds to 1.25 ms units with integer division: 13 ms gives 1300 / 125
            // = 10, and 50 ms gives 40.
            int interval = (ms * 100) / 125;
            data[0] = 0;	// Command
            // Little-endian: an interval of 10 becomes data[1] = 0x0A and data[2] = 0x00.
            data[1] = (byte)((interval >>> 0) & 0xff);
            data[2] = (byte)((interval >>> 8) & 0xff);
            return writeReq(BleUuid.UUID_SET_PARAMETER, data);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        if (leInterface == null)
            return null;
        return leInterface.getBluetoothDevice();
    }

    public boolean setPincode(String pincode)
    {
        if (leInterface == null)
            return false;
        return leInterface.setPincode(pincode);
    }

    /**
     * Tears the object down, after which every public method returns false or null because
     * leInterface is null. Timers are stopped before the wakelock is released and cleared, because
     * stopTimer calls into the wakelock.
     */
    public void release(boolean isBtOff) {
        if(leInterface != null)
            leInterface.release(isBtOff);
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
        stopAllTimers();
        if(wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
        // With statusCallback cleared, later callbackOnLeStatus calls only log an error; threads
        // already started keep their own reference.
        statusCallback = null;
        leCommonStatusCallback = null;
        context = null;
        leInterface = null;
        bluetoothAdapter = null;
        bluetoothManager = null;
    }



    /**
     * Maximum bytes per packet, used both when splitting writes and when copying received
     * notifications.
     */
    private static final int DATA_CHUNK_SIZE = 20;
    public static final int BD_ADDR_LEN 	= 6;

    /**
     * Values in milliseconds, converted to interval units by writeConnectionInterval.
     */
    public static final int CONNECTION_INTERVAL_SHORT = 13;
    public static final int CONNECTION_INTERVAL_LONG = 50;

    /**
     * Event codes sent by leInterface to LeCommonStatusCallback; they are separate from the
     * LE_STATUS_* codes passed outward.
     */
    public static final int LE_STATE_IDLE 				= 0;
    public static final int LE_STATE_DISCONNECTED 		= 1;
    public static final int LE_STATE_CONNECTED 			= 2;
    public static final int LE_STATE_WRITE_END	 		= 3;
    public static final int LE_STATE_NOTIFY 	 		= 4;
    public static final int LE_STATE_HUB_CONNECTED 		= 5;
    public static final int LE_STATE_HUB_DISC_IND 		= 6;
    public static final int LE_STATE_ERR_CONNECT 		= 7;
    public static final int LE_STATE_ERR_DISCONNECT 	= 8;
    public static final int LE_STATE_ERR_WRITE 			= 9;
    public static final int LE_STATE_READ_END 			= 11;
    public static final int LE_STATE_ERR_OTHER 			= 10;


    // Format a 6-byte BD address as a colon-separated string
    public static String getAddressStringFromByte( byte[] bd_addr )
    {
        // Returns null for null input or any length other than 6; otherwise gives uppercase hex,
        // e.g. {0x01,0x02,0x03,0x0A,0x0B,0x0C} gives 01:02:03:0A:0B:0C.
        if( ( bd_addr == null ) || ( bd_addr.length != BD_ADDR_LEN ) ){
            return null;
        }
        else{
            return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                    bd_addr[0], bd_addr[1], bd_addr[2], bd_addr[3], bd_addr[4], bd_addr[5]);
        }
    }
    /////////////////////////////////////////////////
    class DisconnectTimeoutTask extends TimerTask {
        /**
         * Runs 6 s after disconnect unless LE_STATE_DISCONNECTED cancelled it, forcing
         * DISCONNECTED, reporting the error and calling CheckWakelock(false).
         */
        @Override
        public void run() {
            // Callback error
            writeState = WriteState.DISCONNECTED;
            callbackOnLeStatus(LE_STATUS_ERR_DISCONNECT, null, null);
            wakelock.CheckWakelock(false);
        }
    };

    private Timer disconnectTimer = null;	// Disconnect timer
    class WriteTimeoutTask extends TimerTask {
        /**
         * Runs 1 s after a framed write starts unless the last WRITE_END cancelled it; it returns
         * to READY so the next writeReq sends at once, and reports the error for currentWriteUuid.
         */
        @Override
        public void run() {
            // Callback error
            writeState = WriteState.READY;
            callbackOnLeStatus(LE_STATUS_ERR_WRITE, currentWriteUuid, null);
            wakelock.CheckWakelock(false);
        }
    };
    private Timer writeTimer = null;
    class ReceiveTimeoutTask extends TimerTask{
        /**
         * Runs 5 s after the first packet of a multi-packet notification unless the last packet
         * arrived; it drops back to idle so the next notification starts a new message, and
         * reports LE_STATUS_ERR_NOTIFY with no data.
         */
        @Override
        public void run() {
            rxState = 0;
            callbackOnLeStatus(LE_STATUS_ERR_NOTIFY, lastNotifyUuid, null);
            wakelock.CheckWakelock(false);
        }
    };
    private Timer receiveTimer = null;

    /**
     * Ids are 1 for disconnect (6000 ms), 2 for write (1000 ms) and 3 for receive (5000 ms).
     * Restarting an id cancels its previous Timer first, so at most one of each is pending, and
     * each Timer runs on a daemon thread. CheckWakelock(true) is called before scheduling, and a
     * scheduling failure is reported as the matching error status.
     */
    private void startTimer(int which) {
        if(debugEnabled)
            DcmLog.enter("psimproxy.ble", "PsimProxyLeCommon.startTimer: id: " + which);
        wakelock.CheckWakelock(true);
        switch(which) {
            case 1:
                if( disconnectTimer != null) {
                    disconnectTimer.cancel();
                    disconnectTimer = null;
                }
                disconnectTimer = new Timer(true);
                try {
                    disconnectTimer.schedule(new DisconnectTimeoutTask(), 6000);
                } catch (IllegalArgumentException e) {
                    DcmLog.error("psimproxy.ble", "SearchListActivity.startTimer: schedule() Fail.");
                    // Callback error
                    callbackOnLeStatus(LE_STATUS_ERR_DISCONNECT, null, null);
                }
                break;
            case 2:
                if( writeTimer != null) {
                    writeTimer.cancel();
                    writeTimer = null;
                }
                writeTimer = new Timer(true);
                try {
                    writeTimer.schedule(new WriteTimeoutTask(), 1000);
                } catch (IllegalArgumentException e) {
                    DcmLog.error("psimproxy.ble", "SearchListActivity.startTimer: schedule() Fail.");
                    // Callback error
                    callbackOnLeStatus(LE_STATUS_ERR_WRITE, currentWriteUuid, null);
                }
                break;
            case 3:
                if( receiveTimer != null) {
                    receiveTimer.cancel();
                    receiveTimer = null;
                }
                receiveTimer = new Timer(true);
                try {
                    receiveTimer.schedule(new ReceiveTimeoutTask(), 5000);
                } catch (IllegalArgumentException e) {
                    DcmLog.error("psimproxy.ble", "SearchListActivity.startTimer: schedule() Fail.");
                    // Callback error
                    callbackOnLeStatus(LE_STATUS_ERR_NOTIFY, currentWriteUuid, null);
                }
                break;
            default:
                break;

        }
    }
    /**
     * Cancels the given timer if one exists, and always calls CheckWakelock(false), even when
     * nothing was running or the id is unknown.
     */
    private void stopTimer(int which) {
        if(debugEnabled)
            DcmLog.enter("psimproxy.ble", "PsimProxyLeCommon.stopTimer: id: " + which);
        switch(which) {
            case 1:
                if( disconnectTimer != null) {
                    disconnectTimer.cancel();
                    disconnectTimer = null;
                }
                break;
            case 2:
                if( writeTimer != null) {
                    writeTimer.cancel();
                    writeTimer = null;
                }
                break;
            case 3:
                if( receiveTimer != null) {
                    receiveTimer.cancel();
                    receiveTimer = null;
                }
                break;
            default:
                break;
        }
        wakelock.CheckWakelock(false);
    }
    private void stopAllTimers() {
        stopTimer(2);
        stopTimer(1);
        stopTimer(3);
    }

    /** Callback to the LeStatusCallback on a new thread. **/
    // Local -> Service
    private void callbackOnLeStatus(final int lestatus, final UUID uuid, final byte data[]) {
        if(debugEnabled)
            DcmLog.enter("psimproxy.ble", "PsimProxyLeCommon.callbackOnLeStatusCallback: start");
        if (statusCallback == null) {
            DcmLog.error("psimproxy.ble", "PsimProxyLeCommon.callbackOnLeStatusCallback: error");
        } else{
            // The listener is captured before the thread starts, so release cannot null it during
            // delivery; because each status gets its own thread, the listener may see statuses in
            // a different order from the one they were raised in.
            final LeStatusCallback callback = statusCallback;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onLeStatusCallback(lestatus, uuid, data);
                }
            }).start();
            if(debugEnabled)
                DcmLog.exit("psimproxy.ble", "PsimProxyLeCommon.callbackOnLeStatusCallback: end");
        }
    }
    /**
     * Always 0 when isMaster is set. Otherwise it adds txSequence and sequenceCounter, plus one
     * for SET_PARAMETER, then subtracts 8 once if the sum is above 7: txSequence 5 and
     * sequenceCounter 3 on SET_PARAMETER give 9, which is sent as 1.
     */
    private int nextSequence(UUID uuid) {
        int send = 0;
        if(!isMaster) {
            send = txSequence + sequenceCounter;
            if(uuid.toString().equals(BleUuid.STR_UUID_SET_PARAMETER))
                send++;
            if(send > 0x07)
                send = send - 0x08;
        }
        return send;
    }
    /**
     * Fills txPackets and txPacketLengths and returns the packet count. A SET_PARAMETER payload
     * gets a new header byte and one packet; other payloads already carry a header in data[0],
     * which non-master mode rewrites in place in the caller's array before the data is split into
     * 20-byte chunks.
     */
    private int buildPackets(byte data[], UUID uuid) {
        int counter = 0;
        if(uuid.toString().equals(BleUuid.STR_UUID_SET_PARAMETER)) {
            int send = nextSequence(uuid);
            // Advanced after nextSequence, so this write uses the old counter; it wraps from 7 to
            // 0.
            sequenceCounter++;
            if(sequenceCounter > 0x07)
                sequenceCounter = 0;

            // The count nibble is 1, so a sequence of 4 gives the header 0x41, followed by the
            // payload starting at index 1.
            txPackets[0][0] = makeHeader(send, 1);	// CtrlUuid.WriteData
            for(int i = 0; i < data.length; i++) {
                txPackets[0][i + 1] = data[i];
            }
            counter = 1;
            txPacketLengths[0] = data.length + 1;
        }
        else {
            if(!isMaster) {
                // The caller's high nibble becomes txSequence, and the low nibble (packet count)
                // is kept under the new sequence.
                txSequence = highNibble(data[0]);
                data[0] = makeHeader(nextSequence(uuid), lowNibble(data[0]));
            }
            if (data.length <= DATA_CHUNK_SIZE) {
                int length = DATA_CHUNK_SIZE;
                if(DATA_CHUNK_SIZE > data.length)
                    length = data.length;
                int cnt = 0;
                for(cnt = 0; cnt < length; cnt++) {
                    txPackets[0][cnt] = data[cnt];
                }
                counter = 1;
                txPacketLengths[0] = data.length;
            } else {
                // Ceiling division: 45 bytes give 2 full chunks plus a remainder, so 3 packets of
                // 20, 20 and 5 bytes, with length tracking what remains after each chunk.
                int totalPackets = data.length / DATA_CHUNK_SIZE;
                if(data.length % DATA_CHUNK_SIZE != 0)
                    totalPackets++;
                int length = DATA_CHUNK_SIZE;
                if(DATA_CHUNK_SIZE > data.length)
                    length = data.length;
                int cnt = 0;
                for(cnt = 0; cnt < length; cnt++) {
                    txPackets[0][cnt] = data[cnt];
                }
                txPacketLengths[0] = DATA_CHUNK_SIZE;

                length = data.length - DATA_CHUNK_SIZE;	//残りのデータ長
                for(counter = 1; counter < totalPackets; counter++) {
                    int chunkLength = 0;
                    if(DATA_CHUNK_SIZE > length)
                        chunkLength = length;
                    else
                        chunkLength = DATA_CHUNK_SIZE;
                    for(int i = 0; i < chunkLength; i++) {
                        txPackets[counter][i] = data[cnt++];
                    }
                    txPacketLengths[counter] = chunkLength;

                    if (chunkLength < length) {
                        length = length - chunkLength;	//残りのデータ長
                    }
                }
            }
        }
        return counter;
    }

    /**
     * Puts status in the high nibble and counter in the low nibble: makeHeader(3, 2) gives 0x32,
     * and a counter of 0 or less leaves the low nibble at 0.
     */
    private byte makeHeader(int status, int counter) {
        byte ret = 0;
        ret = (byte)(ret | (status & 0x0f));
        ret = (byte)(ret << 4);
        ret = (byte)(ret & 0xf0);
        if(counter > 0) {
            ret = (byte)(ret | (counter & 0x0f));
        }
        return ret;
    }
    private int lowNibble(byte data) {
        int ret = 0;
        ret = (data & 0x0f);
        return ret;
    }
    private int highNibble(byte data) {
        int ret = 0;
        // Masking before the shift avoids sign extension, so 0xA5 gives 10 rather than a negative
        // value.
        ret = (data & 0xf0);
        ret = (ret >> 4);
        return ret;
    }

    /**
     * In non-master mode, the first byte of the message is rebuilt in place: its packet count is
     * kept and the sequence is restored from rxSequence (for REPORT_STATUS or NOTIFY_ERROR) or
     * from txSequence. After delivery, any parked write goes back to writeReq, which parks it
     * again if the state is still not READY.
     */
    private void onReceivedData(UUID uuid, byte data[])
    {
        if(!isMaster) {
            int cnt = lowNibble(data[0]);
            byte htx = 0x00;
            if(uuid.toString().equals(BleUuid.STR_UUID_REPORT_STATUS) ||
                    uuid.toString().equals(BleUuid.STR_UUID_NOTIFY_ERROR)) {
                htx = makeHeader(rxSequence, cnt);
            }else
                htx = makeHeader(txSequence, cnt);
            data[0] = htx;
        }
        callbackOnLeStatus(PsimProxyLeCommon.LE_STATUS_RECV_DATA, uuid, data);
        // Delayed write exec
        if(delayedWriteData != null) {
            UUID delayUuid = delayedWriteUuid;
            byte[] delayData = delayedWriteData;
            delayedWriteData = null;
            delayedWriteUuid = null;
            writeReq(delayUuid, delayData);
        }

    }
}
