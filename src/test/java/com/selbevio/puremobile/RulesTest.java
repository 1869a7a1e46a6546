/*
 * Tests the small rules under the service and the screen one at a time: hex conversion, the stored
 * credential, value equality of the bus events, the tap gate, and the scan tracker's purge and
 * choice. The tracker test reaches the tracker's live results map and runs its two timed jobs by
 * hand, purge first and then emit.
 */
package com.selbevio.puremobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import com.app.util.HexCodec;
import com.app.util.PersistStore;
import com.selbevio.puremobile.ble.HeaderBuilder;
import com.selbevio.puremobile.bluetooth.AdapterStateEvent;
import com.selbevio.puremobile.bluetooth.DebounceGate;
import com.selbevio.puremobile.bluetooth.GattEvent;
import com.selbevio.puremobile.bluetooth.GattEventType;
import com.selbevio.puremobile.bluetooth.ScanTracker;
import com.selbevio.puremobile.bluetooth.ScanTrackerEvent;
import com.selbevio.puremobile.bluetooth.UserEvent;
import com.selbevio.puremobile.bluetooth.UserEventType;

import java.util.Map;

import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hexCodecHandlesCaseSignEmptyAndOddInput() {
        // 0x0a is 10 and 0xFF is 255, which as a signed byte is -1; upper and lower case digits
        // both parse.
        assertArrayEquals(new byte[] {10, -1}, HexCodec.hexToBytes("0aFF"));
        // -81 is 0xAF as an unsigned byte; output is uppercase and each byte takes two digits, so
        // 0 and 15 become 00 and 0F.
        assertEquals("AF000F", HexCodec.toHex(new byte[] {-81, 0, 15}));
        assertEquals("", HexCodec.toHex(new byte[0]));
        assertEquals(0, HexCodec.hexToBytes("").length);
        // Odd-length input throws rather than dropping or padding the last digit.
        assertThrows(StringIndexOutOfBoundsException.class, () -> HexCodec.hexToBytes("abc"));
    }

    @Test
    public void headerIsOneStoredUuid() {
        byte[] header = HeaderBuilder.getHeader(app);
        assertEquals(16, header.length);
        assertArrayEquals(header, HeaderBuilder.getHeader(app));
        String stored = PersistStore.instance.readPref(app, "credentialuuid");
        // UUID.toString gives lowercase hex with dashes, so the stored form is stripped and
        // uppercased to compare it with toHex.
        assertEquals(HexCodec.toHex(header), stored.replace("-", "").toUpperCase());
    }

    @Test
    public void eventsAreEqualByTheirValues() {
        assertEquals(new UserEvent(UserEventType.COMPLETE), new UserEvent(UserEventType.COMPLETE));
        assertNotEquals(new UserEvent(UserEventType.COMPLETE), new UserEvent(UserEventType.ERROR));
        assertEquals(new AdapterStateEvent(true).hashCode(), new AdapterStateEvent(true).hashCode());
        assertNotEquals(new AdapterStateEvent(true), new AdapterStateEvent(false));
        assertEquals(new GattEvent(GattEventType.MTU, false, 23), new GattEvent(GattEventType.MTU, false, 23));
        assertNotEquals(new GattEvent(GattEventType.MTU, false, 23), new GattEvent(GattEventType.MTU, true, 23));
        assertNotEquals(new GattEvent(GattEventType.MTU, false, 23), new GattEvent(GattEventType.MTU, false, 24));
        // A ScanTrackerEvent built without arguments equals one built with a null closest result.
        assertEquals(new ScanTrackerEvent(), new ScanTrackerEvent(null));
    }

    @Test
    public void debounceGateLetsOneTapThrough() {
        DebounceGate gate = DebounceGate.instance;
        // Drains any mark that a previous test left, so the gate starts closed.
        gate.tryConsume();
        assertFalse(gate.tryConsume());
        gate.mark();
        assertTrue(gate.tryConsume());
        assertFalse(gate.tryConsume());
    }

    @Test
    public void trackerPurgesStaleResultsAndPostsTheStrongest() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // This is the live map that the tracker purges and reads, keyed by address, holding each
        // result with the time in milliseconds at which it was seen.
        Map<String, Pair<ScanResult, Long>> results = ScanTracker.instance.getResults();
        long now = System.currentTimeMillis();
        ScanResult weak = new ScanResult(adapter.getRemoteDevice("00:00:00:00:00:01"), null, -70, 0);
        ScanResult strong = new ScanResult(adapter.getRemoteDevice("00:00:00:00:00:02"), null, -50, 0);
        ScanResult stale = new ScanResult(adapter.getRemoteDevice("00:00:00:00:00:03"), null, -30, 0);
        results.put("00:00:00:00:00:01", new Pair<>(weak, now));
        results.put("00:00:00:00:00:02", new Pair<>(strong, now));
        // This entry is two seconds old, so the purge drops it; with the strongest rssi, -30, it
        // would otherwise be chosen.
        results.put("00:00:00:00:00:03", new Pair<>(stale, now - 2000));

        UserEvents events = new UserEvents().register();
        try {
            ScanTracker.runPurgeStale(ScanTracker.instance);
            ScanTracker.runEmitClosest(ScanTracker.instance);
            assertEquals(2, results.size());
            // -50 beats -70, so strong is posted, and assertSame shows that the event holds the
            // very ScanResult that was put in the map.
            assertSame(strong, events.tracker.get(0).getClosestResult());

            results.clear();
            ScanTracker.runEmitClosest(ScanTracker.instance);
            // An empty map still posts an event, with a null closest result.
            assertNull(events.tracker.get(1).getClosestResult());
        } finally {
            // Runs even when an assertion fails, so the recorder cannot hear later tests' events.
            events.unregister();
        }
    }
}
