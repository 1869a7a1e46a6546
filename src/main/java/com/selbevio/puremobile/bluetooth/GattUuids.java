/*
 * Supplies the descriptor, service and characteristic UUIDs used by the Bluetooth code as strings;
 * callers parse them, as enableNotifications does with UUID.fromString for the descriptor.
 */
package com.selbevio.puremobile.bluetooth;

public final class GattUuids
{

    private static String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    private static String SERVICE_UUID = "3420d81a-af2c-11e5-bf7f-feff819cdc9f";
    private static String CHARACTERISTIC_UUID = "3420dc16-af2c-11e5-bf7f-feff819cdc9f";

    public static final String getDescriptorUuid()
    {
        return DESCRIPTOR_UUID;
    }

    public static final String getServiceUuid()
    {
        return SERVICE_UUID;
    }

    public static final String getCharacteristicUuid()
    {
        return CHARACTERISTIC_UUID;
    }

}
