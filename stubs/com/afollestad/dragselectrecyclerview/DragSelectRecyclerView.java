// Stand-in for the drag-select library's RecyclerView (com.afollestad.dragselectrecyclerview),
// written from the app's callers: the served versions target the old support library. After a
// long press the caller turns drag selection on at the pressed item; while the finger then moves
// over items, the range from that item to the one under the finger is selected in the
// DragSelectRecyclerViewAdapter; lifting the finger ends it.
package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DragSelectRecyclerView extends RecyclerView {

    private boolean dragSelectActive;
    private int initialSelection;
    private int lastDraggedIndex;
    private int minReached;
    private int maxReached;

    public DragSelectRecyclerView(Context context) {
        super(context);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragSelectActive(boolean active, int initialSelection) {
        this.dragSelectActive = active;
        this.initialSelection = initialSelection;
        this.lastDraggedIndex = initialSelection;
        this.minReached = initialSelection;
        this.maxReached = initialSelection;
    }

    /**
     * Unlike the library's list, this stub never auto-scrolls when the finger nears the top or
     * bottom edge. It only selects up to the item under the finger.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!dragSelectActive || getAdapter() == null || getAdapter().getItemCount() == 0) {
            return super.dispatchTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragSelectActive = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            View child = findChildViewUnder(event.getX(), event.getY());
            int index = child == null ? NO_POSITION : getChildAdapterPosition(child);
            if (index != NO_POSITION && index != lastDraggedIndex) {
                lastDraggedIndex = index;
                minReached = Math.min(minReached, index);
                maxReached = Math.max(maxReached, index);
                ((DragSelectRecyclerViewAdapter<?>) getAdapter()).selectRange(initialSelection, index, minReached, maxReached);
            }
        }
        return true;
    }
}
