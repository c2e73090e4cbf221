/*
 * Holds static values shared between scanner screens, so a writer and reader need no Bundle.
 */
package com.scanlibrary.constants;

import android.graphics.Bitmap;

/**
 * Shared state of the scanner screens: the intent keys, the cropped page handed from ScanActivity
 * to ResultActivity, and the dark theme flag the main screen sets.
 */
public class ScanConstants {

    public static final String EXTRA_IMAGE_PATH = "selected_image";
    public static final String EXTRA_RESULT_PATH = "scanned_result";

    /**
     * A page held statically here stays in memory until it is replaced or set to null.
     */
    public static Bitmap resultBitmap;
    public static boolean darkTheme = false;
}
