/*
 * Immutable message describing one GATT callback: its kind, whether the stack reported a failing
 * status, and an untyped payload whose meaning depends on the kind. Equality compares all three
 * fields, and the payload is compared with its own equals.
 */
package com.selbevio.puremobile.bluetooth;

import kotlin.jvm.internal.Intrinsics;

public final class GattEvent
{
    private final GattEventType type;
    private final boolean hasErrors;
    private final Object data;

    public final GattEventType getType()
    {
        return this.type;
    }

    public final boolean getHasErrors()
    {
        return this.hasErrors;
    }

    public final Object getData()
    {
        return this.data;
    }

    public GattEvent(GattEventType type, boolean hasErrors, Object data)
    {
        this.type = type;
        this.hasErrors = hasErrors;
        this.data = data;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this != o)
        {
            if (!(o instanceof GattEvent))
            {
                return false;
            }

            GattEvent other = (GattEvent)o;
            if (!Intrinsics.areEqual(this.type, other.type) || this.hasErrors != other.hasErrors || !Intrinsics.areEqual(this.data, other.data))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the fields in the usual way: with a type hash of 5, errors set and null data,
        // the result is (5 * 31 + 1) * 31 + 0 = 4836.
        int result = (this.type != null ? this.type.hashCode() : 0) * 31;
        result = (result + (this.hasErrors ? 1 : 0)) * 31;
        result += this.data != null ? this.data.hashCode() : 0;
        return result;
    }

    @Override
    public String toString()
    {
        return "BtGattEvent(type=" + this.type + ", errors=" + this.hasErrors + ", data=" + this.data + ")";
    }
}
