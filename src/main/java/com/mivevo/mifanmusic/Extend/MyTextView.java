package com.mivevo.mifanmusic.Extend;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A number with an optional label under it (class counts, metronome beats).
 * The label is the android:text of the layout tag, android:textColor colours both; the number
 * goes into getTextView().
 */
public class MyTextView extends LinearLayout {

    private TextView textView;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Attribute ids in ascending order, as obtainStyledAttributes needs them.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
        ColorStateList textColor = a.getColorStateList(0);
        CharSequence label = a.getText(1);
        a.recycle();
        if (textColor != null) {
            textView.setTextColor(textColor);
        }
        if (label != null && label.length() > 0) {
            TextView labelView = new TextView(context);
            labelView.setGravity(Gravity.CENTER);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setText(label);
            if (textColor != null) {
                labelView.setTextColor(textColor);
            }
            addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public TextView getTextView() {
        return textView;
    }
}
