/*
 * The position given is the adapter position of the tapped item.
 */
package app.media.listener;

/**
 * Hears the gestures on a selectable item of the gallery and documents lists.
 */
public interface ImageSelectionListener {

    void onSelectionToggled(int position);

    void onItemLongPress(int position);
}
