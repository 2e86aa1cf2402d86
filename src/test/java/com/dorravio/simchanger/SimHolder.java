package com.dorravio.simchanger;

import static com.dorravio.simchanger.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.dorravio.simchanger.ble.util.BleUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SIM holder (the parent), bonded to the phone, played over Robolectric's Bluetooth shadows.
 * It offers BleUuid's services; the shadow GATT hands each request to this callback, which answers
 * it on its own thread (the phone's Bluetooth thread), one request at a time: like the phone's
 * stack, it drops a request made while another awaits its answer. It answers the UART commands.
 */
public class SimHolder extends BluetoothGattCallback {

    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    /** UART commands received, as text. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Values written to the SIM access characteristics, one per packet. */
    public final List<byte[]> packets = new CopyOnWriteArrayList<>();
    public final ExecutorService air = Executors.newSingleThreadExecutor();
    private final BluetoothGattService simAccess = service(BleUuid.UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE,
            BleUuid.UUID_COMMAND_APDU, BleUuid.UUID_RESPONSE_APDU, BleUuid.UUID_REQUEST_ATR,
            BleUuid.UUID_ANSWER_TO_RESET, BleUuid.UUID_SIM_POWER_STATE, BleUuid.UUID_SIM_POWER_MANAGE,
            BleUuid.UUID_RESET_SIM, BleUuid.UUID_NOTIFY_RESET, BleUuid.UUID_REPORT_STATUS,
            BleUuid.UUID_REQUEST_CARD_READER_STATUS, BleUuid.UUID_NOTIFY_CARD_READER_STATUS,
            BleUuid.UUID_NOTIFY_ERROR, BleUuid.UUID_SET_TRANSPORT_PROTOCOL, BleUuid.UUID_SET_PARAMETER,
            BleUuid.UUID_REQUEST_ID, BleUuid.UUID_RESPONSE_ID);
    private final BluetoothGattService battery = service(BleUuid.UUID_PSIM_DEVICE_BATTERY_SERVICE,
            BleUuid.UUID_BATTERY_LEVEL);
    private final BluetoothGattService info = service(BleUuid.UUID_PSIM_DEVICE_INFORMATION,
            BleUuid.UUID_SOFTWARE_REVISION);
    private final BluetoothGattService uart = service(BleUuid.UUID_PSIM_DEVICE_NORDIC_UART_SERVICE,
            BleUuid.UUID_TX_CHARACTERISTIC, BleUuid.UUID_RX_CHARACTERISTIC);
    /** Slots 1, 3 and 4 hold a SIM; slot 1 is selected. */
    private static final String CARD_INFO = "1011";
    private volatile int slot = 1;
    public BluetoothGatt gatt;
    /** The app's callback. */
    public BluetoothGattCallback app;
    private volatile boolean busy;
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    public SimHolder(String version, int batteryLevel) {
        info.getCharacteristic(BleUuid.UUID_SOFTWARE_REVISION).setValue(version);
        battery.getCharacteristic(BleUuid.UUID_BATTERY_LEVEL).setValue(new byte[] {(byte) batteryLevel});
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(this);
            for (BluetoothGattService s : new BluetoothGattService[] {simAccess, battery, info, uart}) {
                shadowOf(g).addDiscoverableService(s);
            }
        });
    }

    /** The link comes up: Android's ACL broadcast, then the GATT connection. */
    public void link() {
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** Holds every answer until the latch opens. */
    public CountDownLatch hold() {
        CountDownLatch latch = new CountDownLatch(1);
        air.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /** Notifies a SIM access characteristic's new value. */
    public void notify(UUID uuid, byte[] value) {
        notify(simAccess.getCharacteristic(uuid), value);
    }

    private void notify(BluetoothGattCharacteristic ch, byte[] value) {
        air.execute(() -> {
            ch.setValue(value);
            app.onCharacteristicChanged(gatt, ch);
        });
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // the shadow reports a disconnect again when asked during its own report; the link does not
        if (newState != state) {
            state = newState;
            air.execute(() -> app.onConnectionStateChange(g, status, newState));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        answer(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        answer(() -> app.onDescriptorWrite(g, d, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        answer(() -> app.onCharacteristicRead(g, ch, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        if (!answer(() -> app.onCharacteristicWrite(g, ch, status))) {
            return;
        }
        if (ch.getService() != uart) {
            packets.add(ch.getValue());
            return;
        }
        String command = new String(ch.getValue());
        commands.add(command);
        String reply = null;
        if (command.equals("cardinfo")) {
            reply = CARD_INFO;
        } else if (command.equals("usim")) {
            reply = "USIM" + slot;
        } else if (command.startsWith("usim ")) {
            slot = Integer.parseInt(command.substring(5));
        } else if (command.equals("serial")) {
            reply = "DLT23456789";
        }
        if (reply != null) {
            notify(uart.getCharacteristic(BleUuid.UUID_TX_CHARACTERISTIC), (reply + "\r\n").getBytes());
        }
    }

    private boolean answer(Runnable callback) {
        if (busy) {
            return false;
        }
        busy = true;
        air.execute(() -> {
            busy = false;
            callback.run();
        });
        return true;
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        return service;
    }
}
