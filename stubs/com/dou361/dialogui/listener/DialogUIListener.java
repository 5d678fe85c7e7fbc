// Stand-in for the DialogUI library: its dialogs on an AlertDialog.
package com.dou361.dialogui.listener;

/** Part of the DialogUI stand-in: what the dialog's buttons report. */
public abstract class DialogUIListener {
    public abstract void onPositive();

    public abstract void onNegative();
}
