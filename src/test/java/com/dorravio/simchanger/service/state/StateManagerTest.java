/*
 * Table-driven checks of the rules bridging rests on. StateManager must accept only the listed
 * moves. PsimProxyService.getReportStatusCode must map report bytes to ReportStatus values.
 * setNextActionNotifyDisconnected must clear the link bit in the saved hub state and stop the
 * service only in one case. Each case starts fresh: a new StateManager per move and a new service
 * per row.
 */
package com.dorravio.simchanger.service.state;

import static com.dorravio.simchanger.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorravio.simchanger.service.PsimProxyService;
import com.dorravio.simchanger.service.PsimProxyService.ReportStatus;
import com.dorravio.simchanger.service.state.StateManager.State;
import com.dorravio.simchanger.utility.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;

/** The rules bridging rests on: service states, report-status codes, connection-state bits. */
@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {

    /** Row: from state; column: to state, both in declaration order; 1 = allowed. */
    private static final int[][] ALLOWED = {
            // IDLE CONNECTING CONNECTED DISCONNECTING OUT_OF_RANGE ERROR
            {0, 1, 0, 0, 0, 1}, // IDLE
            {1, 0, 1, 0, 0, 1}, // CONNECTING
            {1, 0, 0, 1, 0, 1}, // CONNECTED
            {1, 0, 0, 0, 1, 1}, // DISCONNECTING
            {0, 0, 1, 1, 0, 1}, // OUT_OF_RANGE
            {1, 0, 0, 0, 0, 0}, // ERROR
    };

    @Test
    public void onlyTheListedMovesAreTakenAndARefusedOneKeepsTheState() {
        State[] states = State.values();
        for (int from = 0; from < states.length; from++) {
            for (int to = 0; to < states.length; to++) {
                // A fresh manager starts in IDLE, which the assert below confirms when from is 0.
                StateManager manager = new StateManager();
                // Reach the state as the service does: straight to error, or through each one before.
                for (int i = from == 5 ? 5 : 1; i <= from; i++) {
                    manager.set(states[i]);
                }
                assertTrue(manager.isState(states[from]));
                // set returns whether the move was taken. A refused move must leave the manager in
                // the from state.
                boolean moved = manager.set(states[to]);
                String move = states[from] + "->" + states[to];
                assertEquals(move, ALLOWED[from][to] == 1, moved);
                assertTrue(move, manager.isState(moved ? states[to] : states[from]));
            }
        }
    }

    @Test
    public void reportStatusCodesIgnoreTheTopBitAndUnknownCodesAreOther() {
        // The status is read from byte 1. The index into codes matches the ReportStatus
        // declaration order, and setting 0x80 must not change the result, so 0x91 decodes as 0x11
        // does.
        int[] codes = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x11, 0x12, 0x13, 0x14, 0x15};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(ReportStatus.values()[i], PsimProxyService.getReportStatusCode(new byte[] {0, (byte) codes[i]}));
            assertEquals(ReportStatus.values()[i], PsimProxyService.getReportStatusCode(new byte[] {0, (byte) (codes[i] | 0x80)}));
        }
        // Codes in the gap between 0x05 and 0x11, or beyond 0x15, decode as OTHER.
        for (int code : new int[] {0x06, 0x10, 0x16, 0x7F}) {
            assertEquals(ReportStatus.PSIM_PROXY_REPORT_STATUS_OTHER, PsimProxyService.getReportStatusCode(new byte[] {0, (byte) code}));
        }
    }

    @Test
    public void aDropClearsItsLinkBitAndOnlyARequestedLastDropEndsTheService() {
        // {link that dropped: 1 SIM-holder, 2 proxy; bits before; requested; bits after; service ends}
        int[][] rows = {
                {1, 1, 1, 0, 1}, {1, 1, 0, 0, 0}, {1, 0, 1, 0, 1}, {1, 3, 1, 2, 0}, {1, 2, 0, 2, 0},
                {2, 2, 1, 0, 1}, {2, 2, 0, 0, 0}, {2, 0, 1, 0, 1}, {2, 3, 1, 1, 0}, {2, 1, 0, 1, 0}};
        Settings settings = new Settings(app());
        for (int[] row : rows) {
            settings.setHubConnectionState(row[1]);
            // A new service per row, created after the row's starting bits are saved.
            ServiceController<PsimProxyService> service = Robolectric.buildService(PsimProxyService.class).create();
            ReflectionHelpers.callInstanceMethod(service.get(), "setNextActionNotifyDisconnected",
                    ClassParameter.from(int.class, row[0]), ClassParameter.from(boolean.class, row[2] == 1));
            // Two seconds on the main looper let the delayed work of the private method finish
            // before the bits and the stop are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(Arrays.toString(row), row[3], settings.getHubConnectionState());
            assertEquals(Arrays.toString(row), row[4] == 1, shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }
}
