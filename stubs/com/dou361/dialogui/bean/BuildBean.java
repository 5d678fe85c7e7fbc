// Stand-in for the DialogUI library: its dialogs on an AlertDialog.
package com.dou361.dialogui.bean;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import com.dou361.dialogui.listener.DialogUIListener;

/**
 * Part of the DialogUI stand-in: a dialog waiting to be shown. show() opens an AlertDialog with
 * "确定" (positive) and "取消" (negative) buttons in the colours given to setBtnColor.
 */
public class BuildBean {
    private final Context context;
    private final CharSequence title;
    private final CharSequence msg;
    private final DialogUIListener listener;
    private int positiveColor;
    private int negativeColor;
    private int neutralColor;

    public BuildBean(Context context, CharSequence title, CharSequence msg, DialogUIListener listener) {
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.listener = listener;
    }

    public BuildBean setBtnColor(int positiveColorRes, int negativeColorRes, int neutralColorRes) {
        this.positiveColor = positiveColorRes;
        this.negativeColor = negativeColorRes;
        this.neutralColor = neutralColorRes;
        return this;
    }

    public Dialog show() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", (d, which) -> listener.onPositive())
                .setNegativeButton("取消", (d, which) -> listener.onNegative())
                .create();
        dialog.show();
        color(dialog.getButton(AlertDialog.BUTTON_POSITIVE), positiveColor);
        color(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), negativeColor);
        color(dialog.getButton(AlertDialog.BUTTON_NEUTRAL), neutralColor);
        return dialog;
    }

    private void color(Button button, int colorRes) {
        if (button != null && colorRes != 0) {
            button.setTextColor(context.getColor(colorRes));
        }
    }
}
