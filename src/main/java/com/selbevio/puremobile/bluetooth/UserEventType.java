/*
 * Kinds of status that a UserEvent can carry, read through getType.
 */
package com.selbevio.puremobile.bluetooth;

public enum UserEventType
{
    RUNNING,
    STOPPED,
    IN_RANGE,
    CONNECTING,
    COMPLETE,
    ERROR,
    ENABLE_BT;

}
