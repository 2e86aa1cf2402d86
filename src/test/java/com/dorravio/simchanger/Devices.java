/*
 * Test helpers that act out the two Bluetooth peers. Holder takes over the shadow GATT of each
 * connection the app makes to it, installs itself as the callback and forwards each event to the
 * app's own callback on its air thread, one answer at a time. Server replaces the shadow of the
 * app's GATT server so connectProxy can wait for the app's service and connect request, then
 * report the proxy as connected; bonded makes a device appear among the adapter's bonded devices.
 */
package com.dorravio.simchanger;

import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.settle;
import static com.dorravio.simchanger.TestSupport.until;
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
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.dorravio.simchanger.ble.util.BleUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The two devices the app talks to, played through Robolectric's Bluetooth shadows: the SIM holder
 * (the parent, a GATT server the app connects to) and the proxy (a GATT client of the app's GATT
 * server; use with {@code @Config(shadows = Devices.Server.class)}).
 */
public final class Devices {

    private Devices() {
    }

    /**
     * The SIM holder, bonded to the phone; each connect the app makes reaches it. It offers
     * BleUuid's services; the shadow GATT hands each request to this callback, which answers it on
     * its own thread (the phone's Bluetooth thread), one request at a time: like the phone's
     * stack, it drops a request made while another awaits its answer. It answers the UART
     * commands: slots 1, 3 and 4 hold a SIM, slot 1 is selected; the battery is at 90 %.
     */
    public static class Holder extends BluetoothGattCallback {
        public static final String ADDRESS = "C0:FF:EE:00:00:01";
        public static final String SERIAL = "DLT23456789";

        /**
         * Made bonded at construction, so the app finds the holder among the adapter's bonded
         * devices before any connect.
         */
        private final BluetoothDevice device = bonded(ADDRESS);
        /** UART commands received, as text. */
        public final List<String> commands = new CopyOnWriteArrayList<>();
        /** Values written to the SIM access characteristics, one per packet. */
        public final List<byte[]> packets = new CopyOnWriteArrayList<>();
        /**
         * One thread, so every answer and notification reaches the app in the order queued; hold
         * blocks it.
         */
        public final ExecutorService air = Executors.newSingleThreadExecutor();
        /** What it answers to "serial". */
        public volatile String serial = SERIAL;
        private final List<BluetoothGattService> services = new ArrayList<>();
        private volatile int slot = 1;
        /** The app's latest connection and how many connects it made. */
        public volatile BluetoothGatt gatt;
        public volatile int connects;
        /** The status the holder answers writes with. */
        public volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;
        /**
         * The app's own callback, taken from the shadow at each connect before the holder installs
         * itself.
         */
        private volatile BluetoothGattCallback app;
        /**
         * True from the moment an answer is queued until it starts running on air; read on the
         * shadow's calling thread, hence volatile.
         */
        private volatile boolean busy;
        /**
         * The last connection state passed on to the app; guarded by this.
         */
        private int state;

        /** A SIM holder with the firmware version; with none, a soft SIM: its SIM access service only. */
        public Holder(String version) {
            UUID[] simAccess = {BleUuid.UUID_COMMAND_APDU, BleUuid.UUID_RESPONSE_APDU, BleUuid.UUID_REQUEST_ATR,
                    BleUuid.UUID_ANSWER_TO_RESET, BleUuid.UUID_SIM_POWER_STATE, BleUuid.UUID_SIM_POWER_MANAGE,
                    BleUuid.UUID_RESET_SIM, BleUuid.UUID_NOTIFY_RESET, BleUuid.UUID_REPORT_STATUS,
                    BleUuid.UUID_REQUEST_CARD_READER_STATUS, BleUuid.UUID_NOTIFY_CARD_READER_STATUS,
                    BleUuid.UUID_NOTIFY_ERROR, BleUuid.UUID_SET_TRANSPORT_PROTOCOL, BleUuid.UUID_SET_PARAMETER,
                    BleUuid.UUID_REQUEST_ID, BleUuid.UUID_RESPONSE_ID};
            // Soft SIM: the standard SIM access service alone, so no battery, version or UART
            // characteristics exist and characteristic() returns null for them.
            if (version == null) {
                service(BleUuid.UUID_SIM_ACCESS_SERVICE, simAccess);
            } else {
                service(BleUuid.UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE, simAccess);
                service(BleUuid.UUID_PSIM_DEVICE_BATTERY_SERVICE, BleUuid.UUID_BATTERY_LEVEL);
                service(BleUuid.UUID_PSIM_DEVICE_INFORMATION, BleUuid.UUID_SOFTWARE_REVISION);
                service(BleUuid.UUID_PSIM_DEVICE_NORDIC_UART_SERVICE,
                        BleUuid.UUID_TX_CHARACTERISTIC, BleUuid.UUID_RX_CHARACTERISTIC);
                // The version string is what reading the software revision returns; the battery
                // level byte is 90.
                characteristic(BleUuid.UUID_SOFTWARE_REVISION).setValue(version);
                characteristic(BleUuid.UUID_BATTERY_LEVEL).setValue(new byte[] {90});
            }
            // Runs for each connect: it records the new gatt and the app's callback, counts the
            // connect and resets state to disconnected, so the next connected report passes the
            // change filter below.
            shadowOf(device).setGattConnectionInterceptor(g -> {
                synchronized (this) {
                    gatt = g;
                    app = shadowOf(g).getGattCallback();
                    state = BluetoothProfile.STATE_DISCONNECTED;
                    connects++;
                }
                // Only after the app's callback is saved; from here the shadow calls the holder,
                // which forwards to the app.
                shadowOf(g).setGattCallback(this);
                for (BluetoothGattService s : services) {
                    shadowOf(g).addDiscoverableService(s);
                }
            });
        }

        /** The link comes up: Android's ACL broadcast, then the GATT connection. */
        public void link() {
            // Needs a connect made first: gatt is null until the app connects.
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // The shadow reports the connection to the holder's onConnectionStateChange, which
            // passes it on because the connect reset state to disconnected.
            shadowOf(gatt).notifyConnection(ADDRESS);
        }

        /** The link changes on the holder's side (it fails, or drops out of range). */
        public synchronized void reports(int status, int newState) {
            // state is set first, so when the shadow later reports the same state it is filtered
            // out and the app hears it once.
            state = newState;
            // gatt is read now so a later reconnect does not change which connection this report
            // names.
            BluetoothGatt g = gatt;
            air.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        /** Holds every answer until the latch opens. */
        public CountDownLatch hold() {
            // A task blocking air until the latch counts down; answers and notifications queued
            // after it wait. Since busy clears only when a queued answer runs, the first request
            // made while held is answered late and any further one is dropped.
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

        /** Notifies a characteristic's new value. */
        public void notify(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic ch = characteristic(uuid);
            BluetoothGatt g = gatt;
            air.execute(() -> {
                // The value is set on air, in queue order with the other answers, and
                // notifications skip the busy check, so they are never dropped.
                ch.setValue(value);
                app.onCharacteristicChanged(g, ch);
            });
        }

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // the shadow reports a disconnect again when asked after the holder's own report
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
            // Read before queueing, so a status the test changes later applies only to later
            // writes.
            int answered = writeStatus;
            if (!answer(() -> app.onCharacteristicWrite(g, ch, answered))) {
                return;
            }
            // Every write except a UART command is kept as a packet, with no reply.
            if (!ch.getUuid().equals(BleUuid.UUID_RX_CHARACTERISTIC)) {
                packets.add(ch.getValue());
                return;
            }
            String command = new String(ch.getValue());
            commands.add(command);
            // For example "usim 3" sets slot to 3 with no reply, then "usim" replies "USIM3";
            // unknown commands get no reply.
            String reply = null;
            if (command.equals("cardinfo")) {
                reply = "1011";
            } else if (command.equals("usim")) {
                reply = "USIM" + slot;
            } else if (command.startsWith("usim ")) {
                slot = Integer.parseInt(command.substring(5));
            } else if (command.equals("serial")) {
                reply = serial;
            }
            if (reply != null) {
                // Replies end in CR LF and go out as a TX notification queued after the write's
                // own answer.
                notify(BleUuid.UUID_TX_CHARACTERISTIC, (reply + "\r\n").getBytes());
            }
        }

        /**
         * Queues the callback on air unless an earlier answer is still waiting; busy is cleared
         * just before the callback runs, so the app may make its next request from inside that
         * callback.
         */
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

        /**
         * The first service holding the UUID wins; null when no service has it.
         */
        private BluetoothGattCharacteristic characteristic(UUID uuid) {
            for (BluetoothGattService s : services) {
                if (s.getCharacteristic(uuid) != null) {
                    return s.getCharacteristic(uuid);
                }
            }
            return null;
        }

        private void service(UUID uuid, UUID... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID c : characteristics) {
                // Every characteristic can be read, written and notified and carries a client
                // configuration descriptor, so the app can enable notifications on any of them.
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                ch.addDescriptor(new BluetoothGattDescriptor(BleUuid.UUID_CLIENT_CHAR_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(ch);
            }
            services.add(service);
        }
    }

    /** The app's GATT server, as the proxy meets it: keeps connect requests and what it notified last. */
    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        /**
         * Set by each constructed shadow, so it names the app's newest GATT server; read from the
         * test thread.
         */
        public static volatile Server last;
        public volatile byte[] notified;
        /**
         * Set by connect, cleared only by connectProxy after the proxy connects.
         */
        private volatile boolean asked;
        private boolean added;

        public Server() {
            last = this;
        }

        @Implementation
        protected boolean connect(BluetoothDevice device, boolean autoConnect) {
            // as the platform, which passes on the device's address
            asked = device.getAddress() != null;
            return true;
        }

        /** Whether the app asked to connect since the proxy last connected. */
        public boolean asked() {
            return asked;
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

    /**
     * Plays the proxy: once the app has added its service (confirmed here the first time) and asks
     * for the proxy, the proxy connects.
     */
    public static Server connectProxy(BluetoothDevice proxy) {
        until(() -> Server.last != null && Server.last.service() != null);
        Server server = Server.last;
        BluetoothGattServerCallback callback = server.getGattServerCallback();
        // The app hears onServiceAdded once per server; a second proxy connect on the same server
        // skips it, while a new server gets it again.
        if (!server.added) {
            server.added = true;
            callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.service());
        }
        until(() -> server.asked);
        callback.onConnectionStateChange(proxy, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        settle();
        // Cleared so the next connectProxy waits for a fresh connect request.
        server.asked = false;
        return server;
    }

    /** A bonded LE device, known to the adapter. */
    public static BluetoothDevice bonded(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Copies the set already known and adds this device, so earlier bonded devices stay
        // listed; a repeated address is not doubled, since BluetoothDevice equality goes by
        // address.
        HashSet<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        devices.add(device);
        shadowOf(adapter).setBondedDevices(devices);
        return device;
    }
}
