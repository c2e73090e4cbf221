/*
 * Lays four handle ImageViews over the image and draws the quadrilateral between them after the
 * children. Each handle's top-left corner doubles as its point in image pixels. getPoints reads
 * the handles and keys them by quadrant through getOrderedPoints. setPoints writes them back, and
 * DragListener moves them, with every change triggering a redraw.
 */
package com.scanlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page's four corners over the shown image, as draggable handles joined by a polygon. Points
 * are in image pixels: the view is laid out scanPadding larger than the image on every side, and
 * a handle, 2 * scanPadding wide, is centred on its point.
 */
public class PolygonView extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ImageView> handles = new ArrayList<>();
    /**
     * Each handle is 2 * padding wide, and lines are offset by padding to reach handle centres.
     */
    private final int padding;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = (int) getResources().getDimension(R.dimen.scanPadding);
        paint.setColor(getResources().getColor(R.color.scanPolygonColor));
        // The stroke is a quarter of the padding, the same as each handle's ring.
        paint.setStrokeWidth(padding / 4f);
        paint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
        for (int i = 0; i < 4; i++) {
            ImageView handle = new ImageView(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.TRANSPARENT);
            circle.setStroke(padding / 4, getResources().getColor(R.color.scanPolygonColor));
            handle.setImageDrawable(circle);
            handle.setOnTouchListener(new DragListener());
            // A handle's left edge at x puts its centre at x + padding. Because the view is
            // padding wider than the image, that centre sits over image pixel x.
            addView(handle, new LayoutParams(padding * 2, padding * 2));
            handles.add(handle);
        }
    }

    /**
     * The handles' points, keyed 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; fewer
     * than four keys when the handles no longer make such a shape.
     */
    public Map<Integer, PointF> getPoints() {
        List<PointF> points = new ArrayList<>();
        for (ImageView handle : handles) {
            // The handles' list order is fixed, but dragging can move any handle anywhere, so
            // order comes only from getOrderedPoints.
            points.add(new PointF(handle.getX(), handle.getY()));
        }
        return getOrderedPoints(points);
    }

    public void setPoints(Map<Integer, PointF> points) {
        for (int i = 0; i < 4; i++) {
            PointF point = points.get(i);
            // Key i goes to handle i, and all four keys 0 to 3 must be present, since a missing
            // key would give a null point.
            handles.get(i).setX(point.x);
            handles.get(i).setY(point.y);
        }
        invalidate();
    }

    /**
     * Keys each point by its side of the points' centre: 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right. Two points on the same side share a key, so the map then holds fewer than
     * four.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> points) {
        PointF centre = new PointF();
        for (PointF point : points) {
            // Averaged point by point. An empty list leaves the loop unentered and returns an
            // empty map.
            centre.x += point.x / points.size();
            centre.y += point.y / points.size();
        }
        Map<Integer, PointF> ordered = new HashMap<>();
        for (PointF point : points) {
            // For example, (0,0), (100,10), (10,100) and (100,100) have their centre at (52.5,
            // 52.5), giving keys 0, 1, 2 and 3. Any two points in one quadrant overwrite each
            // other.
            int key = (point.x < centre.x ? 0 : 1) + (point.y < centre.y ? 0 : 2);
            ordered.put(key, point);
        }
        return ordered;
    }

    public boolean isValidShape(Map<Integer, PointF> points) {
        // Four keys mean each quadrant around the centre holds exactly one corner.
        return points.size() == 4;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Outline order: top-left, top-right, bottom-right, bottom-left.
        int[] order = {0, 1, 3, 2};
        // The lines are drawn after the children, so they appear over the handles.
        Map<Integer, PointF> points = getPoints();
        if (!isValidShape(points)) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            PointF from = points.get(order[i]);
            PointF to = points.get(order[(i + 1) % 4]);
            // Adding padding moves each end from the handle's corner to its centre.
            canvas.drawLine(from.x + padding, from.y + padding, to.x + padding, to.y + padding, paint);
        }
    }

    /**
     * Moves a handle with the finger, kept inside the view so its point stays on the image.
     */
    private class DragListener implements OnTouchListener {
        /**
         * Each handle gets its own listener, so these start points never mix between handles.
         */
        private final PointF down = new PointF();
        private final PointF start = new PointF();

        @Override
        public boolean onTouch(View handle, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the handle moves under the finger,
                    // which would shift its local event coordinates.
                    down.set(event.getRawX(), event.getRawY());
                    start.set(handle.getX(), handle.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = start.x + event.getRawX() - down.x;
                    float y = start.y + event.getRawY() - down.y;
                    // The range from 0 to width - 2 * padding is exactly the image's width. For
                    // example, a 400-pixel image with padding 20 gives a 440 view and x from 0 to
                    // 400.
                    handle.setX(Math.max(0, Math.min(x, getWidth() - padding * 2)));
                    handle.setY(Math.max(0, Math.min(y, getHeight() - padding * 2)));
                    invalidate();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
