/*
 * Simulates a phone camera so the code scanner view can be driven under Robolectric. setUpPhone
 * registers a back camera, the camera and flash features, and media info so sounds play; it has to
 * run before the scanner view opens its camera. show lets the camera open on the view's handler
 * thread and then builds one NV21 preview frame with the encoded code placed inside the view's
 * framing rectangle. It passes that frame to the view's preview callback and idles the main looper
 * so the decoding result gets delivered.
 */
package com.obmeren.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The code scanner's camera on Robolectric's camera stand-in: a phone's back camera, and preview
 * frames of a code held inside the view finder, handed to the scanner view's preview callback.
 */
public final class CameraFrames {

    /** A phone: a back camera with a flash, its sensor turned 90 degrees, and a speaker that plays sounds. */
    public static void setUpPhone(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Every sound reports a duration of 150 ms and no preparation delay, so prepare and play
        // complete instead of failing on unknown media.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /** Hands the view one NV21 frame of the code encoded from text, then runs the main looper. */
    public static void show(ZXingScannerView view, BarcodeFormat format, String text) throws WriterException {
        // The camera opens on the view's handler thread and comes back on the main looper.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(view, "mCameraHandlerThread")).getLooper()).idle();
        // Idling the main looper here delivers the opened camera back to the view, and
        // mCameraWrapper is read only after that.
        ShadowLooper.idleMainLooper();
        Camera camera = ((CameraWrapper) ReflectionHelpers.getField(view, "mCameraWrapper")).mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Upright on the portrait screen, the sensor's picture is turned 90 degrees clockwise.
        Rect finder = view.getFramingRectInPreview(size.height, size.width);
        // The code is encoded at exactly the finder's size, so the matrix's (0, 0) falls on the
        // finder's top-left corner.
        BitMatrix code = new MultiFormatWriter().encode(text, format, finder.width(), finder.height());
        // An NV21 frame is a full-size luminance plane followed by a half-size interleaved chroma
        // plane, hence width*height*3/2 bytes; 640x480 gives 460800. Filling with 128 leaves the
        // chroma neutral.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Maps a sensor pixel to upright-screen coordinates relative to the finder: sensor
                // row y becomes upright column height-1-y, and sensor column x becomes upright row
                // x. For example, with height 480 and finder.left 100, sensor row 0 lands on code
                // column 379.
                int ux = size.height - 1 - y - finder.left, uy = x - finder.top;
                boolean dark = ux >= 0 && uy >= 0 && ux < code.getWidth() && uy < code.getHeight() && code.get(ux, uy);
                // Only the luminance plane is written: 0 (black) where the code has a dark module,
                // and 255 (white) everywhere else, including outside the finder.
                nv21[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        view.onPreviewFrame(nv21, camera);
        ShadowLooper.idleMainLooper();
    }
}
