/*
 * Lists the PDF documents in a folder beneath the app folder and lets the user search, sort,
 * select, open, rename, share and delete them. loadDocuments rebuilds documentPaths from disk on
 * every resume and every menu choice. The search watcher builds filteredPaths and swaps in a new
 * DocumentAdapter over whichever list is active, and isSearching records which list the positions
 * index. Tapping a row opens a bottom sheet whose four actions act on one position, while drag
 * selection drives the ActionCab, whose items delete or share every selected position. Deletion
 * runs in DeleteTask, which removes the files off the main thread and then drops their paths from
 * the lists in onPostExecute.
 */
package com.obmeren.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.cab.core.ActionCab;
import app.media.adapter.DocumentAdapter;
import app.gallery.GalleryFragment;
import app.media.listener.ImageSelectionListener;
import app.media.listener.ItemClickListener;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.camcameradoc.scanner.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.BannerAdManager;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PreferencesUtil;
import com.obmeren.utils.SpacingDecoration;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Screen listing the PDF files in the Documents folder under ScannerApplication.appFolderPath. It
 * offers search, sorting, multi-select through the action CAB, and open, rename, share and delete
 * from a bottom sheet. Every adapter position refers to filteredPaths while isSearching is true,
 * and to documentPaths otherwise.
 */
public class DocumentsActivity extends BaseActivity implements ActionCab.Callback,
        ImageSelectionListener, DragSelectRecyclerViewAdapter.SelectionListener, ItemClickListener {

    /**
     * Keys for the four sort orders. loadDocuments and onPrepareOptionsMenu compare sortOrder
     * against them with equals, so any other value would leave the list in directory order and no
     * menu item checked.
     */
    private static final String DATE_ASC = "date_asc";
    private static final String DATE_DESC = "date_desc";
    private static final String NAME_ASC = "name_asc";
    private static final String NAME_DESC = "name_desc";

    private DragSelectRecyclerView galleryRecycler;
    private DocumentAdapter adapter;
    /**
     * Paths of the PDFs found by the last loadDocuments call. This is the master list that the
     * filter reads from and that rename and delete write back into, and it is cleared and refilled
     * in place on each reload.
     */
    private ArrayList<String> documentPaths = new ArrayList<>();
    /**
     * Paths from documentPaths whose file name contains the search text, ignoring case. It is
     * rebuilt on every text change and only means anything while isSearching is true.
     */
    private ArrayList<String> filteredPaths = new ArrayList<>();
    private ActionCab actionMode;
    private EditText searchInput;
    private ImageView closeIcon;
    /**
     * True while the search box holds text. Every position-based action reads it to choose whether
     * an index points into filteredPaths or documentPaths.
     */
    private boolean isSearching = false;
    private TextView noDataTextView;
    /**
     * Defaults to newest first. The order is kept only in this field and is not written to the
     * saved state, so a recreated screen starts again with date descending.
     */
    private String sortOrder = DATE_DESC;
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetDialog bottomSheetDialog;
    private View bottomSheet;
    /**
     * Titles of the sheet rows, filled on the first showItemBottomSheet call. Their order must
     * match sheetIcons and darkSheetIcons, because SheetAdapter indexes all three with the same
     * row, and onItemClick maps rows 0 to 3 to open, rename, share and delete.
     */
    private ArrayList<String> sheetTitles = new ArrayList<>();
    /**
     * Light-theme icons, one per row of sheetTitles and in the same order.
     */
    final Integer[] sheetIcons = {R.drawable.ic_open, R.drawable.ic_edit,
            R.drawable.ic_share, R.drawable.ic_delete};
    /**
     * Dark-theme icons, chosen per row when the dark_theme preference is true.
     */
    final Integer[] darkSheetIcons = {R.drawable.ic_open_white, R.drawable.ic_edit_white_dm,
            R.drawable.ic_share_dm, R.drawable.ic_delete_dm};
    /**
     * The latest deletion task, kept so that onStop can cancel it.
     */
    private DeleteTask deleteTask;
    private LinearLayout adsLayout;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.dastavej_screen);
        setupViews(savedInstance);
    }

    private void setupViews(Bundle savedInstance) {
        // Resets a static flag shared with GalleryFragment, so this screen starts with no
        // selection mode.
        GalleryFragment.isSelectionMode = false;
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.documents));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        bottomSheet = findViewById(R.id.bottom_sheet);
        searchInput = findViewById(R.id.searchInput);
        closeIcon = findViewById(R.id.closeIcon);
        adsLayout = findViewById(R.id.adsLayout);

        this.galleryRecycler = findViewById(R.id.galleryRecyclerView);
        this.noDataTextView = findViewById(R.id.noDataFoundTextView);

        this.galleryRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.galleryRecycler.addItemDecoration(new SpacingDecoration(this, R.dimen.list_spacing));
        this.galleryRecycler.setLayoutManager(layoutManager);

        // The first adapter wraps documentPaths while that list is still empty. loadDocuments
        // fills the same list in place and notifies, so this adapter shows the files without being
        // replaced.
        adapter = new DocumentAdapter(this, documentPaths, this);
        adapter.setSelectionListener(this);
        adapter.setImageSelectionListener(this);
        this.galleryRecycler.setAdapter(adapter);

        // Hands any CAB state saved into outState back to ActionCab, with this activity as its
        // callback.
        actionMode = ActionCab.restoreState(savedInstance,
                this, this);

        // An interstitial is attempted only for users without the purchase flag and only while
        // InterstitialAdManager.loadedCount is below one. If no loaded ad is ready to show, a load
        // is started instead.
        if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false))
            if (InterstitialAdManager.loadedCount < 1)
                if (!InterstitialAdManager.showIfLoaded())
                    InterstitialAdManager.loadAd(this);

        // Behavior of the sheet inside the layout. showBottomSheet and onBackPressed only collapse
        // it; the actions themselves appear in a separate BottomSheetDialog.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Selected positions belong to the adapter that is about to be replaced, so they
                // are dropped first. Any exception from clearing is swallowed.
                try {
                    adapter.clearSelected();
                } catch (Exception e) {

                }
                // Empty text ends the search. A new adapter over documentPaths replaces the
                // filtered one, and the empty view follows the size of that list.
                if (TextUtils.isEmpty(charSequence.toString())) {

                    isSearching = false;
                    adapter = new DocumentAdapter(DocumentsActivity.this, documentPaths, DocumentsActivity.this);
                    adapter.setSelectionListener(DocumentsActivity.this);
                    adapter.setImageSelectionListener(DocumentsActivity.this);
                    galleryRecycler.setAdapter(adapter);
                    closeIcon.setVisibility(View.GONE);
                    if (documentPaths.size() > 0) {
                        noDataTextView.setVisibility(View.GONE);
                        galleryRecycler.setVisibility(View.VISIBLE);
                    } else {
                        noDataTextView.setVisibility(View.VISIBLE);
                        galleryRecycler.setVisibility(View.GONE);
                    }
                } else {
                    // Each keystroke refilters from the full list, so deleting characters widens
                    // the result again.
                    isSearching = true;
                    if (closeIcon.getVisibility() == View.GONE) {
                        closeIcon.setVisibility(View.VISIBLE);
                    }
                    filteredPaths.clear();
                    for (int index = 0; index < documentPaths.size(); index++) {
                        String path = documentPaths.get(index);
                        // Only the part after the last slash is matched, so folder names in the
                        // path never match the query. For example, the query "Scan" against
                        // ".../Documents/my_scan.pdf" compares "my_scan.pdf" with "scan" and keeps
                        // the path.
                        String name = path.substring(path.lastIndexOf("/") + 1);
                        if (name.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredPaths.add(documentPaths.get(index));
                        }
                    }
                    if (filteredPaths.size() > 0) {
                        // Removes repeated paths from filteredPaths in place before the adapter
                        // wraps that same list.
                        removeDuplicates(filteredPaths);
                        adapter = new DocumentAdapter(DocumentsActivity.this, filteredPaths, DocumentsActivity.this);
                        adapter.setSelectionListener(DocumentsActivity.this);
                        adapter.setImageSelectionListener(DocumentsActivity.this);
                        galleryRecycler.setAdapter(adapter);
                        noDataTextView.setVisibility(View.GONE);
                        galleryRecycler.setVisibility(View.VISIBLE);
                    } else {
                        // With no match, an adapter over the empty filteredPaths still replaces
                        // the old one. This keeps the adapter and the list that positions refer to
                        // in step while the empty view shows.
                        adapter = new DocumentAdapter(DocumentsActivity.this, filteredPaths, DocumentsActivity.this);
                        adapter.setSelectionListener(DocumentsActivity.this);
                        adapter.setImageSelectionListener(DocumentsActivity.this);
                        galleryRecycler.setAdapter(adapter);
                        noDataTextView.setVisibility(View.VISIBLE);
                        galleryRecycler.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher's empty branch, which builds a new adapter
                // over documentPaths; clearSelected then acts on that new adapter.
                isSearching = false;
                searchInput.setText("");
                adapter.clearSelected();
            }
        });
        // Users with the purchase flag get no ad area at all.
        if (PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
            adsLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onItemLongPress(int position) {

    }

    @Override
    public void showItemBottomSheet(int position) {
        // Titles are added only on the first call; later calls reuse them instead of appending
        // another four.
        if (sheetTitles.size() == 0) {
            sheetTitles.add(getString(R.string.open));
            sheetTitles.add(getString(R.string.rename));
            sheetTitles.add(getString(R.string.share));
            sheetTitles.add(getString(R.string.delete));
        }

        showBottomSheet(position);
    }

    @Override
    public void onDragSelectionChanged(int count) {
        // The count reported by drag selection decides whether the CAB is shown and what its title
        // says.
        updateActionMode(count);
    }

    /**
     * Shows a yes/no dialog that counts the positions. Only the yes button starts a DeleteTask
     * with those same positions, so the indices must still point into the active list when the
     * task runs.
     */
    private void confirmDelete(final Integer[] positionList) {
        AlertDialog.Builder builder;
        // The dark_theme preference picks the dialog style.
        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false)) {
            builder = new AlertDialog.Builder(DocumentsActivity.this, R.style.AlertDialogDarkTheme);
        } else {
            builder = new AlertDialog.Builder(DocumentsActivity.this);
        }
        // The message joins a prefix string, the count and a singular or plural question ending.
        // Two positions use docs_ques and one position uses doc_ques.
        builder.setMessage(getString(R.string.delete_mul) + positionList.length + "" +
                (positionList.length > 1 ? getString(R.string.docs_ques) : getString(R.string.doc_ques)));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        deleteTask = new DeleteTask(positionList);
                        deleteTask.execute();

                    }
                });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.show();
    }

    @Override
    public boolean onCabCreated(ActionCab cab, Menu menu) {
        return true;
    }

    /**
     * With a positive count, the CAB is created and started on first use and afterwards only its
     * title is updated with the count. At zero, an active CAB is reset, finished and set to null,
     * so the next selection builds a new one.
     */
    public void updateActionMode(int selectedCount) {
        if (selectedCount > 0) {
            if (this.actionMode == null) {
                this.actionMode = new ActionCab(this, R.id.cabMain);
                this.actionMode.setMenu(R.menu.cab_menu);
                this.actionMode.setBackgroundColor(R.color.grid_foreground_selected);
                this.actionMode.setCloseDrawable(R.drawable.ic_close);
                this.actionMode.start(this);
            }
            this.actionMode.setTitle(R.string.cab_title, selectedCount);
            return;
        }
        if (this.actionMode != null && this.actionMode.isActive()) {
            this.actionMode.reset();
            this.actionMode.finish();
            this.actionMode = null;
        }
    }

    /**
     * Collapses the in-layout sheet, then builds a new dialog on each call that lists the four
     * actions for one position of the active list.
     */
    private void showBottomSheet(final int position) {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetDialog = new BottomSheetDialog(this);

        View sheetView = View.inflate(this, R.layout.sheet, null);
        final TextView titleTV = sheetView.findViewById(R.id.titleTV);
        // The title lookup is wrapped so that a failure leaves the title empty instead of stopping
        // the sheet from showing.
        String filePath = "";
        try {
            filePath = isSearching ? filteredPaths.get(position) : documentPaths.get(position);
            String fileTitle = filePath.substring(filePath.lastIndexOf("/") + 1);
            titleTV.setText(fileTitle);
        } catch (Exception e) {
        }

        final ListView sheetListView = sheetView.findViewById(R.id.mListViewItems);
        final BaseAdapter listAdapter = new SheetAdapter();
        sheetListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        bottomSheetDialog.setContentView(sheetView);
        sheetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // The row index selects the action in the order of sheetTitles: 0 opens, 1
                // renames, 2 shares, and any other row deletes this single position.
                if (i == 0) {
                    openDocument(position);
                    bottomSheetDialog.dismiss();
                } else if (i == 1) {
                    // Follow-up dialogs are shown only while the activity is not finishing; the
                    // sheet is dismissed either way.
                    if (!isFinishing()) {
                        showRenameDialog(position);
                    }

                    bottomSheetDialog.dismiss();
                } else if (i == 2) {
                    if (!isSearching) {
                        shareDocument(documentPaths.get(position));
                    } else {
                        shareDocument(filteredPaths.get(position));
                    }
                    bottomSheetDialog.dismiss();

                } else {
                    if (!isFinishing()) {
                        confirmDelete(new Integer[]{position});
                    }
                    bottomSheetDialog.dismiss();
                }
            }
        });

        bottomSheetDialog.show();

        // Clears the field when the dialog goes away, so a dismissed dialog is not kept
        // referenced.
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bottomSheetDialog = null;
            }
        });
    }

    /**
     * Orders paths by file name alone, ignoring case. Names that differ only in case fall back to
     * case-sensitive order, so for "a.pdf" and "A.pdf" the case-insensitive compare returns 0 and
     * compareTo puts "A.pdf" first, since 'A' is 65 and 'a' is 97.
     */
    private static Comparator<String> fileNameComparator = new Comparator<String>() {
        public int compare(String fName1, String fName2) {
            String file1 = fName1.substring(fName1.lastIndexOf("/") + 1);
            String file2 = fName2.substring(fName2.lastIndexOf("/") + 1);
            // ascending order
            int comp = String.CASE_INSENSITIVE_ORDER.compare(file1, file2);
            if (comp == 0)
                return file1.compareTo(file2);
            return comp;
        }
    };

    /**
     * Rebuilds documentPaths from the Documents folder. The date orders sort the File array by
     * last-modified time before the PDF filter runs, while the name orders sort the collected
     * paths afterwards.
     */
    private void loadDocuments() {
        documentPaths.clear();
        String folderPath = ScannerApplication.appFolderPath + "/Documents";
        File directory = new File(folderPath);
        // listFiles returns null when the folder is missing or cannot be listed; the list then
        // stays empty and the empty view shows.
        File[] filesArray = directory.listFiles();
        if (filesArray != null) {
            if (sortOrder.equals(DATE_ASC)) {
                Arrays.sort(filesArray, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            } else if (sortOrder.equals(DATE_DESC)) {
                Arrays.sort(filesArray, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            }
            for (int i = 0; i < filesArray.length; i++) {
                String filePath = filesArray[i].getAbsolutePath();
                // The suffix test is case sensitive, so a file named "X.PDF" is not listed.
                if (filePath.endsWith(".pdf")) {
                    documentPaths.add(filesArray[i].getAbsolutePath());
                }
            }
        }
        if (sortOrder.equals(NAME_ASC) || sortOrder.equals(NAME_DESC)) {
            Collections.sort(documentPaths, fileNameComparator);
            // Descending name order is the ascending sort reversed.
            if (sortOrder.equals(NAME_DESC)) {
                Collections.reverse(documentPaths);
            }
        }
        if (documentPaths.size() != 0) {
            // Notifies the current adapter, while the choice of the empty view depends only on the
            // size of documentPaths.
            adapter.notifyDataSetChanged();
            galleryRecycler.setVisibility(View.VISIBLE);
            noDataTextView.setVisibility(View.GONE);
        } else {
            noDataTextView.setVisibility(View.VISIBLE);
            galleryRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the file at the given position of the active list in an external PDF viewer. From API
     * 24 a FileProvider content URI with read permission granted is used, because file URIs passed
     * to other apps throw FileUriExposedException there; older versions pass a plain file URI.
     */
    private void openDocument(int position) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri pdfUri = FileProvider.getUriForFile(
                        DocumentsActivity.this,
                        "com.camcameradoc.scanner.fileProvider",
                        (isSearching ? new File(filteredPaths.get(position)) : new File(documentPaths.get(position))));

                intent.setDataAndType(pdfUri, "application/pdf");

            } else {
                intent.setDataAndType(Uri.fromFile(
                        (isSearching ? new File(filteredPaths.get(position)) : new File(documentPaths.get(position)))),
                        "application/pdf");
            }

            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // The toast is skipped while the activity is finishing, but the store is opened in
            // either case.
            if (!isFinishing()) {
                Toast.makeText(DocumentsActivity.this, getString(R.string.no_app_found), Toast.LENGTH_LONG).show();
            }
            installPdfReader();
        }
    }

    /**
     * Tries the store app's details page for a PDF reader first; if no app handles that URI, the
     * same listing is opened through a web URL.
     */
    private void installPdfReader() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.adobe.reader")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * Deletes the files at the given positions and then removes their paths from the lists.
     * Positions are indices into the list chosen by isSearching and are read both in
     * doInBackground and in onPostExecute, so neither list may change in between.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void> {

        private Integer[] selectedPositions;
        /**
         * Number of positions handled so far, shown in the dialog as count/total.
         */
        private int progress = 0;
        private ProgressDialog progressDialog;

        DeleteTask(Integer[] selectedPositions) {
            this.selectedPositions = selectedPositions;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DocumentsActivity.this);
            // The dialog starts at "1/total" before any file has been removed.
            progressDialog.setMessage(getString(R.string.delete_mul) + " " + "1/" + selectedPositions.length);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (int i = 0; i < selectedPositions.length; i++) {
                // The count rises before the try block, so a position whose deletion fails still
                // advances the shown count.
                progress++;
                try {
                    File deleteFile;
                    if (!isSearching) {
                        deleteFile = new File(documentPaths.get(selectedPositions[i]));
                    } else {
                        deleteFile = new File(filteredPaths.get(selectedPositions[i]));
                    }
                    // Only a file that still exists is deleted and reported to the media scanner;
                    // a missing one is skipped without a message.
                    if (deleteFile.exists()) {
                        deleteFile.delete();
                        final File finalDeleteFile = deleteFile;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppConstants.notifyMediaScanner(DocumentsActivity.this, finalDeleteFile);
                                // progress is read when the Runnable runs on the UI thread, so the
                                // shown count can already be ahead of the file just deleted.
                                onProgressUpdate(progress);
                            }
                        });
                    }
                } catch (Exception e) {

                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            // Posts the message change to the UI thread and shows the prefix, the count and the
            // total.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.delete_mul) + values[0] + "/" + selectedPositions.length);
                    }
                }
            });

            super.onProgressUpdate(values);
        }


        // A task cancelled when the screen stops closes its dialog here.
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onPostExecute(aVoid);
            // Paths are collected first and removed by value afterwards, because removing by index
            // one at a time would shift later indices. Deleting positions 1 and 3 of [a,b,c,d] by
            // index would leave [a,c,d] with no index 3, whereas removing by value takes out b and
            // d.
            String[] deletedDocPaths = new String[selectedPositions.length];
            for (int i = 0; i < selectedPositions.length; i++) {
                if (!isSearching) {
                    deletedDocPaths[i] = documentPaths.get(selectedPositions[i]);
                } else {
                    deletedDocPaths[i] = filteredPaths.get(selectedPositions[i]);
                }
            }
            for (int i = 0; i < deletedDocPaths.length; i++) {
                if (!isSearching) {
                    documentPaths.remove(deletedDocPaths[i]);
                } else {
                    // During a search the path leaves both lists, so clearing the query later does
                    // not bring back the deleted file.
                    filteredPaths.remove(deletedDocPaths[i]);
                    documentPaths.remove(deletedDocPaths[i]);
                }
            }
            // The empty view is only switched on here; a list that still has entries keeps its
            // current visibility.
            adapter.notifyDataSetChanged();
            if (!isSearching) {
                if (documentPaths.size() == 0) {
                    noDataTextView.setVisibility(View.VISIBLE);
                    galleryRecycler.setVisibility(View.GONE);
                }
            } else {
                if (filteredPaths.size() == 0) {
                    noDataTextView.setVisibility(View.VISIBLE);
                    galleryRecycler.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onCabItemClicked(MenuItem menuItem) {
        // The done item deletes the selected positions after confirmation, and share_cab shares
        // their files.
        if (menuItem.getItemId() == R.id.done) {
            Integer[] positionList = adapter.getSelectedIndices();
            if (!isFinishing()) {
                confirmDelete(positionList);
            }
            // Selection is cleared right after the dialog opens; the positions were already copied
            // into positionList.
            adapter.clearSelected();
        } else if (menuItem.getItemId() == R.id.share_cab) {
            ArrayList<String> pathsList = new ArrayList<>();
            Integer[] positionList = adapter.getSelectedIndices();
            for (int i = 0; i < positionList.length; i++) {
                if (!isSearching) {
                    pathsList.add(documentPaths.get(positionList[i]));
                } else {
                    pathsList.add(filteredPaths.get(positionList[i]));
                }
            }
            // Several files are sent with ACTION_SEND_MULTIPLE, and a single file goes through
            // shareDocument with a chooser.
            if (pathsList.size() > 1) {
                shareDocuments(pathsList);
            } else {
                shareDocument(pathsList.get(0));
            }
            adapter.clearSelected();
        }

        return true;
    }

    /**
     * Sends one PDF through a chooser. From API 24 the URI comes from the FileProvider, as in
     * openDocument. Any exception while building or starting the intent shows a toast, unless the
     * activity is finishing.
     */
    private void shareDocument(String filePath) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            Uri pdfUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfUri = FileProvider.getUriForFile(this,
                        "com.camcameradoc.scanner.fileProvider", new File(filePath));
            } else {
                pdfUri = Uri.fromFile(new File(filePath));
            }
            intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            Intent chooser = Intent.createChooser(intent, getString(R.string.share_via));
            startActivity(chooser);

        } catch (Exception e) {
            if (!isFinishing()) {
                Toast.makeText(DocumentsActivity.this, getString(R.string.no_app_share), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one URI per path, using the same provider or file scheme as shareDocument, and starts
     * ACTION_SEND_MULTIPLE directly without a chooser. Any exception shows a toast.
     */
    private void shareDocuments(ArrayList<String> pathsList) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("application/pdf");
            ArrayList<Uri> fileURIs = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (String filePath : pathsList) {
                    Uri pdfUri = FileProvider.getUriForFile(this,
                            "com.camcameradoc.scanner.fileProvider", new File(filePath));
                    fileURIs.add(pdfUri);
                }
            } else {
                for (String filePath : pathsList) {
                    Uri pdfUri = Uri.fromFile(new File(filePath));
                    fileURIs.add(pdfUri);
                }
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileURIs);
            startActivity(shareIntent);

        } catch (Exception ex) {
            Toast.makeText(DocumentsActivity.this, getString(R.string.no_app_share), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Removes repeated entries from the given list in place and returns a new list holding each entry once.
     *
     * @param list the paths to check
     * @return the entries of the list without duplicate values
     */
    public ArrayList<String> removeDuplicates(List<String> list)

    {

        // Store unique items in result.
        List<String> result = new ArrayList<>();
        // result only serves the contains checks, which scan it linearly, so a list of n entries
        // takes on the order of n squared comparisons. filteredList is the separate copy that is
        // returned.
        ArrayList<String> filteredList = new ArrayList<>();
        // Walk the list and drop repeated entries.
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            // Check if List already contains the String.
            if (result.contains(item)) {
                // Remove from List.
                iterator.remove();
            } else {
                // Keep the first occurrence.
                result.add(item);
                filteredList.add(item);
            }
        }

        return filteredList;
    }


    /**
     * Stores the adapter's selection in the bundle; onRestoreInstanceState puts it back after the
     * search text is restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.adapter.saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The search text comes back here, and its watcher filters the documents (so they are
        // loaded first), clears the selection and swaps in the adapter of that text; the selection
        // is restored into that adapter afterwards.
        loadDocuments();
        super.onRestoreInstanceState(savedInstanceState);
        this.adapter.restoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the open CAB's state into outState, which onCreate passes to ActionCab.restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        if (this.actionMode != null) {
            this.actionMode.saveState(outState);
        }
    }

    /**
     * Toggles the pressed row and starts drag selection from it, so the drag that follows extends
     * the selection.
     */
    @Override
    public void onSelectionToggled(int position) {
        adapter.toggleSelected(position);
        galleryRecycler.setDragSelectActive(true, position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every menu item first clears the selection. A sort item only changes sortOrder; the search
     * box is then emptied, so positions index documentPaths again before the reload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            adapter.clearSelected();
        } catch (Exception e) {

        }
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.sort_by_date_asc) {
            sortOrder = DATE_ASC;
        } else if (item.getItemId() == R.id.sort_by_date_desc) {
            sortOrder = DATE_DESC;
        } else if (item.getItemId() == R.id.sort_by_name_asc) {
            sortOrder = NAME_ASC;
        } else if (item.getItemId() == R.id.sort_by_name_desc) {
            sortOrder = NAME_DESC;
        }
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            searchInput.setText("");
        }
        // The adapter is told about the emptied list before loadDocuments refills it.
        if (documentPaths.size() != 0) {
            documentPaths.clear();
            adapter.notifyDataSetChanged();
        }

        loadDocuments();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the menu item that matches sortOrder, so the menu shows the active order.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (sortOrder.equals(DATE_ASC)) {
            menu.findItem(R.id.sort_by_date_asc).setChecked(true);
        } else if (sortOrder.equals(DATE_DESC)) {
            menu.findItem(R.id.sort_by_date_desc).setChecked(true);
        } else if (sortOrder.equals(NAME_ASC)) {
            menu.findItem(R.id.sort_by_name_asc).setChecked(true);
        } else if (sortOrder.equals(NAME_DESC)) {
            menu.findItem(R.id.sort_by_name_desc).setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The banner is attached only for users without the purchase flag. Files are reloaded on every
     * resume, so changes made outside this screen show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!PreferencesUtil.getPreferences(DocumentsActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
            BannerAdManager.attach(adsLayout);
        }

        if (documentPaths.size() != 0) {
            documentPaths.clear();
            adapter.notifyDataSetChanged();
        }

        loadDocuments();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!PreferencesUtil.getPreferences(DocumentsActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
            BannerAdManager.pause();
        }
    }

    /**
     * Cancels a pending deletion when the screen stops and clears the static selection flag shared
     * with GalleryFragment.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(deleteTask != null) {
            deleteTask.cancel(true);
        }
        GalleryFragment.isSelectionMode = false;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded in-layout sheet, and only otherwise leaves the screen.
        if (bottomSheetBehavior.getState() ==
                BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.
                    STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled by touch, prefilled with the file name of the
     * position in the active list, and renames the file when confirmed.
     */
    private void showRenameDialog(final int position) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View dialogView;
        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false)) {
            dialogView = View.inflate(this, R.layout.common_popup_dark_theme, null);
        } else {
            dialogView = View.inflate(this, R.layout.common_popup, null);
        }

        dialog.setContentView(dialogView);

        final EditText renameInput = dialogView.findViewById(R.id.commonInput);
        final ImageView clearIcon = dialogView.findViewById(R.id.renameCloseIcon);

        String fileName;
        File file;
        if (!isSearching) {
            file = new File(documentPaths.get(position));
        } else {
            file = new File(filteredPaths.get(position));
        }
        // The name is cut at its first dot, so "a.b.pdf" is prefilled as "a". If the file no
        // longer exists, the box stays empty.
        if (file.exists()) {
            fileName = file.getName();
            renameInput.setText(fileName.substring(0, fileName.indexOf(".")));
            renameInput.setSelection(renameInput.getText().length());
        }
        renameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon is shown only while the box holds text.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    clearIcon.setVisibility(View.GONE);
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        dialogView.findViewById(R.id.renameTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is rejected with a toast and the dialog stays open.
                if (TextUtils.isEmpty(renameInput.getText().toString())) {
                    Toast.makeText(DocumentsActivity.this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        File oldFile;
                        if (isSearching) {
                            oldFile = new File(filteredPaths.get(position));
                        } else {
                            oldFile = new File(documentPaths.get(position));
                        }

                        if (oldFile.exists()) {
                            String folderName = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/RapidScanner/Documents";
                            String fileName = renameInput.getText().toString();
                            // ".pdf" is appended unless the user typed it, so "report" becomes
                            // "report.pdf" and "report.pdf" stays as it is.
                            if (!fileName.endsWith(".pdf")) {
                                fileName += ".pdf";
                            }
                            File newFile = new File(folderName + "/" + fileName);
                            // An existing target file blocks the rename and keeps the dialog open
                            // so that another name can be entered.
                            if (newFile.exists()) {
                                Toast.makeText(DocumentsActivity.this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                            } else {
                                if (oldFile.renameTo(newFile)) {
                                    AppConstants.notifyMediaScanner(DocumentsActivity.this, newFile);
                                    // During a search the entry in documentPaths is found by value
                                    // and both lists are updated, so the renamed file keeps its
                                    // place in each.
                                    if (isSearching) {
                                        int index = documentPaths.indexOf(filteredPaths.get(position));
                                        documentPaths.set(index, newFile.getAbsolutePath().toString());
                                        filteredPaths.set(position, newFile.getAbsolutePath().toString());
                                    } else {
                                        documentPaths.set(position, newFile.getAbsolutePath().toString());
                                    }
                                    adapter.notifyDataSetChanged();

                                } else {
                                    Toast.makeText(DocumentsActivity.this, getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }

                    } catch (Exception e) {
                        // Any exception is shown as a toast with its message, and the dialog
                        // closes.
                        Toast.makeText(DocumentsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            }
        });

        dialogView.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameInput.setText("");
            }
        });
        dialog.show();
    }

    /**
     * Closing the CAB clears the adapter's selection and the shared static flag.
     */
    @Override
    public boolean onCabFinished(ActionCab cab) {
        adapter.clearSelected();
        GalleryFragment.isSelectionMode = false;
        return true;
    }

    /**
     * Adapter for the four sheet rows. getItem and getItemId return placeholders because the click
     * handler uses only the row index.
     */
    private class SheetAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sheetTitles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "CutPasteId"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row view is inflated on every call instead of reusing the given view, and the
            // dark_theme preference is read again for each row.
            view = View.inflate(DocumentsActivity.this, R.layout.bottom_sheet, null);
            ImageView currentImage = view.findViewById(R.id.currentImage);
            TextView title = view.findViewById(R.id.mVideoTitle);
            title.setText(sheetTitles.get(i));
            if (PreferencesUtil.getPreferences(DocumentsActivity.this).getBoolean("dark_theme", false)) {
                currentImage.setImageResource(darkSheetIcons[i]);
                title.setTextColor(ContextCompat.getColor(DocumentsActivity.this, R.color.darkThemeWhiteColor));
            } else {
                currentImage.setImageResource(sheetIcons[i]);
                title.setTextColor(ContextCompat.getColor(DocumentsActivity.this, R.color.bottomSheetRowColor));
            }

            return view;
        }
    }
}
