/*
 * Robolectric tests for PsimProxyLeCommon talking to a simulated holder from Devices. connect()
 * creates the link and waits for the connected status and for the connection-interval packet, so
 * each test starts with one packet recorded. holder.packets collects what the holder received, and
 * the callback's status, uuid and data arrive on events, which event() reads in order. Tests pause
 * the holder with hold(), make writes fail, run the write and receive timer tasks by hand and send
 * notifications, then check the packets and events.
 */
package com.dorravio.simchanger.ble;

import static com.dorravio.simchanger.TestSupport.app;
import static com.dorravio.simchanger.TestSupport.phoneReady;
import static com.dorravio.simchanger.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.dorravio.simchanger.Devices;
import com.dorravio.simchanger.ble.util.BleUuid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * PsimProxyLeCommon's packet rules on the parent link: a header byte holds the sequence (high
 * nibble) and the packet count (low nibble); data travels in packets of at most 20 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    private final Devices.Holder holder = new Devices.Holder("1.1.4");
    /**
     * Each callback becomes an array of status, uuid and data, queued across threads for event().
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private PsimProxyLeCommon le;

    @Before
    public void connect() throws InterruptedException {
        phoneReady();
        le = new PsimProxyLeCommon(app(), (status, uuid, data) -> events.add(new Object[] {status, uuid, data}),
                false, false, false);
        le.connect(Devices.Holder.ADDRESS, true);
        holder.link();
        event(PsimProxyLeCommon.LE_STATUS_CONNECTED);
        // the short connection interval, 10 units of 1.25 ms, under its own header: sequence 1, 1 packet
        until(() -> holder.packets.size() == 1);
        // The interval of 10 units is 12.5 ms.
        assertArrayEquals(new byte[] {0x11, 0, 10, 0}, holder.packets.get(0));
    }

    @After
    public void stopHolder() {
        le.release(false);
        holder.air.shutdownNow();
    }

    @Test
    public void writesGoIn20BytePacketsAndOneWaitsWhileAnotherIsInFlight() throws InterruptedException {
        // 45 bytes make packets of 20, 20 and 5, hence the count 3 in the low nibble.
        byte[] apdu = data(0x23, 45); // sequence 2, 3 packets
        CountDownLatch held = holder.hold();
        // While the holder is paused this write stays in flight, the second waits behind it, and
        // the third is refused with an ERR_WRITE status. A copy is passed so that apdu keeps its
        // own bytes for the checks below.
        assertTrue(le.writeReq(BleUuid.UUID_COMMAND_APDU, apdu.clone()));
        assertTrue(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x31, 7}));
        assertFalse(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x41, 8}));
        event(PsimProxyLeCommon.LE_STATUS_ERR_WRITE);
        held.countDown();

        // The five packets are the interval packet, three for the long write and one for the short
        // write.
        until(() -> holder.packets.size() == 5);
        // the sequence counts the parameter write sent at connection
        apdu[0] = 0x33;
        // Only the first packet carries the header, and the later ones are the raw bytes 20 to 39
        // and 40 to 44.
        assertArrayEquals(Arrays.copyOfRange(apdu, 0, 20), holder.packets.get(1));
        assertArrayEquals(Arrays.copyOfRange(apdu, 20, 40), holder.packets.get(2));
        assertArrayEquals(Arrays.copyOfRange(apdu, 40, 45), holder.packets.get(3));
        // The queued write follows with sequence 4 and count 1, and its data byte 7 shows it is
        // the second write, not the refused one.
        assertArrayEquals(new byte[] {0x41, 7}, holder.packets.get(4));
    }

    @Test
    public void aRefusedOrTimedOutWriteDoesNotHoldUpTheNext() throws Exception {
        // the platform refuses a write, as while another operation is outstanding
        shadowOf(holder.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // A refused write reports ERR_WRITE and leaves nothing in flight, so the next write goes
        // out.
        assertFalse(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x21, 1}));
        event(PsimProxyLeCommon.LE_STATUS_ERR_WRITE);
        // 0 is GATT_SUCCESS.
        shadowOf(holder.gatt).setWriteCharacteristicResult(0);
        assertTrue(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x21, 2}));
        // The two packets are the interval packet and the second write.
        until(() -> holder.packets.size() == 2);

        // the holder fails a packet, so no completion comes before the 1 s write timer ends the write
        holder.writeStatus = BluetoothGatt.GATT_FAILURE;
        assertTrue(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x21, 3}));
        event(PsimProxyLeCommon.LE_STATUS_ERR_WRITE);
        holder.writeStatus = BluetoothGatt.GATT_SUCCESS;
        // Running the timer task by hand ends the stuck write with another ERR_WRITE.
        le.new WriteTimeoutTask().run();
        event(PsimProxyLeCommon.LE_STATUS_ERR_WRITE);
        assertTrue(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x21, 4}));
        until(() -> holder.packets.size() == 4);
        // Packet 3 carries data byte 4, so the fourth write went out after the timeout.
        assertEquals(4, holder.packets.get(3)[1]);
    }

    @Test
    public void aWriteLostWithTheLinkDoesNotHoldUpTheLinkThatFollows() throws InterruptedException {
        // busy with a read, the holder leaves a write unanswered, and then the link drops
        CountDownLatch held = holder.hold();
        // Both the read and the write are accepted while the holder is held.
        assertTrue(le.readReq(BleUuid.UUID_BATTERY_LEVEL));
        assertTrue(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x21, 1}));
        // The holder reports the link down, with status 8, before it answers anything.
        holder.reports(8, BluetoothProfile.STATE_DISCONNECTED);
        held.countDown();
        event(PsimProxyLeCommon.LE_STATUS_DISCONNECTED);

        // the reconnect sends the connection interval again
        assertTrue(le.connect(Devices.Holder.ADDRESS, true));
        holder.link();
        event(PsimProxyLeCommon.LE_STATUS_CONNECTED);
        // A second packet, the new interval, means the write lost with the old link did not block
        // the new link.
        until(() -> holder.packets.size() == 2);
    }

    @Test
    public void notificationsAreReassembledUnderTheSequenceOfTheirRequest() throws InterruptedException {
        assertTrue(le.writeReq(BleUuid.UUID_COMMAND_APDU, new byte[] {0x21, 1}));
        // 43 bytes split into 20, 20 and 3, under a header with sequence 5 and 3 packets.
        byte[] response = data(0x53, 43);
        holder.notify(BleUuid.UUID_RESPONSE_APDU, Arrays.copyOfRange(response, 0, 20));
        holder.notify(BleUuid.UUID_RESPONSE_APDU, Arrays.copyOfRange(response, 20, 40));
        holder.notify(BleUuid.UUID_RESPONSE_APDU, Arrays.copyOfRange(response, 40, 43));
        Object[] received = event(PsimProxyLeCommon.LE_STATUS_RECV_DATA);
        assertEquals(BleUuid.UUID_RESPONSE_APDU, received[1]);
        // The three packets come back joined as one 43-byte message, whose header carries sequence
        // 2, the request's, and count 3.
        response[0] = 0x23;
        assertArrayEquals(response, (byte[]) received[2]);

        // a status report keeps the holder's own sequence
        holder.notify(BleUuid.UUID_REPORT_STATUS, new byte[] {0x71, 0x11});
        received = event(PsimProxyLeCommon.LE_STATUS_RECV_DATA);
        assertEquals(BleUuid.UUID_REPORT_STATUS, received[1]);
        // Its bytes come back unchanged, header included.
        assertArrayEquals(new byte[] {0x71, 0x11}, (byte[]) received[2]);
    }

    @Test
    public void aReceiveTimeoutDropsThePartOfAMessageThatCame() throws Exception {
        holder.notify(BleUuid.UUID_RESPONSE_APDU, Arrays.copyOfRange(data(0x53, 43), 0, 20));
        // Waiting for an empty task on the holder's executor makes sure the first packet was
        // delivered before the timer runs.
        holder.air.submit(() -> { }).get();
        // the 5 s receive timer ends the message that stopped after its first packet
        le.new ReceiveTimeoutTask().run();
        // The timeout reports ERR_NOTIFY with the uuid of the message it dropped.
        assertEquals(BleUuid.UUID_RESPONSE_APDU, event(PsimProxyLeCommon.LE_STATUS_ERR_NOTIFY)[1]);

        holder.notify(BleUuid.UUID_RESPONSE_APDU, new byte[] {0x61, (byte) 0x90, 0x00});
        byte[] received = (byte[]) event(PsimProxyLeCommon.LE_STATUS_RECV_DATA)[2];
        // Byte 0 is not compared because the header is rewritten, and the payload shows that
        // nothing from the dropped part was kept.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(received, 1, received.length));
    }

    private Object[] event(int status) throws InterruptedException {
        while (true) {
            // Each wait lasts up to 10 s, and events of other statuses are read and discarded, so
            // a test cannot look for them afterwards.
            Object[] event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no status " + status, event);
            if ((int) event[0] == status) {
                return event;
            }
        }
    }

    private static byte[] data(int header, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i holds i after the header, so a misplaced or dropped byte changes the
            // comparison.
            data[i] = (byte) (i == 0 ? header : i);
        }
        return data;
    }
}
