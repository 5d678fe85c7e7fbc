package com.mivevo.mifanmusic.Util.com.mivevo.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows a progress dialog with its message on 258 and dismisses it on 259.
 */
public class MyDialogHandler extends Handler {
    private final Context context;
    private final String message;
    private ProgressDialog dialog;

    public MyDialogHandler(Context context, String message) {
        super(Looper.getMainLooper());
        this.context = context;
        this.message = message;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 258) {
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setMessage(message);
                dialog.setCancelable(false);
            }
            dialog.show();
        } else if (msg.what == 259 && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
