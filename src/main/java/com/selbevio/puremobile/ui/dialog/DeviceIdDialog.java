/*
 * Shows a dialog whose message is the hex encoding of the header that HeaderBuilder builds from
 * the application context, called through one instance created when the class loads.
 */
package com.selbevio.puremobile.ui.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.app.util.HexCodec;
import com.selbevio.puremobile.R;
import com.selbevio.puremobile.ble.HeaderBuilder;

public final class DeviceIdDialog {
    /**
     * Set by the private constructor in the static initialiser, so it is non-null once the class
     * has loaded.
     */
    public static DeviceIdDialog instance = null;

    public final void showDeviceId(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.device_id)
                .setMessage(HexCodec.toHex(HeaderBuilder.getHeader(activity.getApplicationContext())))
                .setPositiveButton(R.string.button_close, null)
                .show();
    }

    private DeviceIdDialog() {
        instance = this;
    }

    // Creates the single instance; the constructor stores it in instance.
    static {
        new DeviceIdDialog();
    }
}
