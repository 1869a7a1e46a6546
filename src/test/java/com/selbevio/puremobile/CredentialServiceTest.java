/*
 * Runs SelbevioCredentialService under Robolectric and plays the reader by calling the scan and
 * GATT callbacks directly. It checks the UserEvents the service posts, the scans it keeps active
 * and the GATT it holds. Each test starts from connectToReader or startService and reads state
 * through BluetoothState, ScanTracker and the shadow adapter. It waits with await, which lets the
 * service's timer thread run while the main looper is idled. The shared event recorder is
 * registered before each test and removed after the service is destroyed.
 */
package com.selbevio.puremobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.selbevio.puremobile.ble.HeaderBuilder;
import com.selbevio.puremobile.ble.RecentDeviceCache;
import com.selbevio.puremobile.bluetooth.BluetoothState;
import com.selbevio.puremobile.bluetooth.GattUuids;
import com.selbevio.puremobile.bluetooth.ScanCallbackHandler;
import com.selbevio.puremobile.bluetooth.ScanTracker;
import com.selbevio.puremobile.bluetooth.UserEventType;
import com.selbevio.puremobile.service.SelbevioCredentialService;
import com.selbevio.puremobile.ui.MainPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The service as MainPresenter starts it; the test plays the reader through the stack's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class CredentialServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * One recorder per test instance; its seen list is what every assertion on UserEventType
     * reads.
     */
    private final UserEvents events = new UserEvents();
    private ServiceController<SelbevioCredentialService> service;

    @Before
    public void setUp() {
        events.register();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Only the latest controller is destroyed here, because
        // readerInRangeShowsStatusAndTapConnects destroys its first service itself before
        // startService replaces the field.
        if (service != null) service.destroy();
        events.unregister();
        // Delivers what the stopped ScanTracker timer posted: Robolectric drops queued main-looper
        // messages between tests, which would leave EventBus's main-thread poster stuck.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService() {
        // The credential bytes go in under the same extra name that MainActivityTest sees the
        // presenter send, which is also the key HeaderBuilder stores its UUID under.
        Intent intent = new Intent(app, SelbevioCredentialService.class)
            .putExtra("credentialuuid", HeaderBuilder.getHeader(app));
        // create() and then startCommand with flags 0 and start id 1, as on a first start.
        service = Robolectric.buildService(SelbevioCredentialService.class, intent).create().startCommand(0, 1);
    }

    private void adapterBroadcast(int state) {
        // The shadow state is set before the broadcast so that whatever the receiver asks of the
        // adapter matches the state it announces; idle() then delivers the broadcast.
        shadowOf(adapter).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice reader(int rssi) {
        // Every test uses this one address, so RecentDeviceCache and the tracker see the same
        // reader across calls.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The result goes straight to the scan callback with no scan record; the rssi is the only
        // value the tests vary.
        ScanCallbackHandler.instance.onScanResult(1, new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    // Lets the ScanTracker timer run and delivers its events on the main looper.
    private void await(UserEventType type) throws InterruptedException {
        // Polls up to 100 times at 20 ms each, about two seconds in all, idling the main looper
        // every round so that events the timer thread posted are delivered before the check.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (events.seen.contains(type)) return;
        }
        fail("no " + type + " in " + events.seen);
    }

    // Adapter on, service started, a tap and a reader in range: the service connects.
    private BluetoothDevice connectToReader() throws InterruptedException {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        startService();
        // The tap comes before the scan result, so the two-second window is already open when the
        // tracker reports the reader.
        MainPresenter.INSTANCE.onConnectClicked();
        BluetoothDevice device = reader(-60);
        await(UserEventType.CONNECTING);
        return device;
    }

    private List<ScanFilter> activeScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        // Collects the filters of every scan still running; an empty list means the service is not
        // scanning.
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().forEach(scan -> filters.addAll(scan.scanFilters()));
        return filters;
    }

    @Test
    public void adapterOffAsksToEnableAndAdapterOnStartsScanning() {
        // The adapter is left in its default state, which these assertions show is not on: the
        // service asks for Bluetooth and starts no scan.
        startService();
        assertTrue(events.seen.contains(UserEventType.ENABLE_BT));
        assertTrue(activeScanFilters().isEmpty());

        adapterBroadcast(BluetoothAdapter.STATE_ON);
        List<String> names = new ArrayList<>();
        activeScanFilters().forEach(filter -> names.add(filter.getDeviceName()));
        // The list comparison also fixes the order of the names; only the first filter's service
        // UUID is checked.
        assertEquals(List.of("ISNS", "ETHS", "AMAG"), names);
        assertEquals(UUID.fromString(GattUuids.getServiceUuid()), activeScanFilters().get(0).getServiceUuid().getUuid());
    }

    @Test
    public void readerInRangeShowsStatusAndTapConnects() throws InterruptedException {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        startService();
        // A reading of 0 never reaches the tracker's results, and -90 brings no IN_RANGE within
        // 400 ms of timer runs; the -60 reading below does.
        reader(0);
        assertTrue(ScanTracker.instance.getResults().isEmpty());
        reader(-90);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.seen.contains(UserEventType.IN_RANGE));

        reader(-60);
        await(UserEventType.IN_RANGE);
        // Being in range alone does not connect: the GATT stays null until the tap.
        assertNull(BluetoothState.INSTANCE.getGatt());
        MainPresenter.INSTANCE.onConnectClicked();
        await(UserEventType.CONNECTING);
        assertEquals("00:11:22:33:44:55", BluetoothState.INSTANCE.getGatt().getDevice().getAddress());
        // Once connecting, every scan has been stopped.
        assertTrue(activeScanFilters().isEmpty());

        // A service destroyed mid-connection leaves the next one free to connect.
        service.destroy();
        // Cleared so that the await in connectToReader waits for a new CONNECTING rather than the
        // one already recorded.
        events.seen.clear();
        connectToReader();
    }

    @Test
    public void keyExchangeSendsCredentialCompletesAndScansAgain() throws InterruptedException {
        BluetoothDevice device = connectToReader();

        BluetoothGatt gatt = BluetoothState.INSTANCE.getGatt();
        ShadowBluetoothGatt reader = shadowOf(gatt);
        // The reader's GATT table is one primary service whose characteristic takes unacknowledged
        // writes and notifies, with the descriptor that the phone writes to turn notifications on.
        BluetoothGattService gattService =
            new BluetoothGattService(UUID.fromString(GattUuids.getServiceUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString(GattUuids.getCharacteristicUuid()),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(
            new BluetoothGattDescriptor(UUID.fromString(GattUuids.getDescriptorUuid()), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(characteristic);
        reader.addDiscoverableService(gattService);
        reader.allowCharacteristicNotification(characteristic);

        // Connected -> services discovered -> notifications enabled, all through the stack.
        gatt.connect();
        // The last write is the notification-enable value on the descriptor, so the discovery
        // chain ran to its end.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, reader.getLatestWrittenBytes());

        characteristic.setValue(new byte[] {1});
        // Each onCharacteristicChanged advances KeyExchange one step; the first makes the phone
        // write its credential.
        reader.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertArrayEquals(HeaderBuilder.getHeader(app), reader.getLatestWrittenBytes());
        assertFalse(events.seen.contains(UserEventType.COMPLETE));

        characteristic.setValue(new byte[] {2});
        reader.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertTrue(events.seen.contains(UserEventType.COMPLETE));
        assertTrue(reader.isClosed());
        assertNull(BluetoothState.INSTANCE.getGatt());
        // After the disconnect, the GATT is closed and cleared, and the three name filters are
        // scanning again.
        assertEquals(3, activeScanFilters().size());

        // The reader just served is not offered again.
        assertTrue(RecentDeviceCache.INSTANCE.isRecent(device));
        events.seen.clear();
        // A tap and a strong reading within the recent window now lead only to RUNNING.
        MainPresenter.INSTANCE.onConnectClicked();
        reader(-60);
        await(UserEventType.RUNNING);
        assertFalse(events.seen.contains(UserEventType.IN_RANGE));
        assertFalse(events.seen.contains(UserEventType.CONNECTING));
    }

    @Test
    public void gattErrorCyclesTheAdapterAndAnOffAdapterStops() throws InterruptedException {
        connectToReader();
        BluetoothGatt gatt = BluetoothState.INSTANCE.getGatt();

        // Status 133 arrives together with STATE_CONNECTED, and the service still treats it as an
        // error: it closes the GATT and turns the adapter off.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
        assertTrue(events.seen.contains(UserEventType.ERROR));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(adapter.isEnabled());

        // The off broadcast that follows the error turns the adapter on again; no STOPPED.
        adapterBroadcast(BluetoothAdapter.STATE_OFF);
        assertTrue(adapter.isEnabled());
        assertFalse(events.seen.contains(UserEventType.STOPPED));

        // A second off broadcast, with no error before it, ends the service's work and leaves the
        // adapter off.
        adapterBroadcast(BluetoothAdapter.STATE_OFF);
        assertTrue(events.seen.contains(UserEventType.STOPPED));
        assertFalse(adapter.isEnabled());
    }
}
