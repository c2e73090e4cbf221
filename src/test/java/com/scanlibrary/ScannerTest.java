/*
 * Robolectric tests that drive the scanner end to end on a photo drawn in code: corner detection,
 * cropping, handle dragging, rotating, falling back to a second image loader, error messages, the
 * result screen's filters, and saving. The helpers form a chain. drawPhoto writes a JPEG to the
 * cache, and scanIntent wraps its file URI. startLoadedScan waits for the corner polygon to show.
 * crop taps the scan button and captures the intent the scan screen starts. startResult starts
 * that intent and waits for the first filter to finish, and filter taps one filter and returns the
 * bitmap shown. The cropped page travels through the static ScanConstants.resultBitmap, which the
 * tests read as the unfiltered page.
 */
package com.scanlibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.PreferencesUtil;
import com.scanlibrary.constants.ScanConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import static com.camcameradoc.scanner.Waiting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner as the main screen starts it: a file URI of a photo in the intent, the quality
 * setting in ScanActivity.imageQuality. The photo is drawn here: a light page on a dark ground.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    // The page's corners in the 600 x 800 photo: top-left, top-right, bottom-left, bottom-right.
    private static final float[][] PAGE = {{100, 120}, {500, 100}, {90, 700}, {520, 680}};
    /**
     * Serves for building intents, the cache folder, the app's preferences and the broadcast
     * record.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Glide keeps a singleton across tests; tearing it down after each one keeps one test's
        // loads and caches from reaching the next.
        Glide.tearDown();
    }

    @Test
    public void detectsThePageCorners() throws Exception {
        ScanActivity scan = startLoadedScan();
        Bitmap shown = shownBitmap(scan.findViewById(R.id.sourceImageView));
        // The polygon's points are compared in the shown bitmap's pixels, so PAGE is scaled by
        // shown width / 600. With a 300-wide bitmap, the top-left corner (100, 120) is expected at
        // (50, 60), give or take 9 px (3% of 300).
        float scale = shown.getWidth() / 600f;
        // Point keys 0 to 3 are expected in PAGE's order: top-left, top-right, bottom-left,
        // bottom-right.
        Map<Integer, PointF> corners = ((PolygonView) scan.findViewById(R.id.polygonView)).getPoints();
        for (int i = 0; i < 4; i++) {
            assertEquals(PAGE[i][0] * scale, corners.get(i).x, shown.getWidth() * 0.03f);
            assertEquals(PAGE[i][1] * scale, corners.get(i).y, shown.getWidth() * 0.03f);
        }
    }

    @Test
    public void cropGivesTheUprightPage() throws Exception {
        crop(startLoadedScan());
        Bitmap page = ScanConstants.resultBitmap;
        // The drawn page is about 430 x 580; the crop keeps its shape.
        assertEquals(430f / 580f, (float) page.getWidth() / page.getHeight(), 0.04f);
        int w = page.getWidth(), h = page.getHeight();
        // Samples 5% in from each corner of the crop. Page paint has red 240 and ground has red
        // 32, so a red above 180 means the crop cut no ground in.
        for (int[] at : new int[][]{{w / 20, h / 20}, {w * 19 / 20, h / 20}, {w / 20, h * 19 / 20}, {w * 19 / 20, h * 19 / 20}}) {
            assertTrue("page, not ground, at the crop's corners", Color.red(page.getPixel(at[0], at[1])) > 180);
        }
        // The block spans x 150 to 260 and y 170 to 230 in the photo, about 12% to 37% across and
        // 10% to 21% down the page. So (w/4, 3h/20) falls inside it only if the page is upright
        // and not mirrored.
        assertTrue("the red block stays top left", isRed(page.getPixel(w / 4, h * 3 / 20)));
    }

    @Test
    public void draggingAHandleMovesItsCorner() throws Exception {
        PolygonView polygon = startLoadedScan().findViewById(R.id.polygonView);
        PointF before = polygon.getPoints().get(0);
        // Assumes the polygon's first child is the handle of corner 0.
        View handle = polygon.getChildAt(0);
        // Only the difference between the DOWN and MOVE positions counts: 125 - 100 = 25 and 110 -
        // 100 = 10 are the shift expected of the corner.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 125, 110, 0));
        PointF after = polygon.getPoints().get(0);
        assertEquals(before.x + 25, after.x, 0.5f);
        assertEquals(before.y + 10, after.y, 0.5f);
    }

    @Test
    public void rotatesTheImageAndFindsTheCornersAgain() throws Exception {
        ScanActivity scan = startLoadedScan();
        ImageView source = scan.findViewById(R.id.sourceImageView);
        scan.findViewById(R.id.rotateClkImageView).performClick();
        // The photo is 600 x 800, so the shown image only becomes wider than tall once the
        // rotation has finished and been shown.
        waitUntil(() -> shownBitmap(source).getWidth() > shownBitmap(source).getHeight());
        // The corners found again on the turned image must still make a valid quadrilateral.
        assertTrue(((PolygonView) scan.findViewById(R.id.polygonView)).isValidShape(
                ((PolygonView) scan.findViewById(R.id.polygonView)).getPoints()));
    }

    /** Leaves the screen and comes back, the task started last cancelled before it ran. */
    private static void leaveAndReturn(ActivityController<?> controller) {
        // Drives the whole pause-to-resume cycle, so the screen's stop and restart handling both
        // run.
        controller.pause().stop().restart().resume();
        // Runs whatever the lifecycle calls posted to the main thread before the test checks the
        // views.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRotationOrCropCancelledByLeavingTheScreenLeavesItWorking() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scanIntent(drawPhoto())).setup();
        ScanActivity scan = controller.get();
        waitUntil(() -> scan.findViewById(R.id.polygonView).getVisibility() == View.VISIBLE);
        // From here on, AsyncTasks are handed to an executor that drops them, so the rotation
        // below is still pending when the screen is left.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        scan.findViewById(R.id.rotateClkImageView).performClick();
        leaveAndReturn(controller);
        // After coming back, the controls must be usable again and the spinner gone, even though
        // the task never ran.
        assertTrue(scan.findViewById(R.id.rotateClkImageView).isEnabled() && scan.findViewById(R.id.scanButton).isEnabled());
        assertEquals(View.GONE, scan.findViewById(R.id.progressBar).getVisibility());
        // The same check for the crop task, which is also dropped.
        scan.findViewById(R.id.scanButton).performClick();
        leaveAndReturn(controller);
        assertEquals(View.GONE, scan.findViewById(R.id.progressBar).getVisibility());

        // Real threads are restored so that this crop and the result screen's first filter can
        // actually run.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class, crop(scan)).setup();
        waitUntil(() -> result.get().findViewById(R.id.progressScan).getVisibility() == View.GONE);
        // Drops tasks again, this time for the result screen's rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        result.get().findViewById(R.id.rotateClockImageView).performClick();
        leaveAndReturn(result);
        assertTrue(result.get().findViewById(R.id.doneButton).isEnabled());
        assertEquals(View.GONE, result.get().findViewById(R.id.progressScan).getVisibility());
    }

    @Test
    public void fallsBackToUniversalImageLoaderWhereGlideCannotLoad() throws Exception {
        // Glide has no loader for drawable:// URIs; Universal Image Loader has.
        Intent intent = new Intent(app, ScanActivity.class)
                .putExtra(ScanConstants.EXTRA_IMAGE_PATH, "drawable://" + R.drawable.ic_original);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        waitUntil(() -> scan.findViewById(R.id.polygonView).getVisibility() == View.VISIBLE);
        assertTrue(shownBitmap(scan.findViewById(R.id.sourceImageView)).getWidth() > 0);
    }

    @Test
    public void rotatingBeforeTheImageHasLoadedShowsItsMessage() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent(drawPhoto())).setup().get();
        // Tapped right after setup, with no wait for the polygon, so no corners exist yet.
        scan.findViewById(R.id.rotateClkImageView).performClick();
        assertEquals(scan.getString(R.string.valid_points), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingImageClosesWithItsMessage() {
        // Carries no EXTRA_IMAGE_PATH.
        Intent intent = new Intent(app, ScanActivity.class);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        assertTrue(scan.isFinishing());
        assertEquals(scan.getString(R.string.problem_loading_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grayBlackWhiteAndNegativeFilters() throws Exception {
        ResultActivity result = startResult(crop(startLoadedScan()));
        Bitmap original = ScanConstants.resultBitmap;
        Bitmap gray = filter(result, R.id.grayLayout);
        // Gray means equal red, green and blue in every pixel.
        assertTrue(every(gray, p -> Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p)));
        // Guards the check above: the red block keeps the original from being gray already, so the
        // filter must have changed it.
        assertFalse(every(original, p -> Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p)));
        for (int layout : new int[]{R.id.bwLayout, R.id.bwPlusLayout}) {
            Bitmap bw = filter(result, layout);
            // Black and white must hold only pure black and pure white, and the two checks below
            // require both to appear.
            assertTrue(every(bw, p -> p == Color.BLACK || p == Color.WHITE));
            assertFalse(every(bw, p -> p == Color.BLACK));
            assertFalse(every(bw, p -> p == Color.WHITE));
        }
        Bitmap negative = filter(result, R.id.negativeLayout);
        for (int y = 0; y < original.getHeight(); y += 7) {
            for (int x = 0; x < original.getWidth(); x += 7) {
                // XOR with 0xFFFFFF inverts red, green and blue and keeps alpha. Every seventh
                // pixel in each direction is sampled.
                assertEquals(original.getPixel(x, y) ^ 0xFFFFFF, negative.getPixel(x, y));
            }
        }
        // Choosing the original again must give back the exact cropped pixels.
        assertTrue(filter(result, R.id.originalLayout).sameAs(original));
    }

    @Test
    public void colourSharpenAndEnhanceFilters() throws Exception {
        ResultActivity result = startResult(crop(startLoadedScan()));
        Bitmap original = ScanConstants.resultBitmap;
        for (int layout : new int[]{R.id.magicColorLayout, R.id.magicSecColorLayout, R.id.photoLayout}) {
            // Contrast must rise by more than 10% over the crop, measured as the luminance's
            // standard deviation.
            assertTrue("raises contrast", contrast(filter(result, layout)) > contrast(original) * 1.1);
        }
        for (int layout : new int[]{R.id.sharpenLayout, R.id.enhanceLayout}) {
            // The sum of neighbour luminance steps must rise by more than 10%.
            assertTrue("sharpens edges", edges(filter(result, layout)) > edges(original) * 1.1);
        }
    }

    @Test
    public void resultRotatesBothWays() throws Exception {
        ResultActivity result = startResult(crop(startLoadedScan()));
        ImageView shown = result.findViewById(R.id.scannedImage);
        Bitmap original = ScanConstants.resultBitmap;
        result.findViewById(R.id.rotateClockImageView).performClick();
        // The done button is re-enabled when the rotation task ends, so it marks that the shown
        // bitmap is the turned one.
        waitUntil(() -> result.findViewById(R.id.doneButton).isEnabled());
        Bitmap turned = shownBitmap(shown);
        assertEquals(original.getHeight(), turned.getWidth());
        // Turning clockwise sends (x, y) of a w x h image to (h - 1 - y, x). So the block at (w/4,
        // 3h/20) moves to about 17/20 of the new width and 1/4 of the new height.
        assertTrue("the top-left block goes top right", isRed(turned.getPixel(turned.getWidth() * 17 / 20, turned.getHeight() / 4)));
        result.findViewById(R.id.rotateAntiClockImageView).performClick();
        waitUntil(() -> result.findViewById(R.id.doneButton).isEnabled());
        Bitmap back = shownBitmap(shown);
        assertEquals(original.getWidth(), back.getWidth());
        assertTrue(isRed(back.getPixel(back.getWidth() / 4, back.getHeight() * 3 / 20)));
    }

    @Test
    public void saveWritesAJpegAtTheSettingsQualityAndReturnsItsPath() throws Exception {
        // "image_output" 40 is saved at JPEG quality 80, whose luminance table starts at 6.
        PreferencesUtil.getPreferences(app).edit().putInt("image_output", 40).commit();
        // Created before the save, which is expected to land directly in this folder.
        new File(ScannerApplication.appFolderPath).mkdirs();
        ScanActivity scan = startLoadedScan();
        Intent toResult = crop(scan);
        ResultActivity result = startResult(toResult);
        result.findViewById(R.id.doneButton).performClick();

        assertTrue(result.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        File saved = new File(shadowOf(result).getResultIntent().getStringExtra(ScanConstants.EXTRA_RESULT_PATH));
        assertEquals(new File(ScannerApplication.appFolderPath), saved.getParentFile());
        // Saving must release the shared bitmap.
        assertNull(ScanConstants.resultBitmap);
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        assertEquals(6, firstLuminanceQuantizer(jpeg));
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 100);
        // The newest broadcast must ask the media scanner to index the saved file.
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, told.getAction());
        assertEquals(Uri.fromFile(saved), told.getData());

        // The scanner hands the path on to the main screen.
        shadowOf(scan).receiveResult(toResult, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        assertTrue(scan.isFinishing());
        assertEquals(saved.getPath(), shadowOf(scan).getResultIntent().getStringExtra(ScanConstants.EXTRA_RESULT_PATH));
    }

    private File drawPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // The dark ground (32, 32, 32) against the near-white page gives the corner detector a
        // strong edge.
        canvas.drawColor(Color.rgb(32, 32, 32));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(240, 240, 232));
        Path page = new Path();
        // The outline goes top-left, top-right, bottom-right, bottom-left. PAGE's own order would
        // cross the path into a bow tie.
        page.moveTo(PAGE[0][0], PAGE[0][1]);
        page.lineTo(PAGE[1][0], PAGE[1][1]);
        page.lineTo(PAGE[3][0], PAGE[3][1]);
        page.lineTo(PAGE[2][0], PAGE[2][1]);
        page.close();
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(192, 48, 32));
        canvas.drawRect(150, 170, 260, 230, paint);
        paint.setColor(Color.rgb(48, 48, 48));
        // Six dark bars at y = 300, 350 … 550, standing in for lines of text, give the sharpen and
        // contrast checks edges to measure.
        for (int y = 300; y < 600; y += 50) {
            canvas.drawRect(150, y, 450, y + 15, paint);
        }
        // The nanoTime suffix gives each call its own file.
        File file = new File(app.getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The intent as MainActivity builds it after the camera returns. */
    private Intent scanIntent(File photo) {
        // Defaults to 50 when the setting was never written.
        ScanActivity.imageQuality = PreferencesUtil.getPreferences(app).getInt("image_output", 50);
        return new Intent(app, ScanActivity.class).putExtra(ScanConstants.EXTRA_IMAGE_PATH, Uri.fromFile(photo).toString());
    }

    private ScanActivity startLoadedScan() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent(drawPhoto())).setup().get();
        waitUntil(() -> scan.findViewById(R.id.polygonView).getVisibility() == View.VISIBLE);
        return scan;
    }

    /** Taps crop and returns the intent that starts the result screen. */
    private Intent crop(ScanActivity scan) throws Exception {
        scan.findViewById(R.id.scanButton).performClick();
        waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        // Takes the intent off the started-activity queue, so a later call sees only newer starts.
        Intent intent = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ResultActivity startResult(Intent intent) throws Exception {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // The intro slides away and starts the enhance filter; the test's taps come after it.
        waitUntil(() -> result.findViewById(R.id.layerLayout).getVisibility() == View.GONE
                && result.findViewById(R.id.progressScan).getVisibility() == View.GONE);
        return result;
    }

    private Bitmap filter(ResultActivity result, int layout) throws Exception {
        result.findViewById(layout).performClick();
        waitUntil(() -> result.findViewById(R.id.progressScan).getVisibility() == View.GONE);
        return shownBitmap(result.findViewById(R.id.scannedImage));
    }

    private static Bitmap shownBitmap(ImageView view) {
        // Throws if the view shows no drawable or a drawable that is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static boolean isRed(int p) {
        // The block (192, 48, 32) passes, since 192 > 48 + 80. The page (240, 240, 232) and the
        // gray ground fail.
        return Color.red(p) > Color.green(p) + 80;
    }

    private interface PixelTest {
        boolean test(int pixel);
    }

    private static boolean every(Bitmap bitmap, PixelTest test) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Stops at the first pixel that fails.
                if (!test.test(bitmap.getPixel(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int luminance(int p) {
        // Integer luma with weights 0.299, 0.587 and 0.114. The red block gives (192·299 + 48·587
        // + 32·114) / 1000 = 89232 / 1000 = 89.
        return (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
    }

    /** Standard deviation of the luminance. */
    private static double contrast(Bitmap bitmap) {
        double sum = 0, squares = 0;
        int n = bitmap.getWidth() * bitmap.getHeight();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int l = luminance(bitmap.getPixel(x, y));
                sum += l;
                squares += l * l;
            }
        }
        // Variance as the mean of squares minus the square of the mean. An empty bitmap gives n =
        // 0 and NaN.
        return Math.sqrt(squares / n - (sum / n) * (sum / n));
    }

    /** Sum of the luminance steps between horizontal neighbours. */
    private static long edges(Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 1; x < bitmap.getWidth(); x++) {
                // Only horizontal steps count, so edges that run across rows add nothing.
                sum += Math.abs(luminance(bitmap.getPixel(x, y)) - luminance(bitmap.getPixel(x - 1, y)));
            }
        }
        return sum;
    }

    /** The first value of the JPEG's first quantization table (DQT marker FF DB). */
    private static int firstLuminanceQuantizer(byte[] jpeg) {
        // The i + 5 bound keeps the read of the table's first value inside the array.
        for (int i = 0; i + 5 < jpeg.length; i++) {
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == 0xDB) {
                // After FF DB come two length bytes and one precision/table-id byte, so i + 5 is
                // the first value. This assumes the first table found has 8-bit values.
                return jpeg[i + 5] & 0xFF;
            }
        }
        // No quantization table was found.
        return -1;
    }
}
