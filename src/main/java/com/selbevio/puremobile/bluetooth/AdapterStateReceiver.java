/*
 * Listens for Bluetooth adapter state broadcasts and turns the final on and off states into
 * AdapterStateEvent posts on the default EventBus, after first updating BluetoothState. One
 * instance is created when the class loads and is reached through instance. No broadcast arrives
 * until register is called with a context.
 */
package com.selbevio.puremobile.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

public final class AdapterStateReceiver extends BroadcastReceiver
{
    public static AdapterStateReceiver instance;

    public final void register(Context context)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent yields a null action, which fails the comparison, so the call returns
        // without doing anything.
        String action = intent != null ? intent.getAction() : null;
        if(Intrinsics.areEqual(action, BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // A missing state extra defaults to STATE_OFF, so it is handled as off. Intermediate
            // states such as turning on are ignored.
            Integer state = intent != null ? Integer.valueOf(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) : null;

            if (Intrinsics.areEqual(state, Integer.valueOf(BluetoothAdapter.STATE_ON)))
            {
                // BluetoothState is updated before the event is posted, so a subscriber reading it
                // in response already sees the new state; the off branch keeps the same order with
                // reset.
                BluetoothState.INSTANCE.initAdapter(context);
                EventBus.getDefault().post(new AdapterStateEvent(true));
            }
            else if (Intrinsics.areEqual(state, Integer.valueOf(BluetoothAdapter.STATE_OFF)))
            {
                BluetoothState.INSTANCE.reset();
                EventBus.getDefault().post(new AdapterStateEvent(false));
            }
        }
    }

    private AdapterStateReceiver()
    {
        instance = this;
    }

    static
    {
        new AdapterStateReceiver();
    }


}
