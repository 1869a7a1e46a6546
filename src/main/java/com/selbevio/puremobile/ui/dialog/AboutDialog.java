/*
 * Shows a modal about dialog with the app's version name, read from the package manager for the
 * activity's own package.
 */
package com.selbevio.puremobile.ui.dialog;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.selbevio.puremobile.R;

public class AboutDialog {

    public static void showAboutDialog(Activity activity) {
        // If the package lookup throws, the exception is only printed, the dialog still opens, and
        // ERROR is shown as the version.
        String versionName = "ERROR";

        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The close button has a null listener, so tapping it just dismisses the dialog.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.about)
            .setMessage("Example Access App version " + versionName)
            .setPositiveButton(R.string.button_close, null)
            .show();
    }

}
