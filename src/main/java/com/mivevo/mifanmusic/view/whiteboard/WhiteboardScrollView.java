package com.mivevo.mifanmusic.view.whiteboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView around the score page. While isScroll is true a finger scrolls the page; while it is
 * false the touches go to the drawing view inside. Scroll changes are reported to the listener
 * unless needScroll is false.
 */
public class WhiteboardScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(WhiteboardScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener = null;
    private boolean isScroll = true;
    private boolean needScroll = true;

    public WhiteboardScrollView(Context context) {
        super(context);
    }

    public WhiteboardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WhiteboardScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setIsScroll(boolean isScroll) {
        this.isScroll = isScroll;
    }

    public boolean getIsScroll() {
        return isScroll;
    }

    public void setNeedScroll(boolean needScroll) {
        this.needScroll = needScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // scrolling: every touch is the scroll view's; drawing: none is
        return isScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isScroll) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (needScroll && scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
