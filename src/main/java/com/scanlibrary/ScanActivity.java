/*
 * Loads an image from a path passed in the launching intent, shows it fitted inside a frame, and
 * overlays a polygon view whose four corners come from a native detector, or from the image bounds
 * when the detected shape is invalid. Loading tries Glide first, falls back to Universal Image
 * Loader, then to Picasso for some failure types; each success copies the bitmap into
 * scannedBitmap and, after a 300 ms delay, lays it out. Rotate buttons run RotateTask, which
 * replaces scannedBitmap and redraws it. The scan button runs ScanTask, which crops natively using
 * the polygon corners scaled to bitmap pixels, stores the crop in ScanConstants.resultBitmap and
 * opens ResultActivity, whose path result is passed back to this activity's caller. The isScanning
 * and isRotating flags stop overlapping work, and initImageLoader must run before the load starts.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.scanlibrary.constants.ScanConstants;
import com.scanlibrary.image.ImageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends Activity {

    public static int imageQuality = 80;
    /**
     * One request code is used both to start ResultActivity and to match its reply; the
     * onActivityResult parameter hides this field, hence this.requestCode there.
     */
    private int requestCode = 7;
    /**
     * Holds the raw string extra; when the extra is absent it becomes null, and initViews then
     * shows a toast and finishes.
     */
    private String imagePath = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result from the result activity is passed on to this activity's caller,
        // carrying the same path extra.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra(ScanConstants.EXTRA_RESULT_PATH, data.getStringExtra(ScanConstants.EXTRA_RESULT_PATH));
            setResult(RESULT_OK, result);
            finish();
        }
        // The superclass is called for every result, including one that was just passed on.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by RotateTask on the main thread and checked by both rotate listeners, so a second
     * rotation is not started while one is running.
     */
    private boolean isRotating = false;

    private FrameLayout sourceFrame;
    private ImageView sourceImageView;
    private PolygonView polygonView;
    private ProgressBar progressBar;
    /**
     * Working copy of the loaded image at its own pixel size. It is written by the loader
     * callbacks and RotateTask, and read by ScanTask and displayImage. It stays null until a load
     * succeeds, which the rotate listeners test for.
     */
    private Bitmap scannedBitmap;
    private ImageView scanButton;
    /**
     * Both task references are kept so onStop can cancel whichever is running.
     */
    private ScanTask scanTask;
    private RotateTask rotateTask;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come before initViews, because initViews' Glide failure path calls
        // ImageLoader.getInstance(), which needs a configuration.
        initImageLoader();
        setContentView(R.layout.scan_fragment_layout);
        initViews();
        // Runs after setContentView, since it looks up scanLayout by id.
        applyStatusBarStyle();

    }

    private boolean isScanning = false;

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) stops onPostExecute from running, so no result activity is started after the
        // activity has stopped; the tasks' onCancelled puts the screen back in working order.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        if (rotateTask != null) {
            rotateTask.cancel(true);
        }
    }

    /**
     * Redraws a bitmap after rotation. It fits the bitmap into the frame, shows it, re-runs corner
     * detection on the fitted copy, and sizes the polygon view to the shown bitmap plus padding on
     * every side. Corners set earlier by the user are therefore replaced.
     */
    private void displayImage(Bitmap selectedImage) {
        int width = this.sourceFrame.getWidth();
        int height = this.sourceFrame.getHeight();
        // A zero size means the frame has not been measured yet; the bitmap's own size is then
        // used, so resizeBitmap keeps a scale of 1.
        if (width == 0 || height == 0) {
            width = selectedImage.getWidth();
            height = selectedImage.getHeight();
        }
        Bitmap bitmap = resizeBitmap(selectedImage, width, height);
        sourceImageView.setImageBitmap(bitmap);
        // The size of the bitmap read back from the view is what the polygon view is sized to.
        Bitmap tempBitmap = (((BitmapDrawable) sourceImageView.getDrawable()).getBitmap());
        Map<Integer, PointF> pointFMap = detectCorners(bitmap);
        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);
        // For example, a padding of 16 px and an 800x600 image give an 832x632 polygon view,
        // leaving room for the corner handles at the edges.
        int padding = (int) getResources().getDimension(R.dimen.scanPadding);
        int doublePadding = padding * 2;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + doublePadding, tempBitmap.getHeight() + doublePadding);
        // The polygon view is centred over the centred image, so its points line up with the
        // image's pixels.
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    private class ScanClickListener implements View.OnClickListener {
        private ScanClickListener() {
        }

        @Override
        public void onClick(View view) {
            // isScanning is true from onPreExecute until onPostExecute or onCancelled, so repeated
            // taps only show a toast.
            if (!isScanning) {
                Map<Integer, PointF> points = polygonView.getPoints();
                // Only the count is checked here; scaleBitmap then needs the keys to be exactly 0
                // to 3.
                if (hasFourPoints(points)) {
                    scanTask = new ScanTask(points);
                    scanTask.execute();
                } else {
                    showInvalidPointsToast();
                }
            } else {
                Toast.makeText(ScanActivity.this, "Scanning in progress...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Crops on a background thread. The corners are captured when the task is created, so later
     * handle moves do not affect a running scan.
     */
    private class ScanTask extends AsyncTask<Void, Void, Bitmap> {
        private Map<Integer, PointF> corners;

        public ScanTask(Map<Integer, PointF> corners) {
            this.corners = corners;
        }

        @Override
        protected void onPreExecute() {
            // isScanning is only written in onPreExecute, onCancelled and onPostExecute, all on the
            // main thread, the same thread as the click check.
            isScanning = true;
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Converts the view-space corners to bitmap pixels and calls the native crop.
            Bitmap bitmap = scaleBitmap(scannedBitmap, this.corners);
            // The crop is fitted into the source bitmap's width and height with its aspect kept;
            // see scaleKeepingAspect for a worked case.
            ScanConstants.resultBitmap = scaleKeepingAspect(bitmap, scannedBitmap.getWidth(), scannedBitmap.getHeight());
            if (bitmap != null) {
                bitmap.recycle();
            }
            return ScanConstants.resultBitmap;
        }

        // A scan cancelled when the screen stops can be started again on return.
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isScanning = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The flag is cleared before the next screen starts, so a scan can run again on
            // return.
            isScanning = false;
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            Intent intent = new Intent(ScanActivity.this, ResultActivity.class);
            // Opens ResultActivity with no extras; the crop is handed over through the static
            // ScanConstants.resultBitmap set in doInBackground.
            startActivityForResult(intent, requestCode);
        }
    }


    /**
     * Returns the bitmap unchanged when either target side is zero or negative. Otherwise it
     * returns the largest size with the source's aspect ratio that fits inside width by height,
     * scaling up or down as needed.
     */
    private static Bitmap scaleKeepingAspect(Bitmap bitmap, int width, int height) {
        if (height <= 0 || width <= 0) {
            return bitmap;
        }

        float originalAspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        float canvasWidth = width;
        float canvasHeight = height;
        // Example: a 500x1000 crop fitted into 2000x1500 has ratio 0.5; 2000/1500 is about 1.33,
        // which is greater, so width becomes 1500 * 0.5 = 750 and the result is 750x1500.
        if (canvasWidth / canvasHeight > originalAspectRatio) {
            width = (int) (canvasHeight * originalAspectRatio);
        } else {
            height = (int) (canvasWidth / originalAspectRatio);
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private boolean hasFourPoints(Map<Integer, PointF> map) {
        return map.size() == 4;
    }

    /**
     * Always yields four corners: the native ones when PolygonView accepts their shape, or else
     * the bitmap bounds.
     */
    private Map<Integer, PointF> detectCorners(Bitmap bitmap) {
        return cropToPoints(bitmap, readNativePoints(bitmap));
    }

    private void showInvalidPointsToast() {
        Toast.makeText(this, R.string.valid_points, Toast.LENGTH_SHORT).show();
    }

    /**
     * Defers display until the frame's next global layout pass, when it has a measured size. The
     * listener removes itself first, so each call draws once. Devices below API 16 only have the
     * older removal method.
     */
    private void showImageWhenLaidOut(final Bitmap bitmap) {
        sourceFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sourceFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    sourceFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int width = sourceFrame.getWidth();
                int height = sourceFrame.getHeight();
                if (width == 0 || height == 0) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }

                Bitmap bitmapTemp = resizeBitmap(bitmap, width, height);
                sourceImageView.setImageBitmap(bitmapTemp);
                Bitmap tempBitmap = (((BitmapDrawable) sourceImageView.getDrawable()).getBitmap());
                Map<Integer, PointF> pointFMap = detectCorners(tempBitmap);
                polygonView.setPoints(pointFMap);
                polygonView.setVisibility(View.VISIBLE);
                int padding = (int) getResources().getDimension(R.dimen.scanPadding);
                int doublePadding = padding * 2;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + doublePadding, tempBitmap.getHeight() + doublePadding);
                layoutParams.gravity = Gravity.CENTER;
                polygonView.setLayoutParams(layoutParams);
            }
        });
    }


    /**
     * Scales uniformly with a CENTER fit, so the result fits inside viewWidth by viewHeight with
     * the aspect kept. createBitmap sizes its output to the mapped bounds, so the centring offset
     * has no effect. Example: 4000x3000 into 1080x1500 gives a scale of min(0.27, 0.5) = 0.27, so
     * 1080x810. A 500x400 bitmap into 1000x1000 is enlarged to 1000x800.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int viewWidth, int viewHeight) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight()), new RectF(0.0f, 0.0f, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Binds the views, starts loading the image from the intent's path, and wires the rotate and
     * back buttons. If the path extra is missing, a toast is shown and the activity finishes.
     */
    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        sourceImageView = findViewById(R.id.sourceImageView);
        scanButton = findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new ScanClickListener());
        sourceFrame = findViewById(R.id.sourceFrame);

        polygonView = findViewById(R.id.polygonView);
        imagePath = getIntent().getStringExtra(ScanConstants.EXTRA_IMAGE_PATH);
        if (imagePath != null) {
            imageUri = Uri.parse(imagePath);
            if (imageUri != null) {
                // The bitmap request loads the parsed URI into sourceImageView. The listener below
                // copies the result into scannedBitmap, or starts the fallback loaders on failure.
                RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
                builder.load(imageUri);
                builder.listener(new RequestListener<Bitmap>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // Glide failed: fall back to Universal Image Loader, then to Picasso
                        ImageLoader.getInstance().displayImage(imageUri.toString(), sourceImageView, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String uri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                                // Only these five failure types move on to Picasso; with any other
                                // type the image stays unloaded. The last case needs no break
                                // because the switch ends there.
                                boolean tryPicasso = false;
                                switch (failReason.getType()) {
                                    case DECODING_ERROR:
                                    case UNKNOWN:
                                    case IO_ERROR:
                                    case NETWORK_DENIED:
                                    case OUT_OF_MEMORY:
                                        tryPicasso = true;
                                }
                                if (tryPicasso) {
                                    Picasso.get().load(imageUri).into(sourceImageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // Picasso has set its drawable on the view, so the
                                            // bitmap is read back from it and copied at the same
                                            // size.
                                            Bitmap bitmap = (((BitmapDrawable) sourceImageView.getDrawable()).getBitmap());
                                            scannedBitmap = scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
                                            // The 300 ms delay, like the one in the other
                                            // callbacks, comes before laying the image out; the
                                            // progress bar is hidden only when scannedBitmap is
                                            // set.
                                            sourceFrame.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (scannedBitmap != null) {
                                                        showImageWhenLaidOut(scannedBitmap);
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                            }, 300);
                                        }

                                        @Override
                                        public void onError(Exception e) {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                                // Copies the bitmap so scannedBitmap is separate from the one the
                                // loader handed out.
                                scannedBitmap = scaleBitmap(loadedImage, loadedImage.getWidth(), loadedImage.getHeight());
                                sourceFrame.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (scannedBitmap != null) {
                                            showImageWhenLaidOut(scannedBitmap);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }, 300);
                            }
                        });
                        // Returning false lets Glide go on with its own failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The same-size copy keeps scannedBitmap separate from Glide's resource.
                        scannedBitmap = scaleBitmap(resource, resource.getWidth(), resource.getHeight());
                        sourceFrame.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (scannedBitmap != null) {
                                    showImageWhenLaidOut(scannedBitmap);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }, 300);
                        // Returning false lets Glide also set the resource on the target, so the
                        // view shows the raw image until the delayed runnable replaces it.
                        return false;
                    }
                });

                // into() starts the request defined by the builder above.
                builder.into(sourceImageView);
            } else {
                Toast.makeText(ScanActivity.this, R.string.problem_loading_image, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(ScanActivity.this, R.string.problem_loading_image, Toast.LENGTH_SHORT).show();
            finish();
        }


        // Rotates 90 degrees anticlockwise. All three buttons are disabled until RotateTask's
        // onPostExecute or onCancelled enables them again. Before any image has loaded, only the
        // toast is shown.
        findViewById(R.id.rotateAntiClkImageView).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (scannedBitmap != null) {
                            if (!isRotating) {
                                findViewById(R.id.rotateAntiClkImageView).setEnabled(false);
                                findViewById(R.id.rotateClkImageView).setEnabled(false);
                                findViewById(R.id.scanButton).setEnabled(false);

                                // Any earlier task is cancelled before the new one replaces the
                                // reference.
                                if (rotateTask != null) {
                                    rotateTask.cancel(true);
                                }
                                rotateTask = new RotateTask(-90);
                                rotateTask.execute();
                            }
                        } else {
                            showInvalidPointsToast();
                        }
                    }
                });

        // Same as the anticlockwise listener, but with an angle of +90.
        findViewById(R.id.rotateClkImageView).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (scannedBitmap != null) {
                            if (!isRotating) {

                                findViewById(R.id.rotateAntiClkImageView).setEnabled(false);
                                findViewById(R.id.rotateClkImageView).setEnabled(false);
                                findViewById(R.id.scanButton).setEnabled(false);

                                if (rotateTask != null) {
                                    rotateTask.cancel(true);
                                }
                                rotateTask = new RotateTask(90);
                                rotateTask.execute();

                            }
                        } else {
                            showInvalidPointsToast();
                        }
                    }
                });

        // Back goes through onBackPressed without setting a result, so the caller gets the default
        // RESULT_CANCELED.
        findViewById(R.id.backImageView).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }

    /**
     * Rotates scannedBitmap by angle degrees on a background thread, replacing the field with the
     * result. It then redraws through displayImage on the main thread, which also re-detects the
     * corners.
     */
    public class RotateTask extends AsyncTask<Void, Void, Void> {
        private int angle = 0;

        public RotateTask(int angle) {
            this.angle = angle;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            scannedBitmap = ImageUtils.rotate(scannedBitmap, angle);
            return null;
        }

        @Override
        protected void onPreExecute() {
            isRotating = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * On cancellation AsyncTask calls this instead of onPostExecute. scannedBitmap may already
         * be rotated, so the screen is brought up to date and the buttons enabled the same way.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The flag is cleared and the buttons are enabled before redrawing, so the next tap is
            // accepted.
            isRotating = false;
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.rotateAntiClkImageView).setEnabled(true);
            findViewById(R.id.rotateClkImageView).setEnabled(true);
            findViewById(R.id.scanButton).setEnabled(true);
            displayImage(scannedBitmap);
        }
    }

    /**
     * Applies a dark background and status bar only when ScanConstants.darkTheme is set; otherwise
     * the layout's own colours stay.
     */
    private void applyStatusBarStyle() {
        if (ScanConstants.darkTheme) {
            findViewById(R.id.scanLayout).setBackgroundColor(Color.parseColor("#2B2C32"));
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // This flag is needed for setStatusBarColor to take effect on API 21 and
                    // later.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(Color.parseColor("#141418"));
                }
            } catch (Exception ex) {
                // status bar styling is best-effort
            }
        }
    }

    /**
     * PolygonView assigns the native points to keys and checks their shape; for an invalid shape,
     * the bitmap's four corners are used instead.
     */
    private Map<Integer, PointF> cropToPoints(Bitmap bitmap, List<PointF> points) {
        Map<Integer, PointF> orderedPoints = polygonView.getOrderedPoints(points);
        if (!polygonView.isValidShape(orderedPoints)) {
            return defaultCorners(bitmap);
        }
        return orderedPoints;
    }


    /**
     * The corner keys follow the layout of the map: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right. For an 800x600 bitmap they are (0,0), (800,0), (0,600) and (800,600), on the
     * outer edge rather than the last pixel.
     */
    private Map<Integer, PointF> defaultCorners(Bitmap bitmap) {
        HashMap<Integer, PointF> corners = new HashMap<>();
        corners.put(0, new PointF(0.0f, 0.0f));
        corners.put(1, new PointF(bitmap.getWidth(), 0.0f));
        corners.put(2, new PointF(0.0f, bitmap.getHeight()));
        corners.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));
        return corners;
    }


    private Bitmap scaleBitmap(Bitmap bitmap, Map<Integer, PointF> map) {
        // Corners are in sourceImageView coordinates and are scaled to bitmap pixels per axis. For
        // example, a 2000 px wide bitmap in a 1000 px wide view gives a factor of 2, so x = 150
        // becomes 300. The map must hold keys 0 to 3, or the lookups below throw a
        // NullPointerException.
        float scaleX = (float) bitmap.getWidth() / this.sourceImageView.getWidth();
        float scaleY = (float) bitmap.getHeight() / this.sourceImageView.getHeight();
        float x0 = map.get(0).x * scaleX;
        float x1 = map.get(1).x * scaleX;
        float x2 = map.get(2).x * scaleX;
        float x3 = map.get(3).x * scaleX;
        float y0 = map.get(0).y * scaleY;
        float y1 = map.get(1).y * scaleY;
        float y2 = map.get(2).y * scaleY;
        float y3 = map.get(3).y * scaleY;
        // The native crop receives the four corners in key order 0 to 3, in bitmap pixels.
        return getScannedBitmap(bitmap, x0, y0, x1, y1, x2, y2, x3, y3);
    }




    /**
     * Draws the bitmap into a new ARGB_8888 bitmap of width by height, stretching each axis on its
     * own. Example: 400x300 into 200x300 gives scaleX 0.5 and scaleY 1. The bitmap is drawn at
     * (-100, 0), and scaling about (100, 150) maps x = -100 to 0 and x = 300 to 200. For odd
     * source sizes, the integer halving shifts the image by half a pixel.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        Bitmap currentBitmapResized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scaleX = (float) width / bitmap.getWidth();
        float scaleY = (float) height / bitmap.getHeight();
        float centreX = width / 2.0f;
        float centreY = height / 2.0f;
        Matrix m = new Matrix();
        // The scale is applied about the target centre, and the bitmap is drawn centred on it.
        // When width and height equal the source size the factor is 1, giving a same-size
        // ARGB_8888 copy separate from the loader's bitmap.
        m.setScale(scaleX, scaleY, centreX, centreY);
        Canvas canvas = new Canvas(currentBitmapResized);
        canvas.setMatrix(m);
        canvas.drawBitmap(bitmap, centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return currentBitmapResized;
    }


    /**
     * These sizes come from the system display metrics, not from this window, and are used to
     * bound image sizes in the loader caches.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The native array must hold at least eight values; entry i of the x half is paired with entry
     * i of the y half to give four points in the order returned.
     */
    private List<PointF> readNativePoints(Bitmap bitmap) {
        // the native result holds the four x coordinates first, then the four y coordinates
        float[] receivePoint = getPoints(bitmap);

        float Y1 = receivePoint[4];
        float Y2 = receivePoint[5];
        float Y3 = receivePoint[6];
        float Y4 = receivePoint[7];

        float X1 = receivePoint[0];
        float X2 = receivePoint[1];
        float X3 = receivePoint[2];
        float X4 = receivePoint[3];

        List<PointF> pointFS = new ArrayList<PointF>();

        pointFS.add(new PointF(X1, Y1));
        pointFS.add(new PointF(X2, Y2));
        pointFS.add(new PointF(X3, Y3));
        pointFS.add(new PointF(X4, Y4));

        return pointFS;
    }

    static {
        // Both libraries are loaded when the class is initialised, before any native method can
        // run; if either is missing, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("Scanner");
    }


    /**
     * Returns the detected corner coordinates for the given bitmap, laid out as readNativePoints
     * reads them.
     */
    public native static float[] getPoints(Bitmap bitmap);

    /**
     * Takes four corners in bitmap pixels and returns a new bitmap cropped to them.
     */
    public native static Bitmap getScannedBitmap(Bitmap bitmap, float X1, float Y1, float X2, float Y2, float X3, float Y3, float X4, float Y4);

    public native static Bitmap getMagicColorBitmap(Bitmap bitmap);
    /**
     * Set in initViews from the path extra and read by the Glide, Universal Image Loader and
     * Picasso callbacks.
     */
    private Uri imageUri;

    /**
     * Configures the global ImageLoader singleton used by the Glide fallback. The display options
     * turn off memory and disk caching, apply EXIF orientation, and decode at power-of-two
     * reductions as ARGB_8888.
     */
    private void initImageLoader() {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(false);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        optionsBuilder.displayer(new SimpleBitmapDisplayer());
        // The Handler is created on the main thread during onCreate, so loader display callbacks
        // are posted to the main thread.
        optionsBuilder.handler(new Handler());

        DisplayImageOptions defaultOptions = optionsBuilder.build();

        File externalCacheDir = StorageUtils.getCacheDirectory(this);

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        configBuilder.memoryCacheExtraOptions(screenWidth, screenHeight);

        configBuilder.diskCacheExtraOptions(screenWidth, screenHeight, null);

        configBuilder.threadPoolSize(3);
        configBuilder.tasksProcessingOrder(QueueProcessingType.FIFO);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        // This is 2 * 1024 * 1024 = 2,097,152 bytes for the LRU memory cache.
        int memoryCacheSize = 2 * 1024 * 1024;
        configBuilder.memoryCache(new LruMemoryCache(memoryCacheSize));
        configBuilder.memoryCacheSize(memoryCacheSize);
        configBuilder.memoryCacheSizePercentage(13);
        configBuilder.diskCache(new UnlimitedDiskCache(externalCacheDir));
        // The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes, with a limit of 100 files set
        // just below.
        configBuilder.diskCacheSize(1024 * 1024 * 50);
        configBuilder.diskCacheFileCount(100);
        configBuilder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
        configBuilder.imageDownloader(new BaseImageDownloader(this));
        configBuilder.imageDecoder(new BaseImageDecoder(true));
        configBuilder.defaultDisplayImageOptions(defaultOptions);
        configBuilder.writeDebugLogs();

        ImageLoaderConfiguration appConfig = configBuilder.build();
        // Applies the configuration to the singleton; it must finish before any displayImage call
        // on the loader.
        ImageLoader.getInstance().init(appConfig);
    }







}
