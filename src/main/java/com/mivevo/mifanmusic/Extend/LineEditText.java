package com.mivevo.mifanmusic.Extend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The one-line input field of the password screen.
 */
public class LineEditText extends EditText {

    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
