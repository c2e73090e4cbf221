/*
 * Bitmap helpers: a rotated copy, and two-pass loading of a content URI. The first pass reads only
 * the bounds to choose a sample size, and the second decodes at that size.
 */
package com.scanlibrary.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * The bitmap last shown by the exported image screen; cleared when that screen opens.
     */
    public static Bitmap bitmap;

    /**
     * Returns a copy turned by angle degrees, clockwise for positive angles.
     */
    public static Bitmap rotate(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on, so angles that aren't multiples of 90 are smoothed, and the result
        // grows to hold the turned corners.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The sample size that brings the image at uri down to about reqWidth by reqHeight: the
     * largest power of two that keeps both sides at least as large as asked, or, without
     * powerOfTwo, the rounded ratio of the larger side.
     */
    public static int calculateInSampleSize(Context context, Uri uri, int reqWidth, int reqHeight, boolean powerOfTwo) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: no pixels are allocated, just outWidth and outHeight filled. If decoding
        // fails they stay at -1, so the result is 1.
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            // The stream is consumed by the bounds pass, so decodeSampled must open the URI again.
            in.close();
        }
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (width > reqWidth || height > reqHeight) {
            if (powerOfTwo) {
                // For example, a 4000 by 3000 image asked for 1000 by 1000 goes to 2, because
                // halving again would make the height 750.
                while ((height / (inSampleSize * 2)) >= reqHeight && (width / (inSampleSize * 2)) >= reqWidth) {
                    inSampleSize *= 2;
                }
            } else {
                // For the same image this takes the larger ratio, 4. A 2500-wide image asked for
                // 1000 rounds 2.5 up to 3.
                inSampleSize = Math.max(1, Math.round(Math.max((float) width / reqWidth, (float) height / reqHeight)));
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampled(Context context, int inSampleSize, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory rounds a sample size down to a power of two, so a 3 from the rounded ratio
        // decodes like 2.
        options.inSampleSize = inSampleSize;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
