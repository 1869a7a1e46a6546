/*
 * Immutable value posted on the EventBus when the Bluetooth adapter reaches fully on or fully off;
 * equality and hash depend only on that flag, which hashes to 1 when on and 0 when off.
 */
package com.selbevio.puremobile.bluetooth;

public final class AdapterStateEvent
{
    private final boolean adapterOn;

    public AdapterStateEvent(boolean adapterOn)
    {
        this.adapterOn = adapterOn;
    }

    public final boolean getAdapterOn()
    {
        return adapterOn;
    }

    @Override
    public boolean equals(Object o)
    {
        return (this != o) ?
                (o instanceof AdapterStateEvent && adapterOn == ((AdapterStateEvent)o).adapterOn) :
                true;
    }

    @Override
    public int hashCode()
    {
        return adapterOn ? 1 : 0;
    }

    @Override
    public String toString()
    {
        return "BtAdapterEvent(isAdapterOn=" + adapterOn + ")";
    }
}
