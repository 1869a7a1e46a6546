/*
 * Forwards each BLE scan result, unchanged, to the default EventBus as a raw ScanResult; a single
 * instance created at class load serves as the scan callback.
 */
package com.selbevio.puremobile.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import org.greenrobot.eventbus.EventBus;

public final class ScanCallbackHandler extends ScanCallback {
    public static ScanCallbackHandler instance;

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        EventBus.getDefault().post(result);
    }

    private ScanCallbackHandler() {
        instance = this;
    }

    static {
        new ScanCallbackHandler();
    }
}
