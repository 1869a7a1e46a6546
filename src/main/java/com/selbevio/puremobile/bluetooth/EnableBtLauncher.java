/*
 * Shows the system prompt to turn Bluetooth on from an activity; the user's answer returns to that
 * activity's onActivityResult under request code 96.
 */
package com.selbevio.puremobile.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public final class EnableBtLauncher
{
    private static int REQUEST_CODE = 96;
    public static EnableBtLauncher instance;

    public final void requestEnable(Activity fromActivity)
    {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        fromActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    private EnableBtLauncher()
    {
        instance = this;
    }

    static
    {
        new EnableBtLauncher();
    }
}
