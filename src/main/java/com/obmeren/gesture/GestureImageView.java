/*
 * Wraps ImageView drawing in a zoom matrix. Touch events go first to a ScaleGestureDetector, which
 * changes the matrix and the scale. One-finger moves then pan the matrix. keepInside snaps each
 * change back within the view and asks for a redraw.
 */
package com.obmeren.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers (from its own size up to MAX_SCALE times) and pans
 * with one while zoomed. The zoom is drawn on top of the view's scale type, and panning stops at
 * the edges of the zoomed picture.
 */
public class GestureImageView extends ImageView {

    /**
     * Five times the view's own size is the deepest zoom that onScale allows.
     */
    private static final float MAX_SCALE = 5f;

    /**
     * Drawn before the ImageView's own image matrix, so it zooms the picture exactly as the scale
     * type placed it.
     */
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Tracks the total zoom in zoom, so onScale can clamp without reading the matrix.
     */
    private float scale = 1f;
    private float lastX, lastY;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Keeps the scale between 1 and MAX_SCALE.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below is current.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped while a pinch is running, so two fingers only zoom.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                // The last point is updated even during a pinch, so the next one-finger move
                // starts from here instead of jumping.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down goes on panning from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
        }
        // Always consuming keeps the view receiving the rest of each gesture.
        return true;
    }

    /**
     * Moves the zoomed view back so that it still covers the whole view, then redraws.
     */
    private void keepInside() {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        zoom.mapRect(bounds);
        // The view's rectangle mapped by zoom shows where the picture now lies. For example, at
        // scale 2 on a 100-wide view, after a 30-pixel pan right the left edge is at 30, so dx is
        // -30. If the right edge is at 80, dx is +20.
        float dx = bounds.left > 0 ? -bounds.left : Math.max(0, getWidth() - bounds.right);
        float dy = bounds.top > 0 ? -bounds.top : Math.max(0, getHeight() - bounds.bottom);
        zoom.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(zoom);
        super.onDraw(canvas);
        canvas.restore();
    }
}
