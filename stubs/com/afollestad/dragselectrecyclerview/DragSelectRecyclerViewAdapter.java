// Stand-in for the drag-select library's adapter base (com.afollestad.dragselectrecyclerview),
// written from the app's callers: the served versions target the old support library. It keeps
// the selected positions, tells the SelectionListener the selected count after every change, and
// keeps the selection across a saved instance state.
package com.afollestad.dragselectrecyclerview;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class DragSelectRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }

    private static final String KEY_SELECTED = "drag_select_selected_indices";

    private ArrayList<Integer> selectedIndices = new ArrayList<>();
    private SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public boolean isIndexSelected(int index) {
        return selectedIndices.contains(index);
    }

    public int getSelectedCount() {
        return selectedIndices.size();
    }

    public Integer[] getSelectedIndices() {
        return selectedIndices.toArray(new Integer[0]);
    }

    public void toggleSelected(int index) {
        if (!selectedIndices.remove(Integer.valueOf(index))) {
            selectedIndices.add(index);
        }
        notifyItemChanged(index);
        selectionChanged();
    }

    // Selects from..to and deselects the rest of min..max, the span the drag has covered so far.
    void selectRange(int from, int to, int min, int max) {
        int low = Math.min(from, to);
        int high = Math.max(from, to);
        for (int i = Math.min(min, low); i <= Math.max(max, high); i++) {
            // Unlike the library's adapter, there is no maximum selection count and no per-index
            // selectability check, so every index from low to high gets selected.
            boolean selected = i >= low && i <= high;
            if (selected != selectedIndices.contains(i)) {
                if (selected) {
                    selectedIndices.add(i);
                } else {
                    selectedIndices.remove(Integer.valueOf(i));
                }
                notifyItemChanged(i);
            }
        }
        selectionChanged();
    }

    public void clearSelected() {
        selectedIndices.clear();
        notifyDataSetChanged();
        selectionChanged();
    }

    public void saveInstanceState(Bundle out) {
        if (out != null) {
            out.putIntegerArrayList(KEY_SELECTED, selectedIndices);
        }
    }

    public void restoreInstanceState(Bundle in) {
        if (in != null && in.getIntegerArrayList(KEY_SELECTED) != null) {
            selectedIndices = in.getIntegerArrayList(KEY_SELECTED);
            notifyDataSetChanged();
            selectionChanged();
        }
    }

    private void selectionChanged() {
        if (selectionListener != null) {
            selectionListener.onDragSelectionChanged(selectedIndices.size());
        }
    }
}
