/*
 * Two static filters on OpenCV Mats. adjust stretches contrast per channel and leaves its input
 * alone. process sharpens and frees its input, so the caller must not use that Mat afterwards.
 */
package com.scanlibrary;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * The enhance filter on an RGBA Mat (OpenCV's Java API).
 */
public class ImageFilters {

    /**
     * Stretches each colour channel to the full 0..255 range; strength 1.0 takes the full
     * stretch, 0.0 leaves the image as it is. Alpha is kept. Returns a new Mat.
     */
    public static Mat adjust(Mat rgba, double strength) {
        List<Mat> channels = new ArrayList<>();
        Core.split(rgba, channels);
        // Only the first three channels are stretched, so a fourth, alpha, is merged back
        // untouched.
        for (int i = 0; i < 3 && i < channels.size(); i++) {
            Mat channel = channels.get(i);
            Core.MinMaxLocResult range = Core.minMaxLoc(channel);
            double low = range.minVal * strength;
            // For example, a channel from 50 to 200 gives low 50 and high 200 at strength 1. At
            // strength 0.5 it gives low 25 and high 227.5.
            double high = 255.0 - (255.0 - range.maxVal) * strength;
            // A flat channel at full strength, such as all 128, has high equal to low and is
            // skipped, which avoids a division by zero.
            if (high > low) {
                double scale = 255.0 / (high - low);
                // Maps low to 0 and high to 255. With 50 and 200 the scale is 1.7 and the offset
                // is -85. For 8-bit data, results beyond the range saturate at 0 or 255.
                channel.convertTo(channel, -1, scale, -low * scale);
            }
        }
        Mat result = new Mat();
        Core.merge(channels, result);
        // split made a new Mat for each channel, and merge has copied them into result, so all of
        // them are freed.
        for (Mat channel : channels) {
            channel.release();
        }
        return result;
    }

    /**
     * Sharpens with an unsharp mask (the image plus half its difference from a blurred copy) and
     * releases the input. Returns a new Mat of the same size and type.
     */
    public static Mat process(Mat rgba) {
        Mat blurred = new Mat();
        // A kernel size of 0 by 0 lets OpenCV derive the kernel from the sigma of 3.
        Imgproc.GaussianBlur(rgba, blurred, new Size(0, 0), 3);
        Mat result = new Mat();
        Core.addWeighted(rgba, 1.5, blurred, -0.5, 0, result);
        blurred.release();
        // The input is released here, so the caller must keep only the returned Mat.
        rgba.release();
        return result;
    }
}
