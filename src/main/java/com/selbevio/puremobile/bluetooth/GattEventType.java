/*
 * Kinds of GATT outcome that a GattEvent reports through getType.
 */
package com.selbevio.puremobile.bluetooth;

public enum GattEventType
{
    CONNECTED,
    DISCONNECTED,
    MTU,
    SVC_DISC,
    DESC_WRITE,
    CHAR_CHANGE,
    ERROR;

}
