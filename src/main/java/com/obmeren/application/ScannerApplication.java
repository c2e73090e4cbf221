/*
 * Sets the app folder path once, when the process starts.
 */
package com.obmeren.application;

import android.app.Application;
import android.os.Environment;

/**
 * Holds the app folder on external storage where scans, captures and documents are kept.
 */
public class ScannerApplication extends Application {

    public static String appFolderPath;

    @Override
    public void onCreate() {
        super.onCreate();
        // The folder is only assigned here, so code that reads appFolderPath before the
        // Application's onCreate sees null.
        appFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner";
    }
}
