/*
 * Shows a scanned page bitmap taken from the static ScanConstants.resultBitmap. The user can apply
 * one of several image filters, invert the image, rotate it 90 degrees either way, and save it as
 * a JPEG. Filters run in FilterTask and rotations in RotateTask; both are AsyncTasks that write
 * the shared fields originalBitmap and currentBitmap on a background thread, and the UI thread
 * then shows the result. The isProcessing flag is set in each task's onPreExecute and cleared when
 * the task ends; while it is set, the option and rotate handlers ignore taps. Every filter and the
 * negative option start from originalBitmap, so results replace each other rather than stack,
 * while a rotation turns both fields so the chosen result keeps the base image's orientation. When
 * the entry animation ends, the enhance option is clicked in code; saving writes currentBitmap, or
 * originalBitmap if no result exists, returns the file path to the caller and finishes.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.FilterHelper;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.scanlibrary.constants.ScanConstants;
import com.scanlibrary.image.ImageUtils;

/**
 * The base image is read once from ScanConstants.resultBitmap in initViews. If that field is null,
 * every filter reports failure with a toast, the negative option shows its error toast, and saving
 * fails inside the try block.
 */
public class ResultActivity extends Activity {

    /**
     * The save control. A tap disables it, and so does each rotate tap; it is enabled again after
     * a failed save or when a rotation ends. A successful save finishes the activity instead.
     */
    private ImageView doneButton;
    private ImageView scannedImageView;
    private ImageView originalImageView;
    private ImageView grayImageView;
    private ImageView bwImageView;
    private ImageView bwPlusImageView;
    private ImageView magicColorImageView;
    private ImageView photoImageView;
    private ImageView magicSecondColorImageView;
    private ImageView negativeImageView;
    private ImageView sharpImageView;
    private ImageView enhanceImageView;
    private ImageView rotateAntiClockImageView;
    private ImageView rotateClockImageView;
    /**
     * The base image that every filter and the negative option read. It is set once from
     * getSourceBitmap, and afterwards only RotateTask replaces it, with the value returned by
     * ImageUtils.rotate.
     */
    private Bitmap originalBitmap;
    private TextView originalTextView;
    private TextView magicColorTextView;
    private TextView magicSecColorTextView;
    private TextView sharpTextView;
    private TextView enhanceTextView;
    private TextView grayTextView;
    private TextView bwTextView;
    private TextView bwPlusTextView;
    private TextView photoTextView;
    private TextView negativeTextView;
    private LinearLayout magicColorLayout;
    private LinearLayout magicSecondColorLayout;
    private LinearLayout originalLayout;
    private LinearLayout grayLayout;
    private LinearLayout bwPlusLayout;
    private LinearLayout sharpenLayout;
    private LinearLayout bwLayout;
    private LinearLayout photoLayout;
    private LinearLayout enhanceLayout;
    private LinearLayout layerLayout;
    /**
     * The most recent FilterTask. Each filter click cancels it before creating a new one, and
     * onStop cancels it too.
     */
    private FilterTask magicTask;
    /**
     * The most recent RotateTask. Each rotate click cancels the previous one before starting a new
     * one, and onStop cancels it too.
     */
    private RotateTask rotateTask;
    private ImageView typeOneImageView;
    private ImageView typeTwoImageView;
    private ImageView typeThreeImageView;
    private ImageView typeFourImageView;
    private ImageView typeFiveImageView;
    private ProgressBar scanProgress;
    /**
     * Holds the result of the last option chosen: a filter output, the inverted image, or
     * originalBitmap itself after the original option. It stays null until one of these runs;
     * readers such as RotateTask, the gray handler and the save path then fall back to
     * originalBitmap.
     */
    private Bitmap currentBitmap;
    /**
     * True from a task's onPreExecute until its onPostExecute or cancel callback ends. Every
     * option handler and both rotate buttons return without acting while it is set. The save
     * button does not check it.
     */
    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews, because findViewById finds nothing until
        // then. applyThemeColors runs last because it uses the image and text fields that
        // initViews assigns.
        setContentView(R.layout.result_layout);
        initViews();
        applyThemeColors();
    }

    @Override
    protected void onStop() {
        // Nothing restarts a task cancelled here. On return the screen keeps whatever bitmap it
        // showed last, and the option highlight may not match it.
        super.onStop();
        // cancel(true) may interrupt a running background thread. Its result then goes to
        // onCancelled, which puts the controls back in working order.
        if (magicTask != null) {
            magicTask.cancel(true);
        }
        if (rotateTask != null) {
            rotateTask.cancel(true);
        }
    }

    /**
     * Binds the views, attaches every click listener, shows the source bitmap and starts the two
     * entry animations. Order matters here: scannedImageView must be bound before the zoom and
     * showBitmap use it, and layerLayout and enhanceLayout must be bound before the slide
     * animation whose end clicks enhanceLayout.
     */
    private void initViews() {
        originalImageView = findViewById(R.id.original);
        magicColorImageView = findViewById(R.id.magicColor);
        grayImageView = findViewById(R.id.grayMode);
        bwImageView = findViewById(R.id.BWMode);
        negativeImageView = findViewById(R.id.nwMode);
        negativeTextView = findViewById(R.id.negativeTextView);
        originalTextView = findViewById(R.id.originalTextView);
        magicColorTextView = findViewById(R.id.magicColorTextView);
        grayTextView = findViewById(R.id.grayTextView);
        sharpenLayout = findViewById(R.id.sharpenLayout);
        sharpTextView = findViewById(R.id.sharpTextView);
        sharpImageView = findViewById(R.id.sharpImageView);
        magicSecondColorImageView = findViewById(R.id.magicSecondColor);
        bwPlusImageView = findViewById(R.id.bWPlusMode);
        bwTextView = findViewById(R.id.bwTextView);
        layerLayout = findViewById(R.id.layerLayout);
        scannedImageView = findViewById(R.id.scannedImage);
        originalLayout = findViewById(R.id.originalLayout);
        originalLayout.setOnClickListener(new OriginalClickListener());
        magicColorLayout = findViewById(R.id.magicColorLayout);
        magicColorLayout.setOnClickListener(new MagicColorClickListener());
        grayLayout = findViewById(R.id.grayLayout);
        grayLayout.setOnClickListener(new GrayClickListener());
        bwLayout = findViewById(R.id.bwLayout);
        photoLayout = findViewById(R.id.photoLayout);
        enhanceLayout = findViewById(R.id.enhanceLayout);
        rotateAntiClockImageView = findViewById(R.id.rotateAntiClockImageView);
        rotateClockImageView = findViewById(R.id.rotateClockImageView);
        bwPlusTextView = findViewById(R.id.bwPlusTextView);
        magicSecColorTextView = findViewById(R.id.magicSecColorTextView);
        magicSecondColorLayout = findViewById(R.id.magicSecColorLayout);
        bwPlusLayout = findViewById(R.id.bwPlusLayout);
        enhanceTextView = findViewById(R.id.enhanceTextView);
        enhanceImageView = findViewById(R.id.enhanceImageView);
        scanProgress = findViewById(R.id.progressScan);
        photoImageView = findViewById(R.id.photoImageView);
        photoTextView = findViewById(R.id.photoTextView);
        typeOneImageView = findViewById(R.id.typeOneImageView);
        typeTwoImageView = findViewById(R.id.typeTwoImageView);
        typeThreeImageView = findViewById(R.id.typeThreeImageView);
        typeFourImageView = findViewById(R.id.typeFourImageView);
        typeFiveImageView = findViewById(R.id.typeFiveImageView);
        bwLayout.setOnClickListener(new BwClickListener());

        // Scales the scanned image from 0 to full size in both axes. The pivot is the view's own
        // center, given as 0.5 of its width and height, so the image grows outward from the
        // middle.
        ScaleAnimation zoomAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomAnimation.setDuration(700);
        // setFillAfter keeps the final full-size state once the 700 ms animation stops. Without it
        // the view would snap back to its pre-animation transform.
        zoomAnimation.setFillAfter(true);
        scannedImageView.startAnimation(zoomAnimation);

        // The source is read once and becomes both the shown image and originalBitmap.
        // currentBitmap stays null, so a save before any option is chosen writes this bitmap.
        Bitmap bitmap = getSourceBitmap();
        showBitmap(bitmap);
        originalBitmap = bitmap;

        doneButton = findViewById(R.id.doneButton);

        // The overlay slides down by AppConstants.getDisplayHeight() pixels and is then set to
        // GONE, so it no longer takes up layout space or catches taps.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, AppConstants.getDisplayHeight());
        // The 700 ms start offset equals the zoom duration, so the slide begins as the zoom ends.
        // With the 1000 ms duration, the overlay is gone about 1.7 seconds after initViews starts
        // the animations.
        animation.setStartOffset(700);
        animation.setDuration(1000);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                layerLayout.setVisibility(View.GONE);
                // performClick runs the enhance listener as if it were tapped, so filter 9 is
                // applied automatically. If a rotation started during the animation is still
                // running, isProcessing makes the listener ignore the click, and no filter is
                // applied.
                enhanceLayout.performClick();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        layerLayout.startAnimation(animation);
        doneButton.setOnClickListener(new SaveClickListener());

        rotateAntiClockImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rotation is refused while any task runs. Otherwise both rotate buttons and the
                // save button are disabled until RotateTask's onPostExecute enables them again,
                // and that also runs on cancel.
                if (!isProcessing) {
                    findViewById(R.id.rotateAntiClockImageView).setEnabled(false);
                    findViewById(R.id.rotateClockImageView).setEnabled(false);
                    findViewById(R.id.doneButton).setEnabled(false);

                    // Cancelling a task that has already finished has no effect in AsyncTask.
                    // Because isProcessing blocks clicks while a rotation runs, that is the usual
                    // case here.
                    if (rotateTask != null) {
                        rotateTask.cancel(true);
                    }

                    // Passes -90 to ImageUtils.rotate through the task. The same angle is applied
                    // to originalBitmap and, if one exists, to currentBitmap.
                    rotateTask = new RotateTask(-90);
                    rotateTask.execute();
                }
            }
        });

        rotateClockImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProcessing) {
                    findViewById(R.id.rotateAntiClockImageView).setEnabled(false);
                    findViewById(R.id.rotateClockImageView).setEnabled(false);
                    findViewById(R.id.doneButton).setEnabled(false);

                    if (rotateTask != null) {
                        rotateTask.cancel(true);
                    }

                    // Same steps as the other rotate button, but with an angle of +90. Two taps
                    // here followed by two on the other button bring both bitmaps back to their
                    // starting orientation, because the angles add to zero.
                    rotateTask = new RotateTask(90);
                    rotateTask.execute();
                }
            }
        });

        findViewById(R.id.resultBackImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This behaves like the system back key. The activity finishes without calling
                // setResult, so the caller receives the default cancelled result and no file path.
                onBackPressed();
            }
        });

        findViewById(R.id.negativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the other options, it waits while a task changes the bitmaps.
                if (isProcessing) return;
                try {
                    // The negative view always inverts the base image, not the current filtered
                    // one. It runs on the UI thread without a task.
                    currentBitmap = invertBitmap(originalBitmap);
                    scannedImageView.setImageBitmap(currentBitmap);
                    // The options reset below get their light-theme idle icons and black text,
                    // whatever ScanConstants.darkTheme is set to.
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    negativeImageView.setImageResource(R.drawable.ic_negative_blue);
                    // Color.parseColor turns the #AARRGGBB string into the int that setTextColor
                    // takes. Every handler parses the same highlight string for the option it
                    // selects.
                    int colorBlue = Color.parseColor("#FF007AE4");
                    negativeTextView.setTextColor(colorBlue);
                } catch (Exception e) {
                    // This catches any exception from the inversion, for example a null
                    // originalBitmap making copy fail. The toast is shown, and both currentBitmap
                    // and the view stay as they were, because the assignment never ran.
                    Toast.makeText(ResultActivity.this, R.string.some_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });

        magicSecondColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts filter 3, which is magicColor with preset KINAKAR_MADYA, and highlights
                // this option at once, before the result arrives. The other options switch to the
                // idle look for the current theme.
                if (!isProcessing) {
                    if (magicTask != null) {
                        magicTask.cancel(true);
                    }

                    // execute returns once onPreExecute has run, so the busy flag and progress bar
                    // are already set by the time the highlight code below runs.
                    magicTask = new FilterTask(3);
                    magicTask.execute();
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto_blue);
                    int colorBlue = Color.parseColor("#FF007AE4");
                    magicSecColorTextView.setTextColor(colorBlue);

                    // In the dark theme, the idle icons are the _white variants, or _dark for the
                    // two black and white options, with #E5E5E5 text. In the light theme, they are
                    // the plain icons with black text.
                    if (ScanConstants.darkTheme) {
                        originalImageView.setImageResource(R.drawable.ic_original_white);
                        String colorWhite = "#E5E5E5";
                        originalTextView.setTextColor(Color.parseColor(colorWhite));
                        enhanceImageView.setImageResource(R.drawable.ic_en_white);
                        enhanceTextView.setTextColor(Color.parseColor(colorWhite));
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                        magicColorTextView.setTextColor(Color.parseColor(colorWhite));
                        bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwTextView.setTextColor(Color.parseColor(colorWhite));
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwPlusTextView.setTextColor(Color.parseColor(colorWhite));
                        photoImageView.setImageResource(R.drawable.ic_photo_white);
                        photoTextView.setTextColor(Color.parseColor(colorWhite));
                        sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                        sharpTextView.setTextColor(Color.parseColor(colorWhite));
                        grayImageView.setImageResource(R.drawable.ic_gray_white);
                        grayTextView.setTextColor(Color.parseColor(colorWhite));
                    } else {
                        originalImageView.setImageResource(R.drawable.ic_original);
                        originalTextView.setTextColor(Color.BLACK);
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                        magicColorTextView.setTextColor(Color.BLACK);
                        grayImageView.setImageResource(R.drawable.ic_gray);
                        grayTextView.setTextColor(Color.BLACK);
                        bwImageView.setImageResource(R.drawable.ic_black_white);
                        bwTextView.setTextColor(Color.BLACK);
                        negativeImageView.setImageResource(R.drawable.ic_negative_org);
                        negativeTextView.setTextColor(Color.BLACK);
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                        bwPlusTextView.setTextColor(Color.BLACK);
                        enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                        enhanceTextView.setTextColor(Color.BLACK);
                        photoImageView.setImageResource(R.drawable.ic_photo);
                        photoTextView.setTextColor(Color.BLACK);
                        sharpImageView.setImageResource(R.drawable.ic_sharp);
                        sharpTextView.setTextColor(Color.BLACK);
                    }
                }
            }
        });

        enhanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enhance maps to filter 9, the OpenCV path in applyOpenCvFilter. The overlay
                // animation also selects this option, so its result is the first one shown.
                if (!isProcessing) {
                    if (magicTask != null) {
                        magicTask.cancel(true);
                    }

                    magicTask = new FilterTask(9);
                    magicTask.execute();
                    enhanceImageView.setImageResource(R.drawable.ic_en_activated);
                    int colorBlue = Color.parseColor("#FF007AE4");
                    enhanceTextView.setTextColor(colorBlue);

                    if (ScanConstants.darkTheme) {
                        originalImageView.setImageResource(R.drawable.ic_original_white);
                        String colorWhite = "#E5E5E5";
                        originalTextView.setTextColor(Color.parseColor(colorWhite));
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                        magicColorTextView.setTextColor(Color.parseColor(colorWhite));
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                        magicSecColorTextView.setTextColor(Color.parseColor(colorWhite));
                        bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwTextView.setTextColor(Color.parseColor(colorWhite));
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwPlusTextView.setTextColor(Color.parseColor(colorWhite));
                        photoImageView.setImageResource(R.drawable.ic_photo_white);
                        photoTextView.setTextColor(Color.parseColor(colorWhite));
                        sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                        sharpTextView.setTextColor(Color.parseColor(colorWhite));
                        grayImageView.setImageResource(R.drawable.ic_gray_white);
                        grayTextView.setTextColor(Color.parseColor(colorWhite));
                    } else {
                        originalImageView.setImageResource(R.drawable.ic_original);
                        originalTextView.setTextColor(Color.BLACK);
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                        magicColorTextView.setTextColor(Color.BLACK);
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                        magicSecColorTextView.setTextColor(Color.BLACK);
                        grayImageView.setImageResource(R.drawable.ic_gray);
                        grayTextView.setTextColor(Color.BLACK);
                        bwImageView.setImageResource(R.drawable.ic_black_white);
                        bwTextView.setTextColor(Color.BLACK);
                        negativeImageView.setImageResource(R.drawable.ic_negative_org);
                        negativeTextView.setTextColor(Color.BLACK);
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                        bwPlusTextView.setTextColor(Color.BLACK);
                        photoImageView.setImageResource(R.drawable.ic_photo);
                        photoTextView.setTextColor(Color.BLACK);
                        sharpImageView.setImageResource(R.drawable.ic_sharp);
                        sharpTextView.setTextColor(Color.BLACK);
                    }
                }
            }
        });

        bwPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProcessing) {
                    if (magicTask != null) {
                        magicTask.cancel(true);
                    }

                    // Filter 5 uses FilterHelper.blackAndWhite with preset KINAKAR_MADYA. Filter 4
                    // uses the same call with KINAKARO_PHELE.
                    magicTask = new FilterTask(5);
                    magicTask.execute();
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white_blue);
                    int colorBlue = Color.parseColor("#FF007AE4");
                    bwPlusTextView.setTextColor(colorBlue);

                    if (ScanConstants.darkTheme) {
                        originalImageView.setImageResource(R.drawable.ic_original_white);
                        String colorWhite = "#E5E5E5";
                        originalTextView.setTextColor(Color.parseColor(colorWhite));
                        enhanceImageView.setImageResource(R.drawable.ic_en_white);
                        enhanceTextView.setTextColor(Color.parseColor(colorWhite));
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                        magicColorTextView.setTextColor(Color.parseColor(colorWhite));
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                        magicSecColorTextView.setTextColor(Color.parseColor(colorWhite));
                        bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwTextView.setTextColor(Color.parseColor(colorWhite));
                        photoImageView.setImageResource(R.drawable.ic_photo_white);
                        photoTextView.setTextColor(Color.parseColor(colorWhite));
                        sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                        sharpTextView.setTextColor(Color.parseColor(colorWhite));
                        grayImageView.setImageResource(R.drawable.ic_gray_white);
                        grayTextView.setTextColor(Color.parseColor(colorWhite));
                    } else {
                        originalImageView.setImageResource(R.drawable.ic_original);
                        originalTextView.setTextColor(Color.BLACK);
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                        magicColorTextView.setTextColor(Color.BLACK);
                        grayImageView.setImageResource(R.drawable.ic_gray);
                        grayTextView.setTextColor(Color.BLACK);
                        bwImageView.setImageResource(R.drawable.ic_black_white);
                        bwTextView.setTextColor(Color.BLACK);
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                        magicSecColorTextView.setTextColor(Color.BLACK);
                        negativeImageView.setImageResource(R.drawable.ic_negative_org);
                        negativeTextView.setTextColor(Color.BLACK);
                        enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                        enhanceTextView.setTextColor(Color.BLACK);
                        photoImageView.setImageResource(R.drawable.ic_photo);
                        photoTextView.setTextColor(Color.BLACK);
                        sharpImageView.setImageResource(R.drawable.ic_sharp);
                        sharpTextView.setTextColor(Color.BLACK);
                    }
                }
            }
        });

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProcessing) {
                    if (magicTask != null) {
                        magicTask.cancel(true);
                    }

                    // Filter 6 calls ScanActivity.getMagicColorBitmap on the base image instead of
                    // going through FilterHelper.
                    magicTask = new FilterTask(6);
                    magicTask.execute();
                    photoImageView.setImageResource(R.drawable.ic_photo_blue);
                    int colorBlue = Color.parseColor("#FF007AE4");
                    photoTextView.setTextColor(colorBlue);

                    if (ScanConstants.darkTheme) {
                        originalImageView.setImageResource(R.drawable.ic_original_white);
                        String colorWhite = "#E5E5E5";
                        originalTextView.setTextColor(Color.parseColor(colorWhite));
                        enhanceImageView.setImageResource(R.drawable.ic_en_white);
                        enhanceTextView.setTextColor(Color.parseColor(colorWhite));
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                        magicColorTextView.setTextColor(Color.parseColor(colorWhite));
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                        magicSecColorTextView.setTextColor(Color.parseColor(colorWhite));
                        bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwTextView.setTextColor(Color.parseColor(colorWhite));
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwPlusTextView.setTextColor(Color.parseColor(colorWhite));
                        sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                        sharpTextView.setTextColor(Color.parseColor(colorWhite));
                        grayImageView.setImageResource(R.drawable.ic_gray_white);
                        grayTextView.setTextColor(Color.parseColor(colorWhite));
                    } else {
                        originalImageView.setImageResource(R.drawable.ic_original);
                        originalTextView.setTextColor(Color.BLACK);
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                        magicColorTextView.setTextColor(Color.BLACK);
                        grayImageView.setImageResource(R.drawable.ic_gray);
                        grayTextView.setTextColor(Color.BLACK);
                        bwImageView.setImageResource(R.drawable.ic_black_white);
                        bwTextView.setTextColor(Color.BLACK);
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                        magicSecColorTextView.setTextColor(Color.BLACK);
                        negativeImageView.setImageResource(R.drawable.ic_negative_org);
                        negativeTextView.setTextColor(Color.BLACK);
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                        bwPlusTextView.setTextColor(Color.BLACK);
                        enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                        enhanceTextView.setTextColor(Color.BLACK);
                        sharpImageView.setImageResource(R.drawable.ic_sharp);
                        sharpTextView.setTextColor(Color.BLACK);
                    }
                }
            }
        });

        sharpenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isProcessing) {
                    if (magicTask != null) {
                        magicTask.cancel(true);
                    }

                    // Filter 7 passes 2.0f and the base image to FilterHelper.sharpen.
                    magicTask = new FilterTask(7);
                    magicTask.execute();
                    sharpImageView.setImageResource(R.drawable.ic_sharp_blue);
                    int colorBlue = Color.parseColor("#FF007AE4");
                    sharpTextView.setTextColor(colorBlue);

                    if (ScanConstants.darkTheme) {
                        originalImageView.setImageResource(R.drawable.ic_original_white);
                        originalTextView.setTextColor(Color.parseColor("#E5E5E5"));
                        enhanceImageView.setImageResource(R.drawable.ic_en_white);
                        enhanceTextView.setTextColor(Color.parseColor("#E5E5E5"));
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                        magicColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                        magicSecColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                        bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwTextView.setTextColor(Color.parseColor("#E5E5E5"));
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                        bwPlusTextView.setTextColor(Color.parseColor("#E5E5E5"));
                        photoImageView.setImageResource(R.drawable.ic_photo_white);
                        photoTextView.setTextColor(Color.parseColor("#E5E5E5"));
                        grayImageView.setImageResource(R.drawable.ic_gray_white);
                        grayTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    } else {
                        originalImageView.setImageResource(R.drawable.ic_original);
                        originalTextView.setTextColor(Color.BLACK);
                        magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                        magicColorTextView.setTextColor(Color.BLACK);
                        grayImageView.setImageResource(R.drawable.ic_gray);
                        grayTextView.setTextColor(Color.BLACK);
                        bwImageView.setImageResource(R.drawable.ic_black_white);
                        bwTextView.setTextColor(Color.BLACK);
                        magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                        magicSecColorTextView.setTextColor(Color.BLACK);
                        negativeImageView.setImageResource(R.drawable.ic_negative_org);
                        negativeTextView.setTextColor(Color.BLACK);
                        bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                        bwPlusTextView.setTextColor(Color.BLACK);
                        enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                        enhanceTextView.setTextColor(Color.BLACK);
                        photoImageView.setImageResource(R.drawable.ic_photo);
                        photoTextView.setTextColor(Color.BLACK);
                    }
                }
            }
        });
    }

    // OpenCV-based filter method
    private Bitmap applyOpenCvFilter(Bitmap originalBitmap) {
        // Size takes the width first and then the height. Utils.bitmapToMat writes 8-bit
        // four-channel RGBA data, so the Mat is given the bitmap's dimensions and CV_8UC4 to
        // match.
        Size size = new Size(originalBitmap.getWidth(), originalBitmap.getHeight());
        Mat rgbaMat = new Mat(size, CvType.CV_8UC4);
        Utils.bitmapToMat(originalBitmap, rgbaMat);
        // ImageFilters.adjust receives the RGBA Mat and 1.0. rgbaMat is released once adjust
        // returns, which frees its native memory; the code after this reads only adjustedMat and
        // processedMat.
        Mat adjustedMat = ImageFilters.adjust(rgbaMat, 1.0);
        rgbaMat.release();
        Mat processedMat = ImageFilters.process(adjustedMat);
        // The output bitmap takes the processed Mat's size rather than the input's, because
        // Utils.matToBitmap requires the bitmap and the Mat to have the same dimensions. A 1000 by
        // 1400 input therefore gives a 1000 by 1400 result only if process keeps that size.
        Bitmap resultBitmap = Bitmap.createBitmap(
                (int) processedMat.size().width,
                (int) processedMat.size().height,
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(processedMat, resultBitmap);
        // matToBitmap has already copied the pixels into resultBitmap, so the processed Mat's
        // native memory can be freed before returning.
        processedMat.release();
        return resultBitmap;
    }

    /**
     * Returns the static ScanConstants.resultBitmap reference as it stands. A successful save sets
     * that field to null just before finishing.
     */
    private Bitmap getSourceBitmap() {
        return ScanConstants.resultBitmap;
    }

    /**
     * Works on a mutable ARGB_8888 copy, so the caller's bitmap is left unchanged and setPixels is
     * allowed on the result. Every pixel is read into one int array, with a row stride equal to
     * the width, then changed in place and written back in a single call.
     */
    public Bitmap invertBitmap(final Bitmap bitmap) {
        Bitmap invertedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = invertedBitmap.getWidth();
        int height = invertedBitmap.getHeight();
        // The product is an int. A 4000 by 3000 image needs 12,000,000 entries, which is about 48
        // MB for this array on top of the copied bitmap.
        int totalPixels = width * height;

        int[] pixels = new int[totalPixels];
        invertedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < totalPixels; i++) {
            // XOR with 0x00FFFFFF flips the red, green and blue bytes and leaves alpha alone. For
            // example, 0xFF102030 becomes 0xFFEFDFCF, and a transparent pixel stays transparent.
            pixels[i] = pixels[i] ^ 0x00FFFFFF;
        }

        invertedBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return invertedBitmap;
    }

    /**
     * Acts only when ScanConstants.darkTheme is set; in the light theme, the views keep the icons
     * and colors from the layout. It must run after initViews, because it dereferences the fields
     * that initViews assigns.
     */
    private void applyThemeColors() {
        if (ScanConstants.darkTheme) {
            // The top bar and the rotation strip are given the same background color.
            findViewById(R.id.topBar).setBackgroundColor(Color.parseColor("#2B2C32"));
            findViewById(R.id.rotationLayout).setBackgroundColor(Color.parseColor("#2B2C32"));

            originalImageView.setImageResource(R.drawable.ic_original_white);
            originalTextView.setTextColor(Color.parseColor("#E5E5E5"));

            enhanceImageView.setImageResource(R.drawable.ic_en_white);
            enhanceTextView.setTextColor(Color.parseColor("#E5E5E5"));

            magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
            magicColorTextView.setTextColor(Color.parseColor("#E5E5E5"));

            magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
            magicSecColorTextView.setTextColor(Color.parseColor("#E5E5E5"));

            bwImageView.setImageResource(R.drawable.ic_black_white_dark);
            bwTextView.setTextColor(Color.parseColor("#E5E5E5"));

            bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
            bwPlusTextView.setTextColor(Color.parseColor("#E5E5E5"));

            photoImageView.setImageResource(R.drawable.ic_photo_white);
            photoTextView.setTextColor(Color.parseColor("#E5E5E5"));

            sharpImageView.setImageResource(R.drawable.ic_sharp_white);
            sharpTextView.setTextColor(Color.parseColor("#E5E5E5"));

            grayImageView.setImageResource(R.drawable.ic_gray_white);
            grayTextView.setTextColor(Color.parseColor("#E5E5E5"));

            try {
                // setStatusBarColor exists only from API 21 (LOLLIPOP), and it takes effect only
                // when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first. Any
                // exception while styling the status bar is swallowed, so screen setup carries on.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor("#141418"));
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Changes only what the view shows, not currentBitmap or originalBitmap; callers keep those
     * fields up to date themselves.
     */
    public void showBitmap(Bitmap bitmap) {
        scannedImageView.setImageBitmap(bitmap);
    }

    /**
     * Turns both shared bitmaps by a fixed angle on a background thread and then refreshes the
     * view. The constructor runs on the UI thread inside the click handler, so the progress bar
     * appears before execute is called.
     */
    public class RotateTask extends AsyncTask<Void, Void, Void> {
        private int angle;

        public RotateTask(int angle) {
            this.angle = angle;
            scanProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread during execute(), so the flag is set before the click handler
            // returns and a second tap cannot start a parallel rotation.
            isProcessing = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);

            // These assignments happen off the UI thread. The view keeps showing the earlier
            // bitmap until onPostExecute shows the new one.
            originalBitmap = ImageUtils.rotate(originalBitmap, angle);
            // The result is rotated only if one exists. That keeps the shown result and any later
            // filter, which reads originalBitmap, in the same orientation. For example, after
            // filter 9 and a +90 turn, both the base image and the enhanced image are turned by
            // 90.
            if (currentBitmap != null) {
                currentBitmap = ImageUtils.rotate(currentBitmap, angle);
            }

            return null;
        }

        /**
         * A cancelled rotation skips onPostExecute. The bitmaps may already be rotated, so the view
         * and the controls are brought up to date the same way.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            onPostExecute(null);
        }

        /**
         * The view shows the filtered result if one exists, otherwise the rotated original. The
         * controls disabled by the click handler are re-enabled here, after a rotation, finished or
         * cancelled.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            scanProgress.setVisibility(View.GONE);

            if (currentBitmap == null) {
                showBitmap(originalBitmap);
            } else {
                showBitmap(currentBitmap);
            }

            isProcessing = false;
            findViewById(R.id.rotateAntiClockImageView).setEnabled(true);
            findViewById(R.id.rotateClockImageView).setEnabled(true);
            findViewById(R.id.doneButton).setEnabled(true);
        }
    }

    /**
     * Builds currentBitmap from originalBitmap using the filter chosen by filterType, then shows
     * it. Types 2 to 9 each have a branch. For any other value, currentBitmap is left as it was
     * and succeeded stays true, so onPostExecute shows the previous result, or clears the view if
     * there is none.
     */
    public class FilterTask extends AsyncTask<Void, Void, Void> {
        private int filterType;
        /**
         * Becomes false only when originalBitmap is null at the moment doInBackground runs.
         * onPostExecute then shows an error toast instead of a new image.
         */
        private boolean succeeded = true;

        public FilterTask(int pType) {
            filterType = pType;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute(). Setting the flag here blocks further option
            // taps before the click handler has even finished updating its highlights.
            isProcessing = true;
            scanProgress.setVisibility(View.VISIBLE);
        }

        /**
         * This is the no-argument cancel callback. It clears the busy flag and the progress bar so
         * the options accept taps again after onStop cancels the task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isProcessing = false;
            scanProgress.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The types map as follows: 2 is magicColor with KINAKARO_PHELE, 3 is magicColor with
            // KINAKAR_MADYA, 4 is blackAndWhite with KINAKARO_PHELE, 5 is blackAndWhite with
            // KINAKAR_MADYA, 6 is getMagicColorBitmap, 7 is sharpen with 2.0f, 8 is gray and 9 is
            // applyOpenCvFilter. Each branch checks originalBitmap for null first and records
            // failure instead of calling the filter.
            if (filterType == 2) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    currentBitmap = FilterHelper.magicColor(ResultActivity.this,
                            FilterHelper.Preset.KINAKARO_PHELE, originalBitmap);
                }
            } else if (filterType == 3) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    currentBitmap = FilterHelper.magicColor(ResultActivity.this,
                            FilterHelper.Preset.KINAKAR_MADYA, originalBitmap);
                }
            } else if (filterType == 4) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    currentBitmap = FilterHelper.blackAndWhite(ResultActivity.this,
                            FilterHelper.Preset.KINAKARO_PHELE, originalBitmap);
                }
            } else if (filterType == 5) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    currentBitmap = FilterHelper.blackAndWhite(ResultActivity.this,
                            FilterHelper.Preset.KINAKAR_MADYA, originalBitmap);
                }
            } else if (filterType == 6) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    // Unlike the other branches, this one passes no Context and calls a static
                    // method on ScanActivity.
                    currentBitmap = ScanActivity.getMagicColorBitmap(originalBitmap);
                }
            } else if (filterType == 7) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    currentBitmap = FilterHelper.sharpen(ResultActivity.this, 2.0f, originalBitmap);
                }
            } else if (filterType == 8) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    currentBitmap = FilterHelper.gray(ResultActivity.this, originalBitmap);
                }
            } else if (filterType == 9) {
                if (originalBitmap == null) {
                    succeeded = false;
                } else {
                    // Filter 9 runs the OpenCV pipeline on this background thread, so the Mat work
                    // and the bitmap copies stay off the UI thread.
                    currentBitmap = applyOpenCvFilter(originalBitmap);
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // AsyncTask calls this overload once a cancelled task's doInBackground returns. The
            // base version forwards to the no-argument onCancelled, so the progress bar is hidden
            // as well as the flag being cleared.
            super.onCancelled(aVoid);
            isProcessing = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared before the isFinishing checks, so the flag never stays set after a task
            // completes, even when the activity is closing.
            isProcessing = false;

            if (!succeeded) {
                // isFinishing skips the toast and view updates once finish() has been called, for
                // example after a save that completed while this filter was still running.
                if (!isFinishing()) {
                    scanProgress.setVisibility(View.GONE);
                    Toast.makeText(ResultActivity.this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
                }
            } else if (!isFinishing()) {
                scanProgress.setVisibility(View.GONE);
                // AsyncTask makes fields written in doInBackground visible here, so currentBitmap
                // is the value the filter just produced.
                scannedImageView.setImageBitmap(currentBitmap);
            }
        }
    }

    /**
     * Restores the base image without starting a task. currentBitmap is pointed at originalBitmap
     * itself, so a later rotation passes that one bitmap to ImageUtils.rotate twice and stores the
     * two results in separate fields.
     */
    private class OriginalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Because no task is started, this option switches the view at once, but it is still
            // refused while a filter or rotation runs.
            if (!isProcessing) {
                currentBitmap = originalBitmap;
                showBitmap(currentBitmap);
                originalImageView.setImageResource(R.drawable.ic_original_blue);
                int colorBlue = Color.parseColor("#FF007AE4");
                originalTextView.setTextColor(colorBlue);

                if (ScanConstants.darkTheme) {
                    enhanceImageView.setImageResource(R.drawable.ic_en_white);
                    enhanceTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                    magicColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                    magicSecColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                    bwTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                    bwPlusTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    photoImageView.setImageResource(R.drawable.ic_photo_white);
                    photoTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                    sharpTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    grayImageView.setImageResource(R.drawable.ic_gray_white);
                    grayTextView.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    negativeImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Starts filter 2, which is magicColor with preset KINAKARO_PHELE, and highlights this option.
     * The others take the idle look for the current theme.
     */
    private class MagicColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!isProcessing) {
                if (magicTask != null) {
                    magicTask.cancel(true);
                }

                magicTask = new FilterTask(2);
                magicTask.execute();
                magicColorImageView.setImageResource(R.drawable.ic_magic_color_blue);
                int colorBlue = Color.parseColor("#FF007AE4");
                magicColorTextView.setTextColor(colorBlue);

                if (ScanConstants.darkTheme) {
                    originalImageView.setImageResource(R.drawable.ic_original_white);
                    originalTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    enhanceImageView.setImageResource(R.drawable.ic_en_white);
                    enhanceTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                    magicSecColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                    bwTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                    bwPlusTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    photoImageView.setImageResource(R.drawable.ic_photo_white);
                    photoTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                    sharpTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    grayImageView.setImageResource(R.drawable.ic_gray_white);
                    grayTextView.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    negativeImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Starts filter 8, FilterHelper.gray on the base image, and highlights the gray option. The
     * others take the idle look for the current theme.
     */
    private class GrayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!isProcessing) {
                if (magicTask != null) {
                    magicTask.cancel(true);
                }

                magicTask = new FilterTask(8);
                magicTask.execute();
                grayImageView.setImageResource(R.drawable.ic_gray_blue);
                int colorBlue = Color.parseColor("#FF007AE4");
                grayTextView.setTextColor(colorBlue);

                if (ScanConstants.darkTheme) {
                    originalImageView.setImageResource(R.drawable.ic_original_white);
                    originalTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    enhanceImageView.setImageResource(R.drawable.ic_en_white);
                    enhanceTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                    magicColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                    magicSecColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    bwImageView.setImageResource(R.drawable.ic_black_white_dark);
                    bwTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                    bwPlusTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    photoImageView.setImageResource(R.drawable.ic_photo_white);
                    photoTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                    sharpTextView.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    // In the light theme, the view shows the current result (or the original before
                    // any) again until the gray task replaces it.
                    scannedImageView.setImageBitmap(currentBitmap == null ? originalBitmap : currentBitmap);
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    negativeImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Starts filter 4, highlights the black and white option, and resets the others for the
     * current theme.
     */
    private class BwClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!isProcessing) {
                if (magicTask != null) {
                    magicTask.cancel(true);
                }
                // Filter 4 uses the same preset as magic color but with the black and white
                // filter call.
                magicTask = new FilterTask(4);
                magicTask.execute();
                bwImageView.setImageResource(R.drawable.ic_black_white_blue);
                int colorBlue = Color.parseColor("#FF007AE4");
                bwTextView.setTextColor(colorBlue);

                if (ScanConstants.darkTheme) {
                    originalImageView.setImageResource(R.drawable.ic_original_white);
                    originalTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    enhanceImageView.setImageResource(R.drawable.ic_en_white);
                    enhanceTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color_white);
                    magicColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto_white);
                    magicSecColorTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white_dark);
                    bwPlusTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    photoImageView.setImageResource(R.drawable.ic_photo_white);
                    photoTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    sharpImageView.setImageResource(R.drawable.ic_sharp_white);
                    sharpTextView.setTextColor(Color.parseColor("#E5E5E5"));
                    grayImageView.setImageResource(R.drawable.ic_gray_white);
                    grayTextView.setTextColor(Color.parseColor("#E5E5E5"));
                } else {
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    negativeImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    bwPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Writes the result as a JPEG under ScannerApplication.appFolderPath, returns the path to the
     * caller and closes the screen. It does not check isProcessing, so a tap while a filter runs
     * saves whatever currentBitmap holds at that moment.
     */
    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Disabled first so a second tap cannot start another write. It is enabled again only
            // in the catch block, because a successful save finishes the activity.
            doneButton.setEnabled(false);
            Bitmap toSave = this.getCurrentBitmap();
            try {
                // The file goes in the app folder on external storage.
                // FileOutputStream does not create missing folders, so a missing folder makes the
                // open fail, and the catch block reports it.
                String saveDir = ScannerApplication.appFolderPath + "/";
                // The name is Scanned_ followed by the millisecond clock, for example
                // Scanned_123456789.jpg.
                String fileName = "Scanned_" + System.currentTimeMillis() + ".jpg";
                String filePath = saveDir + fileName;
                // ScanActivity.imageQuality is mapped to a JPEG quality: 40 gives 80, 50 gives 90,
                // and any other value, such as 60 or 0, gives 100.
                int quality = ScanActivity.imageQuality;
                if (quality == 40) {
                    quality = 80;
                } else if (quality == 50) {
                    quality = 90;
                } else {
                    quality = 100;
                }
                FileOutputStream out = new FileOutputStream(filePath);
                // compress encodes the whole image into the stream at the chosen quality. If
                // toSave is null because there was no source image, the call throws here and the
                // catch block handles it.
                toSave.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.close();
                out.flush();
                Intent data = new Intent();
                // The caller receives the saved file's path under ScanConstants.EXTRA_RESULT_PATH
                // with RESULT_OK. If the save fails, no result is set here.
                data.putExtra(ScanConstants.EXTRA_RESULT_PATH, filePath);
                setResult(Activity.RESULT_OK, data);
                File file = new File(filePath);
                AppConstants.notifyMediaScanner(ResultActivity.this, file);
                // Clearing the static field drops the shared reference to the source. A later
                // ResultActivity reads null from getSourceBitmap unless the field is set again.
                ScanConstants.resultBitmap = null;
                finish();
            } catch (Exception e) {
                // Any exception keeps the screen open and enables the button again, so the user
                // can retry the save.
                e.printStackTrace();
                Toast.makeText(ResultActivity.this, R.string.problem_saving, Toast.LENGTH_SHORT).show();
                doneButton.setEnabled(true);
            }
        }

        /**
         * Uses the same fallback as the rotation and gray code: the last result, or the base image
         * if no option has produced one yet.
         */
        private Bitmap getCurrentBitmap() {
            if (currentBitmap == null) {
                return originalBitmap;
            } else {
                return currentBitmap;
            }
        }
    }
}
