/*
 * Runs the main screen of a document scanner. It builds the toolbar, the drawer, a floating camera
 * and gallery menu and a gallery fragment. Each picture moves through a chain of activity results:
 * a camera capture or a picked image goes to ScanActivity, and the scan result opens
 * ExportedImageActivity. From Android M on, storage and camera permissions are requested under
 * code 10 before the folders, interstitial ad, cleanup task and fragment are set up. The pending
 * photo path lives in capturedPath, in the static AppConstants.tempPath and in the saved
 * "capturedPhoto" key. A selection listener registered by the fragment drives an ActionCab
 * contextual bar.
 */
package com.obmeren.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.cab.core.ActionCab;
import app.gallery.GalleryFragment;

import app.gallery.listener.ActionListener;

import com.camcameradoc.scanner.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.constants.ScanConstants;
import com.obmeren.application.ScannerApplication;
import com.obmeren.iab.BillerActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.BannerAdManager;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PreferencesUtil;

import java.io.File;

/**
 * Acts as the drawer's item listener and as the ActionCab callback, and forwards contextual-bar
 * clicks to whatever ActionListener was last registered through setSelectionCallback.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, ActionCab.Callback {

    private NavigationView navigationView;
    /**
     * These codes must stay distinct, because onActivityResult tells the three results apart by
     * them alone; the permission request uses the separate code 10.
     */
    private int pickImageRequest = 7, captureRequest = 8, scanRequest = 9;
    private LinearLayout adsLayout;
    /**
     * Holds the file path of the camera photo being taken, or empty when no capture has started;
     * it is saved and restored under "capturedPhoto" so the path outlives activity recreation.
     */
    private String capturedPath = "";
    private FloatingActionMenu floatingMenu;
    private FloatingActionButton cameraButton, galleryButton;
    private SearchView searchView;
    /**
     * Stays null while nothing is selected and holds the live bar while at least one item is
     * selected, so a non-null value means selection mode is on.
     */
    private ActionCab actionMode;
    /**
     * Receives the bar's PDF, delete, share and exit actions; when it is null those actions do
     * nothing.
     */
    private ActionListener selectionCallback;
    /**
     * A new task is created for each cleanup because an AsyncTask instance can run only once; the
     * previous one is cancelled first.
     */
    private CleanupTask cleanupTask;
    /**
     * Set on the first back press; a second press within two seconds exits.
     */
    private boolean backPressedOnce = false;

    /**
     * Opens the camera (0) or the image picker (any other value).
     */
    private void launchImageSource(int source) {
        // Source 0 is the camera path used on Android M and below, where a plain file Uri is
        // handed to the camera app.
        if (source == 0) {
            AppConstants.adsEnabled = true;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The app folder and the ScanCaptured folder must exist before the camera app writes
            // the photo into them.
            File file = new File(ScannerApplication.appFolderPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            File capturedDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
            if (!capturedDir.exists()) {
                capturedDir.mkdirs();
            }
            // The photo is named by the current time in milliseconds, so a capture started at 1234
            // ms writes ScanCaptured/1234.jpg under the app folder.
            capturedPath = ScannerApplication.appFolderPath + "/ScanCaptured/" + (System.currentTimeMillis() + ".jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturedPath)));
            // The path is also copied into the static tempPath, which onActivityResult falls back
            // on when capturedPath is empty, and which stops clearCapturedFiles from sweeping
            // while a capture is pending.
            AppConstants.tempPath = capturedPath;
            try {
                startActivityForResult(intent, captureRequest);
            } catch (Exception e) {
                // The isFinishing check keeps a toast from being shown for a window that is being
                // torn down.
                if (!isFinishing()) {
                    Toast.makeText(MainActivity.this, R.string.problem_camera, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            AppConstants.adsEnabled = false;
            // Any picker result comes back under pickImageRequest; if the picker can't be
            // launched, the screen stays as it was with no message.
            try {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, pickImageRequest);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Camera path for versions above M: instead of a file Uri, it inserts a MediaStore row whose
     * DATA column is capturedPath and passes the returned content Uri as the output.
     */
    private void launchCameraCapture() {
        AppConstants.adsEnabled = true;
        File file = new File(ScannerApplication.appFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File capturedDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
        if (!capturedDir.exists()) {
            capturedDir.mkdirs();
        }
        capturedPath = ScannerApplication.appFolderPath + "/ScanCaptured/" + (System.currentTimeMillis() + ".jpg");
        AppConstants.tempPath = capturedPath;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture; in that case
        // the method falls through to the no-camera toast and starts nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.Images.Media.DATA, capturedPath);
            Uri outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The read and write grant flags let the camera app write through the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(intent, captureRequest);
            return;
        }
        if (!isFinishing()) {
            Toast.makeText(MainActivity.this, R.string.no_camera_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes every regular file in ScanCaptured and tells the media scanner about each deletion,
     * but only when tempPath is empty, so a photo the camera is still writing is left alone.
     */
    private void clearCapturedFiles() {
        if (TextUtils.isEmpty(AppConstants.tempPath)) {
            File capturedDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
            if (capturedDir.exists() && capturedDir.isDirectory()) {
                try {
                    // If listFiles returns null, the loop throws and the catch ends the sweep
                    // quietly; subdirectories are skipped.
                    for (File capturedFile : capturedDir.listFiles()) {
                        if (capturedFile != null && !capturedFile.isDirectory()) {
                            capturedFile.delete();
                            AppConstants.notifyMediaScanner(this, capturedFile);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * create FAB icon scale and change animation.
     */
    private void createIconToggleAnimation() {
        // Builds the FAB icon swap: the icon shrinks from scale 1 to 0.2 in 50 ms, then grows back
        // from 0.2 to 1 in 150 ms.
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 1f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 1f, 0.2f);
        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 0.2f, 1f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 0.2f, 1f);
        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);
        scaleInX.setDuration(150);
        scaleInY.setDuration(150);
        // The image is replaced at the start of the grow phase, while the icon is at its smallest,
        // so the swap is hidden.
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Shows the close icon when the menu reports itself open and the add-photo icon
                // otherwise.
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened() ? R.drawable.ic_close : R.drawable.ic_add_photo);
            }
        });
        set.play(scaleOutX).with(scaleOutY);
        // The grow pair is chained after scaleOutX, so both scale phases run one after the other
        // rather than at the same time.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // With a tension of 2, the overshoot makes the growing icon pass scale 1 briefly before it
        // settles.
        set.setInterpolator(new OvershootInterpolator(2));
        floatingMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Opens the store listing for this package; also reached from the update item in the drawer.
     */
    private void rateApp() {
        String packageName = getPackageName();
        try {
            // The market: scheme needs a store app; when no activity handles it,
            // ActivityNotFoundException leads to the web listing in a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Adds a new GalleryFragment to mainView without replacing anything, so calling it twice would
     * stack two fragments; each init path calls it once.
     */
    private void showMainFragment() {
        GalleryFragment galleryFragment = new GalleryFragment();
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.mainView, galleryFragment);
            // Committing after the state has been saved throws, and the catch only logs it, so the
            // gallery stays empty in that case.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the startup work that needs storage and camera access; below M it does nothing, since
     * setupViews does that work itself there.
     */
    private void initAfterPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermisssion = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermisssion = checkSelfPermission(Manifest.permission.CAMERA);
            // Both permissions are requested together whenever either one is missing; the answer
            // arrives in onRequestPermissionsResult under code 10, which repeats the granted
            // branch below.
            if (writePermisssion != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 10);
            } else if (cameraPermisssion != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 10);
            } else {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File capturedDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
                if (!capturedDir.exists()) {
                    capturedDir.mkdirs();
                }
                // A purchase turns ads off; otherwise any interstitial already held is released
                // before a new one is loaded.
                if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
                    InterstitialAdManager.release();
                    InterstitialAdManager.loadAd(this);
                }
                // Any earlier cleanup is cancelled before a fresh task starts, because a task
                // instance cannot be executed again.
                if (cleanupTask != null) {
                    cleanupTask.cancel(true);
                }
                cleanupTask = new CleanupTask();
                cleanupTask.execute();
                showMainFragment();
                // A launch intent carrying view_flag and view_path opens ScanActivity straight on
                // that path; its result comes back under scanRequest and leads on to the export
                // screen.
                if (getIntent().getBooleanExtra("view_flag", false)) {
                    String viewPath = getIntent().getStringExtra("view_path");
                    if (viewPath == null) {
                        Toast.makeText(MainActivity.this, getString(R.string.error_while_loading), Toast.LENGTH_SHORT).show();
                    } else {
                        File documentsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/Documents");
                        if (!documentsDir.exists()) {
                            documentsDir.mkdirs();
                        }
                        AppConstants.tempName = viewPath;
                        startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanConstants.EXTRA_IMAGE_PATH, viewPath), scanRequest);
                    }
                }
            }
        }
    }

    /**
     * The shared text joins the app name, the share_content string and the package name with no
     * separators added here, so any spacing must come from the string resources.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + getString(R.string.share_content) + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Shown when a permission is denied; it can't be cancelled, so the user must either ask again
     * through Enable or close the activity through Dismiss.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder alertDialog;
        // The dialog takes the dark style when the dark_theme preference is on.
        if (PreferencesUtil.getPreferences(MainActivity.this).getBoolean("dark_theme", false)) {
            alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogDarkTheme);
        } else {
            alertDialog = new AlertDialog.Builder(this);
        }
        alertDialog.setMessage(getString(R.string.app_name) + getString(R.string.permission_message) + getString(R.string.app_name) + ".");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initAfterPermissions();
            }
        });
        alertDialog.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * selection callback.
     *
     * @param selCount
     */
    public void updateSelectionMode(int selCount) {
        // Creates the bar only on the first positive count and updates only its title on later
        // counts; for example, counts 1, 2, 0 create the bar, retitle it, then reset and close it.
        if (selCount > 0) {
            if (actionMode == null) {
                ActionCab cab = new ActionCab(this, R.id.cabMain);
                cab.setMenu(R.menu.cab_menu_main);
                cab.setBackgroundColor(R.color.grid_foreground_selected);
                cab.setCloseDrawable(R.drawable.ic_close);
                cab.start(MainActivity.this);
                actionMode = cab;
            }
            actionMode.setTitle(R.string.cab_title, selCount);
        } else {
            // A count of zero or less tears the bar down only if it is active, and clears the
            // field so the next selection builds a new bar.
            if (actionMode != null && actionMode.isActive()) {
                actionMode.reset();
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * Exposes the search view found in setupViews; it is null before setupViews runs.
     */
    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo quality comes from the image_output preference, default 50, and is set on the
        // static ScanActivity.imageQuality before the scan starts.
        if (requestCode == captureRequest) {
            if (resultCode == RESULT_OK) {
                // After recreation capturedPath may be empty, so the copy kept in tempPath is used
                // instead.
                if (TextUtils.isEmpty((capturedPath))) {
                    capturedPath = AppConstants.tempPath;
                }
                ScanActivity.imageQuality = PreferencesUtil.getPreferences(MainActivity.this).getInt("image_output", 50);
                Uri photoUri = Uri.fromFile(new File(capturedPath));
                Intent scanIntent = new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanConstants.EXTRA_IMAGE_PATH, photoUri.toString());
                startActivityForResult(scanIntent, scanRequest);
            }
            // Both temp values are cleared whether the capture succeeded or not; this re-enables
            // the ScanCaptured sweep.
            AppConstants.tempName = "";
            AppConstants.tempPath = "";
        } else if (requestCode == pickImageRequest) {
            if (resultCode == RESULT_OK) {
                try {
                    // A null result intent or Uri throws here, and the catch turns that into the
                    // photo-selection error toast.
                    Uri uri = data.getData();
                    File file = new File(ScannerApplication.appFolderPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String imageUri = uri.toString();
                    ScanActivity.imageQuality = PreferencesUtil.getPreferences(MainActivity.this).getInt("image_output", 50);
                    Intent intent = new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanConstants.EXTRA_IMAGE_PATH, imageUri);
                    startActivityForResult(intent, scanRequest);
                } catch (Exception e) {
                    if (!isFinishing()) {
                        Toast.makeText(MainActivity.this, R.string.error_sel_photo, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == scanRequest) {
            if (resultCode == RESULT_OK) {
                // The trimmed scan output path goes to ExportedImageActivity, which is started
                // without expecting a result.
                String resultPath = data.getStringExtra(ScanConstants.EXTRA_RESULT_PATH).trim();
                Intent intent = new Intent(MainActivity.this, ExportedImageActivity.class);
                intent.putExtra("exported_image", resultPath);
                startActivity(intent);
            }
        }
    }

    /**
     * An open drawer absorbs the back press. Otherwise the first press arms backPressedOnce for
     * 2000 ms and shows a hint, and a second press within that window exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                // On the second press, the rate dialog replaces exiting only once: when it has not
                // yet been shown here, has not been turned off, and the exportReach flag is set.
                // Setting firstTimeKey keeps it from showing this way again.
                if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.firstTimeKey, false)) {
                    if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.neverShowFlagKey, false)) {
                        if (PreferencesUtil.getPreferences(this).getBoolean(AppConstants.exportReachKey, false)) {
                            PreferencesUtil.getPreferences(this).edit().putBoolean(AppConstants.firstTimeKey, true).apply();
                            showRateDialog(true);
                        } else {
                            // Each exit path releases the interstitial and destroys the banner
                            // after the default back handling finishes the activity.
                            super.onBackPressed();
                            InterstitialAdManager.release();
                            BannerAdManager.destroy();
                        }
                    } else {
                        super.onBackPressed();
                        InterstitialAdManager.release();
                        BannerAdManager.destroy();
                    }
                } else {
                    super.onBackPressed();
                    InterstitialAdManager.release();
                    BannerAdManager.destroy();
                }
            } else {
                backPressedOnce = true;
                if (!isFinishing()) {
                    Toast.makeText(this, getString(R.string.press_back_exit), Toast.LENGTH_SHORT).show();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // the next back press shows the exit hint again
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The banner manager is set up only for users without the purchase flag, and the same
        // check guards pause and attach later on.
        if (!PreferencesUtil.getPreferences(MainActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
            BannerAdManager.init(MainActivity.this);
        }
        setupViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the static counters on InterstitialAdManager back to zero when this activity is
        // destroyed.
        InterstitialAdManager.loadedCount = 0;
        InterstitialAdManager.adCount = 0;
    }

    @Override
    protected void onPause() {
        // The speed-dial menu is closed with animation so that it is shut when the user returns.
        floatingMenu.close(true);
        super.onPause();
        if (!PreferencesUtil.getPreferences(MainActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
            BannerAdManager.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 10 is handled; access counts as granted only if every returned entry
        // is granted, and an empty result array leaves granted true.
        switch (requestCode) {
            case 10: {
                boolean granted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                // A denial opens the blocking permission dialog, whose Enable button asks again
                // through initAfterPermissions.
                if (granted == false) {
                    if (!isFinishing()) {
                        showPermissionDialog();
                    }
                } else {
                    // The granted branch does the same work as the granted branch of
                    // initAfterPermissions.
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File capturedDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
                    if (!capturedDir.exists()) {
                        capturedDir.mkdirs();
                    }
                    if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
                        InterstitialAdManager.release();
                        InterstitialAdManager.loadAd(this);
                    }
                    if (cleanupTask != null) {
                        cleanupTask.cancel(true);
                    }
                    cleanupTask = new CleanupTask();
                    cleanupTask.execute();
                    showMainFragment();
                    if (getIntent().getBooleanExtra("view_flag", false)) {
                        String viewPath = getIntent().getStringExtra("view_path");
                        if (viewPath == null) {
                            Toast.makeText(MainActivity.this, getString(R.string.error_while_loading), Toast.LENGTH_SHORT).show();
                        } else {
                            File documentsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/Documents");
                            if (!documentsDir.exists()) {
                                documentsDir.mkdirs();
                            }
                            AppConstants.tempName = viewPath;
                            startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanConstants.EXTRA_IMAGE_PATH, viewPath), scanRequest);
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the pending photo path before the default restore; setupViews has already read
        // the same key during onCreate.
        if (savedInstanceState.containsKey("capturedPhoto")) {
            capturedPath = savedInstanceState.getString("capturedPhoto");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PreferencesUtil.getPreferences(MainActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
            // Attaches the banner to the ad container each time the screen comes back, since
            // onPause paused it.
            BannerAdManager.attach(adsLayout);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the bar's state so that ActionCab.restoreState in setupViews can rebuild selection
        // mode after recreation; the photo path is saved only when it is non-empty.
        super.onSaveInstanceState(savedInstanceState);
        if (actionMode != null) {
            actionMode.saveState(savedInstanceState);
        }
        if (capturedPath != null && !TextUtils.isEmpty(capturedPath)) {
            savedInstanceState.putString("capturedPhoto", capturedPath);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the running cleanup when the screen is no longer visible; the next init creates
        // a new task.
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
        }
    }

    public void hideHomeTitle() {
        findViewById(R.id.homeTitleTV).setVisibility(View.GONE);
    }

    /**
     * clear selection callback
     */
    public void clearSelectionCallback() {
        // Drops the registered listener so the bar's actions have nothing to call until a new one
        // is set.
        if (selectionCallback != null) {
            selectionCallback = null;
        }
    }

    public void showHomeTitle() {
        findViewById(R.id.homeTitleTV).setVisibility(View.VISIBLE);
    }

    /**
     * Routes the bar's items to the listener: pdf_cab creates a PDF, done deletes the selection,
     * and share_cab shares it. It returns true even when no listener is set.
     */
    @Override
    public boolean onCabItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.pdf_cab) {
            if (selectionCallback != null) {
                selectionCallback.onCreatePdfRequested();
            }
        } else if (item.getItemId() == R.id.done) {
            if (selectionCallback != null) {
                selectionCallback.deleteSelected();
            }
        } else if (item.getItemId() == R.id.share_cab) {
            if (selectionCallback != null) {
                selectionCallback.shareSelected();
            }
        }
        return true;
    }

    /**
     * Wires the whole screen once per creation and then runs the permission-dependent init, either
     * directly below M or through initAfterPermissions.
     */
    private void setupViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        String appName = getString(R.string.app_name);
        SpannableString s = new SpannableString(appName);
        // The span colours the whole app name black, from index 0 to its length, for the toolbar
        // title.
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(s);
        adsLayout = findViewById(R.id.adsLayout);
        searchView = findViewById(R.id.searchView);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(MainActivity.this);
        // Purchasers get the pro drawer menu; the menu is cleared first so the inflated items
        // replace the existing ones instead of being added to them.
        if (PreferencesUtil.getPreferences(MainActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer_pro);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }
        // Rebuilds the contextual bar from a saved bundle, so selection mode can survive a
        // rotation.
        actionMode = ActionCab.restoreState(savedInstanceState, this, MainActivity.this);
        if (savedInstanceState != null && savedInstanceState.containsKey("capturedPhoto")) {
            capturedPath = savedInstanceState.getString("capturedPhoto");
        }
        /** setup speed-dial or FAB button.*/
        floatingMenu = findViewById(R.id.homeMenu);
        cameraButton = findViewById(R.id.cameraBtn);
        galleryButton = findViewById(R.id.galleryBtn);
        floatingMenu.setClosedOnTouchOutside(true);
        createIconToggleAnimation();
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Above M the camera goes through the MediaStore content Uri; M and below use the
                // file Uri path. Either way the menu closes after the tap.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    try {
                        launchCameraCapture();
                    } catch (Exception e) {
                        if (!isFinishing()) {
                            Toast.makeText(MainActivity.this, "Problem while connecting to CAMERA. Ensure that device has camera.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    launchImageSource(0);
                }
                floatingMenu.close(true);
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImageSource(1);
                floatingMenu.close(true);
            }
        });
        // Below M there are no runtime permissions, so the startup work runs here directly; this
        // copy also creates the folders and sets the scan quality before opening view_path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!PreferencesUtil.getPreferences(MainActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
                InterstitialAdManager.release();
                InterstitialAdManager.loadAd(this);
            }
            if (cleanupTask != null) {
                cleanupTask.cancel(true);
            }
            cleanupTask = new CleanupTask();
            cleanupTask.execute();
            showMainFragment();
            if (getIntent().getBooleanExtra("view_flag", false)) {
                String viewPath = getIntent().getStringExtra("view_path");
                if (viewPath == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.error_while_loading), Toast.LENGTH_SHORT).show();
                } else {
                    File file = new File(ScannerApplication.appFolderPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File capturedDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/ScanCaptured");
                    if (!capturedDir.exists()) {
                        capturedDir.mkdirs();
                    }
                    File documentsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/Documents");
                    if (!documentsDir.exists()) {
                        documentsDir.mkdirs();
                    }
                    ScanActivity.imageQuality = PreferencesUtil.getPreferences(MainActivity.this).getInt("image_output", 50);
                    startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra(ScanConstants.EXTRA_IMAGE_PATH, viewPath), scanRequest);
                }
            }
        } else {
            initAfterPermissions();
        }
        // Counts launches only up to 2: a stored 0 becomes 1, and 1 becomes 2. From the third
        // launch on the count is above 1, and the rate dialog shows whenever exportReach is set
        // and the prompt was not turned off. Pressing Later resets the count to 0.
        int totalCount = PreferencesUtil.getPreferences(MainActivity.this).getInt(AppConstants.totalOpenedKey, 0);
        //  rate
        if (totalCount > 1) {
            if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.neverShowFlagKey, false)) {
                if (PreferencesUtil.getPreferences(this).getBoolean(AppConstants.exportReachKey, false)) {
                    if (!isFinishing()) {
                        showRateDialog(false);
                    }
                }
            }
        } else {
            PreferencesUtil.getPreferences(this).edit().putInt(AppConstants.totalOpenedKey, totalCount + 1).apply();
        }
        navigationView.setCheckedItem(R.id.nav_gallery);
        if (PreferencesUtil.getPreferences(MainActivity.this).getBoolean(AppConstants.purchaseFlag, false)) {
            adsLayout.setVisibility(View.GONE);
        }
        // The drawer's dark-theme row holds a switch as its action view; it is toggled to match
        // the preference before its listener is attached, so this initial toggle doesn't restart
        // the screen.
        SwitchCompat switchCompat = (SwitchCompat) navigationView.getMenu().findItem(R.id.nav_darktheme).getActionView();
        if (PreferencesUtil.getPreferences(MainActivity.this).getBoolean("dark_theme", false)) {
            ScanConstants.darkTheme = true;
            switchCompat.toggle();
        } else {
            ScanConstants.darkTheme = false;
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change stores the choice, updates ScanConstants.darkTheme, then starts a new
                // MainActivity and finishes this one, so the screen is rebuilt with the new theme.
                PreferencesUtil.getPreferences(MainActivity.this).edit().putBoolean("dark_theme", isChecked).apply();
                ScanConstants.darkTheme = isChecked;
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Deletes temporary captured files in the background.
     */
    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The file deletions and media-scanner calls run off the main thread; nothing is
            // returned to the UI.
            clearCapturedFiles();
            return null;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The gallery item does nothing because the gallery is already the main content; it still
        // falls through to close the drawer.
        if (id == R.id.nav_gallery) {
        } else if (id == R.id.nav_scanned) {
            startActivity(new Intent(MainActivity.this, DocumentsActivity.class));
        } else if (id == R.id.nav_go_pro) {
            startActivity(new Intent(MainActivity.this, BillerActivity.class));
        } else if (id == R.id.nav_manage) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (id == R.id.nav_darktheme) {
            // The dark-theme row returns early and leaves the drawer open, so its switch handles
            // the change instead of a screen launch.
            return true;
        } else if (id == R.id.nav_qrcode) {
            // Both scan items open the same QR and barcode screen and tell it the mode through
            // scanTypeKey, using the qr_code or bar_code string.
            startActivity(new Intent(MainActivity.this, QRBarCodeActivity.class).putExtra(AppConstants.scanTypeKey, getString(R.string.qr_code)));
        } else if (id == R.id.nav_barcode) {
            startActivity(new Intent(MainActivity.this, QRBarCodeActivity.class).putExtra(AppConstants.scanTypeKey, getString(R.string.bar_code)));
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_rate_app) {
            rateApp();
        } else if (id == R.id.nav_more_apps) {
            startActivity(new Intent(MainActivity.this, MoreAppsActivity.class));
        } else if (id == R.id.nav_send) {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));
        } else if (id == R.id.nav_update) {
            rateApp();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the chosen item as selected in the drawer.
        return true;
    }

    @Override
    public boolean onCabCreated(ActionCab actionMode, Menu menu) {
        return true;
    }

    /**
     * When the bar closes, the listener is told to leave selection mode, which keeps the
     * fragment's selection in step with the bar.
     */
    @Override
    public boolean onCabFinished(ActionCab cab) {
        if (selectionCallback != null) {
            selectionCallback.exitSelectionMode();
        }
        return true;
    }

    public void setSelectionCallback(ActionListener selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    /**
     * exitApp is true when the dialog comes from a back press, so every choice finishes the
     * activity; the dialog can't be cancelled, so one of the choices must be made.
     */
    private void showRateDialog(final boolean exitApp) {
        AlertDialog.Builder rateDialog = new AlertDialog.Builder(MainActivity.this);
        rateDialog.setCancelable(false);
        View rateView = View.inflate(this, R.layout.rate_view, null);
        rateDialog.setTitle(getString(R.string.rate) + getString(R.string.app_name));
        rateDialog.setView(rateView);
        TextView textView = rateView.findViewById(R.id.rateTextView);
        textView.setText(R.string.rate_message);
        RatingBar ratingBar = rateView.findViewById(R.id.ratingBar);
        // Touching the stars acts like the five-star button; other touch events are consumed, so
        // the bar itself never changes.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching any star counts as rating: when the finger lifts, the prompt is turned
                // off for good and the store page opens.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                PreferencesUtil.getPreferences(MainActivity.this).edit().putBoolean(AppConstants.neverShowFlagKey, true).apply();
                rateApp();
                if (exitApp) {
                    finish();
                }
                return true;
            }
        });
        rateDialog.setPositiveButton(R.string.five_stars, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rating sets neverShowFlagKey for good, which blocks the prompt at startup and on
                // back press, and then opens the store listing.
                PreferencesUtil.getPreferences(MainActivity.this).edit().putBoolean(AppConstants.neverShowFlagKey, true).apply();
                rateApp();
                if (exitApp) {
                    finish();
                }
            }
        });
        rateDialog.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Later resets the launch counter to 0, so two more launches pass before the
                // startup prompt can appear again.
                PreferencesUtil.getPreferences(MainActivity.this).edit().putInt(AppConstants.totalOpenedKey, 0).apply();
                if (exitApp) {
                    finish();
                }
            }
        });
        rateDialog.show();
    }
}
