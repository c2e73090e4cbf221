/*
 * Binds document paths to rows and reports taps. Plain clicks go to an ItemClickListener, and
 * selection gestures go to an ImageSelectionListener. The selected set lives in the drag-select
 * base adapter, and onBindViewHolder reads it to colour each row. Whether a click toggles or opens
 * depends on how many items are selected at that moment.
 */
package app.media.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.media.listener.ImageSelectionListener;
import app.media.listener.ItemClickListener;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.camcameradoc.scanner.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the documents screen, one a PDF path: its name, then its date and size. A click opens
 * the item's sheet, or toggles the item while some are selected; a long press starts selection
 * at the item.
 */
public class DocumentAdapter extends DragSelectRecyclerViewAdapter<DocumentAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list itself is kept, so the caller's changes show after it notifies the
     * adapter.
     */
    private ArrayList<String> documentPaths;
    private ItemClickListener itemClickListener;
    /**
     * Must be set before any row is tapped, since clicks and long presses call it without a null
     * check.
     */
    private ImageSelectionListener imageSelectionListener;

    public DocumentAdapter(Context context, ArrayList<String> documentPaths, ItemClickListener itemClickListener) {
        this.context = context;
        this.documentPaths = documentPaths;
        this.itemClickListener = itemClickListener;
    }

    public void setImageSelectionListener(ImageSelectionListener imageSelectionListener) {
        this.imageSelectionListener = imageSelectionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.document_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = new File(documentPaths.get(position));
        holder.documentName.setText(file.getName());
        // The details line is the localised date-time of the file's last change, two spaces, then
        // a short size such as "2.1 MB".
        holder.documentDetails.setText(DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))
                + "  " + Formatter.formatShortFileSize(context, file.length()));
        // Rebinding after a selection change is what updates this colour, so the base adapter's
        // notifications drive it.
        holder.itemView.setBackgroundColor(isIndexSelected(position)
                ? ContextCompat.getColor(context, R.color.document_selected) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return documentPaths.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView documentName;
        TextView documentDetails;

        ViewHolder(View itemView) {
            super(itemView);
            documentName = itemView.findViewById(R.id.documentName);
            documentDetails = itemView.findViewById(R.id.documentDetails);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getSelectedCount is the enclosing adapter's. The count is read at tap time, so once
            // a long press has selected one item, every click toggles until the count returns to
            // zero.
            if (getSelectedCount() > 0) {
                // getAdapterPosition is the holder's current place in the list, not where it was
                // first bound.
                imageSelectionListener.onSelectionToggled(getAdapterPosition());
            } else {
                itemClickListener.showItemBottomSheet(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click follows it.
            imageSelectionListener.onSelectionToggled(getAdapterPosition());
            return true;
        }
    }
}
