/*
 * Shows the scanned images in the app folder as a two-column grid that can be sorted, searched,
 * multi-selected and acted on, and turns a selection into a PDF. loadImages refills imagePaths
 * from disk on every resume and every sort change. A search swaps in a new adapter over
 * filteredPaths, and isFiltering tells each selection-based action which of the two lists the
 * adapter's indices point into. PDFs go into a Documents subfolder: from Android 10 writePdf
 * builds them inside PdfGenerateTask, and below that generatePdf builds them on the main thread;
 * the user may then rename the file before it is opened. Deletion runs in DeleteTask and then
 * removes the paths from the in-memory lists without reading the folder again. The host must be a
 * MainActivity, because onResume registers this fragment with it through setSelectionCallback and
 * onStop clears that.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.media.adapter.GalleryAdapter;
import app.gallery.listener.ActionListener;
import app.media.listener.ImageSelectionListener;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.camcameradoc.scanner.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.obmeren.activities.MainActivity;
import com.obmeren.activities.ViewImagesActivity;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.GridSpacingDecoration;
import com.obmeren.utils.PreferencesUtil;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * getActivity() is cast to MainActivity in many places, so any other host activity fails with a
 * ClassCastException; the overridden callbacks cover grid selection events and the share, delete,
 * create-PDF and exit-selection actions.
 */
public class GalleryFragment extends Fragment implements ImageSelectionListener, DragSelectRecyclerViewAdapter.SelectionListener, ActionListener {

    /**
     * Orders paths by file name only (the text after the last '/'): first ignoring case, then by
     * exact character codes for names that differ only in case, so no two distinct names compare
     * equal. For example "b.jpg" sorts after "A.jpg", and "A.jpg" sorts before "a.jpg" because 'A'
     * (65) is below 'a' (97).
     */
    private static final Comparator<String> fileNameComparator = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {

            // lastIndexOf returns -1 for a path with no '/', so +1 gives 0 and the whole string is
            // compared.
            String fileName1 = s1.substring(s1.lastIndexOf("/") + 1);
            String fileName2 = s2.substring(s2.lastIndexOf("/") + 1);

            // ignore case
            int res = String.CASE_INSENSITIVE_ORDER.compare(fileName1, fileName2);

            // if the same like ignore case,
            // we must detect small/capital letters
            if (res == 0){
                res = fileName1.compareTo(fileName2);
            }
            return res;
        }
    };
    /**
     * Public and static, so it is shared by every instance and can be read from other classes;
     * here it is only cleared, on pause and when selection mode exits.
     */
    public static boolean isSelectionMode;
    private GalleryAdapter galleryAdapter;
    /**
     * The on-disk list shown when no search is active; it is only cleared and refilled, never
     * reassigned, so the list object passed to the adapter in setupViews stays the one that
     * changes.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Matches for the current search query; while isFiltering is true, adapter positions and
     * selected indices refer to this list instead of imagePaths.
     */
    private ArrayList<String> filteredPaths = new ArrayList<>();
    /**
     * Progress dialog for PDF generation, built once in setupViews; DeleteTask shows a separate
     * dialog of its own.
     */
    private ProgressDialog progressDialog;
    private DragSelectRecyclerView galleryRecyclerView;
    private TextView noDataTextView;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * True between onResume and onPause; generatePdf reads it to choose between showing the rename
     * dialog and opening the PDF straight away.
     */
    private boolean isResumed = false;
    /**
     * Set while a PDF is being built so that onCreatePdfRequested ignores new requests until the
     * current one ends, fails or is cancelled.
     */
    private boolean isGeneratingPdf = false;
    private DeleteTask deleteTask;
    private PdfGenerateTask pdfTask;
    /**
     * One of "date_asc", "date_desc", "name_asc" or "name_desc"; loadImages and
     * onPrepareOptionsMenu match these exact strings, and any other value leaves the listing
     * unsorted with no menu item checked.
     */
    private String sortOrder = "date_desc";
    private boolean isFiltering = false;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Row labels of the long-press sheet, filled on first use; index 0 to 3 must line up with the
     * icon arrays below and with the click handling in showItemBottomSheet.
     */
    private ArrayList<String> bottomSheetTitles = new ArrayList<>();
    private View bottomSheetView;
    /**
     * Chosen in the PDF options dialog: false puts one image on each page, true puts two images on
     * each page.
     */
    private boolean isTwoUpLayout = false;
    private LinearLayout instructionsLayout;

    /**
     * Light-theme icons for the sheet rows, in the same order as bottomSheetTitles;
     * BottomSheetAdapter indexes this array by row position, so it needs at least as many entries
     * as there are titles.
     */
    final Integer[] lightIcons = {
            R.drawable.ic_open,
            R.drawable.ic_edit,
            R.drawable.ic_share,
            R.drawable.ic_delete,
    };
    /**
     * Dark-theme counterparts of lightIcons, indexed the same way.
     */
    final Integer[] darkIcons = {
            R.drawable.ic_open_white,
            R.drawable.ic_edit_white_dm,
            R.drawable.ic_share_dm,
            R.drawable.ic_delete_dm,
    };


    /**
     * Rebuilds imagePaths from the entries directly inside ScannerApplication.appFolderPath, then
     * shows either the grid or the empty-state text. Date orders are applied to the File array
     * before filtering; name orders are applied to the collected path strings afterwards.
     */
    private void loadImages() {

        imagePaths.clear();

        File homeDirectory = new File(ScannerApplication.appFolderPath);
        File listFile[] = homeDirectory.listFiles();
        // listFiles returns null when the folder is missing or cannot be read; the list then stays
        // empty and the empty-state text is shown.
        if (listFile != null) {

            if (sortOrder.equals("date_asc")) {
                // LASTMODIFIED_COMPARATOR puts the oldest file first and LASTMODIFIED_REVERSE puts
                // the newest first.
                Arrays.sort(listFile, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            } else if (sortOrder.equals("date_desc")) {
                Arrays.sort(listFile, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            }

            for (int i = 0; i < listFile.length; i++) {

                // The check is a substring test on the whole absolute path, so any entry whose
                // path contains "Documents" or "ScanCaptured" anywhere, such as the folder the
                // PDFs are written to, is left out.
                if (!(listFile[i].getAbsolutePath().contains("Documents")) && !(listFile[i].getAbsolutePath().contains("ScanCaptured"))){
                    imagePaths.add(listFile[i].getAbsolutePath());
                }
            }
        }

        // Name orders are sorted ascending once and then reversed for descending, so "name_desc"
        // is the exact mirror of "name_asc", including the case tie-break.
        if (sortOrder.equals("name_asc") || sortOrder.equals("name_desc")) {
            Collections.sort(imagePaths, fileNameComparator);

            if (sortOrder.equals("name_desc")) {
                Collections.reverse(imagePaths);
            }
        }

        // Only the non-empty branch notifies the adapter; callers that had items clear the list
        // and notify before calling this, so the grid is never left showing old rows.
        if (imagePaths.size() != 0) {
            galleryAdapter.notifyDataSetChanged();
            galleryRecyclerView.setVisibility(View.VISIBLE);
            noDataTextView.setVisibility(View.GONE);
        } else {
            noDataTextView.setVisibility(View.VISIBLE);
            galleryRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a store listing for a PDF viewer, first through the market: scheme and, when no app
     * handles that scheme, through the Google Play web page.
     */
    private void openAdobeReader() {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * Drops any selection and cancels a running PdfGenerateTask; that task's onCancelled then
     * resets isGeneratingPdf and closes the progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();

        isResumed = false;

        galleryAdapter.clearSelected();

        isSelectionMode = false;

        if (pdfTask != null) {
            // cancel(true) also asks AsyncTask to interrupt the worker thread running writePdf.
            pdfTask.cancel(true);
        }
    }

    /**
     * Registers this fragment with the host MainActivity and reloads the listing, so files added
     * or removed while the screen was away appear. The instruction panel is shown when there are
     * at least two images and the user has not closed it before.
     */
    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;

        ((MainActivity) getActivity()).setSelectionCallback(this);

        // Clearing and notifying first makes the adapter drop its old rows even when loadImages
        // then finds nothing, since loadImages notifies only when it has items.
        if (imagePaths.size() != 0) {
            imagePaths.clear();
            galleryAdapter.notifyDataSetChanged();
        }

        loadImages();

        // The flag is written as true by the close button in setupViews, so once the panel is
        // dismissed it is not shown again.
        if (imagePaths.size() > 1 && !PreferencesUtil.getPreferences(getActivity()).getBoolean(AppConstants.instructionsFlagKey, false))
            instructionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unregisters from MainActivity and cancels a running delete; files already deleted stay
     * deleted, and the next onResume reloads the list from disk.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).clearSelectionCallback();
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
    }

    /**
     * Toggles the position's selection and turns on drag selection starting at that position, so a
     * following drag can extend the selection over a range.
     */
    @Override
    public void onSelectionToggled(int position) {
        this.galleryAdapter.toggleSelected(position);
        this.galleryRecyclerView.setDragSelectActive(true, position);
    }

    /**
     * Stores the adapter's selection in the bundle; setupViews passes the same bundle back to
     * restoreInstanceState when the fragment is re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        galleryAdapter.saveInstanceState(bundle);
    }

    @Override
    public void exitSelectionMode() {
        galleryAdapter.clearSelected();
        isSelectionMode = false;
    }

    @Override
    public void onDragSelectionChanged(int count) {
        ((MainActivity) getActivity()).updateSelectionMode(count);
    }

    /**
     * Ignores the request while a PDF is in progress or the activity is finishing. isTwoUpLayout
     * is reset here because the options dialog preselects the first choice, but its listener runs
     * only when the user taps an item; without the reset, an earlier two-up choice would carry
     * over.
     */
    @Override
    public void onCreatePdfRequested() {

        if (!isGeneratingPdf && !getActivity().isFinishing()) {
            isTwoUpLayout = false;
            showPdfOptionsDialog();
        }
    }

    /**
     * Asks for one or two images per page and, on Ok, starts generation for the current selection.
     * Selected indices are turned into paths before the selection is cleared; they index
     * filteredPaths during a search and imagePaths otherwise.
     */
    public void showPdfOptionsDialog() {

        AlertDialog.Builder alertDialogBuilder;
        // The "dark_theme" preference picks the dark dialog style; the same check is repeated for
        // every dialog and sheet row in this class.
        if (PreferencesUtil.getPreferences(getActivity()).getBoolean("dark_theme", false)) {
            alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDarkTheme);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
        }

        alertDialogBuilder.setTitle(R.string.page_choice);

        // Item 0 is preselected, which matches the false value set by onCreatePdfRequested;
        // positions 0 and 1 follow the entries of R.array.pdf_choice.
        alertDialogBuilder.setSingleChoiceItems(R.array.pdf_choice, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                switch (i) {

                    case 0:
                        isTwoUpLayout = false;
                        break;

                    case 1:
                        isTwoUpLayout = true;
                        break;
                }
            }
        });

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Integer selectedIds[] = galleryAdapter.getSelectedIndices();
                ArrayList<String> selectedFiles = new ArrayList<>();
                for (int i = 0; i < selectedIds.length; i++) {
                    if (isFiltering)
                        selectedFiles.add(filteredPaths.get(selectedIds[i]));
                    else
                        selectedFiles.add(imagePaths.get(selectedIds[i]));
                }

                galleryAdapter.clearSelected();
                // From Android 10 (Q) the PdfBox path runs in a background AsyncTask with a
                // progress dialog; below that, generatePdf builds the file with the com.lowagie
                // library on the calling main thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // An earlier task is cancelled before the field is replaced, so the task that
                    // onPause cancels is always the newest one.
                    if (pdfTask != null) {
                        pdfTask.cancel(true);
                        pdfTask = null;
                    }
                    pdfTask = new PdfGenerateTask(selectedFiles);
                    pdfTask.execute();
                } else {
                    generatePdf(selectedFiles);
                }
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", null);

        alertDialogBuilder.show();
    }

    /**
     * Builds the PDF with the com.lowagie Document and PdfWriter API into a new Doc_<millis>.pdf
     * in the Documents subfolder, placing one or two images per page. It then offers a rename or
     * opens the file.
     */
    private void generatePdf(ArrayList<String> selectedFiles) {

        isGeneratingPdf = true;

        // step 1
        Document document = new Document();

        // Paper-size preference: 0 is A4, 1 is Letter, and every other value falls through to
        // Legal; the same mapping is repeated for scaling below and in writePdf.
        int paperSize = PreferencesUtil.getPreferences(getActivity()).getInt(AppConstants.paperSizeKey, 0);
        if (paperSize == 0)
            document.setPageSize(PageSize.A4);
        else if (paperSize == 1)
            document.setPageSize(PageSize.LETTER);
        else
            document.setPageSize(PageSize.LEGAL);

        try {

            // Output goes to a Documents folder inside the app folder, which loadImages leaves out
            // of the image grid.
            String path = ScannerApplication.appFolderPath + "/Documents";

            File myDir = new File(path);

            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            // The millisecond timestamp gives PDFs made in different milliseconds different names,
            // so a new run does not overwrite an earlier file.
            String fname = "Doc_" + System.currentTimeMillis() + ".pdf";
            File file = new File(path, fname);

            // step 2
            PdfWriter.getInstance(document, new FileOutputStream(file));

            // step 3
            document.open();
            for (String s : selectedFiles) {

                // step 4
                Image image = Image.getInstance(s);

                image.setAlignment(Image.MIDDLE);

                // Each image is fitted into half the page width and half the page height, minus 50
                // points each. On A4 (595 by 842 points) that is 247.5 by 371, so two images fit
                // on a page; no newPage is called, and the document moves on to the next page when
                // one is full.
                if (isTwoUpLayout) {

                    if (paperSize == 0)
                        image.scaleToFit(PageSize.A4.getWidth() / 2 - 50, PageSize.A4.getHeight() / 2 - 50);
                    else if (paperSize == 1)
                        image.scaleToFit(PageSize.LETTER.getWidth() / 2 - 50, PageSize.LETTER.getHeight() / 2 - 50);
                    else
                        image.scaleToFit(PageSize.LEGAL.getWidth() / 2 - 50, PageSize.LEGAL.getHeight() / 2 - 50);

                    // The gap.jpg asset is decoded, re-encoded as a quality-100 JPEG and added in
                    // front of every image; the bitmap is recycled once its bytes have been copied
                    // out.
                    InputStream gap = getActivity().getAssets().open("gap.jpg");
                    Bitmap bmp = BitmapFactory.decodeStream(gap);
                    gap.close();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    bmp.recycle();
                    Image img = Image.getInstance(byteArray);
                    document.add(img);
                    document.add(image);
                } else {
                    // add it to document
                    if (paperSize == 0)
                        image.scaleToFit(PageSize.A4.getWidth() - 20, PageSize.A4.getHeight() - 80);
                    else if (paperSize == 1)
                        image.scaleToFit(PageSize.LETTER.getWidth() - 20, PageSize.LETTER.getHeight() - 80);
                    else
                        image.scaleToFit(PageSize.LEGAL.getWidth() - 20, PageSize.LEGAL.getHeight() - 80);

                    // Single layout fits each image into the page width minus 20 points and the
                    // page height minus 80 points, for example 575 by 762 on A4, and newPage after
                    // each image keeps one image per page.
                    document.add(image);
                    document.newPage();
                }
            }
            AppConstants.notifyMediaScanner(getActivity(), file);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            isGeneratingPdf = false;
            // When the ask-rename preference is on (default true) and the fragment is resumed, the
            // rename dialog takes over. When the fragment is paused or the preference is false, a
            // toast shows the saved path and the PDF opens straight away.
            if (PreferencesUtil.getPreferences(getActivity()).getBoolean(AppConstants.askRenameFlagKey, true)) {

                if (isResumed) {
                    showPdfRenameDialog(file.getAbsolutePath().toString());
                } else {
                    Toast
                            .makeText(getActivity(), getString(R.string.pdf_saved) + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT)
                            .show();
                    openPdf(file.getAbsolutePath().toString());
                }
            } else {
                Toast
                        .makeText(getActivity(), getString(R.string.pdf_saved) + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT)
                        .show();
                openPdf(file.getAbsolutePath().toString());
            }

        } catch (DocumentException de) {
            isGeneratingPdf = false;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
        } catch (IOException ioe) {
            isGeneratingPdf = false;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs after both success and failure, so the flag is cleared on every path; closing
            // the Document is what completes the file on disk.
            isGeneratingPdf = false;
            document.close();
        }
    }

    /**
     * Offers to rename a PDF that was just made. The dialog ignores back presses and outside taps,
     * so it ends only through Rename, through Cancel or through an exception; Cancel keeps the
     * generated name and still opens the PDF.
     */
    private void showPdfRenameDialog(final String filePath) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        View layout;
        if (PreferencesUtil.getPreferences(getActivity()).getBoolean("dark_theme", false)) {
            layout = View.inflate(getActivity(), R.layout.common_popup_dark_theme, null);
        } else {
            layout = View.inflate(getActivity(), R.layout.common_popup, null);
        }

        dialog.setContentView(layout);

        TextView yesTextView = layout.findViewById(R.id.renameTextView);
        TextView cancelTextView = layout.findViewById(R.id.cancelTextView);
        final EditText text = layout.findViewById(R.id.commonInput);

        final ImageView closeIcon = layout.findViewById(R.id.renameCloseIcon);

        final File file = new File(filePath);

        if (file.exists()) {
            String fileName = file.getName();
            // Pre-fills the name up to its first '.', so "Doc_123.pdf" becomes "Doc_123", and puts
            // the cursor at the end.
            text.setText(fileName.substring(0, fileName.indexOf(".")));
            text.setSelection(text.getText().length());
        }

        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Shows the clear icon only while the field has text.
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                if (TextUtils.isEmpty(s.toString())) {
                    closeIcon.setVisibility(View.GONE);
                } else {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        yesTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {

                String name = text.getText().toString();

                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getActivity(), R.string.enter_name, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    File oldFile = new File(filePath);
                    if (oldFile.exists()) {
                        // The target is the Documents folder under the external storage root,
                        // joined with the typed name.
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/Documents";
                        String fileName = name;

                        // ".pdf" is appended unless the name already ends with it, and the test is
                        // case-sensitive: "report" becomes "report.pdf", "report.pdf" stays as it
                        // is, and "report.PDF" becomes "report.PDF.pdf".
                        if (!fileName.endsWith(".pdf"))
                            fileName += ".pdf";

                        File newFile = new File(path + "/" + fileName);
                        // An existing PDF is never overwritten; the dialog stays open for another
                        // name.
                        if (newFile.exists()) {
                            Toast.makeText(getActivity(), getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // renameTo returns false rather than throwing when it cannot move the
                        // file, so failure needs its own branch; on success the new path is passed
                        // to the media scanner, shown in a toast and opened.
                        if (oldFile.renameTo(newFile)) {
                            AppConstants.notifyMediaScanner(getActivity(), newFile);
                            Toast.makeText(getActivity(), getString(R.string.pdf_saved) + newFile.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                            openPdf(newFile.getAbsolutePath().toString());
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Reached after a successful rename, a failed rename or a missing source file;
                    // only the empty-name and existing-name cases return earlier and keep the
                    // dialog open.
                    dialog.dismiss();

                } catch (Exception e) {
                    // Any exception is shown by its message and closes the dialog, leaving the PDF
                    // under its generated name.
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Toast.makeText(getActivity(), getString(R.string.pdf_saved) + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                openPdf(file.getAbsolutePath().toString());
                dialog.dismiss();
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text.setText("");
            }
        });

        dialog.show();
    }

    /**
     * Any menu item, even one that is not a sort option, clears the selection and reloads the list
     * from disk; a sort item first changes sortOrder. invalidateOptionsMenu makes
     * onPrepareOptionsMenu check the item that matches the new order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The call is wrapped so that a failure in clearSelected cannot stop the reload; the
        // exception is dropped.
        try {
            galleryAdapter.clearSelected();
        } catch (Exception e) {
        }

        if (item.getItemId() == R.id.sort_by_date_asc) {
            sortOrder = "date_asc";
        } else if (item.getItemId() == R.id.sort_by_date_desc) {
            sortOrder = "date_desc";
        } else if (item.getItemId() == R.id.sort_by_name_asc) {
            sortOrder = "name_asc";
        } else if (item.getItemId() == R.id.sort_by_name_desc) {
            sortOrder = "name_desc";
        }

        if (imagePaths.size() != 0) {
            imagePaths.clear();
            galleryAdapter.notifyDataSetChanged();
        }

        getActivity().invalidateOptionsMenu();

        loadImages();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs writePdf for the given paths off the main thread, with progress shown from onPreExecute
     * until onPostExecute or onCancelled. The result is the absolute path of the new file, or null
     * when any exception occurs.
     */
    private class PdfGenerateTask extends AsyncTask<Void, Void, String> {

        ArrayList<String> paths;

        public PdfGenerateTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Uses the same folder and the same Doc_<millis>.pdf naming as generatePdf.
            String path = ScannerApplication.appFolderPath + "/Documents";

            File myDir = new File(path);

            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            String fname = "Doc_" + System.currentTimeMillis() + ".pdf";
            File file = new File(path, fname);

            try {

                writePdf(file, paths);
                return file.getAbsolutePath();
            } catch (Exception e) {

                // Any failure, including an IOException from writePdf, becomes null, which
                // onPostExecute turns into the error toast.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the work starts, so a second request made while this
            // one runs is refused by onCreatePdfRequested.
            isGeneratingPdf = true;

            if (!getActivity().isFinishing())
                progressDialog.show();
        }

        /**
         * A task cancelled when the screen pauses comes here instead of to onPostExecute: the
         * flag and the progress dialog are cleared, so a new PDF can be made.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isGeneratingPdf = false;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        /**
         * Clears the flag and hides the progress dialog. With a path, it either shows the rename
         * dialog (ask-rename preference on, default true) or announces the saved path and opens
         * the PDF; a null path produces the error toast.
         */
        @Override
        protected void onPostExecute(String filePath) {
            isGeneratingPdf = false;
            if (!getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (filePath != null) {

                if ((PreferencesUtil.getPreferences(getActivity()).getBoolean(AppConstants.askRenameFlagKey, true))) {

                    if (getActivity().isFinishing()) {
                        if (!getActivity().isFinishing())
                            Toast.makeText(getActivity(), getString(R.string.pdf_saved) + filePath, Toast.LENGTH_SHORT).show();
                        openPdf(filePath);
                    } else {
                        showPdfRenameDialog(filePath);
                    }
                } else {
                    if (!getActivity().isFinishing())
                        Toast.makeText(getActivity(), getString(R.string.pdf_saved) + filePath, Toast.LENGTH_SHORT).show();
                    openPdf(filePath);
                }
            } else {
                if (!getActivity().isFinishing())
                    Toast.makeText(getActivity(), getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes each image as a JPEG XObject onto PdfBox pages of the chosen paper size, then saves
     * to outputFile. In single layout each image gets its own page and is scaled to fit; in two-up
     * layout images share a page in two fixed slots. An exception from any image ends the method
     * before save, and the caller reports it.
     */
    private void writePdf(File outputFile, ArrayList<String> imageUris) throws IOException {

        PDDocument pdfDoc = new PDDocument();

        // Kept across iterations so that, in two-up layout, each odd-numbered image draws onto the
        // page created for the image before it.
        PDPage page = null;
        Point offsetPoints = new Point();


        for (int counter = 0; counter < imageUris.size(); counter++) {

            // Uses the same paper mapping as generatePdf: 0 is A4, 1 is Letter, and anything else
            // is Legal.
            int paperSize = PreferencesUtil.getPreferences(getActivity()).getInt(AppConstants.paperSizeKey, 0);

            // two images share a page, so a new page starts on every even image
            if (isTwoUpLayout) {

                // Counter 0 is even as well, so pages start at images 0, 2, 4 and so on: images 0
                // and 1 share page one, 2 and 3 share page two, and an odd count leaves one image
                // on the last page.
                if (counter == 0) {
                    if (paperSize == 0)
                        page = new PDPage(PDRectangle.A4);
                    else if (paperSize == 1)
                        page = new PDPage(PDRectangle.LETTER);
                    else
                        page = new PDPage(PDRectangle.LEGAL);
                    pdfDoc.addPage(page);

                } else {
                    if (counter % 2 == 0) {
                        if (paperSize == 0)
                            page = new PDPage(PDRectangle.A4);
                        else if (paperSize == 1)
                            page = new PDPage(PDRectangle.LETTER);
                        else
                            page = new PDPage(PDRectangle.LEGAL);
                        pdfDoc.addPage(page);
                    }
                }
            } else {
                if (paperSize == 0)
                    page = new PDPage(PDRectangle.A4);
                else if (paperSize == 1)
                    page = new PDPage(PDRectangle.LETTER);
                else
                    page = new PDPage(PDRectangle.LEGAL);
                pdfDoc.addPage(page);
            }

            PDPageContentStream contentWriter;

            if (isTwoUpLayout) {
                // In two-up layout the second image opens a new content stream on a page that
                // already has content; the append flag true adds to that content instead of
                // replacing it, and false turns off compression. Single layout always draws on a
                // new page, so the plain constructor is enough.
                contentWriter = new PDPageContentStream(pdfDoc, page, true, false);
            } else {
                contentWriter = new PDPageContentStream(pdfDoc, page);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // Decodes the whole image at full size into memory; the Bitmap is recycled after it is
            // drawn.
            Bitmap image = BitmapFactory.decodeFile(imageUris.get(counter), options);

            // Page size in points, truncated to int: A4 gives 595 by 841 and Letter gives 612 by
            // 792.
            int availableWidth = 0;
            int availableHeight = 0;
            if (paperSize == 0) {
                availableWidth = (int) PDRectangle.A4.getWidth();
                availableHeight = (int) PDRectangle.A4.getHeight();
            } else if (paperSize == 1) {
                availableWidth = (int) PDRectangle.LETTER.getWidth();
                availableHeight = (int) PDRectangle.LETTER.getHeight();
            } else {
                availableWidth = (int) PDRectangle.LEGAL.getWidth();
                availableHeight = (int) PDRectangle.LEGAL.getHeight();
            }

            // The "pdf_output" preference picks the JPEG quality: 40 means 0.4 and 50 (the
            // default) means 0.5, both at 72 dpi; any other value uses JPEGFactory's default
            // quality.
            int output = PreferencesUtil.getPreferences(getActivity()).getInt("pdf_output", 50);

            PDImageXObject imageXObject;
            if (output == 40) {
                imageXObject = JPEGFactory.createFromImage(pdfDoc, image, 0.4f, 72);
            } else if (output == 50) {
                imageXObject = JPEGFactory.createFromImage(pdfDoc, image, 0.5f, 72);
            } else {
                imageXObject = JPEGFactory.createFromImage(pdfDoc, image);
            }

            if (isTwoUpLayout) {

                // Two-up slots are 251 by 144 points, centred horizontally: on A4 the x position
                // is (595 - 251) / 2 = 172. The even image's lower-left corner is at height - 200
                // and the odd image's at height - 380, so on A4 they cover y 641 to 785 and y 461
                // to 605, with PDF y counting up from the bottom edge. Each image is drawn into
                // its box at exactly that size, whatever its own aspect ratio.
                availableWidth -= 251;
                if (counter % 2 == 0) {

                    contentWriter.drawImage(imageXObject, availableWidth / 2, availableHeight - 200, 251, 144);
                } else {
                    contentWriter.drawImage(imageXObject, availableWidth / 2, availableHeight - 380, 251, 144);
                }
            } else {
                // fitSize takes the page's media box size as its bounds. Example on A4 with a 2000
                // by 3000 image: the width is cut to 595, giving a height of 892, which is still
                // over 841, so the size becomes 2000 * 841 / 3000 = 560 by 841.
                Size size = fitSize(new Size(image.getWidth(), image.getHeight()),
                        new Size((int) page.getMediaBox().createRetranslatedRectangle().getWidth(), (int) (page.getMediaBox().createRetranslatedRectangle().getHeight())));

                // Horizontal placement: an image narrower than the page is centred, for example
                // (595 - 560) / 2 = 17. An image as wide as the page is drawn from x = 10 and made
                // 20 points narrower, leaving a 10-point margin on each side.
                offsetPoints.x = (int) page.getMediaBox().getWidth() - size.width;
                if (offsetPoints.x > 0) {
                    offsetPoints.x /= 2;
                } else {
                    offsetPoints.x += 10;
                    size.width -= 20;
                }

                // Vertical placement: y starts as the space left above the image. A shorter image
                // keeps that y and loses 20 points of height, so its top edge sits 20 points below
                // the page top; a 400 by 300 image on A4 gets y = 541 and is drawn up to 821. An
                // image as tall as the page is raised to y = 10 and shortened by 20, so 560 by 841
                // is drawn as 560 by 821 at y = 10.
                offsetPoints.y = (int) (page.getMediaBox().getHeight()) - size.height;
                if (offsetPoints.y > 0) {
                    size.height -= 20;
                } else {
                    size.height -= 20;
                    offsetPoints.y += 10;
                }


                contentWriter.drawImage(imageXObject, offsetPoints.x, offsetPoints.y, size.width, size.height);
            }

            // The Bitmap and the content stream are released for each image; every content stream
            // must be closed before save, and close then releases the document.
            image.recycle();
            contentWriter.close();

        }

        pdfDoc.save(outputFile);
        pdfDoc.close();
    }

    // Scales the size down to fit inside the bounds, keeping its aspect ratio
    public Size fitSize(Size original, Size bounds) {

        // The width is scaled first, then the resulting height is checked against the bound, and
        // in that second step the width is recomputed from the original ratio, so the final size
        // fits both bounds. Integer division truncates the result, and a size already inside the
        // bounds comes back unchanged.
        int originalWidth = original.width;
        int originalHeight = original.height;
        int boundWidth = bounds.width;
        int boundHeight = bounds.height;

        int width = originalWidth;
        int height = originalHeight;

        if (originalWidth > boundWidth) {
            height = (boundWidth * originalHeight) / originalWidth;
            width = boundWidth;
        }

        if (height > boundHeight) {
            width = (originalWidth * boundHeight) / originalHeight;
            height = boundHeight;
        }
        return new Size(width, height);
    }

    /**
     * Mutable width and height pair; writePdf changes the fields of the Size returned by fitSize
     * in place.
     */
    private class Size {

        public int width;
        public int height;

        Size(int w, int h) {
            width = w;
            height = h;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Checks the sort item that matches sortOrder; it runs again after invalidateOptionsMenu in
     * onOptionsItemSelected, so the check follows each change of order.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (sortOrder.equals("date_asc")) {
            menu.findItem(R.id.sort_by_date_asc).setChecked(true);
        } else if (sortOrder.equals("date_desc")) {
            menu.findItem(R.id.sort_by_date_desc).setChecked(true);
        } else if (sortOrder.equals("name_asc")) {
            menu.findItem(R.id.sort_by_name_asc).setChecked(true);
        } else if (sortOrder.equals("name_desc")) {
            menu.findItem(R.id.sort_by_name_desc).setChecked(true);
        }
    }

    /**
     * Inflates gallery_screen without attaching it to container, wires it in setupViews, and turns
     * on the options menu so that the sort menu and its callbacks take effect.
     */
    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.gallery_screen, null);
        setupViews(view, savedInstanceState);
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Creates the themed PDF progress dialog, sets up the two-column grid with spacing, restores
     * any saved selection into the first adapter, and installs the search listeners on
     * MainActivity's SearchView. Adapters built later during a search start without restored
     * state.
     */
    private void setupViews(View view, Bundle savedInstanceState) {

        if (PreferencesUtil.getPreferences(getActivity()).getBoolean("dark_theme", false)) {
            progressDialog = new ProgressDialog(getActivity(), R.style.DarkProgressDialog);
        } else {
            progressDialog = new ProgressDialog(getActivity());
        }

        progressDialog.setMessage(getString(R.string.gen_pdf));
        progressDialog.setCanceledOnTouchOutside(false);

        galleryRecyclerView = view.findViewById(R.id.galleryRecyclerView);
        bottomSheetView = view.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        noDataTextView = view.findViewById(R.id.noDataFoundTextView);
        instructionsLayout = view.findViewById(R.id.instructionsLayout);

        galleryRecyclerView.setHasFixedSize(true);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);

        int spanCount = 2;
        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        boolean includeEdge = true;
        galleryRecyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, includeEdge, 0));

        galleryRecyclerView.setLayoutManager(mLayoutManager);
        galleryAdapter = new GalleryAdapter(getActivity(), imagePaths);
        // savedInstanceState is null on first creation; after re-creation it holds what
        // onSaveInstanceState stored.
        galleryAdapter.restoreInstanceState(savedInstanceState);
        galleryAdapter.setImageSelectionListener(this);
        galleryAdapter.setSelectionListener(this);
        galleryRecyclerView.setAdapter(galleryAdapter);

        view.findViewById(R.id.closeTextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Stores the dismissal so that onResume no longer shows the instructions.
                PreferencesUtil.getPreferences(getActivity()).edit().putBoolean(AppConstants.instructionsFlagKey, true).apply();
                instructionsLayout.setVisibility(View.GONE);
            }
        });

        ((MainActivity) getActivity()).getSearchView().setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideHomeTitle();
            }
        });

        ((MainActivity) getActivity()).getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            // Each change of the query clears the selection and replaces the adapter. An empty
            // query goes back to imagePaths; otherwise filteredPaths is rebuilt by a
            // case-insensitive substring match on the file name only, so "scan" matches
            // ".../Scan_2.jpg", but a match that falls only in a folder name does not count.
            @Override
            public boolean onQueryTextChange(String s) {

                try {
                    galleryAdapter.clearSelected();
                } catch (Exception e) {
                }

                if (TextUtils.isEmpty(s)) {
                    isFiltering = false;
                    galleryAdapter = new GalleryAdapter(getActivity(), imagePaths);
                    galleryAdapter.setImageSelectionListener(GalleryFragment.this);
                    galleryAdapter.setSelectionListener(GalleryFragment.this);
                    galleryRecyclerView.setAdapter(galleryAdapter);

                    if (imagePaths.size() > 0) {
                        noDataTextView.setVisibility(View.GONE);
                        galleryRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        noDataTextView.setVisibility(View.VISIBLE);
                        galleryRecyclerView.setVisibility(View.GONE);
                    }
                } else {
                    isFiltering = true;
                    filteredPaths.clear();

                    for (int i = 0; i < imagePaths.size(); i++) {
                        String fileName = imagePaths.get(i);
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        if (fileName.toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredPaths.add(imagePaths.get(i));
                        }
                    }

                    if (filteredPaths.size() > 0) {
                        // removeDuplicates edits filteredPaths in place through its iterator and
                        // keeps the first copy of each path, so its returned list is not needed
                        // here.
                        removeDuplicates(filteredPaths);
                        noDataTextView.setVisibility(View.GONE);
                        galleryRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        noDataTextView.setVisibility(View.VISIBLE);
                        galleryRecyclerView.setVisibility(View.GONE);
                    }

                    // A new adapter over filteredPaths is built on every change, so from this
                    // point on selection indices refer to the filtered list.
                    galleryAdapter = new GalleryAdapter(getActivity(), filteredPaths);
                    galleryAdapter.setImageSelectionListener(GalleryFragment.this);
                    galleryAdapter.setSelectionListener(GalleryFragment.this);
                    galleryRecyclerView.setAdapter(galleryAdapter);
                }

                // Returning false leaves the SearchView's own handling of the text change in
                // place.
                return false;
            }
        });

        ((MainActivity) getActivity()).getSearchView().setOnCloseListener(new SearchView.OnCloseListener() {

            // Goes back to whole-list indexing and restores the home title; returning false lets
            // the SearchView close in its usual way.
            @Override
            public boolean onClose() {

                isFiltering = false;

                galleryAdapter.clearSelected();
                ((MainActivity) getActivity()).showHomeTitle();
                return false;
            }
        });
    }

    /**
     * Shares the selected images, resolving indices against filteredPaths during a search. At
     * least one item must be selected, because with none, selectedFiles.get(0) throws.
     */
    @Override
    public void shareSelected() {

        Integer selectedIds[] = galleryAdapter.getSelectedIndices();
        ArrayList<String> selectedFiles = new ArrayList<>();
        for (int i = 0; i < selectedIds.length; i++) {
            if (isFiltering)
                selectedFiles.add(filteredPaths.get(selectedIds[i]));
            else
                selectedFiles.add(imagePaths.get(selectedIds[i]));
        }

        if (selectedFiles.size() > 1) {
            shareMultiple(selectedFiles);
        } else {
            shareImage(selectedFiles.get(0));
        }

        galleryAdapter.clearSelected();
    }

    /**
     * From Android 7 (N), the file is exposed as a content URI through the app's FileProvider,
     * because handing file URIs to other apps is refused on those versions; older versions pass a
     * plain file URI.
     */
    private void shareImage(String imagePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    getActivity(),
                    "com.camcameradoc.scanner.fileProvider",
                    new File(imagePath));
        } else {
            uri = Uri.fromFile(new File(imagePath));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    /**
     * Opens the PDF in any app that handles application/pdf; from Android 7 (N) the content URI
     * needs FLAG_GRANT_READ_URI_PERMISSION so that the viewer can read it. When no viewer exists,
     * a toast appears and a viewer's store page opens.
     */
    private void openPdf(String filePath) {

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(
                        FileProvider.getUriForFile(
                                getActivity(),
                                "com.camcameradoc.scanner.fileProvider",
                                new File(filePath)),
                        "application/pdf");
            } else {
                intent.setDataAndType(
                        Uri.fromFile(new File(filePath)),
                        "application/pdf");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast
                    .makeText(getActivity(), getString(R.string.no_app_found),
                            Toast.LENGTH_LONG)
                    .show();
            openAdobeReader();
        }
    }

    /**
     * Sends all paths in one ACTION_SEND_MULTIPLE intent, choosing between content URI and file
     * URI by Android version as shareImage does; the intent is started directly rather than
     * through a chooser.
     */
    private void shareMultiple(ArrayList<String> imagePaths) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("image/jpeg");
        ArrayList<Uri> files = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (String path : imagePaths) {
                File file = new File(path);
                Uri uri = FileProvider.getUriForFile(
                        getActivity(),
                        "com.camcameradoc.scanner.fileProvider",
                        file);
                files.add(uri);
            }
        } else {
            for (String path : imagePaths) {
                Uri uri = Uri.fromFile(new File(path));
                files.add(uri);
            }
        }

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        startActivity(sendIntent);
    }

    /**
     * Turns the selected indices into paths and asks for confirmation; the selection is cleared
     * whether or not anything was selected, and deletion starts only from the dialog's Yes button.
     */
    @Override
    public void deleteSelected() {

        Integer selectedIds[] = galleryAdapter.getSelectedIndices();
        if (selectedIds != null && selectedIds.length > 0) {
            String selectedFiles[] = new String[selectedIds.length];
            for (int i = 0; i < selectedIds.length; i++) {
                if (isFiltering)
                    selectedFiles[i] = filteredPaths.get(selectedIds[i]);
                else
                    selectedFiles[i] = imagePaths.get(selectedIds[i]);
            }

            if (!getActivity().isFinishing())
                confirmDelete(selectedFiles);
        }

        galleryAdapter.clearSelected();
    }

    /**
     * Titles are added only while the list is empty, so repeated long presses do not add duplicate
     * rows.
     */
    @Override
    public void onItemLongPress(int position) {
        if (bottomSheetTitles.size() == 0) {
            bottomSheetTitles.add(getString(R.string.open));
            bottomSheetTitles.add(getString(R.string.rename));
            bottomSheetTitles.add(getString(R.string.share));
            bottomSheetTitles.add(getString(R.string.delete));
        }

        showItemBottomSheet(position);
    }

    /**
     * Builds a new sheet dialog each time for the item at position, which refers to filteredPaths
     * during a search and to imagePaths otherwise. Row 0 opens the image viewer at that index, row
     * 1 renames, row 2 shares, and any other row asks to delete.
     */
    private void showItemBottomSheet(final int position) {

        // The page's own bottom sheet is collapsed before the dialog opens; the unconditional
        // setState below makes it collapse from any starting state, not only from expanded.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetDialog = new BottomSheetDialog(getActivity());
        View view = View.inflate(getActivity(), R.layout.sheet, null);
        TextView title = view.findViewById(R.id.titleTV);

        try {
            String fileName = isFiltering ? filteredPaths.get(position) : imagePaths.get(position);
            // The title is the file name without folder or extension, so "/x/scan_7.jpg" gives
            // "scan_7". When the name has no '.', substring throws; the exception is caught and
            // the title keeps whatever the layout set.
            title.setText(fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf(".")));
        } catch (Exception e) {

        }

        final ListView listViewItems = view.findViewById(R.id.mListViewItems);
        BottomSheetAdapter mBottomSheetAdapter = new BottomSheetAdapter();
        listViewItems.setAdapter(mBottomSheetAdapter);
        mBottomSheetAdapter.notifyDataSetChanged();
        bottomSheetDialog.setContentView(view);

        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (i == 0) {

                    if (isFiltering) {
                        startActivity(new Intent(getActivity(), ViewImagesActivity.class)
                                .putExtra("images", filteredPaths)
                                .putExtra("current_index", position));
                    } else {
                        startActivity(new Intent(getActivity(), ViewImagesActivity.class)
                                .putExtra("images", imagePaths)
                                .putExtra("current_index", position));
                    }
                    bottomSheetDialog.dismiss();

                } else if (i == 1) {

                    if (!getActivity().isFinishing())
                        showRenameDialog(position, true);
                    bottomSheetDialog.dismiss();

                } else if (i == 2) {

                    if (isFiltering) {
                        sharePdf(filteredPaths.get(position));
                    } else {
                        sharePdf(imagePaths.get(position));
                    }

                    bottomSheetDialog.dismiss();

                } else {

                    if (!getActivity().isFinishing()) {
                        if (isFiltering) {
                            confirmDelete(new String[]{filteredPaths.get(position)});
                        } else {
                            confirmDelete(new String[]{imagePaths.get(position)});
                        }
                    }
                    bottomSheetDialog.dismiss();
                }
            }
        });

        bottomSheetDialog.show();

        // Clears the field when the dialog is dismissed, so a closed sheet is not kept.
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                bottomSheetDialog = null;
            }
        });
    }

    /**
     * Row adapter for the sheet: one row per title, with the icon taken from lightIcons or
     * darkIcons at the same position. Each getView call inflates a new row without reusing
     * convertView, and getItem and getItemId carry no data because clicks are handled by position.
     */
    private class BottomSheetAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bottomSheetTitles.size();
        }

        @SuppressLint({"ViewHolder", "CutPasteId"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = View.inflate(getActivity(), R.layout.bottom_sheet, null);

            ImageView currentImage = view.findViewById(R.id.currentImage);
            TextView rowTitle = view.findViewById(R.id.mVideoTitle);
            rowTitle.setText(bottomSheetTitles.get(position));

            if (PreferencesUtil.getPreferences(getActivity()).getBoolean("dark_theme", false)) {
                currentImage.setImageResource(darkIcons[position]);
                rowTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkThemeWhiteColor));
            } else {
                currentImage.setImageResource(lightIcons[position]);
                rowTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.bottomSheetRowColor));
            }

            return view;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * The message puts the file count between two strings and uses the plural string for more than
     * one file. Yes starts a DeleteTask and stores it so that onStop cancels the latest one; No
     * only closes the dialog.
     */
    private void confirmDelete(final String selectedFiles[]) {

        AlertDialog.Builder alertDialogBuilder;
        if (PreferencesUtil.getPreferences(getActivity()).getBoolean("dark_theme", false)) {
            alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDarkTheme);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
        }

        alertDialogBuilder.setMessage(getString(R.string.delete_mul) + selectedFiles.length + getString(selectedFiles.length > 1 ? R.string.scans_ques : R.string.scan_ques));

        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                deleteTask = new DeleteTask(selectedFiles);
                deleteTask.execute();
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.no), null);

        alertDialogBuilder.show();
    }

    /**
     * Deletes the files one at a time off the main thread while showing progress, then removes the
     * paths from the lists in onPostExecute without reading the folder again.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void> {
        private int progress = 0;
        private String filePaths[];
        /**
         * This field hides the fragment's PDF progressDialog of the same name, so the delete
         * progress uses its own dialog.
         */
        private ProgressDialog progressDialog;

        DeleteTask(String[] filePaths) {
            this.filePaths = filePaths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            // Starts at 1/N before any file is touched, for example "Deleting 1/3".
            progressDialog.setMessage("Deleting " + "1/" + filePaths.length);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            for (int i = 0; i < filePaths.length; i++) {

                // progress counts every path, including paths whose file no longer exists, so the
                // last value equals the number of paths. A failure on one file is swallowed and
                // the loop goes on to the next.
                ++progress;
                try {
                    final File file = new File(filePaths[i]);

                    if (file.exists()) {
                        // The scanner notification and the progress update are posted whenever the
                        // file existed, whatever delete returns.
                        file.delete();
                        // Progress goes out by posting to the UI thread and calling
                        // onProgressUpdate directly instead of publishProgress; the value used is
                        // whatever progress holds when the Runnable runs.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppConstants.notifyMediaScanner(getActivity(), file);

                                onProgressUpdate(progress);
                            }
                        });

                    }
                } catch (Exception ignored) {

                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            // Posts to the UI thread itself, so the dialog is only touched on that thread,
            // whichever thread calls this method. With three files the message runs through
            // deleting 1/3, 2/3 and 3/3.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.setMessage(getString(R.string.deleting) + String.valueOf(values[0]) + "/" + filePaths.length);
                }
            });
            super.onProgressUpdate(values);
        }

        // A task cancelled when the screen stops closes its dialog here; onResume reloads the list.
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        /**
         * Paths are removed by value, first occurrence only. During a search they are removed from
         * both lists, so clearing the query later does not bring them back. The empty-state text
         * appears when the list on screen becomes empty.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            super.onPostExecute(aVoid);

            for (int i = 0; i < filePaths.length; i++) {
                if (!isFiltering) {
                    imagePaths.remove(filePaths[i]);
                } else {
                    filteredPaths.remove(filePaths[i]);
                    imagePaths.remove(filePaths[i]);
                }
            }

            galleryAdapter.notifyDataSetChanged();

            if (!isFiltering) {
                if (imagePaths.size() == 0) {
                    noDataTextView.setVisibility(View.VISIBLE);
                    galleryRecyclerView.setVisibility(View.GONE);
                }
            } else {
                if (filteredPaths.size() == 0) {
                    noDataTextView.setVisibility(View.VISIBLE);
                    galleryRecyclerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Removes later copies of each path from list itself through the iterator, keeping the first
     * copy, and also returns the unique paths as a new list. Example: [a, b, a, c] leaves list as
     * [a, b, c] and returns [a, b, c].
     */
    public ArrayList<String> removeDuplicates(List<String> list) {
        final List<String> encountered = new ArrayList<>();
        final ArrayList<String> result = new ArrayList<>();
        for(final Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
            final String item = iterator.next();
            if (encountered.contains(item)) {
                iterator.remove();
            } else {
                encountered.add(item);
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Sends one file with the image/jpeg type through a chooser, choosing between content URI and
     * file URI by Android version as shareImage does. Any exception shows a toast unless the
     * activity is finishing.
     */
    private void sharePdf(String filePath) {

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        getActivity(),
                        "com.camcameradoc.scanner.fileProvider",
                        new File(filePath));
            } else {
                uri = Uri.fromFile(new File(filePath));
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
        } catch (Exception e) {
            if (!getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.no_app_share, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Renames one grid image at index, which refers to filteredPaths during a search. ".jpg" is
     * appended unless the name already ends with it, and the file moves to a fixed folder under
     * the external storage root. An existing target keeps the dialog open with a toast; a failed
     * rename, a missing source file or an exception closes the dialog.
     */
    private void showRenameDialog(final int index, final boolean isRx) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        View layout;
        if (PreferencesUtil.getPreferences(getActivity()).getBoolean("dark_theme", false)) {
            layout = View.inflate(getActivity(), R.layout.common_popup_dark_theme, null);
        } else {
            layout = View.inflate(getActivity(), R.layout.common_popup, null);
        }

        dialog.setContentView(layout);

        TextView yesTextView = layout.findViewById(R.id.renameTextView);
        TextView cancelTextView = layout.findViewById(R.id.cancelTextView);
        final EditText text = layout.findViewById(R.id.commonInput);

        final ImageView closeIcon = layout.findViewById(R.id.renameCloseIcon);

        File file;
        if (isFiltering) {
            file = new File(filteredPaths.get(index));
        } else {
            file = new File(imagePaths.get(index));
        }

        if (file.exists()) {
            String fileName = file.getName();
            // "scan.jpg" pre-fills as "scan"; with more than one dot, as in "IMG_1.2.jpg", only
            // "IMG_1" is kept, because the first '.' is used.
            text.setText(fileName.substring(0, fileName.indexOf(".")));
            text.setSelection(text.getText().length());
        }

        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                if (TextUtils.isEmpty(s.toString())) {
                    closeIcon.setVisibility(View.GONE);
                } else {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        yesTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {

                String name = text.getText().toString();

                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getActivity(), getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    File oldFile;
                    if (isFiltering) {
                        oldFile = new File(filteredPaths.get(index));
                    } else {
                        oldFile = new File(imagePaths.get(index));
                    }

                    if (oldFile.exists()) {
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner";
                        String fileName = name;

                        if (!fileName.endsWith(".jpg"))
                            fileName += ".jpg";

                        File newFile = new File(path + "/" + fileName);
                        if (newFile.exists()) {
                            Toast.makeText(getActivity(), getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                        } else {
                            if (oldFile.renameTo(newFile)) {

                                AppConstants.notifyMediaScanner(getActivity(), newFile);

                                if (isFiltering) {
                                    // The position in imagePaths is looked up before filteredPaths
                                    // is overwritten, because indexOf searches for the old path;
                                    // in the other order indexOf would return -1 and set would
                                    // throw.
                                    int indexInOriginal = imagePaths.indexOf(filteredPaths.get(index));
                                    imagePaths.set(indexInOriginal, newFile.getAbsolutePath().toString());
                                    filteredPaths.set(index, newFile.getAbsolutePath().toString());
                                } else {
                                    // The path is replaced at the same position, so the grid order
                                    // stays unchanged until the next reload sorts the list again.
                                    imagePaths.set(index, newFile.getAbsolutePath().toString());
                                }

                                galleryAdapter.notifyDataSetChanged();

                            } else {
                                Toast.makeText(getActivity(), getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }

            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text.setText("");
            }
        });

        dialog.show();
    }
}
