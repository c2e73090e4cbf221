/*
 * Drives QRBarCodeActivity with a scan type extra, hands its scanner view a decoded frame of a
 * given format and text through CameraFrames, and checks the intent the activity then starts,
 * which QRBarDetailsActivity shows. scanner() must run before scan(), because scan() looks up the
 * scanner view of an activity that is already set up.
 */
package com.obmeren.activities;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.camcameradoc.scanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.obmeren.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The QR code and bar code scanner on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QRBarCodeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * CameraFrames.setUpPhone runs before buildActivity, so whatever it prepares is in place when
     * onCreate runs.
     */
    private QRBarCodeActivity scanner(int scanType) {
        CameraFrames.setUpPhone(app);
        // As the drawer's QR code and bar code items start it.
        return Robolectric.buildActivity(QRBarCodeActivity.class, new Intent(app, QRBarCodeActivity.class)
                .putExtra(AppConstants.scanTypeKey, app.getString(scanType))).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only what this frame
     * started; null means the frame opened no new screen.
     */
    private static Intent scan(QRBarCodeActivity activity, BarcodeFormat format, String text) throws Exception {
        CameraFrames.show(activity.findViewById(R.id.scannerView), format, text);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aQrCodeFrameBeepsAndShowsItsFormatAndTextOnTheResultScreen() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the beep's player can be checked
        // after the scan.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent next = scan(scanner(R.string.qr_code), BarcodeFormat.QR_CODE, "https://example.org/scan?id=42");
        // Index 0 is the first player made, and it must be playing once the frame is read.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        QRBarDetailsActivity result = Robolectric.buildActivity(QRBarDetailsActivity.class, next).setup().get();
        assertEquals("Format: QR_CODE", ((TextView) result.findViewById(R.id.scanCodeTypeTV)).getText().toString());
        assertEquals("Data: https://example.org/scan?id=42", ((TextView) result.findViewById(R.id.scanResultTV)).getText().toString());
    }

    @Test
    public void barCodeModeReadsABarCodeThatQrModeIgnores() throws Exception {
        Intent next = scan(scanner(R.string.bar_code), BarcodeFormat.CODE_128, "DOC-2026-0042");
        assertEquals("CODE_128", next.getStringExtra(AppConstants.scanCodeTypeKey));
        assertEquals("DOC-2026-0042", next.getStringExtra(AppConstants.scanResultKey));
        // A second activity in QR mode gets the same bar code frame and starts nothing.
        assertNull(scan(scanner(R.string.qr_code), BarcodeFormat.CODE_128, "DOC-2026-0042"));
    }

    @Test
    public void theFlashButtonFlipsItsIcon() {
        FloatingActionButton fab = scanner(R.string.qr_code).findViewById(R.id.toogleFlashFAB);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Each click swaps the icon: off after the first click, back to on after the second.
        fab.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }
}
