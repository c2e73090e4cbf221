/*
 * Robolectric tests of the main screen started from the launcher intent, usually with storage and
 * camera permissions granted first. They cover the permission dialog, the camera and gallery
 * buttons feeding the scanner and the scanner's result opening the exported scan. They also cover
 * every drawer item, the dark theme switch, the rate prompt, back-to-exit and the ads. Helpers
 * read the next started intent, install fake apps of other packages and press dialog buttons.
 * Shared preferences and statics such as ScanConstants.darkTheme carry state between starts inside
 * a test, so the order of steps matters.
 */
package com.obmeren.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.camcameradoc.scanner.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.obmeren.application.ScannerApplication;
import com.obmeren.iab.BillerActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.BannerAdManager;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PreferencesUtil;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.constants.ScanConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, started as the launcher starts it, with the permissions granted unless said. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application, which also backs the preferences below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the screen reads, so a test can set flags such as exportReachKey before
     * a start.
     */
    private final SharedPreferences prefs = PreferencesUtil.getPreferences(app);

    @After
    public void lightTheme() {
        // A static flag the theme switch can set; it is reset here so a dark theme does not carry
        // into the next test.
        ScanConstants.darkTheme = false;
    }

    /**
     * Permissions must be granted before the build, since the screen checks them while it starts.
     */
    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        }
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static Menu drawer(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Fails with an exception when nothing was started, and otherwise returns the intent so the
     * test can read its extras.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** An app of another package whose activity answers the filter. */
    private void install(String name, IntentFilter filter) {
        // The component name is the package plus ".Main", so each install needs a distinct name.
        ComponentName component = new ComponentName(name, name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs work posted by the button's handler before the test checks what it did.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startAsksForThePermissionsAndOnRefusalTheDialogAsksAgainOrExits() {
        MainActivity main = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both permissions are asked for in one request, storage first.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE, CAMERA}, request.requestedPermissions);
        // Storage granted and camera refused, so a single refusal is enough to bring up the
        // dialog.
        int[] refused = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name) + app.getString(R.string.permission_message) + app.getString(R.string.app_name) + ".",
                shadowOf(dialog).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button sends a new request rather than reusing the old one.
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        // A new int[2] is all zeros, and 0 is PERMISSION_GRANTED, so this answers that both were
        // granted.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        ShadowLooper.idleMainLooper();
        // With the permissions granted, the main view shows the gallery fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof app.gallery.GalleryFragment);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // After another refusal, the neutral button closes the app.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
    }

    /**
     * A device's media store as it answers an app with legacy storage (this one targets API 28):
     * the row keeps the file path the app gives. (Robolectric's own answers as to a scoped app.)
     */
    public static class LegacyMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void cameraButtonCapturesToTheAppFolderAndThePhotoGoesToTheScannerAlsoAfterARecreate() throws Exception {
        // Registered under the media store's authority, in place of Robolectric's own provider.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.cameraBtn).performClick();
        // No app yet answers the capture action, so the button shows a toast instead of starting
        // one.
        assertEquals(app.getString(R.string.no_camera_found), ShadowToast.getTextOfLatestToast());
        install("org.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        main.findViewById(R.id.cameraBtn).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output Uri is the row this provider returned for the insert, id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera app writes the photo to the file of the media row that the output Uri names.
        File photo = new File(shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_data"));
        // The photo must be planned inside ScanCaptured under the app folder.
        assertEquals(new File(ScannerApplication.appFolderPath, "ScanCaptured"), photo.getParentFile());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small real JPEG, so the file exists when the result arrives.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The app is killed and made anew while the camera app is in front: its statics start over.
        AppConstants.tempPath = "";
        main = controller.recreate().get();
        // The result answers the original capture intent, delivered to the recreated screen.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // The photo path must reach the scanner as a file Uri string, though tempPath was cleared
        // before the recreate.
        assertEquals(Uri.fromFile(photo).toString(), started(main, ScanActivity.class).getStringExtra(ScanConstants.EXTRA_IMAGE_PATH));
    }

    /**
     * Returns whatever the screen starts after the pick result, or null when it starts nothing.
     */
    private static Intent pick(MainActivity main, Intent answer) {
        main.findViewById(R.id.galleryBtn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Any image type may be picked.
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, answer);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void galleryButtonPicksAnImageForTheScannerOrSaysThePickFailed() {
        MainActivity main = start(true);
        // A result with no data starts nothing and only shows the error toast.
        assertNull(pick(main, null));
        assertEquals(app.getString(R.string.error_sel_photo), ShadowToast.getTextOfLatestToast());
        Intent scan = pick(main, new Intent().setData(Uri.parse("content://org.example.photos/image/7")));
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The picked content Uri is passed on as a string, unchanged.
        assertEquals("content://org.example.photos/image/7", scan.getStringExtra(ScanConstants.EXTRA_IMAGE_PATH));
    }

    @Test
    public void theScansResultOpensTheExportedScan() {
        MainActivity main = start(true);
        Intent scan = pick(main, new Intent().setData(Uri.parse("content://org.example.photos/image/7")));
        // The scanner returns the saved scan's path under EXTRA_RESULT_PATH.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ScanConstants.EXTRA_RESULT_PATH, "/sdcard/RapidScanner/a.jpg"));
        // The path is passed on unchanged under "exported_image", the extra
        // ExportedImageActivityTest builds its screen with.
        assertEquals("/sdcard/RapidScanner/a.jpg", started(main, ExportedImageActivity.class).getStringExtra("exported_image"));
    }

    @Test
    public void eachDrawerItemOpensItsScreenOrIntent() {
        MainActivity main = start(true);
        // Each drawer id is paired with the screen class it must start.
        Object[][] screens = {{R.id.nav_scanned, DocumentsActivity.class}, {R.id.nav_go_pro, BillerActivity.class},
                {R.id.nav_manage, SettingsActivity.class}, {R.id.nav_more_apps, MoreAppsActivity.class}, {R.id.nav_send, AboutActivity.class}};
        for (Object[] screen : screens) {
            drawer(main).performIdentifierAction((Integer) screen[0], 0);
            started(main, (Class<?>) screen[1]);
        }
        drawer(main).performIdentifierAction(R.id.nav_qrcode, 0);
        // Both code items open the same scanner screen, told apart only by the scanTypeKey string.
        assertEquals("QR code", started(main, QRBarCodeActivity.class).getStringExtra(AppConstants.scanTypeKey));
        drawer(main).performIdentifierAction(R.id.nav_barcode, 0);
        assertEquals("Bar code", started(main, QRBarCodeActivity.class).getStringExtra(AppConstants.scanTypeKey));
        drawer(main).performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.camcameradoc.scanner"));
        // Rate and update both open the app's market: page while market: links go unchecked.
        for (int item : new int[] {R.id.nav_rate_app, R.id.nav_update}) {
            drawer(main).performIdentifierAction(item, 0);
            assertEquals("market://details?id=com.camcameradoc.scanner", shadowOf(main).getNextStartedActivity().getDataString());
        }
        // Without a store app, the store's web page.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        install("org.example.browser", web);
        drawer(main).performIdentifierAction(R.id.nav_rate_app, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.camcameradoc.scanner", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDarkThemeSwitchStoresTheChoiceAndRestartsInThatTheme() {
        MainActivity main = start(true);
        ((SwitchCompat) drawer(main).findItem(R.id.nav_darktheme).getActionView()).setChecked(true);
        // The choice is stored under "dark_theme" right when the switch changes.
        assertTrue(prefs.getBoolean("dark_theme", false));
        assertTrue(main.isFinishing());
        // The screen finishes and starts a new MainActivity, which is built here from that same
        // intent.
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, started(main, MainActivity.class)).setup().get();
        assertTrue(((SwitchCompat) drawer(dark).findItem(R.id.nav_darktheme).getActionView()).isChecked());
        // The new screen starts nothing more, so the theme switch does not cause a restart loop.
        assertNull(shadowOf(dark).getNextStartedActivity());
        TypedValue primary = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The dark screen's colorPrimary resolves to the dark theme's primary colour.
        assertEquals(app.getColor(R.color.darkThemePrimaryColor), primary.data);
    }

    @Test
    public void theRateDialogShowsFromTheThirdStartAfterAnExportAndLaterPutsItOff() {
        for (int i = 0; i < 3; i++) {
            start(true);
        }
        // Three starts alone do not show the prompt while no export has been reached.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once an export is recorded, the next start, the fourth, shows the rate prompt.
        prefs.edit().putBoolean(AppConstants.exportReachKey, true).apply();
        start(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Document Scanner", shadowOf(dialog).getTitle().toString());
        // The neutral button puts the prompt off.
        press(DialogInterface.BUTTON_NEUTRAL);
        start(true);
        start(true);
        // Two more starts show no new dialog: the latest one is still the first prompt.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backTwiceExitsAfterTheRatePromptShownOnce() {
        MainActivity main = start(true);
        main.onBackPressed();
        // The first back press only shows a toast.
        assertEquals(app.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast());
        // Two seconds pass, so the next press counts as a first press again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // A second press soon after the first closes the screen.
        assertTrue(main.isFinishing());
        prefs.edit().putBoolean(AppConstants.exportReachKey, true).apply();
        main = start(true);
        main.onBackPressed();
        main.onBackPressed();
        // With an export reached, the second press shows the rate prompt instead, and closing it
        // with neutral exits.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        main = start(true);
        main.onBackPressed();
        main.onBackPressed();
        // The prompt was already shown once, so back twice now exits with no new dialog.
        assertTrue(main.isFinishing());
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnpaidUserGetsTheBannerAndTheInterstitial() {
        // Clears the static interstitial so the check below shows that this start loaded one.
        InterstitialAdManager.release();
        MainActivity main = start(true);
        ViewGroup banner = main.findViewById(R.id.adsLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertNotNull(ReflectionHelpers.getStaticField(InterstitialAdManager.class, "interstitial"));
        // A main screen started again makes a new banner: the old one leaves its container.
        assertTrue(((ViewGroup) start(true).findViewById(R.id.adsLayout)).getChildAt(0) instanceof AdView);
        // The second screen's new banner takes the AdView out of the first screen's container,
        // leaving it empty.
        assertEquals(0, banner.getChildCount());
        // A banner paused before it is attached anywhere.
        BannerAdManager.init(app);
        // Pausing a banner that was initialised but never attached must not throw.
        BannerAdManager.pause();
    }
}
