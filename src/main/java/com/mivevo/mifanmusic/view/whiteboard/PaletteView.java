/*
 * Touch events and remote events both go through stroke(), which grows an open DrawingInfo path
 * and, on up, appends it to the current page's list. mPagePaths maps page numbers to stroke lists,
 * and mDrawingList is re-pointed at the current page's list by the constructor, changePath and
 * restoreDrawingInfoList. The static sSavedRooms map lets a later screen of the same room take
 * over an earlier mPagePaths, but only when the view's context is an Activity whose intent has
 * room_id. onMeasure sizes the view to the picture's height at the view's width, and onDraw paints
 * the picture, then every stroke on a separate layer.
 */
package com.mivevo.mifanmusic.view.whiteboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drawing view over a score page. The page picture is the background; the strokes are kept per
 * page, and changePath(page) shows the strokes of that page. Strokes come from the finger or from
 * doMessageDraw (a stroke event received from the other side, in this view's pixels).
 */
public class PaletteView extends View {

    /**
     * Told after each finished stroke, each page change and each clear.
     */
    public interface Callback {
        void onUndoRedoStatusChanged();
    }

    /**
     * The paint is fixed when a stroke starts, so switching mode mid-stroke only affects the next
     * touch down; remote strokes always use the draw paint.
     */
    public enum Mode {
        DRAW,
        ERASER
    }

    /** Strokes of each room (the screen's "room_id" extra), kept while the app runs. */
    private static final Map<String, SparseArray<List<DrawingInfo>>> sSavedRooms = new HashMap<>();

    /**
     * One stroke: its path, the paint it started with, and the last point, which the next segment
     * uses as its curve control.
     */
    private static class DrawingInfo {
        final Path path = new Path();
        final Paint paint;
        float lastX;
        float lastY;

        DrawingInfo(Paint paint, float x, float y) {
            this.paint = paint;
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        void lineTo(float x, float y) {
            // Curves to the midpoint of the last and new points with the last point as control,
            // which smooths joins; e.g. last (0,0) and new (10,4) add a curve ending at (5,2).
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }

        void finish(float x, float y) {
            // A straight segment covers the gap from the last midpoint to the lift point, so the
            // stroke ends exactly where the touch ended.
            path.lineTo(x, y);
            lastX = x;
            lastY = y;
        }
    }

    private Callback mCallback;
    private Mode mMode = Mode.DRAW;
    private Bitmap mBackground;
    private final Rect mBackgroundRect = new Rect();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDrawPaint;
    private final Paint mEraserPaint;

    /**
     * Not final because restoreDrawingInfoList can swap in the map saved for the room.
     */
    private SparseArray<List<DrawingInfo>> mPagePaths = new SparseArray<>();
    private int mPage = 0;
    /**
     * The list of mPage inside mPagePaths; finished strokes are appended here.
     */
    private List<DrawingInfo> mDrawingList;
    /**
     * Open strokes are drawn but stay out of the list until ACTION_UP; local and remote are
     * separate so both sides can draw at once without mixing points.
     */
    private DrawingInfo mLocalStroke;
    private DrawingInfo mRemoteStroke;

    public PaletteView(Context context) {
        this(context, null);
    }

    public PaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Widths scale with density: 3 and 24 dp, e.g. 9 and 72 pixels at density 3.
        float density = getResources().getDisplayMetrics().density;

        mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        mDrawPaint.setStrokeWidth(3 * density);
        mDrawPaint.setColor(Color.RED);

        // Copies the draw paint's style, joins, caps and colour; only the width and the CLEAR mode
        // differ, and CLEAR wipes pixels of the stroke layer in onDraw.
        mEraserPaint = new Paint(mDrawPaint);
        mEraserPaint.setStrokeWidth(24 * density);
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Creates and stores the page 0 list so mDrawingList is never null.
        mDrawingList = pageList(mPage);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /** The page picture, drawn at the view's width. */
    public void setImageBitmap(Bitmap bitmap) {
        mBackground = bitmap;
        // Layout is requested again because the measured height depends on the bitmap's aspect
        // ratio.
        requestLayout();
        invalidate();
    }

    /** Shows the strokes of the given page; later strokes go to that page. */
    public void changePath(int page) {
        mPage = page;
        mDrawingList = pageList(page);
        // Open strokes are dropped so a half-drawn stroke does not end up on the new page when its
        // up arrives.
        mLocalStroke = null;
        mRemoteStroke = null;
        invalidate();
        notifyChanged();
    }

    /** Removes the strokes of the current page. */
    public void clear() {
        // Clears the list in place, so the same list stays in mPagePaths and in any room map that
        // shares it.
        mDrawingList.clear();
        mLocalStroke = null;
        mRemoteStroke = null;
        invalidate();
        notifyChanged();
    }

    /**
     * Takes back the strokes kept for this screen's room when the screen was open before, and
     * keeps this view's strokes for that room from now on.
     */
    public void restoreDrawingInfoList() {
        String roomId = null;
        // Any other context gives no room id, and the strokes then live only in this view.
        if (getContext() instanceof Activity) {
            roomId = ((Activity) getContext()).getIntent().getStringExtra("room_id");
        }
        if (roomId != null) {
            SparseArray<List<DrawingInfo>> saved = sSavedRooms.get(roomId);
            if (saved != null) {
                // The earlier map replaces this view's, so strokes drawn here before this call are
                // dropped.
                mPagePaths = saved;
            } else {
                // Stored by reference, so strokes added later on this view are there when the
                // room's screen opens again.
                sSavedRooms.put(roomId, mPagePaths);
            }
        }
        // Re-points mDrawingList into the possibly replaced map; without it new strokes would
        // still go to the old map.
        changePath(mPage);
    }

    /**
     * Replays one stroke event from the other side: eventType is MotionEvent.ACTION_DOWN, ACTION_MOVE
     * or ACTION_UP.
     */
    public void doMessageDraw(int eventType, float x, float y) {
        mRemoteStroke = stroke(mRemoteStroke, eventType, x, y, mDrawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancel discards the open stroke without saving it.
        if (action == MotionEvent.ACTION_CANCEL) {
            mLocalStroke = null;
            invalidate();
            return true;
        }
        Paint paint = mMode == Mode.ERASER ? mEraserPaint : mDrawPaint;
        mLocalStroke = stroke(mLocalStroke, action, event.getX(), event.getY(), paint);
        // Returning true for every event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Advances one open stroke and returns its new state: a new stroke on down, one more segment
     * on move, and null once saved on up.
     */
    private DrawingInfo stroke(DrawingInfo current, int eventType, float x, float y, Paint paint) {
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                current = new DrawingInfo(paint, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move or up with no open stroke starts one at that point, so a missed down
                // still draws; an up alone saves a single-point stroke.
                if (current == null) {
                    current = new DrawingInfo(paint, x, y);
                } else {
                    current.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current == null) {
                    current = new DrawingInfo(paint, x, y);
                }
                current.finish(x, y);
                mDrawingList.add(current);
                current = null;
                notifyChanged();
                break;
            default:
                // Other actions, such as a second finger's pointer down or up, leave the stroke
                // unchanged and skip the redraw.
                return current;
        }
        invalidate();
        return current;
    }

    /**
     * Creating a missing list also stores it, so strokes later added to an empty page are kept.
     */
    private List<DrawingInfo> pageList(int page) {
        List<DrawingInfo> list = mPagePaths.get(page);
        if (list == null) {
            list = new ArrayList<>();
            mPagePaths.put(page, list);
        }
        return list;
    }

    private void notifyChanged() {
        if (mCallback != null) {
            mCallback.onUndoRedoStatusChanged();
        }
    }

    private int backgroundHeight(int width) {
        // A zero width counts as no picture, which avoids a division by zero.
        if (mBackground == null || mBackground.getWidth() <= 0) {
            return 0;
        }
        // Keeps the aspect ratio: a 1000x1500 picture at width 720 gives 1080; the long cast keeps
        // the product from overflowing int.
        return (int) ((long) mBackground.getHeight() * width / mBackground.getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The picture's height wins over the minimum; resolveSize then caps it at an AT_MOST limit
        // or replaces it with an EXACTLY size.
        int height = Math.max(getSuggestedMinimumHeight(), backgroundHeight(width));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBackground != null) {
            // Uses the same ratio as onMeasure, so the picture fills the measured height unless a
            // parent limit cut it.
            mBackgroundRect.set(0, 0, getWidth(), backgroundHeight(getWidth()));
            canvas.drawBitmap(mBackground, null, mBackgroundRect, mBitmapPaint);
        }
        // strokes go to their own layer, so the eraser removes strokes and not the picture
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // Strokes are drawn in order, so a later eraser stroke clears earlier ones, and the open
        // strokes go last, on top.
        for (DrawingInfo info : mDrawingList) {
            canvas.drawPath(info.path, info.paint);
        }
        if (mLocalStroke != null) {
            canvas.drawPath(mLocalStroke.path, mLocalStroke.paint);
        }
        if (mRemoteStroke != null) {
            canvas.drawPath(mRemoteStroke.path, mRemoteStroke.paint);
        }
        // Restoring the layer composites the strokes over the picture.
        canvas.restoreToCount(layer);
    }
}
