/*
 * Exercises the documents screen under Robolectric. It covers listing, sorting and searching the
 * PDFs, and the per-row sheet's open, rename, share and delete actions. It also covers
 * multi-selection through the contextual bar across restarts, and ads by purchase state.
 * controller() writes four fixture files and builds the activity. Helpers then read the
 * RecyclerView's rows, drive the sheet dialog and the bar's menu, and wait for the deletion's
 * progress dialog to close. setUp clears static state first, because FileProvider's roots and the
 * ad managers outlive a single test.
 */
package com.obmeren.activities;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.camcameradoc.scanner.R;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.BannerAdManager;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The documents screen as the main screen's drawer starts it, on PDFs in the app's Documents
 * folder: alpha.pdf newest, Beta.pdf oldest, Gamma_scan.pdf between, and a file that is no PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the app folder path, so each test writes its fixtures into the Documents
     * subfolder there.
     */
    private final File folder = new File(ScannerApplication.appFolderPath, "Documents");

    @Before
    public void setUp() {
        // Static state kept from other tests: FileProvider's folders (each test has its own
        // external storage) and the shared ads.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Both ad managers keep static instances. Releasing them lets every test, and the second
        // half of the ads test, build its own ads.
        InterstitialAdManager.release();
        BannerAdManager.destroy();
    }

    private ActivityController<DocumentsActivity> controller() throws Exception {
        // The files are written before the activity is built, because the screen reads the folder
        // while it starts.
        folder.mkdirs();
        String[] names = {"Beta.pdf", "Gamma_scan.pdf", "alpha.pdf", "notes.txt"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Every file gets the same few bytes of PDF markers, notes.txt included, so only
                // the extension can keep it out of the list.
                out.write("%PDF-1.4\n%%EOF\n".getBytes());
            }
            // Modification times rise one minute per array index, so Beta.pdf is oldest and
            // alpha.pdf is newest among the PDFs. notes.txt is newer still but is never expected
            // in the list.
            file.setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        // The controller is returned, not just the activity, so tests can recreate the screen;
        // setup() runs the whole start-up lifecycle.
        return Robolectric.buildActivity(DocumentsActivity.class, new Intent(app, DocumentsActivity.class)).setup();
    }

    private DocumentsActivity start() throws Exception {
        return controller().get();
    }

    private Uri contentUri(String name) {
        // getUriForFile throws unless this authority belongs to a declared FileProvider whose
        // paths cover the folder. The tests build their expected URIs this way so they compare
        // equal to what the screen sends.
        return FileProvider.getUriForFile(app, "com.camcameradoc.scanner.fileProvider", new File(folder, name));
    }

    private static View row(DocumentsActivity activity, int position) {
        // shown() idles the looper first so the RecyclerView has laid out and bound the row.
        // findViewHolderForAdapterPosition gives null for a position that is not bound.
        shown(activity);
        return ((RecyclerView) activity.findViewById(R.id.galleryRecyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the list row, then the row of its sheet: 0 open, 1 rename, 2 share, 3 delete. */
    private static void sheet(DocumentsActivity activity, int position, int sheetRow) {
        // A plain click opens the row's sheet dialog, which must then be the newest dialog. The
        // item click on its list chooses the action without passing a view.
        row(activity, position).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mListViewItems)).performItemClick(null, sheetRow, 0);
    }

    /**
     * Fires the bar's menu item by id, as a tap on it would, with flags 0.
     */
    private static void cab(DocumentsActivity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.cabMain)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Gives null while the bar is hidden, so assertNull checks that selection mode has ended.
     */
    private static String cabTitle(DocumentsActivity activity) {
        Toolbar cab = activity.findViewById(R.id.cabMain);
        return cab.getVisibility() == View.VISIBLE ? cab.getTitle().toString() : null;
    }

    /** Answers the delete confirmation (after checking its question) and waits for the deletion. */
    private static void confirmDelete(DocumentsActivity activity, String question) throws InterruptedException {
        // The confirmation must be the newest dialog. Its message is compared before the positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the screen show its progress dialog, which is expected to be
        // the newest dialog from then on.
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The loop mixes looper time with real sleeps so that work on other threads can finish and
        // its result can dismiss the dialog. It fails after 10 real seconds.
        long until = System.currentTimeMillis() + 10_000;
        while (progress.isShowing()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Names come from the attached child views in on-screen order; all three fixture rows fit at
     * once. A hidden list counts as empty, so the no-data case gives an empty list.
     */
    private static List<String> shown(DocumentsActivity activity) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.galleryRecyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.documentName)).getText().toString());
        }
        return names;
    }

    /**
     * Registers a fake activity with a VIEW filter so that intent resolution finds a handler. With
     * a null type, the filter matches on the scheme alone.
     */
    private void addViewer(String packageName, String type, String scheme) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void listsThePdfsSortedEitherWayAndSearchesTheFileNameOnly() throws Exception {
        DocumentsActivity activity = start();
        // The default order is newest first, by modification time.
        assertEquals(Arrays.asList("alpha.pdf", "Gamma_scan.pdf", "Beta.pdf"), shown(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_date_asc);
        assertEquals(Arrays.asList("Beta.pdf", "Gamma_scan.pdf", "alpha.pdf"), shown(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_name_asc);
        // The name sort ignores case: "alpha" comes before "Beta" even though 'B' sorts before 'a'
        // by code point.
        assertEquals(Arrays.asList("alpha.pdf", "Beta.pdf", "Gamma_scan.pdf"), shown(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_name_desc);
        assertEquals(Arrays.asList("Gamma_scan.pdf", "Beta.pdf", "alpha.pdf"), shown(activity));

        // Every path holds the folders RapidScanner and Documents.
        EditText search = activity.findViewById(R.id.searchInput);
        // Upper-case "SCAN" still matches Gamma_scan.pdf, so the search ignores case.
        search.setText("SCAN");
        assertEquals(Arrays.asList("Gamma_scan.pdf"), shown(activity));
        search.setText("docu");
        assertEquals(Arrays.asList(), shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataFoundTextView).getVisibility());
        activity.findViewById(R.id.closeIcon).performClick();
        // Closing the search brings back the full list in the last chosen order, name descending.
        assertEquals(Arrays.asList("Gamma_scan.pdf", "Beta.pdf", "alpha.pdf"), shown(activity));
    }

    @Test
    public void sheetOpensThePdfOrElseAReadersStorePageAndSharesIt() throws Exception {
        // With activity checks on, starting an intent that nothing resolves throws. With only a
        // market-scheme handler registered, the screen falls back to a toast and a store page.
        shadowOf(app).checkActivities(true);
        addViewer("org.example.store", null, "market");
        DocumentsActivity activity = start();
        // Row 0 is alpha.pdf, the newest file.
        sheet(activity, 0, 0);
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.adobe.reader", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once a handler for PDFs over content URIs exists, the open goes through with a
        // FileProvider URI, the PDF type and a read grant.
        addViewer("org.example.reader", "application/pdf", "content");
        sheet(activity, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(contentUri("alpha.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Checks are turned off so the chooser starts without a matching activity. The wrapped
        // SEND intent is then read from EXTRA_INTENT; row 1 is Gamma_scan.pdf.
        shadowOf(app).checkActivities(false);
        sheet(activity, 1, 2);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(contentUri("Gamma_scan.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameAndRenamesInBothListsWhileSearching() throws Exception {
        DocumentsActivity activity = start();
        EditText search = activity.findViewById(R.id.searchInput);
        // "alp" narrows the list to alpha.pdf, so position 0 of the filtered list is that file.
        search.setText("alp");
        sheet(activity, 0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.commonInput);
        // The field shows the name without its .pdf extension.
        assertEquals("alpha", name.getText().toString());
        name.setText("");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertEquals(app.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        name.setText("Beta");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertEquals(app.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        // A refused rename leaves the dialog open and the file untouched.
        assertTrue(dialog.isShowing() && new File(folder, "alpha.pdf").exists());

        name.setText("Report");
        dialog.findViewById(R.id.renameTextView).performClick();
        // The entered name gets .pdf appended, and the old file is gone.
        assertFalse(dialog.isShowing() || new File(folder, "alpha.pdf").exists());
        assertTrue(new File(folder, "Report.pdf").exists());
        assertEquals(Arrays.asList("Report.pdf"), shown(activity));
        search.setText("");
        // After the search is cleared, Report.pdf stands first, where alpha.pdf was by date.
        assertEquals(Arrays.asList("Report.pdf", "Gamma_scan.pdf", "Beta.pdf"), shown(activity));
    }

    @Test
    public void deleteWhileSearchingRemovesTheFileFromBothLists() throws Exception {
        DocumentsActivity activity = start();
        EditText search = activity.findViewById(R.id.searchInput);
        search.setText("beta");
        sheet(activity, 0, 3);
        // Deleting a single document uses the singular wording.
        confirmDelete(activity, "Delete 1 document?");
        assertFalse(new File(folder, "Beta.pdf").exists());
        assertEquals(Arrays.asList(), shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataFoundTextView).getVisibility());
        search.setText("");
        // The two remaining files keep the newest-first order.
        assertEquals(Arrays.asList("alpha.pdf", "Gamma_scan.pdf"), shown(activity));
    }

    @Test
    public void selectionCountsInTheBarSurvivesRestartsSharesAndDeletes() throws Exception {
        ActivityController<DocumentsActivity> controller = controller();
        // A long click starts selection with alpha.pdf. A plain click on position 2 (Beta.pdf)
        // then adds to the selection instead of opening the sheet.
        row(controller.get(), 0).performLongClick();
        assertEquals("1 selected", cabTitle(controller.get()));
        row(controller.get(), 2).performClick();
        assertEquals("2 selected", cabTitle(controller.get()));

        // recreate() destroys the activity and rebuilds it from saved state, so the count must
        // come back through that state.
        DocumentsActivity activity = controller.recreate().get();
        assertEquals("2 selected", cabTitle(activity));
        cab(activity, R.id.share_cab);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Files are shared in list order, alpha.pdf then Beta.pdf.
        assertEquals(Arrays.asList(contentUri("alpha.pdf"), contentUri("Beta.pdf")), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Sharing ends selection mode.
        assertNull(cabTitle(activity));

        // While searching, the restart keeps the search, its list and the selection in it.
        ((EditText) activity.findViewById(R.id.searchInput)).setText("beta");
        // Within the filtered list, position 0 is Beta.pdf.
        row(activity, 0).performLongClick();
        activity = controller.recreate().get();
        assertEquals(Arrays.asList("Beta.pdf"), shown(activity));
        assertEquals("1 selected", cabTitle(activity));

        activity.findViewById(R.id.closeIcon).performClick();
        // Closing the search also clears the selection.
        assertNull(cabTitle(activity));
        // In the full newest-first list, positions 1 and 2 are Gamma_scan.pdf and Beta.pdf.
        row(activity, 1).performLongClick();
        row(activity, 2).performClick();
        cab(activity, R.id.done);
        // With two documents the wording is plural; only alpha.pdf is left afterwards.
        confirmDelete(activity, "Delete 2 documents?");
        assertEquals(Arrays.asList("alpha.pdf"), shown(activity));
        assertFalse(new File(folder, "Beta.pdf").exists() || new File(folder, "Gamma_scan.pdf").exists());
    }

    @Test
    public void bannerAndInterstitialOnlyForUsersWhoHaveNotPurchased() throws Exception {
        LinearLayout ads = start().findViewById(R.id.adsLayout);
        // The only child expected is the banner.
        assertEquals(1, ads.getChildCount());
        assertNotNull(ReflectionHelpers.getStaticField(InterstitialAdManager.class, "interstitial"));

        // setUp runs again to drop the first activity's ads. commit() writes the purchase flag
        // synchronously, before the next screen reads it.
        setUp();
        PreferencesUtil.getPreferences(app).edit().putBoolean(AppConstants.purchaseFlag, true).commit();
        ads = start().findViewById(R.id.adsLayout);
        // For a purchaser the ads layout is hidden and empty, and no interstitial is held.
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        assertNull(ReflectionHelpers.getStaticField(InterstitialAdManager.class, "interstitial"));
    }
}
