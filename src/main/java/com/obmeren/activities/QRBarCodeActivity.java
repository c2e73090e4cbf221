/*
 * Scans QR codes or other barcodes with a ZXingScannerView and forwards each decoded result to a
 * details screen. onCreate calls initScanner. initScanner picks the accepted formats from the
 * title passed in the launching intent and wires the flash button. onResume registers this
 * activity as the result handler and starts the camera, and onPause stops it. handleResult stops
 * the camera, plays a beep if sound is enabled and starts QRBarDetailsActivity with the format and
 * text. beepPlayer is shared across these lifecycle methods: it is created on demand, may be null,
 * and is released in onStop.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.camcameradoc.scanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRBarCodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * May be null after a failed create or after onStop. onResume and handleResult create it again
     * when needed.
     */
    private MediaPlayer beepPlayer;
    private FloatingActionButton flashFab;
    /**
     * Mirrors the torch state for the button icon. It starts false and flips on every tap together
     * with toggleFlash.
     */
    private boolean flashOn = false;
    private ZXingScannerView scannerView;

    private boolean hasFlashFeature() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void initScanner() {
        PreferencesUtil.getPreferences(this).edit().putBoolean(AppConstants.exportReachKey, true).apply();
        setSupportActionBar(findViewById(R.id.toolbarQR));
        try {
            // Any error while creating the player is swallowed, leaving the field null for later
            // lazy creation.
            this.beepPlayer = MediaPlayer.create(this, R.raw.scanner_beep);
        } catch (Exception e) {
        }
        this.scannerView = findViewById(R.id.scannerView);
        this.scannerView.setAutoFocus(true);
        this.flashFab = findViewById(R.id.toogleFlashFAB);
        if (!hasFlashFeature()) {
            // The flash button is removed on devices without a flash.
            this.flashFab.setVisibility(View.GONE);
        }
        // Defaults to false when unset. SettingsActivity writes this key from its keep-screen-on
        // checkbox.
        if (PreferencesUtil.getPreferences(this).getBoolean("keep_screen_on", false)) {
            this.scannerView.setKeepScreenOn(true);
        }
        // The caller must supply this extra. It becomes the toolbar title and also selects the
        // formats, so a null value would make the equals check below throw.
        String scanType = getIntent().getStringExtra(AppConstants.scanTypeKey);
        getSupportActionBar().setTitle(scanType);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // A title equal to the qr_code string limits decoding to QR_CODE. Any other title enables
        // the 16 formats listed below, and QR_CODE is not among them.
        if (scanType.equals(getString(R.string.qr_code))) {
            List<BarcodeFormat> qrCodeFormat = new ArrayList<>();
            qrCodeFormat.add(BarcodeFormat.QR_CODE);
            this.scannerView.setFormats(qrCodeFormat);
        } else {
            List<BarcodeFormat> formatList = new ArrayList<>();
            formatList.add(BarcodeFormat.AZTEC);
            formatList.add(BarcodeFormat.CODABAR);
            formatList.add(BarcodeFormat.CODE_39);
            formatList.add(BarcodeFormat.CODE_93);
            formatList.add(BarcodeFormat.CODE_128);
            formatList.add(BarcodeFormat.DATA_MATRIX);
            formatList.add(BarcodeFormat.EAN_8);
            formatList.add(BarcodeFormat.EAN_13);
            formatList.add(BarcodeFormat.ITF);
            formatList.add(BarcodeFormat.MAXICODE);
            formatList.add(BarcodeFormat.PDF_417);
            formatList.add(BarcodeFormat.RSS_14);
            formatList.add(BarcodeFormat.RSS_EXPANDED);
            formatList.add(BarcodeFormat.UPC_A);
            formatList.add(BarcodeFormat.UPC_E);
            formatList.add(BarcodeFormat.UPC_EAN_EXTENSION);
            this.scannerView.setFormats(formatList);
        }
        this.flashFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the tap, the icon shows the opposite action. Turning the flash on shows
                // the flash-off icon, and turning it off shows the flash-on icon.
                if (QRBarCodeActivity.this.flashOn) {
                    QRBarCodeActivity.this.flashFab.setImageResource(R.drawable.ic_flash_on);
                    QRBarCodeActivity.this.flashOn = false;
                } else {
                    QRBarCodeActivity.this.flashFab.setImageResource(R.drawable.ic_flash_off);
                    QRBarCodeActivity.this.flashOn = true;
                }
                QRBarCodeActivity.this.scannerView.toggleFlash();
            }
        });
    }

    @Override
    public void handleResult(Result rawResult) {
        // Stopping first keeps further frames from producing more results while the details screen
        // opens. onResume starts the camera again when the user returns.
        this.scannerView.stopCamera();
        // Defaults to true, the same default as the enable-sound checkbox in SettingsActivity.
        if (PreferencesUtil.getPreferences(this).getBoolean("enable_sound", true)) {
            try {
                if (this.beepPlayer != null) {
                    this.beepPlayer.start();
                } else {
                    this.beepPlayer = MediaPlayer.create(this, R.raw.scanner_beep);
                    this.beepPlayer.start();
                }
            } catch (Exception e) {
            }
        }
        // The enum name is used as the format text, for example "QR_CODE".
        String format = rawResult.getBarcodeFormat().toString();
        if (format == null) {
            format = "";
        }
        String result = rawResult.getText();
        if (result == null) {
            result = "";
        }
        // Both values travel as extras under keys that QRBarDetailsActivity reads back for display
        // and copying.
        startActivity(new Intent(this, QRBarDetailsActivity.class).putExtra(AppConstants.scanCodeTypeKey, format).putExtra(AppConstants.scanResultKey, result));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.qr_bar_layout);
        initScanner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item acts as Back.
        onBackPressed();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground. This pairs with
        // startCamera in onResume.
        this.scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before the camera starts, so the first decoded frame reaches
        // handleResult.
        this.scannerView.setResultHandler(this);
        this.scannerView.startCamera();
        if (this.beepPlayer == null) {
            try {
                this.beepPlayer = MediaPlayer.create(this, R.raw.scanner_beep);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is stopped if playing, then reset, released and set to null, so onResume
        // builds a fresh one. Errors during release are ignored.
        try {
            if (this.beepPlayer != null) {
                if (this.beepPlayer.isPlaying()) {
                    this.beepPlayer.stop();
                }
                this.beepPlayer.reset();
                this.beepPlayer.release();
                this.beepPlayer = null;
            }
        } catch (Exception e) {
        }
    }
}
