// Stand-in for the GPUImage filter helper that ResultActivity calls (jp.co.cyberagent.android.gpuimage):
// the served GPUImage draws with OpenGL, which the host lacks, so the same filters run here on the
// CPU over the bitmap's pixels. Each call returns a new bitmap and leaves its input as it is.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class FilterHelper {

    /**
     * The two presets: KINAKARO_PHELE the strong one, KINAKAR_MADYA the milder one.
     */
    public enum Preset {
        KINAKARO_PHELE(1.6f, 30, 1.3f),
        KINAKAR_MADYA(1.3f, 15, 1.6f);

        final float contrast;
        final int brightness;
        final float saturation;

        Preset(float contrast, int brightness, float saturation) {
            this.contrast = contrast;
            this.brightness = brightness;
            this.saturation = saturation;
        }
    }

    /**
     * Magic colour: the preset's contrast and brightness raised about mid grey, colours
     * saturated away from each pixel's grey.
     */
    public static Bitmap magicColor(Context context, Preset preset, Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int grey = luminance(p);
            int[] rgb = {Color.red(p), Color.green(p), Color.blue(p)};
            for (int c = 0; c < 3; c++) {
                float saturated = grey + (rgb[c] - grey) * preset.saturation;
                rgb[c] = clamp((saturated - 128) * preset.contrast + 128 + preset.brightness);
            }
            pixels[i] = Color.argb(Color.alpha(p), rgb[0], rgb[1], rgb[2]);
        }
        return bitmap(bitmap, pixels);
    }

    /**
     * Black and white: every pixel black or white. KINAKARO_PHELE cuts at mid grey;
     * KINAKAR_MADYA cuts against the mean of the pixel's neighbourhood, which keeps text on an
     * unevenly lit page.
     */
    public static Bitmap blackAndWhite(Context context, Preset preset, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        int[] grey = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            grey[i] = luminance(pixels[i]);
        }
        int[] limit = preset == Preset.KINAKARO_PHELE ? null : localMeans(grey, width, height, Math.max(width, height) / 16 + 1);
        for (int i = 0; i < pixels.length; i++) {
            int cut = limit == null ? 128 : limit[i] - 10;
            pixels[i] = grey[i] >= cut ? Color.WHITE : Color.BLACK;
        }
        return bitmap(bitmap, pixels);
    }

    /**
     * Sharpen: each colour plus strength times its difference from its four neighbours.
     */
    public static Bitmap sharpen(Context context, float strength, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int[] near = {pixels[y * width + Math.max(x - 1, 0)], pixels[y * width + Math.min(x + 1, width - 1)],
                        pixels[Math.max(y - 1, 0) * width + x], pixels[Math.min(y + 1, height - 1) * width + x]};
                int[] rgb = new int[3];
                for (int c = 0; c < 3; c++) {
                    int shift = 16 - 8 * c;
                    int centre = p >> shift & 0xFF;
                    int sum = 0;
                    for (int n : near) {
                        sum += n >> shift & 0xFF;
                    }
                    rgb[c] = clamp(centre + strength * (4 * centre - sum));
                }
                out[y * width + x] = Color.argb(Color.alpha(p), rgb[0], rgb[1], rgb[2]);
            }
        }
        return bitmap(bitmap, out);
    }

    /**
     * Gray: each pixel its luminance.
     */
    public static Bitmap gray(Context context, Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int grey = luminance(pixels[i]);
            pixels[i] = Color.argb(Color.alpha(pixels[i]), grey, grey, grey);
        }
        return bitmap(bitmap, pixels);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap bitmap(Bitmap source, int[] pixels) {
        return Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static int luminance(int p) {
        return (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
    }

    private static int clamp(float value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    /**
     * The mean of each pixel's (2 * radius + 1) square, from a summed-area table.
     */
    private static int[] localMeans(int[] grey, int width, int height, int radius) {
        long[] sums = new long[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sums[(y + 1) * (width + 1) + x + 1] = grey[y * width + x] + sums[y * (width + 1) + x + 1]
                        + sums[(y + 1) * (width + 1) + x] - sums[y * (width + 1) + x];
            }
        }
        int[] means = new int[grey.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int x0 = Math.max(x - radius, 0), x1 = Math.min(x + radius + 1, width);
                int y0 = Math.max(y - radius, 0), y1 = Math.min(y + radius + 1, height);
                long sum = sums[y1 * (width + 1) + x1] - sums[y0 * (width + 1) + x1]
                        - sums[y1 * (width + 1) + x0] + sums[y0 * (width + 1) + x0];
                means[y * width + x] = (int) (sum / ((long) (x1 - x0) * (y1 - y0)));
            }
        }
        return means;
    }
}
