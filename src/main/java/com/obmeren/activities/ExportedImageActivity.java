/*
 * Shows an exported scan image full screen and lets the user turn it into a one-page PDF, share it
 * or delete it. onCreate configures the Universal Image Loader (UIL), then decodes the file named
 * by the "exported_image" intent extra. If that decode fails it falls back to UIL, and then to
 * Picasso and Glide. Tapping PDF builds the file with the PdfBox port in a background
 * PdfExportTask on Android 10 and up, and with the com.lowagie writer on the UI thread below that.
 * Both paths save under the app folder's Documents directory, then show the rename dialog or toast
 * and open the PDF, as a preference decides. The shared exporting flag ignores further PDF taps
 * until the running export finishes, fails or is cancelled.
 */
package com.obmeren.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.camcameradoc.scanner.R;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.scanlibrary.image.ImageUtils;
import com.obmeren.application.ScannerApplication;
import com.obmeren.gesture.GestureImageView;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.BannerAdManager;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PreferencesUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportedImageActivity extends BaseActivity
{
    /**
     * Decoded copy of the exported image, set by setupViews from the sampled decode or from the
     * UIL result. The pre-Android 10 export reuses it instead of reading the file again. It stays
     * null when the image only reaches the screen through loadImage, which never sets it.
     */
    private Bitmap bitmap;
    private GestureImageView imageView;
    /**
     * Created in setupViews, so it exists before either export path shows it.
     */
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    /**
     * True from the moment an export starts until it succeeds, fails or is cancelled.
     * onOptionsItemSelected ignores PDF taps while it is set, so at most one export runs at a
     * time.
     */
    private boolean exporting = false;
    private LinearLayout adsLayout;
    private ProgressBar progressBar;

    /**
     * Latest Android 10+ export task, kept so onPause and the next PDF tap can cancel it. onPause
     * cancels it but leaves the reference in place.
     */
    private PdfExportTask exportTask = null;
    /**
     * Builds the PDF off the UI thread. It returns the file's absolute path, or null when writing
     * fails (an unreadable image included), and onPostExecute turns null into an error toast.
     */
    private class PdfExportTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Runs on a worker thread. The name uses the current time in milliseconds, so a tap at
         * 1234 ms gives "Doc_1234.pdf", and exports in different milliseconds get different names.
         * The mkdirs result is ignored: if the folder can't be made, the save throws and the task
         * returns null. Any Exception, not only IOException, is caught, so the task always ends
         * with a path or null.
         */
        @Override
        protected String doInBackground(Void... voids)
        {
            // Save path setup
            String saveLoc = ScannerApplication.appFolderPath + "/Documents";
            File saveDir = new File(saveLoc);
            if (!saveDir.exists())
                saveDir.mkdirs();

            String fileName = "Doc_" + System.currentTimeMillis() + ".pdf";
            File pdfFile = new File(saveDir, fileName);

            try {
                writePdfFile(pdfFile);  // Actual PDF writing
                return pdfFile.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so exporting is already true when the next
         * menu tap is handled. The dialog is not shown on a screen that is closing.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            exporting = true;
            if (!isFinishing())
                progressDialog.show();
        }

        // A task cancelled when the screen pauses comes here instead: the PDF action works again.
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            exporting = false;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        /**
         * Runs on the UI thread, and only when the task was not cancelled. A null path means
         * writePdfFile threw, and only an error toast follows. On success the askRenameFlagKey
         * preference (default true) decides: when set, the rename dialog takes over toasting and
         * opening the PDF; otherwise the path is toasted and the PDF opened at once.
         */
        @Override
        protected void onPostExecute(String absolutePath)
        {
            exporting = false;
            // Dismissing is skipped while the activity is finishing.
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (absolutePath != null)
            {
                SharedPreferences prefs = PreferencesUtil.getPreferences(ExportedImageActivity.this);
                if (prefs.getBoolean(AppConstants.askRenameFlagKey, true)) {
                    // A closing screen can't host the rename dialog, so the saved path goes
                    // straight to openPdf instead.
                    if (!isFinishing()) {
                        showRenameDialog(imageView, absolutePath);
                    } else {
                        if (!isFinishing())
                            Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_saved) + absolutePath, Toast.LENGTH_SHORT).show();
                        openPdf(absolutePath);
                    }
                } else {
                    if (!isFinishing())
                        Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_saved) + absolutePath, Toast.LENGTH_SHORT).show();
                    openPdf(absolutePath);
                }
            }
            else
            {
                if (!isFinishing())
                    Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Writes the exported image into a single-page PDF
    private void writePdfFile(File pdfFile) throws IOException
    {
        // 1. Initialize PDF document and page
        PDDocument document = new PDDocument();
        // Runs on the PdfExportTask worker thread. It reads the image again from the
        // "exported_image" path, not from the bitmap field, and draws it on one page. The content
        // stream is closed before document.save, so the drawing is part of the saved page.
        PDPage page;

        // 2. Determine page size based on preference
        SharedPreferences preferences = PreferencesUtil.getPreferences(this);
        // paperSizeKey 0 (also the default) gives A4, 1 gives Letter, and any other value gives
        // Legal. createPdfFromBitmap maps the same numbers to its own page sizes.
        int pageSizePrefs = preferences.getInt(AppConstants.paperSizeKey, 0);

        if (pageSizePrefs == 0)
        {
            page = new PDPage(PDRectangle.A4);  // A4
        }
        else if (pageSizePrefs == 1)
        {
            page = new PDPage(PDRectangle.LETTER);  // Letter
        }
        else
        {
            page = new PDPage(PDRectangle.LEGAL);  // Legal
        }
        document.addPage(page);

        // 3. Initialize the page content stream
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // 4. Decode the exported image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false; // Make sure we load the bitmap
        Bitmap out = BitmapFactory.decodeFile(getIntent().getStringExtra("exported_image"), options);

        // 5. Compression and quality settings
        int compressionQuality = preferences.getInt("pdf_output", 50);
        PDImageXObject pdfImage;
        if (compressionQuality == 40)
        {
            pdfImage = JPEGFactory.createFromImage(document, out, 0.4f, 72);
        }
        else if (compressionQuality == 50)
        {
            pdfImage = JPEGFactory.createFromImage(document, out, 0.5f, 72);
        }
        else
        {
            pdfImage = JPEGFactory.createFromImage(document, out);
        }

        // 6. Scale image to fit page bounds
        ImageSize imageSize = fitToBounds(new ImageSize(out.getWidth(), out.getHeight()), new ImageSize((int) page.getMediaBox().createRetranslatedRectangle().getWidth(), (int) page.getMediaBox().createRetranslatedRectangle().getHeight()));

        // Calculate x, y offsets of the image
        int x = (int) page.getMediaBox().getWidth() - imageSize.width;
        if (x > 0)
        {
            x = x / 2;
        }
        else
        {
            x += 10;
            imageSize.width -= 20;  // small margin
        }

        // PDF coordinates start at the bottom left. For the 1000 by 2000 image, y = 841 - 841 = 0,
        // so the else branch sets y to 10 and the height to 821. For the 2000 by 1000 image, y =
        // 841 - 297 = 544 is kept and the height drops to 277, so the image spans 544 to 821
        // points from the bottom.
        int y = (int) page.getMediaBox().getHeight() - imageSize.height;
        if (y > 0)
        {
            imageSize.height -= 20;  // small margin
        }
        else
        {
            y += 10;
            imageSize.height -= 20;  // small margin
        }

        // drawImage scales the JPEG to exactly this box in points, whatever the bitmap's pixel
        // size.
        contentStream.drawImage(pdfImage, x, y, imageSize.width, imageSize.height);
        contentStream.close();

        // 7. Save document to file
        document.save(pdfFile);
        // The document is closed once the file is written, and the bitmap decoded here is then
        // recycled. The separately decoded bitmap field shown on screen is untouched.
        document.close();

        // 8. Clean up bitmap
        out.recycle();
    }

    // Image scaling helper method
    public ImageSize fitToBounds(ImageSize from, ImageSize to)
    {
        // Scales from into to, keeping the aspect ratio and never enlarging. Width is clamped
        // first. If the height still overflows, the width is worked out again from the original
        // size rather than the clamped one. Example: 1000 by 2000 into 595 by 841 first gives 595
        // by 1190, then 1000 × 841 / 2000 = 420 by 841. Integer division truncates, so a side can
        // come out one unit short. A 0 by 0 source enters neither branch, so no division by zero
        // happens for non-negative bounds.
        int width = from.width;
        int height = from.height;
        if (width > to.width)
        {
            height = to.width * height / width;
            width = to.width;
        }
        if (height > to.height)
        {
            width = from.width * to.height / from.height;
            height = to.height;
        }
        return new ImageSize(width, height);
    }

    // Helper class for image size calculation
    private class ImageSize
    {
        /**
         * Public, mutable fields: writePdfFile subtracts its margins from width and height in
         * place after fitting.
         */
        public int width;
        public int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Last display fallback, used when UIL could not show the image. Picasso is tried first,
     * scaling the image down to fit within 800 by 800 and never up. If Picasso fails, Glide loads
     * the same file sized to the screen. Either way the progress bar is hidden when loading ends.
     * The bitmap field is not set, so a PDF export on older Android loads the file again.
     */
    private void loadImage(String path) {
        int displayWidth = AppConstants.getDisplayWidth(); // Get device width
        double displayHeight = AppConstants.getDisplayHeight();// Get device height
        // Works out to about the display height. For a 1080 by 2340 screen: 1080 × (2340.0 / 1080)
        // = 2340. Dividing the double height keeps 2340/1080 from truncating to 2.
        int targetHeight = (int) (displayWidth * (displayHeight / AppConstants.getDisplayWidth()));


        RequestCreator picassoRequest = Picasso.get().load(new File(path));
        picassoRequest.centerInside();
        picassoRequest.resize(800, 800);
        picassoRequest.onlyScaleDown();
        picassoRequest.into(imageView ,new Callback(){
            @Override
            public void onSuccess() {
                imageView.requestFocus();
                ExportedImageActivity.this.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                 RequestBuilder<Drawable> newReq = Glide.with(ExportedImageActivity.this).load(new File(path));
                 newReq.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Toast.makeText(ExportedImageActivity.this, "Error occured while image loading.", Toast.LENGTH_SHORT).show();
                        ExportedImageActivity.this.progressBar.setVisibility(View.GONE);
                        // Returning false keeps Glide's own failure handling after the toast.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        ExportedImageActivity.this.progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still set the drawable into imageView; true
                        // would tell Glide the listener had handled that itself.
                        return false;
                    }
                });
                newReq.override(displayWidth, targetHeight).into(imageView);
            }
        });
    }

    /**
     * Initialises the process-wide UIL singleton. It must run before setupViews and
     * exportPdfFromPath call ImageLoader.getInstance().displayImage. Loaded images are decoded in
     * power-of-two sample steps, are not kept in the memory cache for display, and are cached on
     * disk in the app's cache directory.
     */
    private void configureImageLoader()
    {
        int deviceWidth = AppConstants.getDisplayWidth();
        int deviceHeight = AppConstants.getDisplayHeight();

        DisplayImageOptions.Builder imageOptionBuilder = new DisplayImageOptions.Builder();
        imageOptionBuilder.resetViewBeforeLoading(false);
        imageOptionBuilder.cacheInMemory(false);
        imageOptionBuilder.cacheOnDisk(true);
        imageOptionBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        imageOptionBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        imageOptionBuilder.displayer(new SimpleBitmapDisplayer());
        // Created during onCreate on the main thread, this Handler posts UIL display work to the
        // UI thread.
        imageOptionBuilder.handler(new Handler());
        DisplayImageOptions displayImageOptions = imageOptionBuilder.build();

        File defaultLocation = StorageUtils.getCacheDirectory(this);

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.memoryCacheExtraOptions(deviceWidth, deviceHeight);
        builder.diskCacheExtraOptions(deviceWidth, deviceHeight, null);
        builder.threadPoolSize(3);
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.memoryCache(new LruMemoryCache(2 * 1024 * 1024));
        builder.memoryCacheSize(2 * 1024 * 1024);
        builder.memoryCacheSizePercentage(13);
        builder.diskCache(new UnlimitedDiskCache(defaultLocation));
        builder.diskCacheSize(50 * 1024 * 1024);
        builder.diskCacheFileCount(100);
        builder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
        builder.imageDownloader(new BaseImageDownloader(this));
        builder.imageDecoder(new BaseImageDecoder(true));
        builder.defaultDisplayImageOptions(displayImageOptions);
        builder.writeDebugLogs();

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Must run after setContentView because it looks up views. It first tries a sampled decode of
     * the "exported_image" file sized to the display. If that throws or gives null, UIL displays
     * the file, and if UIL fails too, loadImage tries Picasso and then Glide. With no path at all,
     * the screen toasts and closes.
     */
    private void setupViews()
    {
        // Clears ImageUtils' static bitmap before this screen decodes its own copy.
        ImageUtils.bitmap = null;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title leaves the toolbar to the up arrow and the menu icons.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false))
        {
            progressDialog = new ProgressDialog(this, R.style.DarkProgressDialog);
        }
        else
        {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.gen_pdf));
        progressDialog.setCanceledOnTouchOutside(false);

        adsLayout = findViewById(R.id.exportedAdsLayout);
        imageView = findViewById(R.id.exportedImageView);
        progressBar = findViewById(R.id.progressBar);

        String exportedImage = getIntent().getStringExtra("exported_image");
        boolean result = false;
        try
        {
            // A null extra makes new File throw here. The catch leaves result false, and the
            // branch below then closes the screen.
            Uri uri = Uri.fromFile(new File(exportedImage));

            bitmap = ImageUtils.decodeSampled(this, ImageUtils.calculateInSampleSize(this, uri, AppConstants.getDisplayWidth(), AppConstants.getDisplayHeight(), true), uri);

            if (bitmap != null)
            {
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
                result = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached when the decode returned null or threw.
        if (!result)
        {
            if (exportedImage != null) {
                String path = Uri.fromFile(new File(exportedImage)).toString();
                ImageLoader.getInstance().displayImage(path, imageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Maps each UIL failure type to a message. The trying_load text is
                        // appended because loadImage retries with Picasso and Glide straight
                        // after.
                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = getString(R.string.io_error);
                                break;
                            case DECODING_ERROR:
                                message = getString(R.string.decode_error);
                                break;
                            case NETWORK_DENIED:
                                message = getString(R.string.download_denied);
                                break;
                            case OUT_OF_MEMORY:
                                message = getString(R.string.out_of_memory);
                                break;
                            case UNKNOWN:
                                message = getString(R.string.unknow_error);
                                break;
                        }
                        if (!isFinishing())
                            Toast.makeText(ExportedImageActivity.this, message + getString(R.string.trying_load), Toast.LENGTH_SHORT).show();
                        loadImage(exportedImage);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                        // Keeping the loaded bitmap lets the pre-Android 10 export skip reading
                        // the file again.
                        bitmap = loadedImage;
                    }
                });
            } else {
                if (!isFinishing())
                    Toast.makeText(ExportedImageActivity.this, R.string.problem_scan_loading, Toast.LENGTH_SHORT).show();
                // With no image path there is nothing to show or export, so the screen closes
                // after the toast.
                finish();
            }
        }

        SharedPreferences prefs = PreferencesUtil.getPreferences(this);
        // Set to true every time this screen is set up.
        prefs.edit().putBoolean(AppConstants.exportReachKey, true).apply();

        // The purchase flag hides the ad container on this screen. onPause and onResume check the
        // same flag before touching the banner.
        if (prefs.getBoolean(AppConstants.purchaseFlag, false))
        {
            adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the store app's listing for a PDF reader through a market: URI. If no app handles that
     * scheme, it falls back to the same listing on the web.
     */
    private void openReaderInStore()
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * Asks before deleting. On yes, the exported image file is removed, the media scanner is told
     * so galleries drop it, and the screen closes. If the file is already gone, the dialog just
     * closes and the screen stays. Any exception is swallowed.
     */
    private void confirmDelete()
    {
        AlertDialog.Builder builder;

        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false))
        {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDarkTheme);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(R.string.delete_confirm);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try
                {
                    File file = new File(getIntent().getStringExtra("exported_image"));

                    if (file.exists())
                    {
                        file.delete();
                        AppConstants.notifyMediaScanner(ExportedImageActivity.this, file);
                        finish();
                    }
                }
                catch (Exception e) {}
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * super.onBackPressed runs before the ad logic. The toolbar's up button also arrives here.
     * With no purchase and InterstitialAdManager.loadedCount below 1, a loaded interstitial is
     * shown; if none is ready, one is requested.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        SharedPreferences prefs = PreferencesUtil.getPreferences(this);

        if (!prefs.getBoolean(AppConstants.purchaseFlag, false))
        {
            if (InterstitialAdManager.loadedCount < 1)
            {
                if (!InterstitialAdManager.showIfLoaded())
                {
                    InterstitialAdManager.loadAd(this);
                }
            }
        }
    }

    /**
     * The image loader must be configured before setupViews, whose fallback calls
     * ImageLoader.getInstance().displayImage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_image_screen);
        configureImageLoader();
        setupViews();
    }

    /**
     * All three items get item id 0, with orders 9 to 11. onOptionsItemSelected therefore tells
     * them apart by title, so changing a title here cuts it off from its action. The dark theme
     * only swaps the icons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false))
        {
            // Add PDF Export Action

            MenuItem menuItem = menu.add(0, 0, 9, "PDF");
            menuItem.setIcon(R.drawable.ic_pdf_dark_mode);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Add Share Action
            menuItem = menu.add(0, 0, 10, "Share");
            menuItem.setIcon(R.drawable.ic_share_dm);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Add Delete Action
            menuItem = menu.add(0, 0, 11, "Delete");
            menuItem.setIcon(R.drawable.ic_delete_dm);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
        {
            // Add PDF Export Action

            MenuItem menuItem = menu.add(0, 0, 9, "PDF");
            menuItem.setIcon(R.drawable.ic_pdf);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Add Share Action
            menuItem = menu.add(0, 0, 10, "Share");
            menuItem.setIcon(R.drawable.ic_share_white);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Add Delete Action
            menuItem = menu.add(0, 0, 11, "Delete");
            menuItem.setIcon(R.drawable.ic_delete);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Titles are compared ignoring case against those set in onCreateOptionsMenu.
     * super.onOptionsItemSelected is called for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        } else if (item.getTitle().toString().equalsIgnoreCase("PDF")) {
            // While exporting is true a PDF tap does nothing, whichever path is running the
            // export.
            if (!exporting) {
                // Android 10+ builds the PDF in a background task
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Cancel previous task if running
                    if (exportTask != null) {
                        // Because of the exporting check, an older task here has already delivered
                        // its result or its cancellation. Cancelling it only drops the old
                        // reference.
                        exportTask.cancel(true);
                        exportTask = null;
                    }
                    exportTask = new PdfExportTask();
                    // AsyncTask.execute runs tasks one at a time on a shared serial executor.
                    exportTask.execute();
                } else {
                    // PDF export for Android 9 and below
                    exportPdfFromPath(getIntent().getStringExtra("exported_image"));
                }
            }
        } else if (item.getTitle().toString().equalsIgnoreCase("Share")){
            shareImage(getIntent().getStringExtra("exported_image"));
        } else if (item.getTitle().toString().equalsIgnoreCase("Delete")){
            // The confirmation dialog is not shown on a closing screen.
            if (!isFinishing()) {
                confirmDelete();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pause banner ad if not purchased
        if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false))
        {
            // Paired with BannerAdManager.attach in onResume; both are skipped once the purchase
            // flag is set.
            BannerAdManager.pause();
        }

        // Cancel background task when activity is paused
        if (exportTask != null) {
            // The task then ends through onCancelled instead of onPostExecute, so no rename dialog
            // or viewer opens over a paused screen. doInBackground never checks for cancellation,
            // so a PDF already being written can still be saved without being announced.
            exportTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attach banner ad if not purchased
        if (!PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
            // The banner is attached to adsLayout again on every resume.
            BannerAdManager.attach(adsLayout);
        }
    }

    /**
     * Pre-Android 10 export. If the bitmap field is already set, it goes straight to
     * createPdfFromBitmap without showing the progress dialog. Otherwise UIL decodes the file into
     * a throwaway ImageView, and the dialog appears once loading starts. Each load outcome clears
     * exporting: completion through createPdfFromBitmap, and cancellation and failure right here.
     */
    private void exportPdfFromPath(String path)
    {
        exporting = true;

        if (bitmap != null)
        {
            createPdfFromBitmap(bitmap);
        }
        else
        {
            // UIL needs a view to load into. This one is never added to the layout, so the
            // on-screen image is left as it is.
            final ImageView image = new ImageView(this);

            ImageLoader.getInstance().displayImage("file:///" + path, image, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    progressDialog.show();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    exporting = false;
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (!isFinishing())
                        Toast.makeText(ExportedImageActivity.this, R.string.pdf_gen_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // Same mapping as in setupViews, but with no retry: the message alone is
                    // toasted and the export ends.
                    String message = null;

                    switch (failReason.getType())
                    {
                        case IO_ERROR:

                            message = getString(R.string.io_error);
                            break;
                        case DECODING_ERROR:

                            message = getString(R.string.decode_error);
                            break;
                        case NETWORK_DENIED:

                            message = getString(R.string.download_denied);
                            break;
                        case OUT_OF_MEMORY:

                            message = getString(R.string.out_of_memory);
                            break;
                        case UNKNOWN:

                            message = getString(R.string.unknow_error);
                            break;
                    }

                    exporting = false;

                    if (!isFinishing())
                        Toast.makeText(ExportedImageActivity.this, message, Toast.LENGTH_SHORT).show();

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    // createPdfFromBitmap resets exporting on every path it finishes by.
                    createPdfFromBitmap(loadedImage);
                }
            });
        }
    }

    private void openPdf(String path)
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // getUriForFile throws IllegalArgumentException if no provider with this authority
                // covers the file's folder.
                Uri uri = FileProvider.getUriForFile(this, "com.camcameradoc.scanner.fileProvider",
                        new File(path));
                intent.setDataAndType(uri, "application/pdf");
            }
            else
            {
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
            }

            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            if (!isFinishing())
                Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_LONG).show();

            openReaderInStore();
        }
    }

    /**
     * Shares the exported image through a chooser, choosing between a content URI and a file URI
     * as openPdf does. The MIME type is always image/jpeg.
     */
    private void shareImage(String path)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        Uri imageUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            imageUri = FileProvider.getUriForFile(this, "com.camcameradoc.scanner.fileProvider",
                    new File(path));
        else
            imageUri = Uri.fromFile(new File(path));

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    /**
     * Runs on the UI thread and writes a one-page PDF with the com.lowagie writer. The bitmap is
     * compressed to JPEG at the pdf_output quality (default 50), centred, and scaled to fit the
     * page less 20 points of width and 80 of height. Page size follows the same 0 / 1 / other
     * mapping as writePdfFile. On success it ends like PdfExportTask.onPostExecute, with the
     * rename dialog or a toast and the viewer.
     */
    private void createPdfFromBitmap(Bitmap bitmap)
    {
        Document document = new Document();
        SharedPreferences prefs = PreferencesUtil.getPreferences(this);
        int pSize = prefs.getInt(AppConstants.paperSizeKey, 0);

        if (pSize == 0)
            document.setPageSize(PageSize.A4);
        else if (pSize == 1)
            document.setPageSize(PageSize.LETTER);
        else
            document.setPageSize(PageSize.LEGAL);

        try
        {
            String path = ScannerApplication.appFolderPath + "/" + "Documents";

            File saveDir = new File(path);
            if (!saveDir.exists())
                saveDir.mkdirs();

            String fileName = "Doc_" + System.currentTimeMillis() + ".pdf";
            File pdfFile = new File(path, fileName);

            // The writer is attached before document.open so it receives the page content.
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));

            document.open();

            int quality = prefs.getInt("pdf_output", 50);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Unlike writePdfFile, every pdf_output value takes effect here, used directly as the
            // 0 to 100 JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

            Image image = Image.getInstance(stream.toByteArray());
            image.setAlignment(Image.ALIGN_CENTER);

            // Fit box for A4, which this library sizes at 595 by 842 points: 575 by 762.
            // scaleToFit keeps the aspect ratio, so a 1000 by 2000 bitmap ends up 381 by 762.
            int heightPdf=80;
            int widthPdf=20;
            if (pSize == 0)
                image.scaleToFit(PageSize.A4.getWidth()-widthPdf, PageSize.A4.getHeight()-heightPdf);
            else if (pSize == 1)
                image.scaleToFit(PageSize.LETTER.getWidth()-widthPdf, PageSize.LETTER.getHeight()-heightPdf);
            else
                image.scaleToFit(PageSize.LEGAL.getWidth()-widthPdf, PageSize.LEGAL.getHeight()-heightPdf);

            document.add(image);

            // The media scan lets other apps find the new PDF.
            AppConstants.notifyMediaScanner(this, pdfFile);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            exporting = false;

            SharedPreferences preferences = PreferencesUtil.getPreferences(this);
            if (preferences.getBoolean(AppConstants.askRenameFlagKey, true))
            {
                if (!isFinishing())
                    showRenameDialog(imageView, pdfFile.getAbsolutePath().toString());
                else
                {
                    if (!isFinishing())
                        Toast.makeText(this, getString(R.string.pdf_saved) + pdfFile.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();

                    openPdf(pdfFile.getAbsolutePath().toString());
                }
            }
            else
            {
                if (!isFinishing())
                    Toast.makeText(this, getString(R.string.pdf_saved) + pdfFile.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();

                openPdf(pdfFile.getAbsolutePath().toString());
            }
        }
        catch (DocumentException e)
        {
            exporting = false;

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (!isFinishing())
                Toast.makeText(this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
        }
        catch (IOException e)
        {
            exporting = false;

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (!isFinishing())
                Toast.makeText(this, getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
        }
        finally
        {
            // finally runs after success and after either catch. exporting therefore ends false in
            // each of those cases, and the document is closed.
            exporting = false;
            document.close();
        }
    }

    /**
     * The dialog can't be dismissed with back or an outside tap, so it ends only through its
     * rename or cancel buttons. Cancel keeps the generated name, toasts the path and opens the
     * PDF. Rename moves the file to the typed name and opens it from there. On an empty name or a
     * clash, the dialog stays open for another try.
     */
    private void showRenameDialog(View view, String filePath)
    {

        final File file = new File(filePath);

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

        final EditText editText = dialogView.findViewById(R.id.commonInput);
        final ImageView clearIcon = dialogView.findViewById(R.id.renameCloseIcon);
        if (file.exists())
        {
            String name = file.getName();
            // Prefills the name without its extension, cut at the first dot: "Doc_123.pdf" becomes
            // "Doc_123". The cursor goes to the end.
            String newName = name.substring(0, (name.indexOf(".")));
            editText.setText(newName);
            editText.setSelection(editText.getText().length());
        }
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The listener is added after the prefill, so the icon's first state comes from
                // the layout; from then on it shows only while the field has text.
                if (TextUtils.isEmpty(s.toString()))
                {
                    clearIcon.setVisibility(View.GONE);
                }
                else
                {
                    clearIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        dialogView.findViewById(R.id.renameTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // An empty name is refused with a toast, and the dialog stays open.
                if (TextUtils.isEmpty(editText.getText().toString()))
                {
                    Toast.makeText(ExportedImageActivity.this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    try
                    {
                        File from = new File(filePath);
                        if (from.exists())
                        {
                            // The new location is always this fixed folder under the external
                            // storage root, whatever folder the PDF was generated in.
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner/Documents";

                            String name = editText.getText().toString();
                            // ".pdf" is added unless already typed: "Invoice" becomes
                            // "Invoice.pdf", and "Invoice.pdf" stays. The check is case-sensitive,
                            // so "A.PDF" becomes "A.PDF.pdf".
                            if (!name.endsWith(".pdf"))
                            {
                                name += ".pdf";
                            }

                            File to = new File(path + "/" + name);
                            // An existing PDF is never overwritten; the dialog stays open.
                            if (to.exists())
                            {
                                Toast.makeText(ExportedImageActivity.this, R.string.already_exists, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Rename the PDF
                            if (from.renameTo(to))
                            {
                                // renameTo reports failure by returning false rather than
                                // throwing. In that case the else branch runs, the file keeps its
                                // generated name, and the dialog closes without opening it.
                                AppConstants.notifyMediaScanner(ExportedImageActivity.this, to);
                                if (!isFinishing())
                                    Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_saved) + to.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
                                openPdf(to.getAbsolutePath().toString());
                            }
                            else
                            {
                                if (!isFinishing())
                                    Toast.makeText(ExportedImageActivity.this, R.string.rename_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Also reached when the source file no longer exists, which closes the
                        // dialog with no message.
                        dialog.dismiss();

                    }
                    catch (Exception e)
                    {
                        // Any exception is shown as its raw message and the dialog closes; the PDF
                        // keeps its generated name.
                        Toast.makeText(ExportedImageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            }
        });

        dialogView.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel keeps the generated name and opens the file where it was saved.
                Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_saved) + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();

                openPdf(file.getAbsolutePath().toString());

                dialog.dismiss();
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        dialog.show();
    }
}
