/*
 * Robolectric tests of ExportedImageActivity. Each test writes a generated JPEG scan into the app
 * folder, builds the screen with that path, then drives its toolbar menu, touch events and
 * dialogs. The checks cover the bitmap shown, the PDF left under Documents, the intents started
 * and the toasts. screen() makes the file and an unstarted controller, start() also runs setup on
 * it, and tap() picks menu items by title. assertPdf reopens a written PDF with PdfBox and renders
 * it to check the page size, the embedded image's width and where the colours fall.
 */
package com.obmeren.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.camcameradoc.scanner.R;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static com.camcameradoc.scanner.Waiting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The exported scan screen as the main screen starts it: the path of the scan the result screen
 * saved in "exported_image". The scan is drawn here: a red page with a blue band down its left
 * quarter, four times the screen's size.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportedImageActivityTest {
    /**
     * Robolectric's application for this test; it supplies the strings, the preferences and the
     * FileProvider context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Four times the display each way, so the screen must shrink it: with a 480×800 display the
     * scan is 1920×3200 and the shown bitmap must be 480×800.
     */
    private final int width = 4 * AppConstants.getDisplayWidth(), height = 4 * AppConstants.getDisplayHeight();
    /**
     * The same file name is used by every test; screen() rewrites it each time, and the deletion
     * tests remove it.
     */
    private final File scan = new File(ScannerApplication.appFolderPath, "Scanned_1.jpg");
    /**
     * Event clock for touch(): JUnit makes a new instance per test, so it starts at 0 and rises 20
     * ms per event, keeping each test's events in order.
     */
    private long time;

    @Before
    public void setUp() {
        // FileProvider keeps the folders it read in a static cache, and each test has its own
        // external storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        // pdfBelowAndroid10 overwrites this static field through reflection, and without this
        // reset later tests in the same run would still see API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    private ExportedImageActivity start() throws Exception {
        // setup() takes the screen through create, start and resume, so the toolbar menu and the
        // laid-out image view exist before the test touches them.
        return screen().setup().get();
    }

    /**
     * Returns the controller before setup so a test can drive pause and resume itself.
     */
    private ActivityController<ExportedImageActivity> screen() throws Exception {
        // A fresh storage folder may not have the app folder yet, and FileOutputStream fails
        // without it.
        scan.getParentFile().mkdirs();
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.rgb(220, 30, 30));
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(page).drawRect(0, 0, width / 4f, height, blue);
        try (FileOutputStream out = new FileOutputStream(scan)) {
            // The colour checks use wide thresholds (over 150, under 100), so JPEG loss at quality
            // 90 does not change their outcome.
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The path travels as a plain string under "exported_image", the same extra
        // MainActivityTest expects the main screen to send.
        return Robolectric.buildActivity(ExportedImageActivity.class, new Intent(app, ExportedImageActivity.class)
                .putExtra("exported_image", scan.getPath()));
    }

    /**
     * Titles must match exactly; if none matches nothing is selected and no error is raised, so a
     * renamed item shows up only in later assertions.
     */
    private static void tap(ExportedImageActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    private Uri contentUri(File file) {
        // The authority must be the one the screen uses, or the Uris compared in the tests differ;
        // this call reads provider paths, which is why setUp clears the cache.
        return FileProvider.getUriForFile(app, "com.camcameradoc.scanner.fileProvider", file);
    }

    /** The PDF has one page of the given size holding the scan (pixels wide), drawn across it upright. */
    private static void assertPdf(File pdf, PDRectangle size, int scanWidth) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            PDPage page = document.getPage(0);
            // Sizes are in PDF points, with half a point of tolerance for rounding.
            assertEquals(size.getWidth(), page.getMediaBox().getWidth(), 0.5f);
            assertEquals(size.getHeight(), page.getMediaBox().getHeight(), 0.5f);
            PDResources resources = page.getResources();
            // Takes the first XObject name on the page, treating it as the only image.
            PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
            // The image's pixel width tells which bitmap went in: the full scan on the Android 10
            // path, or the screen's quarter-size copy below it.
            assertEquals(scanWidth, image.getWidth());
            // renderImage with no scale draws at 72 dpi, one pixel per point.
            Bitmap shown = new PDFRenderer(document).renderImage(0);
            int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            // The band covers the left 25% of the scan, so 15% across the page lands in it only if
            // the scan fills the page width and is upright.
            int left = shown.getPixel(shown.getWidth() * 15 / 100, shown.getHeight() / 2);
            assertTrue("the scan's red in the page's middle", Color.red(middle) > 150 && Color.green(middle) < 100);
            assertTrue("its blue band on the left", Color.blue(left) > 150 && Color.red(left) < 100);
        }
    }

    @Test
    public void showsTheScanSampledToTheScreen() throws Exception {
        ImageView shown = start().findViewById(R.id.exportedImageView);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // A sampled size of exactly a quarter each way, as worked out at the width field.
        assertEquals(width / 4, bitmap.getWidth());
        assertEquals(height / 4, bitmap.getHeight());
    }

    /** A touch of one or two fingers at the x, y pairs given. */
    private MotionEvent touch(int action, float... xy) {
        // Two values per finger; an odd trailing value is dropped by the integer division.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 follow array order, matching the pointer index that the test
            // encodes in the action.
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        time += 20;
        // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, touchscreen source and no flags.
        return MotionEvent.obtain(0, time, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static boolean blueAt(View view, int x, int y) {
        // Draws the view as it is now, zoom and pan included, into a bitmap of the view's size;
        // the view must already have a size from layout.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return Color.blue(drawn.getPixel(x, y)) > 150;
    }

    @Test
    public void twoFingersZoomTheScanAndOneFingerPansIt() throws Exception {
        View shown = start().findViewById(R.id.exportedImageView);
        // With view width w, x is 3w/16 and middle is w/2; for w = 480 that is 90 and 240.
        int x = shown.getWidth() * 3 / 16, middle = shown.getWidth() / 2, y = shown.getHeight() / 2;
        assertTrue(blueAt(shown, x, y));
        // Spread apart around the middle to twice the distance: the band leaves that point.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, middle - 100, y));
        // The pointer index 1 sits above bit 8 (the pointer index shift), telling the view the
        // second finger went down.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, middle - 100, y, middle + 100, y));
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, middle - 120, y, middle + 120, y));
        // The fingers end 480 px apart after starting 200 apart. If the scan spans the view's
        // width, a zoom of about two about the middle puts the scan's point 11w/32 under x, which
        // lies past the band's end at w/4 = 8w/32.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, middle - 240, y, middle + 240, y));
        // The second finger lifts first, then the first finger with a plain ACTION_UP, as a real
        // gesture ends.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, middle - 240, y, middle + 240, y));
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, middle - 240, y));
        assertFalse(blueAt(shown, x, y));
        // Dragged far right, the zoomed scan stops at its left edge, with the band under that point.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // 300 px right is more than the zoomed scan can move, so the pan must be clamped at its
        // left edge, leaving the widened band under x again.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 300, y));
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 300, y));
        assertTrue(blueAt(shown, x, y));
    }

    @Test
    public void pdfFromAndroid10OnAsksForANameRefusesAnEmptyOrExistingOneAndOpensTheRenamedPdf() throws Exception {
        // Paper size 1 leads to the Letter page that assertPdf checks at the end.
        PreferencesUtil.getPreferences(app).edit().putInt(AppConstants.paperSizeKey, 1).apply();
        ExportedImageActivity activity = start();
        tap(activity, "PDF");
        // The name dialog appears only once the background task has written the PDF, so the test
        // polls for it instead of reading it at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.commonInput) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Exactly one file: the PDF under its generated name, which the input must offer without
        // the .pdf ending.
        File[] made = new File(ScannerApplication.appFolderPath, "Documents").listFiles();
        assertEquals(1, made.length);
        EditText name = dialog.findViewById(R.id.commonInput);
        assertEquals(made[0].getName(), name.getText() + ".pdf");

        File old = new File(made[0].getParentFile(), "Old.pdf");
        // An empty file whose name the second refusal clashes with.
        new FileOutputStream(old).close();
        // Each pair is the name typed and the toast that must refuse it.
        String[][] refusals = {{"", app.getString(R.string.enter_name)}, {"Old", app.getString(R.string.already_exists)}};
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            dialog.findViewById(R.id.renameTextView).performClick();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            // A refusal keeps the generated file, leaves Old.pdf empty and keeps the dialog open
            // for another try.
            assertTrue(made[0].exists() && old.length() == 0 && dialog.isShowing());
        }

        name.setText("Report");
        dialog.findViewById(R.id.renameTextView).performClick();
        File renamed = new File(ScannerApplication.appFolderPath, "Documents/Report.pdf");
        assertFalse(made[0].exists());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The renamed file is opened through the FileProvider, not a file Uri.
        assertEquals(contentUri(renamed), view.getData());
        assertEquals("application/pdf", view.getType());
        // Full scan width here, unlike the sampled width that is used below Android 10.
        assertPdf(renamed, PDRectangle.LETTER, width);
    }

    @Test
    public void aPdfEndedByLeavingTheScreenOrByAMissingScanLeavesThePdfActionWorking() throws Exception {
        ActivityController<ExportedImageActivity> controller = screen().setup();
        // The PDF is not written before the screen pauses.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        tap(controller.get(), "PDF");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Pausing must end the pending PDF work and close the progress dialog, and resume must not
        // reopen it.
        controller.pause().resume();
        waitUntil(() -> !progress.isShowing());

        // Real background execution again, so the second tap's task runs and fails on the missing
        // scan.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        scan.delete();
        tap(controller.get(), "PDF");
        waitUntil(() -> app.getString(R.string.pdf_gen_error).equals(ShadowToast.getTextOfLatestToast()));
        // The failure path also closes the same progress dialog, and the toast shows that a second
        // PDF action still started after the first was dropped.
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutTheScansPathTheScreenSaysSoAndCloses() {
        // No "exported_image" extra at all, so there is no path to load.
        ExportedImageActivity activity = Robolectric.buildActivity(ExportedImageActivity.class, new Intent(app, ExportedImageActivity.class)).setup().get();
        assertEquals(app.getString(R.string.problem_scan_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pdfBelowAndroid10WithoutTheNamePromptOpensAtOnce() throws Exception {
        // Below Android 10, API 28; tearDown restores the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Paper size 2 gives the Legal page; with the rename prompt off, the PDF opens with no
        // dialog.
        PreferencesUtil.getPreferences(app).edit().putInt(AppConstants.paperSizeKey, 2)
                .putBoolean(AppConstants.askRenameFlagKey, false).apply();
        ExportedImageActivity activity = start();
        tap(activity, "PDF");
        // Read straight after the tap with no wait, so the viewer intent is already recorded by
        // then.
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The file keeps its generated name, since nothing asks for another.
        File[] made = new File(ScannerApplication.appFolderPath, "Documents").listFiles();
        assertEquals(contentUri(made[0]), view.getData());
        // The screen's own sampled bitmap goes into the PDF.
        assertPdf(made[0], PDRectangle.LEGAL, width / 4);
    }

    @Test
    public void shareSendsTheScansContentUri() throws Exception {
        ExportedImageActivity activity = start();
        tap(activity, "Share");
        // The started intent is a chooser wrapping the real ACTION_SEND under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the scan's FileProvider Uri, not its file path.
        assertEquals(contentUri(scan), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheScanAfterTheConfirmationAndCloses() throws Exception {
        ExportedImageActivity activity = start();
        tap(activity, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main thread after the click before the file and finishing
        // checks.
        ShadowLooper.idleMainLooper();
        assertFalse(scan.exists());
        assertTrue(activity.isFinishing());
    }
}
