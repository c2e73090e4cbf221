/*
 * Runs MainActivity's gallery under Robolectric against real JPEGs in the app folder. Helpers find
 * grid items, open each item's sheet, build a selection bar with a long press and clicks, and make
 * PDFs through the bar. The tests cover listing, sorting and searching; sheet actions such as
 * open, rename, share and delete; PDF creation above and below Android 10; a pause while a PDF is
 * being written; selection sharing and deleting; and the tips banner.
 */
package app.gallery;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.camcameradoc.scanner.R;
import com.obmeren.activities.MainActivity;
import com.obmeren.activities.ViewImagesActivity;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.camcameradoc.scanner.Waiting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery of MainActivity, started as the app starts, on scans made here: a, b, c, newest first. */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(ScannerApplication.appFolderPath);

    @Before
    public void setUp() throws Exception {
        // Empties FileProvider's static cache so content URIs are worked out afresh in each test
        // rather than carried over.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Ages of 30, 10 and 20 minutes make the newest-first order alpha, Charlie, Bravo.
        scan("Bravo.jpg", 30);
        scan("alpha.jpg", 10);
        scan("Charlie.jpg", 20);
    }

    @After
    public void tearDown() {
        // One test sets SDK_INT to 28, and the static field would otherwise carry into later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    private void scan(String name, int minutesAgo) throws Exception {
        File file = new File(folder, name);
        // Creates any subfolder in the name, such as Documents.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Sixty thousand milliseconds per minute set the file's age for date sorting.
        file.setLastModified(System.currentTimeMillis() - 60_000L * minutesAgo);
    }

    private MainActivity start() throws Exception {
        // Every permission the manifest requests is granted before launch, so the activity starts
        // with none refused.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // setup runs create, start and resume. Idling then runs work posted meanwhile, so the grid
        // is filled before the test looks at it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View item(MainActivity activity, int position) {
        // Idling first lets pending adapter changes lay out, since the lookup returns null for a
        // position not yet laid out.
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) activity.findViewById(R.id.galleryRecyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names in the grid, read from each item's sheet title. */
    private static List<String> shown(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView grid = activity.findViewById(R.id.galleryRecyclerView);
        // A hidden grid stops the loop, so a screen showing no results yields an empty list.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getItemCount(); i++) {
            // With nothing selected, a click opens the item's sheet, whose title is the name
            // without its extension.
            item(activity, i).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            names.add(((TextView) sheet.findViewById(R.id.titleTV)).getText().toString());
            sheet.dismiss();
        }
        return names;
    }

    /**
     * Rows used here: 0 opens the pager, 1 renames, 2 shares and 3 deletes.
     */
    private static void sheetRow(MainActivity activity, int position, int row) {
        item(activity, position).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mListViewItems)).performItemClick(null, row, row);
    }

    private static Toolbar cab(MainActivity activity, int... positions) {
        // The long press selects the first position, and with one selected, plain clicks on the
        // others toggle them too.
        item(activity, positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) {
            item(activity, positions[i]).performClick();
        }
        return activity.findViewById(R.id.cabMain);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Uri contentUri(String name) {
        // The authority must match the app's provider, or no URI is produced.
        return FileProvider.getUriForFile(app, "com.camcameradoc.scanner.fileProvider", new File(folder, name));
    }

    /** The PDF of the first three scans, one or two a page, made through the bar; done tells when it is written. */
    private File pdf(MainActivity activity, boolean twoAPage, BooleanSupplier done) throws Exception {
        // Documents already present are recorded, so the new PDF is found as the one file added.
        List<File> before = Arrays.asList(new File(folder, "Documents").exists() ? new File(folder, "Documents").listFiles() : new File[0]);
        cab(activity, 0, 1, 2).getMenu().performIdentifierAction(R.id.pdf_cab, 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choice 0 puts one scan on a page, and choice 1 puts two.
        choice.getListView().performItemClick(null, twoAPage ? 1 : 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Writing the PDF runs in the background, so the test waits for done rather than for the
        // looper alone.
        waitUntil(done);
        for (File file : new File(folder, "Documents").listFiles()) {
            // File equality compares paths, so contains matches the earlier listing.
            if (!before.contains(file)) return file;
        }
        throw new AssertionError("no PDF made");
    }

    private static int pages(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    @Test
    public void listsTheScansNewestFirstSortsEitherWayAndSearchesByName() throws Exception {
        // These sit in subfolders and must stay out of the grid, which lists only the three
        // top-level scans.
        scan("Documents/Doc_1.pdf", 1);
        scan("ScanCaptured/1.jpg", 1);
        MainActivity activity = start();
        assertEquals(Arrays.asList("alpha", "Charlie", "Bravo"), shown(activity));

        int[] sorts = {R.id.sort_by_date_asc, R.id.sort_by_name_asc, R.id.sort_by_name_desc, R.id.sort_by_date_desc};
        // Name order is case-insensitive. Plain string order would put Bravo and Charlie before
        // alpha.
        String[][] orders = {{"Bravo", "Charlie", "alpha"}, {"alpha", "Bravo", "Charlie"}, {"Charlie", "Bravo", "alpha"}, {"alpha", "Charlie", "Bravo"}};
        for (int i = 0; i < sorts.length; i++) {
            shadowOf(activity).clickMenuItem(sorts[i]);
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList(orders[i]), shown(activity));
            assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(sorts[i]).isChecked());
        }

        // The search matches regardless of case, so "AR" finds only Charlie.
        activity.getSearchView().setQuery("AR", false);
        assertEquals(Arrays.asList("Charlie"), shown(activity));
        activity.getSearchView().setQuery("zz", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataFoundTextView).getVisibility());
        // An empty query brings back all scans in the last sort chosen, which is date descending.
        activity.getSearchView().setQuery("", false);
        assertEquals(Arrays.asList("alpha", "Charlie", "Bravo"), shown(activity));
    }

    @Test
    public void sheetOpensThePagerAtTheItemSharesItsUriAndDeletesAfterAsking() throws Exception {
        MainActivity activity = start();
        // Position 1 is Charlie, so the pager must open at index 1 with Charlie second in its
        // list.
        sheetRow(activity, 1, 0);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImagesActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("current_index", -1));
        assertEquals(new File(folder, "Charlie.jpg").getPath(), pager.getStringArrayListExtra("images").get(1));

        sheetRow(activity, 1, 2);
        // Sharing from a sheet starts a chooser, and the send intent is inside it.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(contentUri("Charlie.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        sheetRow(activity, 1, 3);
        confirm();
        // Deleting happens after confirming and off the main thread, so the test waits for the
        // file to go.
        waitUntil(() -> !new File(folder, "Charlie.jpg").exists());
        assertEquals(Arrays.asList("alpha", "Bravo"), shown(activity));
    }

    @Test
    public void renameMovesToTheTypedNameAndRefusesAnEmptyOrExistingName() throws Exception {
        MainActivity activity = start();
        sheetRow(activity, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.commonInput);
        // The name field starts with the current name, without its extension.
        assertEquals("Charlie", name.getText().toString());
        // An empty name and the name of an existing scan each give a toast and leave the dialog
        // and the file as they were.
        String[][] refusals = {{"", app.getString(R.string.enter_name)}, {"alpha", app.getString(R.string.already_exists)}};
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            dialog.findViewById(R.id.renameTextView).performClick();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing() && new File(folder, "Charlie.jpg").exists());
        }
        name.setText("Receipt");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertFalse(new File(folder, "Charlie.jpg").exists());
        // Receipt keeps Charlie's place, so renaming leaves the date order unchanged.
        assertEquals(Arrays.asList("alpha", "Receipt", "Bravo"), shown(activity));
    }

    @Test
    public void selectionPdfFromAndroid10OnThenTheNameDialogOneOrTwoScansAPage() throws Exception {
        MainActivity activity = start();
        // Done waits for the name dialog, which appears once the PDF is written.
        File pdf = pdf(activity, false, () -> ShadowDialog.getLatestDialog().findViewById(R.id.commonInput) != null);
        assertEquals(3, pages(pdf));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commonInput)).setText("Three");
        dialog.findViewById(R.id.renameTextView).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Confirming the name opens the renamed file, Documents/Three.pdf, for viewing as a PDF.
        assertEquals(contentUri("Documents/Three.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());

        File two = pdf(activity, true, () -> ShadowDialog.getLatestDialog().findViewById(R.id.commonInput) != null);
        // Three scans two to a page make two pages, the second holding one scan.
        assertEquals(2, pages(two));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commonInput)).setText("Three");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertEquals(app.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && two.exists());
        // The refused name leaves the earlier Three.pdf unchanged with its three pages.
        assertEquals(3, pages(new File(folder, "Documents/Three.pdf")));
    }

    @Test
    public void leavingTheScreenWhileThePdfIsWrittenFreesTheNextPdf() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The PDF is not written before the screen pauses.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the task never run, choosing PDF for one scan leaves the progress dialog up.
        cab(controller.get(), 0).getMenu().performIdentifierAction(R.id.pdf_cab, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Pausing must dismiss the progress dialog and free the PDF step, so the next request gets
        // a fresh choice dialog instead of being blocked.
        controller.pause().resume();
        waitUntil(() -> !progress.isShowing());
        cab(controller.get(), 0).getMenu().performIdentifierAction(R.id.pdf_cab, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void selectionPdfBelowAndroid10OpensAtOnceWithTheGapBetweenTwoScansAPage() throws Exception {
        // Pretends the device runs Android 9, where no name dialog follows. The rename flag is
        // also off, so the PDF opens as soon as it is written.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        PreferencesUtil.getPreferences(app).edit().putBoolean(AppConstants.askRenameFlagKey, false).apply();
        MainActivity activity = start();
        // Done is always true because idling the looper is all this path needs before the PDF
        // exists.
        File pdf = pdf(activity, false, () -> true);
        assertEquals(3, pages(pdf));
        assertEquals(contentUri("Documents/" + pdf.getName()), shadowOf(activity).getNextStartedActivity().getData());
        pdf = pdf(activity, true, () -> true);
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            // The first page: two scans (300 wide), each after the gap (10 wide).
            PDResources resources = document.getPage(0).getResources();
            List<Integer> widths = new ArrayList<>();
            for (COSName name : resources.getXObjectNames()) widths.add(((PDImageXObject) resources.getXObject(name)).getWidth());
            // Checks only the first four image objects, in resource order. Each gap is 10 pixels
            // wide and each scan 300.
            assertEquals(Arrays.asList(10, 300, 10, 300), widths.subList(0, 4));
        }
    }

    @Test
    public void selectionCountsInTheBarSharesOneOrSeveralUrisAndDeletesAfterAsking() throws Exception {
        MainActivity activity = start();
        Toolbar bar = cab(activity, 0);
        // The bar's title counts the selection, here 1.
        assertEquals(app.getString(R.string.cab_title, 1), bar.getTitle().toString());
        bar.getMenu().performIdentifierAction(R.id.share_cab, 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(contentUri("alpha.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Positions 0 and 2 are alpha and Bravo, so the share holds both URIs.
        cab(activity, 0, 2).getMenu().performIdentifierAction(R.id.share_cab, 0);
        Intent several = shadowOf(activity).getNextStartedActivity();
        // Several items start an ACTION_SEND_MULTIPLE intent directly, not wrapped in a chooser as
        // a single item is.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(Arrays.asList(contentUri("alpha.jpg"), contentUri("Bravo.jpg")), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        bar = cab(activity, 0, 2);
        assertEquals(app.getString(R.string.cab_title, 2), bar.getTitle().toString());
        // The done item deletes the selection, but only after confirming.
        bar.getMenu().performIdentifierAction(R.id.done, 0);
        confirm();
        waitUntil(() -> !new File(folder, "alpha.jpg").exists() && !new File(folder, "Bravo.jpg").exists());
        assertEquals(Arrays.asList("Charlie"), shown(activity));
    }

    @Test
    public void tipsShowWithMoreThanOneScanUntilClosedAndLeaveThePurchaseFlagUnset() throws Exception {
        // The tips show with three scans on a first run, before the instructions flag is set.
        View tips = start().findViewById(R.id.instructionsLayout);
        assertEquals(View.VISIBLE, tips.getVisibility());
        tips.findViewById(R.id.closeTextView).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        assertTrue(PreferencesUtil.getPreferences(app).getBoolean(AppConstants.instructionsFlagKey, false));
        assertFalse(PreferencesUtil.getPreferences(app).contains(AppConstants.purchaseFlag));
        // Once closed, the tips stay hidden when the screen starts again, because the flag is
        // kept.
        assertEquals(View.GONE, start().findViewById(R.id.instructionsLayout).getVisibility());

        // With preferences cleared and one scan left, the tips stay hidden, so they need more than
        // one scan.
        PreferencesUtil.getPreferences(app).edit().clear().apply();
        new File(folder, "alpha.jpg").delete();
        new File(folder, "Bravo.jpg").delete();
        assertEquals(View.GONE, start().findViewById(R.id.instructionsLayout).getVisibility());
    }
}
