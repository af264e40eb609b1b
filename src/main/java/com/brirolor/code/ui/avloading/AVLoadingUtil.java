/*
 * Keeps at most one loading dialog in a static field. showLoading closes any existing dialog, then
 * builds a titleless, transparent one holding a ProgressBar; stopLoading dismisses it and clears
 * the field.
 */
package com.brirolor.code.ui.avloading;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The single app-wide loading dialog: a spinning ProgressBar.
 */
public class AVLoadingUtil {

    private static Dialog dialog;

    private AVLoadingUtil() {}

    /** Replaces any loading dialog still showing. */
    public static void showLoading(Context context, boolean cancelable) {
        // Called first so that a second showLoading never leaves the older dialog on screen with
        // nothing pointing to it.
        stopLoading();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void stopLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
