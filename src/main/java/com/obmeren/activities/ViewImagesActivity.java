/*
 * Shows a swipeable pager of the image files passed in the launching intent, with toolbar actions
 * to crop, share or delete the visible image, or to turn it into a one-page PDF. currentIndex
 * follows the pager and picks the file each action works on, and showPageInfo puts that file's
 * name and size in the toolbar. PDF creation takes one of two paths: from Android 10 an AsyncTask
 * draws a compressed bitmap with the PdfBox port, and below that createPdf writes the image with
 * the com.lowagie library on the main thread. Both paths then offer the rename dialog or open the
 * PDF, and generatingPdf blocks a second start while one runs.
 */
package com.obmeren.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import app.media.adapter.ImagePagerAdapter;

import com.camcameradoc.scanner.R;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.BannerAdManager;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ViewImagesActivity extends BaseActivity {
    private Toolbar toolbar;
    private ViewPager pager;
    private ImagePagerAdapter adapter;
    /**
     * Replaced in setupViews by the "images" list from the intent; every action indexes it with
     * currentIndex, so the two must stay in range together.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Starts from the intent's "current_index" and is updated by onPageSelected; the crop, PDF,
     * share and delete actions all read it.
     */
    private int currentIndex = 0;
    /**
     * Kept after onPause cancels it; the next PDF request on Android 10 and later cancels it again
     * and builds a fresh task, since an AsyncTask instance can execute only once.
     */
    private PdfTask pdfTask;
    /**
     * Set from the start of a PDF build until it ends, fails or is cancelled;
     * onOptionsItemSelected ignores the PDF action while it is true.
     */
    private boolean generatingPdf = false;

    private LinearLayout adsLayout;
    /**
     * Built in setupViews, with the dark style when the theme preference is on; only PdfTask shows
     * it, while both PDF paths dismiss it if it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Title is the file name without folder or extension and the subtitle its size, e.g.
     * "/sdcard/Scans/page_2.jpg" of 1536 bytes gives "page_2" and "1.5 KB". Any exception, such as
     * a name with no "." after the last "/", is swallowed, so the toolbar can keep the previous
     * page's text.
     */
    private void showPageInfo(int position) {
        try {
            /* Set Image Name */
            String fileName = imagePaths.get(position);
            String imageName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
            getSupportActionBar().setTitle(imageName);
            /* Set Image Size */
            File file = new File(imagePaths.get(position));
            if(file.exists()) {
                long length = file.length();
                getSupportActionBar().setSubtitle(formatFileSize(length));
            }
        } catch (Exception e) {
        }
    }
    /**
     * The default display options turn off memory and disk caching, downsample by powers of two
     * and honour EXIF orientation; the configuration sizes its caches to the display and loads on
     * three threads in FIFO order.
     */
    private void initImageLoader() {
        int width = AppConstants.getDisplayWidth();
        int height = AppConstants.getDisplayHeight();
        /* Image loader options */
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
        /* Native Memory and File Cache */
        File cacheDir = StorageUtils.getCacheDirectory(this);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(width, height)
                .diskCacheExtraOptions(width, height, null)
                .threadPoolSize(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(displayImageOptions)
                .writeDebugLogs().build();
        // ImageLoader is a process-wide singleton; onCreate calls this before setupViews builds
        // the pager adapter.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Must run after setContentView, since it looks up views in the layout. The page-change
     * listener is added after setCurrentItem, so it never hears the starting page; that is why
     * currentIndex is assigned directly and showPageInfo is called at the end.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // back button

        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false)) {
            progressDialog = new ProgressDialog(this,R.style.DarkProgressDialog);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.gen_pdf));
        progressDialog.setCanceledOnTouchOutside(false);

        pager = findViewById(R.id.mPager);
        adsLayout = findViewById(R.id.pagerAdsLayout);

        // The adapter receives this same list object, which the delete action later shrinks before
        // calling notifyDataSetChanged.
        imagePaths = getIntent().getStringArrayListExtra("images");
        adapter = new ImagePagerAdapter(ViewImagesActivity.this, imagePaths);
        pager.setAdapter(adapter);
        pager.setCurrentItem(getIntent().getIntExtra("current_index", 0));
        currentIndex = getIntent().getIntExtra("current_index", 0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex on the visible page so every toolbar action works on what the
                // user sees.
                currentIndex = position;
                showPageInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Only for users without the purchase flag: an interstitial is shown when
        // InterstitialAdManager.loadedCount is below 1 and adCount is at least 2 and no ad is
        // loading; while one is loading, adCount is reset to 0 instead.
        if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
            if (InterstitialAdManager.loadedCount < 1 && InterstitialAdManager.adCount >= 2) {
                if (!InterstitialAdManager.isAdLoading()) {
                    InterstitialAdManager.showIfLoaded();
                } else {
                    InterstitialAdManager.adCount = 0;
                }
            }
        }

        showPageInfo(currentIndex);

        // Purchased users get the banner area hidden; onPause and onResume skip the banner calls
        // for them as well.
        if (PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
            adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the store listing of a fixed PDF reader app, first through the store's market scheme
     * and, when no activity handles that, through the web listing.
     */
    private void openPdfReaderStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * On yes, only an existing file is acted on: it is deleted, its path is removed from
     * imagePaths, the pager is refreshed and the media scanner is told. An empty list closes the
     * screen. Any exception is swallowed.
     */
    private void confirmDelete() {
        AlertDialog.Builder alertDialog;
        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false)) {
            alertDialog = new AlertDialog.Builder(this,R.style.AlertDialogDarkTheme);
        } else {
            alertDialog = new AlertDialog.Builder(ViewImagesActivity.this);
        }
        alertDialog.setMessage(getString(R.string.delete_confirm));
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String path = imagePaths.get(currentIndex);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                        imagePaths.remove(currentIndex);
                        adapter.notifyDataSetChanged();
                        AppConstants.notifyMediaScanner(ViewImagesActivity.this, file);
                        if (imagePaths.size() == 0) {
                            finish();
                        } else {
                            // Reads the pager's position after the refresh, because this handler
                            // does not itself update currentIndex.
                            int newIndex = pager.getCurrentItem();
                            showPageInfo(newIndex);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        // A null listener means "no" just closes the dialog.
        alertDialog.setNegativeButton(getString(R.string.no), null);
        alertDialog.show();
    }

    /**
     * Order matters: the base class applies the theme first, the layout must be set before
     * setupViews finds its views, and the image loader is set up before the pager adapter exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_images_screen);
        initImageLoader();
        setupViews();
    }

    /**
     * Adds four always-shown actions, Crop, PDF, Share and Delete, in orders 8 to 11, with icons
     * that match the theme. Each has the item id Menu.NONE, so onOptionsItemSelected tells them
     * apart only by title; changing a title here without changing the matching check there
     * disables that action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (PreferencesUtil.getPreferences(ViewImagesActivity.this).getBoolean("dark_theme", false)) {
            MenuItem crop = menu.add(Menu.NONE,Menu.NONE,8,"Crop");
            crop.setIcon(R.drawable.ic_crop_dm);
            crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem pdf = menu.add(Menu.NONE,Menu.NONE,9,"PDF");
            pdf.setIcon(R.drawable.ic_pdf_dark_mode);
            pdf.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem shareImage = menu.add(Menu.NONE,Menu.NONE,10,"Share");
            shareImage.setIcon(R.drawable.ic_share_dm);
            shareImage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem delete = menu.add(Menu.NONE,Menu.NONE,11,"Delete");
            delete.setIcon(R.drawable.ic_delete_dm);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem crop = menu.add(Menu.NONE,Menu.NONE,8,"Crop");
            crop.setIcon(R.drawable.ic_crop_icon);
            crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem pdf = menu.add(Menu.NONE,Menu.NONE,9,"PDF");
            pdf.setIcon(R.drawable.ic_pdf);
            pdf.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem shareImage = menu.add(Menu.NONE,Menu.NONE,10,"Share");
            shareImage.setIcon(R.drawable.ic_share_white);
            shareImage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem delete = menu.add(Menu.NONE,Menu.NONE,11,"Delete");
            delete.setIcon(R.drawable.ic_delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up closes the screen; the other actions are matched by title, ignoring case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getTitle().toString().equalsIgnoreCase("Crop")){

            // Hands the current file's URI to MainActivity with "view_flag" set and
            // FLAG_ACTIVITY_CLEAR_TOP, then finishes this screen.
            startActivity(new Intent(this,MainActivity.class).putExtra("view_flag",true)
                    .putExtra("view_path",Uri.fromFile(new File(imagePaths.get(currentIndex))).toString()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else if(item.getTitle().toString().equalsIgnoreCase("PDF")){
            // Ignored while generatingPdf is set. On Android 10 and later any earlier task is
            // cancelled and a new PdfTask started; below that the PDF is built synchronously on
            // the main thread.
            if (!generatingPdf) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (pdfTask != null) {
                        pdfTask.cancel(true);
                        pdfTask = null;
                    }
                    pdfTask = new PdfTask();
                    pdfTask.execute();
                }else {
                    startPdfGeneration(imagePaths.get(currentIndex));
                }
            }
        } else if(item.getTitle().toString().equalsIgnoreCase("Share")){
            shareImage(imagePaths.get(currentIndex));
        } else if(item.getTitle().toString().equalsIgnoreCase("Delete")){
            // The dialog is only offered while the screen is not finishing.
            if(!isFinishing()) {
                confirmDelete();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling with interruption makes AsyncTask call onCancelled instead of onPostExecute, so
     * no rename dialog or viewer opens for a paused screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
            BannerAdManager.pause();
        }
        if(pdfTask != null){
            pdfTask.cancel(true);
        }
    }
    /**
     * Reattaches the banner to adsLayout each time the screen resumes, pairing with the pause in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
            BannerAdManager.attach(adsLayout);
        }
    }

    private void openPdf(String pdfPath) {
        try {
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri pdfUri = FileProvider.getUriForFile(this, "com.camcameradoc.scanner.fileProvider",
                        new File(pdfPath));
                viewIntent.setDataAndType(pdfUri, "application/pdf");
            } else {
                viewIntent.setDataAndType(Uri.fromFile(new File(pdfPath)), "application/pdf");
            }
            startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            if (!isFinishing()) {
                Toast.makeText(ViewImagesActivity.this, getString(R.string.no_app_found), Toast.LENGTH_LONG).show();
            }
            openPdfReaderStore();
        }
    }
    /**
     * Sends the file through the system chooser as image/jpeg, choosing the URI type by Android
     * version in the same way as openPdf.
     */
    private void shareImage(String path){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, "com.camcameradoc.scanner.fileProvider", new File(path)));
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }
    /**
     * Used below Android 10: the flag set here is cleared again by the finally in createPdf, so it
     * only spans this synchronous call.
     */
    private void startPdfGeneration(final String path) {
        generatingPdf = true;
        createPdf(path);
    }

    /**
     * The field is prefilled with the name up to its first ".", e.g. "Doc_123.pdf" becomes
     * "Doc_123", with the cursor at the end; the clear icon shows only while the field has text.
     */
    private void showRenameDialog(View view, final String pdfPath) {
        final Dialog dialog = new Dialog(this);
        // Window.FEATURE_NO_TITLE must be requested before setContentView. The dialog
        // is not cancelable, so it closes only through its rename or cancel action.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View renameView;
        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false)) {
            renameView = View.inflate(this, R.layout.common_popup_dark_theme, null);
        } else {
            renameView = View.inflate(this, R.layout.common_popup, null);
        }
        dialog.setContentView(renameView);

        final EditText renameEt = renameView.findViewById(R.id.commonInput);
        final ImageView closeIcon = renameView.findViewById(R.id.renameCloseIcon);

        final File file = new File(pdfPath);
        if (file.exists()) {
            String name = file.getName();
            renameEt.setText(name.substring(0, name.indexOf(".")));
            Editable editableText = renameEt.getText();
            renameEt.setSelection(editableText.length());
        }
        renameEt.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    closeIcon.setVisibility(View.GONE);
                } else {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        renameView.findViewById(R.id.renameTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name leaves the dialog open with a prompt to enter one.
                if (TextUtils.isEmpty(renameEt.getText().toString())) {
                    Toast.makeText(ViewImagesActivity.this, getString(R.string.enter_name),
                            Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        final File oldFile = new File(pdfPath);

                        if (oldFile.exists()) {
                            String path = Environment.getExternalStorageDirectory()
                                    .getAbsolutePath() + "/RapidScanner/Documents";
                            String pdfRename = renameEt.getText().toString();
                            // A name without ".pdf" gets it appended, so "report" becomes
                            // "report.pdf"; the target always lies in the RapidScanner/Documents
                            // folder of external storage.
                            if (!pdfRename.endsWith(".pdf")) {
                                pdfRename += ".pdf";
                            }
                            final File newFile = new File(path + "/" + pdfRename);
                            // An existing PDF is never overwritten; the dialog stays open.
                            if (newFile.exists()) {
                                Toast.makeText(ViewImagesActivity.this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // renameTo reports failure by returning false rather than throwing, so
                            // that case gets its own error toast. On success the media scanner
                            // learns of the new file and the file is opened.
                            if (oldFile.renameTo(newFile)) {
                                AppConstants.notifyMediaScanner(ViewImagesActivity.this, newFile);
                                if (!isFinishing()) {
                                    Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_saved)
                                            + newFile.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                                }
                                openPdf(newFile.getAbsolutePath().toString());
                            } else {
                                if (!isFinishing()) {
                                    Toast.makeText(ViewImagesActivity.this, getString(R.string.rename_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Reached after a successful or failed rename and when the old file has
                        // vanished; only the "already exists" case above returns early and keeps
                        // the dialog.
                        dialog.dismiss();
                    } catch (Exception e) {
                        if (!isFinishing()) {
                            Toast.makeText(ViewImagesActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        // Cancel keeps the generated name: the PDF is reported as saved and opened as it is.
        renameView.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ViewImagesActivity.this,
                        getString(R.string.pdf_saved)+file.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                openPdf(file.getAbsolutePath().toString());
                dialog.dismiss();
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameEt.setText("");
            }
        });
        dialog.show();
    }
    /**
     * Runs on the calling thread. The "paperSizeKey" preference picks the page: 0 (also the
     * default) for A4, 1 for Letter and any other value for Legal.
     */
    private void createPdf(String path) {
        Document document = new Document();
        int pageSize = PreferencesUtil.getPreferences(this).getInt(AppConstants.paperSizeKey, 0);
        if(pageSize == 0){
            document.setPageSize(PageSize.A4);
        } else if(pageSize == 1){
            document.setPageSize(PageSize.LETTER);
        } else {
            document.setPageSize(PageSize.LEGAL);
        }
        try {
            String FOLDER_PATH = ScannerApplication.appFolderPath + "/Documents";
            File dir = new File(FOLDER_PATH);
            if(!dir.exists()){
                dir.mkdirs();
            }
            // Files go into the Documents subfolder of the app folder, created if missing, named
            // "Doc_" plus the current time in milliseconds.
            File file = new File(FOLDER_PATH, "Doc_" + System.currentTimeMillis() + ".pdf");
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();

            Image image = Image.getInstance(path);
            image.setAlignment(Image.ALIGN_CENTER);

            // The image is fitted inside the page size less 20 points of width and 80 of height,
            // keeping its aspect ratio; on A4, 595 by 842 points, that box is 575 by 762.
            if(pageSize == 0){
                image.scaleToFit(PageSize.A4.getWidth() - 20, PageSize.A4.getHeight() - 80);
            } else if(pageSize == 1){
                image.scaleToFit(PageSize.LETTER.getWidth() - 20, PageSize.LETTER.getHeight() - 80);
            } else {
                image.scaleToFit(PageSize.LEGAL.getWidth() - 20, PageSize.LEGAL.getHeight() - 80);
            }

            document.add(image);
            generatingPdf = false;
            AppConstants.notifyMediaScanner(ViewImagesActivity.this, file);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // With the ask-rename preference on (its default) the rename dialog is shown; when the
            // screen is already finishing, or the preference is off, the PDF is opened directly
            // instead.
            if(PreferencesUtil.getPreferences(this).getBoolean(AppConstants.askRenameFlagKey, true)){
                if (!isFinishing()) {
                    showRenameDialog(pager, file.getAbsolutePath().toString());
                } else {
                    if (!isFinishing()) {
                        Toast.makeText(ViewImagesActivity.this,getString(R.string.pdf_saved)
                                + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                    }
                    openPdf(file.getAbsolutePath().toString());
                }
            }else {
                if (!isFinishing()) {
                    Toast.makeText(ViewImagesActivity.this,getString(R.string.pdf_saved)
                            + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                }
                openPdf(file.getAbsolutePath().toString());
            }

        } catch (DocumentException e) {
            // Both caught failure types reset the flag, drop the dialog and show the same error
            // toast; other exceptions are not caught here.
            generatingPdf = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isFinishing()) {
                Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            generatingPdf = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isFinishing()) {
                Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
            }
        } finally {
            // The finally block runs on every path out of the try, so the flag is cleared and the
            // document closed whether or not the page was written.
            generatingPdf = false;
            document.close();
        }
    }
    /**
     * Picks the 1024-based unit from the base-1024 logarithm of size and shows at most one
     * decimal: 1536 gives digitGroups 1 and "1.5 KB", while 500 gives 0 and "500 B". Zero or
     * negative sizes return "0" with no unit.
     */
    public String formatFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Used from Android 10. onPreExecute and onPostExecute run on the main thread and show or
     * dismiss the dialog, while doInBackground writes the file. A null result means the page could
     * not be written (an unreadable image included) and shows the error toast.
     */
    private class PdfTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            generatingPdf = true;
            if (!isFinishing()) {
                progressDialog.show();
            }
        }
        /**
         * Names the file in the same way as createPdf. Any exception from writeBitmapPage, not
         * only IOException, is caught here and turned into a null result.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String FOLDER_PATH = ScannerApplication.appFolderPath + "/Documents";
            File dir = new File(FOLDER_PATH);
            if(!dir.exists()){
                dir.mkdirs();
            }
            File pdfFile = new File(FOLDER_PATH, "Doc_" + System.currentTimeMillis() + ".pdf");
            try {
                writeBitmapPage(pdfFile);
            } catch (Exception e) {
                return null;
            }
            return pdfFile.getAbsolutePath();
        }

        // A task cancelled when the screen pauses comes here instead: the PDF action works again.
        @Override
        protected void onCancelled() {
            super.onCancelled();
            generatingPdf = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Clears the flag and dismisses the dialog first, then for a written file follows the same
         * rename-or-open choice as createPdf.
         */
        @Override
        protected void onPostExecute(String pdfPath) {
            generatingPdf = false;
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (pdfPath != null) {
                if(PreferencesUtil.getPreferences(ViewImagesActivity.this).getBoolean(AppConstants.askRenameFlagKey, true)){
                    if (!isFinishing()) {
                        showRenameDialog(pager, pdfPath);
                    } else {
                        if (!isFinishing()) {
                            Toast.makeText(ViewImagesActivity.this,
                                    getString(R.string.pdf_saved) + pdfPath, Toast.LENGTH_SHORT).show();
                        }
                        openPdf(pdfPath);
                    }
                }else {
                    if (!isFinishing()) {
                        Toast.makeText(ViewImagesActivity.this,
                                getString(R.string.pdf_saved) + pdfPath, Toast.LENGTH_SHORT).show();
                    }
                    openPdf(pdfPath);
                }
            } else {
                if (!isFinishing()) {
                    Toast.makeText(ViewImagesActivity.this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Draws the image at currentIndex onto a single PdfBox page sized by the same "paperSizeKey"
     * rule as createPdf, re-encoded as JPEG at 72 dpi, and saves the page to pdfFile.
     */
    private void writeBitmapPage(File pdfFile) throws IOException {
        int align = 10;
        PDDocument doc = new PDDocument();

        int pageSize = PreferencesUtil.getPreferences(ViewImagesActivity.this).getInt(AppConstants.paperSizeKey, 0);
        PDPage page;
        if(pageSize == 0){
            page = new PDPage(PDRectangle.A4);
        } else if(pageSize == 1){
            page = new PDPage(PDRectangle.LETTER);
        } else {
            page = new PDPage(PDRectangle.LEGAL);
        }
        doc.addPage(page);
        PDPageContentStream contentStream = new PDPageContentStream(doc,page);
        //get bitmap from index
        BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
        // With inJustDecodeBounds false, decodeFile returns the full-size bitmap rather than only
        // its dimensions.
        bitmapoptions.inJustDecodeBounds = false;
        //get bitmap
        Bitmap input = BitmapFactory.decodeFile(imagePaths.get(currentIndex), bitmapoptions);
        // "pdf_output" defaults to 50. Only 40 and 50 take createFromImage with a quality, 0.4f or
        // 0.5f, and any other value takes it without one.
        int compressionPercent = PreferencesUtil.getPreferences(this).getInt("pdf_output", 50);
        PDImageXObject img;
        if (compressionPercent == 40) {
            img = JPEGFactory.createFromImage(doc, input, 0.4f, 72);
        } else if (compressionPercent == 50) {
            img = JPEGFactory.createFromImage(doc, input, 0.5f, 72);
        } else {
            img = JPEGFactory.createFromImage(doc, input);
        }

        //scale image to fit inside the page
        Size sizeOfImage = new Size(input.getWidth(),input.getHeight());
        // Pixel size is fitted to the page size in points, and PDF coordinates start at the
        // bottom-left. For a 2000 by 3000 image on A4 (595 by 841 after the int casts) the fit is
        // 560 by 841, the left offset is (595 - 560) / 2 = 17, and with no height to spare the
        // bottom offset becomes 10 and the height 821.
        Size sizeOfPage = new Size((int)page.getMediaBox().createRetranslatedRectangle().getWidth(),(int)page.getMediaBox().createRetranslatedRectangle().getHeight());
        Size scaledSize = scaleToFit(sizeOfImage, sizeOfPage);
        int leftAlign = 0, topAlign = 0;
        int pageWidth = (int) page.getMediaBox().getWidth();
        int pageHeight = (int) page.getMediaBox().getHeight();
        // Spare width centres the image; a full-width image instead moves 10 points in from the
        // left and loses 20 points of width.
        if(pageWidth - scaledSize.width > 0){
            leftAlign = (pageWidth - scaledSize.width)/2;
        } else {
            leftAlign = pageWidth - scaledSize.width + align;
            scaledSize.width -= align * 2;
        }
        // With height to spare, the image's bottom sits at pageHeight minus its height; taking 20
        // points off that height then leaves a 20-point gap above it. With no height to spare, it
        // sits 10 points up and is 20 points shorter.
        if(pageHeight - scaledSize.height > 0){
            topAlign = pageHeight - scaledSize.height;
            scaledSize.height -= align * 2;
        } else {
            topAlign = pageHeight - scaledSize.height + align;
            scaledSize.height -= align * 2;
        }
        contentStream.drawImage(img, leftAlign, topAlign, scaledSize.width, scaledSize.height);

        /*********close streams*****/
        contentStream.close();
        // contentStream is closed before doc.save(pdfFile) and doc.close(). input was passed in to
        // build img, so it is recycled only after these calls.
        doc.save(pdfFile);
        doc.close();
        input.recycle();
    }

    /**
     * Only ever shrinks, keeping the aspect ratio with integer division: width is capped to the
     * page first, then height. For example, 2000 by 3000 into 595 by 842 gives 595 by 892, then
     * 561 by 842. An image that already fits comes back at its own size.
     */
    public Size scaleToFit(Size sizeOfImage, Size sizeOfPage)
    {
        int oWidth = sizeOfImage.width;
        int oHeigth = sizeOfImage.height;
        int dWidth = sizeOfPage.width;
        int dHeigth = sizeOfPage.height;

        int fWidth = oWidth;
        int fHeight = oHeigth;

        if(oWidth > dWidth)
        {
            fWidth = dWidth;
            fHeight = (fWidth * oHeigth) / oWidth;
        }

        if(fHeight > dHeigth)
        {
            fHeight = dHeigth;
            fWidth = (fHeight * oWidth) / oHeigth;
        }

        return new Size(fWidth, fHeight);
    }

    /**
     * A mutable pair of ints; writeBitmapPage adjusts the instance returned by scaleToFit in
     * place.
     */
    private class Size{

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width,height;
    }
}
