/*
 * Turns each GATT callback from the Bluetooth stack into a GattEvent on the default EventBus, so
 * subscribers can drive the connect, MTU, service discovery and notification steps from those
 * events. A status other than GATT_SUCCESS marks the event as having errors. Depending on the
 * type, the data slot carries the MTU, the BluetoothGatt or the changed characteristic. One shared
 * instance is created at class load.
 */
package com.selbevio.puremobile.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public final class GattCallbackHandler extends BluetoothGattCallback {
    public static GattCallbackHandler instance;

    /**
     * Notifications need both the local flag and a write of the descriptor named by
     * GattUuids.getDescriptorUuid on the remote device; the write completes asynchronously and
     * comes back through onDescriptorWrite as a DESC_WRITE event.
     */
    public final void enableNotifications(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.getDescriptorUuid()));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        boolean hasErrors = status != BluetoothGatt.GATT_SUCCESS;
        // Only the connected and disconnected states produce events; any other state posts
        // nothing.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            EventBus.getDefault().post(new GattEvent(GattEventType.CONNECTED, hasErrors, null));
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            EventBus.getDefault().post(new GattEvent(GattEventType.DISCONNECTED, hasErrors, null));
        }

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        EventBus.getDefault().post(new GattEvent(GattEventType.MTU, status != BluetoothGatt.GATT_SUCCESS, mtu));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        EventBus.getDefault().post(new GattEvent(GattEventType.SVC_DISC, status != BluetoothGatt.GATT_SUCCESS, gatt));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        EventBus.getDefault().post(new GattEvent(GattEventType.DESC_WRITE, status != BluetoothGatt.GATT_SUCCESS, null));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // This callback has no status argument, so the event is never marked as having errors.
        EventBus.getDefault().post(new GattEvent(GattEventType.CHAR_CHANGE, false, characteristic));
    }

    private GattCallbackHandler() {
        instance = this;
    }

    static {
        new GattCallbackHandler();
    }
}
