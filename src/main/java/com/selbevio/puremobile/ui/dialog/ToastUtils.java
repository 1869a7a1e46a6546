/*
 * Shows a text as a long-duration toast in the given context.
 */
package com.selbevio.puremobile.ui.dialog;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(String string, Context context) {
        Toast.makeText(context, string, Toast.LENGTH_LONG).show();
    }
}
