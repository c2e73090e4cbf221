/*
 * Writes three solid-colour JPEG scans into the app folder, starts ViewImagesActivity on them at a
 * chosen index, and drives its toolbar menu by item title through paging, the size text, the crop
 * hand-off to MainActivity, PDF export with and without the name dialog, sharing and deleting.
 * Each exported PDF is read back from the Documents folder with PDFBox and checked by size and
 * pixel colour. Colours are compared through the mask 0xFFC0C0C0 so JPEG noise cannot break a
 * match. Tests that change SDK_INT rely on tearDown to restore it.
 */
package com.obmeren.activities;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.camcameradoc.scanner.R;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.constants.ScanConstants;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import static com.camcameradoc.scanner.Waiting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pager as the gallery's sheet starts it: every scan path in "images", the pressed one in
 * "current_index". Three scans of one colour each: a small red receipt, a big green letter and a
 * blue invoice.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewImagesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths are kept in the order written, so index 0 is the receipt, 1 the letter and 2 the
     * invoice.
     */
    private final ArrayList<String> scans = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders it read in a static cache; each test has its own storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The receipt is smaller than an A4 page in points and the letter is larger, so the PDF
        // tests cover both sides of the scaling.
        scan("Receipt", 200, 100, Color.RED);
        scan("Letter", 1240, 1754, Color.GREEN);
        scan("Invoice", 600, 800, Color.BLUE);
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field, so a test that forces an older value would otherwise leave it
        // set for the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    private void scan(String name, int width, int height, int color) throws Exception {
        // The pager's title is this name without ".jpg", which assertHeader checks.
        File file = new File(ScannerApplication.appFolderPath, name + ".jpg");
        file.getParentFile().mkdirs();
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 is lossy, which is why colours are later compared only in the top
            // two bits of each channel.
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        scans.add(file.getPath());
    }

    private ViewImagesActivity start(int index) {
        return Robolectric.buildActivity(ViewImagesActivity.class, new Intent(app, ViewImagesActivity.class)
                .putExtra("images", scans).putExtra("current_index", index)).setup().get();
    }

    /**
     * Calls onOptionsItemSelected directly with the matching item; a title with no match does
     * nothing, so a renamed item shows up as a failed assert later on.
     */
    private static void tap(ViewImagesActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    private static void assertHeader(ViewImagesActivity activity, String title, File scan) {
        assertEquals(title, activity.getSupportActionBar().getTitle());
        // The subtitle must be the activity's own formatFileSize applied to the file's length on
        // disk.
        assertEquals(activity.formatFileSize(scan.length()), activity.getSupportActionBar().getSubtitle());
    }

    /** The one PDF made, rendered at 72 dpi (one pixel a point). */
    private static Bitmap onlyPdfPage(File[] made) throws Exception {
        // There must be exactly one file in Documents with one page, so each PDF test sees only
        // its own export.
        assertEquals(1, made.length);
        try (PDDocument document = PDDocument.load(made[0])) {
            assertEquals(1, document.getNumberOfPages());
            return new PDFRenderer(document).renderImage(0);
        }
    }

    private static File[] documents() {
        // listFiles returns null when the folder was never made, and onlyPdfPage then fails on it.
        return new File(ScannerApplication.appFolderPath, "Documents").listFiles();
    }

    /** The colour of the page the pager shows, once the image loader has put the scan there. */
    private static int shownColour(ViewImagesActivity activity) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.mPager);
        int[] colour = new int[1];
        // The image loader may fill the pages after setup, so this polls until the page in view
        // has a drawable.
        waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView page = (ImageView) pager.getChildAt(i);
                // The child whose left edge equals the pager's scroll offset is the page in view;
                // the neighbours the pager keeps sit one width to either side.
                if (page.getLeft() == pager.getScrollX() && page.getDrawable() != null) {
                    // The mask keeps alpha and the top two bits of each channel: pure red
                    // 0xFFFF0000 becomes 0xFFC00000, and so does a JPEG-shifted 0xFFFA0405.
                    colour[0] = ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(5, 5) & 0xFFC0C0C0;
                    return true;
                }
            }
            return false;
        });
        return colour[0];
    }

    @Test
    public void pagesShowEachScanWithItsNameAndSize() throws Exception {
        // Starting at index 1 shows that current_index picks the first page shown.
        ViewImagesActivity activity = start(1);
        assertHeader(activity, "Letter", new File(scans.get(1)));
        assertEquals(Color.GREEN & 0xFFC0C0C0, shownColour(activity));

        ViewPager pager = activity.findViewById(R.id.mPager);
        // Passing false skips the smooth scroll, so the header and the page in view change without
        // animation time.
        pager.setCurrentItem(2, false);
        assertHeader(activity, "Invoice", new File(scans.get(2)));
        assertEquals(Color.BLUE & 0xFFC0C0C0, shownColour(activity));
        pager.setCurrentItem(0, false);
        assertHeader(activity, "Receipt", new File(scans.get(0)));
        assertEquals(Color.RED & 0xFFC0C0C0, shownColour(activity));
    }

    @Test
    public void fileSizesInBinaryUnitsAndZeroWithoutOne() {
        ViewImagesActivity activity = start(0);
        // Zero gives a bare "0"; below 1024 the count is shown in bytes with a grouping separator,
        // and each further step of 1024 moves to the next unit, so 1536 / 1024 gives 1.5 KB.
        assertEquals("0", activity.formatFileSize(0));
        assertEquals("1,023 B", activity.formatFileSize(1023));
        assertEquals("1.5 KB", activity.formatFileSize(1536));
        assertEquals("5 MB", activity.formatFileSize(5L * 1024 * 1024));
        assertEquals("2 GB", activity.formatFileSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void cropSendsTheScanToTheMainScreenWhichScansIt() {
        ViewImagesActivity activity = start(2);
        // Crop hands the scan to MainActivity as a file URI with view_flag set, then closes this
        // screen.
        tap(activity, "Crop");
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("view_flag", false));
        String path = Uri.fromFile(new File(scans.get(2))).toString();
        assertEquals(path, back.getStringExtra("view_path"));
        assertTrue(activity.isFinishing());

        // Both permissions are granted before MainActivity is built, so it runs on to ScanActivity
        // with them in place.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The same URI string passes unchanged from view_path into ScanActivity's image path
        // extra.
        assertEquals(path, scan.getStringExtra(ScanConstants.EXTRA_IMAGE_PATH));
    }

    @Test
    public void pdfFromAndroid10OfTheCurrentScanThenTheNameDialogRefusingAnExistingNameWhoseCancelOpensIt() throws Exception {
        ViewImagesActivity activity = start(0);
        ((ViewPager) activity.findViewById(R.id.mPager)).setCurrentItem(1);
        // The PDF uses the page in view, the letter, not the page at the start index.
        tap(activity, "PDF");
        // From Android 10 the export finishes after the tap, and the name dialog, recognised by
        // its input field, appears once the file is written.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.commonInput) != null);
        File[] made = documents();
        // The big letter fills an A4 page, less the margins.
        Bitmap page = onlyPdfPage(made);
        assertEquals(595, page.getWidth());
        // The point (297, 421) is the centre of an A4 page of 595 × 842 points, which lies inside
        // the scaled letter.
        assertEquals(Color.GREEN & 0xFFC0C0C0, page.getPixel(297, 421) & 0xFFC0C0C0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty Old.pdf next to the export makes "Old" a name that already exists.
        File old = new File(made[0].getParentFile(), "Old.pdf");
        new FileOutputStream(old).close();
        ((EditText) dialog.findViewById(R.id.commonInput)).setText("Old");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertEquals(app.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        // The refused rename keeps the dialog open, leaves the export under its first name and
        // does not write over Old.pdf, whose length stays 0.
        assertTrue(dialog.isShowing() && made[0].exists() && old.length() == 0);
        dialog.findViewById(R.id.cancelTextView).performClick();
        // Cancel keeps the first name and opens the PDF through the app's FileProvider authority.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileProvider.getUriForFile(app, "com.camcameradoc.scanner.fileProvider", made[0]), view.getData());
    }

    @Test
    public void aPdfEndedByLeavingTheScreenOrByAMissingScanLeavesThePdfActionWorking() throws Exception {
        ActivityController<ViewImagesActivity> controller = Robolectric.buildActivity(ViewImagesActivity.class,
                new Intent(app, ViewImagesActivity.class).putExtra("images", scans).putExtra("current_index", 0)).setup();
        // The PDF is not written before the screen pauses.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The no-op executor never runs the export task, so the progress dialog is still showing
        // when the screen pauses.
        tap(controller.get(), "PDF");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Pausing and resuming must dismiss the pending progress dialog.
        controller.pause().resume();
        waitUntil(() -> !progress.isShowing());

        // The real executor is back, so the second export actually runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // With the first scan deleted, the next export cannot read it and must end in the
        // pdf_gen_error toast.
        new File(scans.get(0)).delete();
        tap(controller.get(), "PDF");
        waitUntil(() -> app.getString(R.string.pdf_gen_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void pdfFromAndroid10NeverEnlargesASmallScan() throws Exception {
        // With askRename off there is no name dialog, so the PDF is opened as soon as it is
        // written, and that start is what the wait below detects.
        PreferencesUtil.getPreferences(app).edit().putBoolean(AppConstants.askRenameFlagKey, false).apply();
        ViewImagesActivity activity = start(0);
        tap(activity, "PDF");
        // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The 200 x 100 receipt keeps its width, centred at the page's top.
        Bitmap page = onlyPdfPage(documents());
        // The 200-point receipt centred on a 595-point page spans about 197 to 397, so x 190 and
        // 405 are white and x 210 and 385 are red; the page centre lies well below the
        // 100-point-high image at the top and stays white.
        assertEquals(Color.WHITE, page.getPixel(190, 60));
        assertEquals(Color.RED & 0xFFC0C0C0, page.getPixel(210, 60) & 0xFFC0C0C0);
        assertEquals(Color.RED & 0xFFC0C0C0, page.getPixel(385, 60) & 0xFFC0C0C0);
        assertEquals(Color.WHITE, page.getPixel(405, 60));
        assertEquals(Color.WHITE, page.getPixel(297, 421));
    }

    @Test
    public void pdfBelowAndroid10OnLegalPaperOpensAtOnce() throws Exception {
        // 28 is Android 9, so the activity takes its older path, which writes and opens the PDF
        // within the tap, and tearDown restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // A paper_size of 2 selects legal, the value the legal button writes in the settings test.
        PreferencesUtil.getPreferences(app).edit().putInt(AppConstants.paperSizeKey, 2)
                .putBoolean(AppConstants.askRenameFlagKey, false).apply();
        ViewImagesActivity activity = start(2);
        tap(activity, "PDF");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        Bitmap page = onlyPdfPage(documents());
        // Legal paper is 612 × 1008 points, so (306, 504) is its centre, inside the scaled
        // invoice.
        assertEquals(1008, page.getHeight());
        assertEquals(Color.BLUE & 0xFFC0C0C0, page.getPixel(306, 504) & 0xFFC0C0C0);
    }

    @Test
    public void shareSendsTheCurrentScan() {
        ViewImagesActivity activity = start(1);
        tap(activity, "Share");
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileProvider.getUriForFile(app, "com.camcameradoc.scanner.fileProvider", new File(scans.get(1))),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksRemovesTheScanShowsTheNextAndClosesWhenNoneIsLeft() throws Exception {
        // The copy is taken before any delete, so the final check still has all three paths.
        ArrayList<String> paths = new ArrayList<>(scans);
        ViewImagesActivity activity = start(1);
        tap(activity, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button leaves the file in place.
        assertTrue(new File(paths.get(1)).exists());

        // From the letter at index 1, a delete shows the invoice that moves into its place, a
        // second delete removes the last page and shows the receipt before it, and the third
        // leaves nothing.
        String[] next = {"Invoice", "Receipt"};
        for (int i = 0; i < 3; i++) {
            tap(activity, "Delete");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs queued main-thread work so the header shows the page that follows the delete.
            ShadowLooper.idleMainLooper();
            if (i < 2) {
                assertEquals(next[i], activity.getSupportActionBar().getTitle());
            }
            if (i == 0) {
                // After the first delete the image in view is checked as well, to show that the
                // pager displays the page that took the removed one's place.
                assertEquals(Color.BLUE & 0xFFC0C0C0, shownColour(activity));
            }
        }
        for (String path : paths) {
            assertFalse(new File(path).exists());
        }
        // With no scans left, the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
