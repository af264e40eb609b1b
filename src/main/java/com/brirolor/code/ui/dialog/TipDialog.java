/*
 * Builds an AlertDialog with the given message and the system OK and Cancel labels. The OK button
 * goes to onConfirm, while both the Cancel button and a cancellation go to onCancel.
 */
package com.brirolor.code.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with a confirm (positive) and a cancel (negative) button. Back or an outside tap
 * counts as cancel.
 */
public class TipDialog extends AlertDialog {

    public TipDialog(Context context, String message, final TipClickCallBack callBack) {
        super(context);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callBack.onConfirm();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callBack.onCancel();
            }
        });
        // Pressing a button dismisses the dialog rather than cancelling it, so this listener fires
        // only for back or an outside tap and onCancel is never reported twice for one close.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callBack.onCancel();
            }
        });
    }

    public interface TipClickCallBack {
        void onConfirm();

        void onCancel();
    }
}
