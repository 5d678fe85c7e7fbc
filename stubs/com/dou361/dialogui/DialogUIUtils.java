// Stand-in for the DialogUI library: its dialogs on an AlertDialog.
package com.dou361.dialogui;

import android.app.Activity;

import com.dou361.dialogui.bean.BuildBean;
import com.dou361.dialogui.listener.DialogUIListener;

/**
 * Stand-in for the DialogUI library: showMdAlert builds a confirm dialog on a framework AlertDialog;
 * its positive and negative buttons reach the listener.
 */
public class DialogUIUtils {
    public static BuildBean showMdAlert(Activity activity, CharSequence title, CharSequence msg, DialogUIListener listener) {
        return new BuildBean(activity, title, msg, listener);
    }
}
