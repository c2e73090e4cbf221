/*
 * Insets every item by the same amount on all four sides. The spacing comes either in pixels or
 * from a dimension resource.
 */
package com.obmeren.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    public SpacingDecoration(Context context, int spacingId) {
        // The dimension is converted to a whole number of pixels.
        this(context.getResources().getDimensionPixelSize(spacingId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Because every item is inset on all sides, neighbours end up 2 × spacing apart, while the
        // outer edges get one spacing.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
