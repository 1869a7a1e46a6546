/*
 * Asks for coarse location permission from an activity on API level 23 and above. It uses request
 * code 69, so the activity can match the answer in its permission result callback through
 * getRequestCode.
 */
package com.selbevio.puremobile.bluetooth;

import com.app.util.HexCodec;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public final class LocationPermissionRequester
{
    private static int requestCode = 69;
    private static boolean locationGranted;
    public static LocationPermissionRequester instance;

    public final int getRequestCode()
    {
        return requestCode;
    }

    public final void requestLocation(Activity fromActivity)
    {
        // Below API 23 the method does nothing; when the permission is already held, it records
        // the grant instead of prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fromActivity.getBaseContext().checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                HexCodec.debugLog("request coarse location");
                fromActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            } else {
                locationGranted = true;
            }
        }
    }

    private LocationPermissionRequester()
    {
        instance = this;
    }

    static
    {
        new LocationPermissionRequester();
    }
}
