package com.selbevio.puremobile.bluetooth;

/**
 * Callers parse these with UUID.fromString, so each must keep the 8-4-4-4-12 hex form.
 */
public final class GattUuids
{

    private static String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    private static String CHAR_UUID_ONE = "3420d81a-af2c-11e5-bf7f-feff819cdc9f";
    private static String CHAR_UUID_TWO = "3420dc16-af2c-11e5-bf7f-feff819cdc9f";

    public static final String getDescriptorUuid()
    {
        return DESCRIPTOR_UUID;
    }

    public static final String getCharUuidOne()
    {
        return CHAR_UUID_ONE;
    }

    public static final String getCharUuidTwo()
    {
        return CHAR_UUID_TWO;
    }

}
