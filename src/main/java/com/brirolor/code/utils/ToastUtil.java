/*
 * Shows a Toast with the given text and duration, passing the context straight to Toast.makeText.
 */
package com.brirolor.code.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private ToastUtil() {}

    /** duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    public static void show(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}
