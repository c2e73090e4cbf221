/*
 * Spaces items in a grid evenly by giving each one left/right insets from its column index. The
 * first offset adapter positions get no inset. With includeEdge the outer edges also get the full
 * spacing; without it, only the gaps between items do.
 */
package com.obmeren.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;
    private boolean includeEdge;
    private int offset;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge, int offset) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.offset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Positions are counted after the first offset items, so for example the item at adapter
        // position offset lands in column 0.
        int position = parent.getChildAdapterPosition(view) - offset;
        if (position < 0) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            return;
        }
        int column = position % spanCount;

        if (includeEdge) {
            // For spanCount 3 and spacing 30, columns get left/right 30/10, 20/20 and 10/30, so
            // each inner gap is 10 + 20 = 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // For spanCount 3 and spacing 30, columns get 0/20, 10/10 and 20/0, and only rows
            // after the first get a top gap.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
