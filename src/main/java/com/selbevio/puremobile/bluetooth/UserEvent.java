/*
 * Immutable EventBus message wrapping a single UserEventType. Equality and hash depend only on
 * that type, so two events with the same type are interchangeable. A null type hashes to 0 and
 * equals only another event whose type is null.
 */
package com.selbevio.puremobile.bluetooth;

import kotlin.jvm.internal.Intrinsics;

public final class UserEvent
{
    private final UserEventType type;

    public final UserEventType getType()
    {
        return this.type;
    }

    public UserEvent(UserEventType type)
    {
        this.type = type;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this != o)
        {
            if (!(o instanceof UserEvent))
            {
                return false;
            }

            UserEvent other = (UserEvent)o;
            if (!Intrinsics.areEqual(this.type, other.type))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return this.type != null ? this.type.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "BtUserEvent(type=" + this.type + ")";
    }
}
