package com.dorravio.simchanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import com.dorravio.simchanger.ble.util.BleUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The two devices the app bridges, played through Robolectric's Bluetooth shadows: the SIM-holder
 * (a GATT server the app connects to) and the proxy (a GATT client of the app's GATT server).
 * Use with {@code @Config(shadows = {Devices.Gatt.class, Devices.Server.class})}.
 */
public final class Devices {

    private Devices() {
    }

    /**
     * Robolectric answers a descriptor write inside the call, on the thread that makes it (here the
     * app's discovery timer). A phone's stack answers later and refuses a second write meanwhile;
     * this does that, and {@link #connectHolder} answers, so a connect ends on the test's thread.
     * A disconnect request is only recorded: the test plays the link going down.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        volatile BluetoothGattDescriptor pending;
        public volatile boolean disconnectAsked;

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            if (pending != null) {
                return false;
            }
            pending = descriptor;
            return true;
        }

        @Implementation
        protected void disconnect() {
            disconnectAsked = true;
        }
    }

    /** The app's GATT server: takes connect requests and keeps what it notified last. */
    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        public static volatile Server last;
        public volatile byte[] notified;

        public Server() {
            last = this;
        }

        @Implementation
        protected boolean connect(BluetoothDevice device, boolean autoConnect) {
            return true;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm) {
            notified = characteristic.getValue();
            return true;
        }

        /** The service the app added, or null. */
        public BluetoothGattService service() {
            return getServices().isEmpty() ? null : getServices().get(0);
        }
    }

    private static final UUID[] SIM_ACCESS = {
            BleUuid.UUID_COMMAND_APDU, BleUuid.UUID_RESPONSE_APDU, BleUuid.UUID_REQUEST_ATR,
            BleUuid.UUID_ANSWER_TO_RESET, BleUuid.UUID_SIM_POWER_STATE, BleUuid.UUID_SIM_POWER_MANAGE,
            BleUuid.UUID_RESET_SIM, BleUuid.UUID_NOTIFY_RESET, BleUuid.UUID_REPORT_STATUS,
            BleUuid.UUID_REQUEST_CARD_READER_STATUS, BleUuid.UUID_NOTIFY_CARD_READER_STATUS,
            BleUuid.UUID_NOTIFY_ERROR, BleUuid.UUID_SET_TRANSPORT_PROTOCOL, BleUuid.UUID_SET_PARAMETER,
            BleUuid.UUID_REQUEST_ID, BleUuid.UUID_RESPONSE_ID};

    /** A bonded LE device, known to the adapter. */
    public static BluetoothDevice bonded(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        HashSet<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        devices.add(device);
        shadowOf(adapter).setBondedDevices(devices);
        return device;
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_READ, 0);
            ch.addDescriptor(new BluetoothGattDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG, 0));
            service.addCharacteristic(ch);
        }
        return service;
    }

    /**
     * Plays the SIM-holder answering the app's latest connect: connected, the services found
     * (a soft SIM offers only its SIM access service), each notification enabled in turn.
     */
    public static BluetoothGatt connectHolder(BluetoothDevice holder, boolean soft, int gattCount) {
        await(() -> shadowOf(holder).getBluetoothGatts().size() == gattCount);
        List<BluetoothGatt> gatts = shadowOf(holder).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gattCount - 1);
        Gatt shadow = Shadow.extract(gatt);
        if (soft) {
            shadow.addDiscoverableService(service(BleUuid.UUID_SIM_ACCESS_SERVICE, SIM_ACCESS));
        } else {
            shadow.addDiscoverableService(service(BleUuid.UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE, SIM_ACCESS));
            shadow.addDiscoverableService(service(BleUuid.UUID_PSIM_DEVICE_BATTERY_SERVICE, BleUuid.UUID_BATTERY_LEVEL));
            shadow.addDiscoverableService(service(BleUuid.UUID_PSIM_DEVICE_NORDIC_UART_SERVICE,
                    BleUuid.UUID_TX_CHARACTERISTIC, BleUuid.UUID_RX_CHARACTERISTIC));
            shadow.addDiscoverableService(service(BleUuid.UUID_PSIM_DEVICE_INFORMATION, BleUuid.UUID_SOFTWARE_REVISION));
        }
        BluetoothGattCallback callback = shadow.getGattCallback();
        TestSupport.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, holder));
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        // The app discovers the services 2 s later, on its timer.
        await(() -> shadow.pending != null);
        while (shadow.pending != null) {
            BluetoothGattDescriptor written = shadow.pending;
            shadow.pending = null;
            callback.onDescriptorWrite(gatt, written, BluetoothGatt.GATT_SUCCESS);
        }
        settle();
        return gatt;
    }

    /** Sends a notification of the characteristic from the SIM-holder. */
    public static void notifyFromHolder(BluetoothGatt gatt, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic ch = null;
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(uuid) != null) {
                ch = service.getCharacteristic(uuid);
            }
        }
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        settle();
    }

    /** Plays the proxy connecting to the app's GATT server once the app has added its service. */
    public static Server connectProxy(BluetoothDevice proxy, boolean serviceAdded) {
        await(() -> Server.last != null && Server.last.service() != null);
        Server server = Server.last;
        BluetoothGattServerCallback callback = server.getGattServerCallback();
        if (!serviceAdded) {
            callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.service());
            settle();
        }
        callback.onConnectionStateChange(proxy, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        settle();
        return server;
    }

    /**
     * Runs what the app handed to its worker threads (each status report of its Bluetooth layer
     * runs on a new thread) and to the main looper, until neither has anything left.
     */
    public static void settle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("Thread-") && t.isAlive()) {
                    busy = true;
                    try {
                        t.join(20);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for what the app's own timers bring about (they run on real time). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        settle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
