/*
 * The position is the tapped row's adapter position.
 */
package app.media.listener;

/**
 * Hears a click on a documents item outside selection mode.
 */
public interface ItemClickListener {

    void showItemBottomSheet(int position);
}
