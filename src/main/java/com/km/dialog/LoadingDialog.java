package com.km.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal progress dialog shown while a screen loads or saves.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public void show(String message) {
        setMessage(message);
        show();
    }
}
