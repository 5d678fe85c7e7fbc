// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view that shows the board. The stand-in draws nothing. */
public class WhiteboardView extends View {
    public WhiteboardView(Context context) {
        super(context);
    }

    public WhiteboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
