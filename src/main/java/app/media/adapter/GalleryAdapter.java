/*
 * Binds scan paths to grid cells. Each tap goes to an ImageSelectionListener that
 * setImageSelectionListener must supply before any tap. Selection state comes from the drag-select
 * base adapter and is read at bind time to show or hide each cell's overlay.
 */
package app.media.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.listener.ImageSelectionListener;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.bumptech.glide.Glide;
import com.camcameradoc.scanner.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid cells of the gallery, one a scan path: the scan's thumbnail, tinted while selected. A click
 * opens the item's sheet, or toggles the item while some are selected; a long press starts
 * selection at the item.
 */
public class GalleryAdapter extends DragSelectRecyclerViewAdapter<GalleryAdapter.ViewHolder> {

    private Context context;
    private ArrayList<String> imagePaths;
    /**
     * Left null until setImageSelectionListener is called, so every click handler depends on it
     * being set first.
     */
    private ImageSelectionListener imageSelectionListener;

    public GalleryAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    public void setImageSelectionListener(ImageSelectionListener imageSelectionListener) {
        this.imageSelectionListener = imageSelectionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Glide loads and decodes the file away from the main thread and drops an earlier request
        // on this recycled ImageView.
        Glide.with(context).load(new File(imagePaths.get(position))).into(holder.galleryImage);
        // The overlay is reset on every bind, because a recycled cell may carry a previous item's
        // state.
        holder.selectedOverlay.setVisibility(isIndexSelected(position) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView galleryImage;
        View selectedOverlay;

        ViewHolder(View itemView) {
            super(itemView);
            galleryImage = itemView.findViewById(R.id.galleryImage);
            selectedOverlay = itemView.findViewById(R.id.selectedOverlay);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (getSelectedCount() > 0) {
                imageSelectionListener.onSelectionToggled(getAdapterPosition());
            } else {
                // With nothing selected, a plain click reports the position through
                // onItemLongPress.
                imageSelectionListener.onItemLongPress(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the gesture, so the click handler above does not also run.
            imageSelectionListener.onSelectionToggled(getAdapterPosition());
            return true;
        }
    }
}
