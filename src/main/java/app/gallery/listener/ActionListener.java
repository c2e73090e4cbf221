/*
 * Actions on the gallery's selected items: make a PDF, delete, share, leave selection.
 */
package app.gallery.listener;

public interface ActionListener {

    void onCreatePdfRequested();

    void deleteSelected();

    void shareSelected();

    void exitSelectionMode();
}
