/*
 * Holds shared preference key strings and a few mutable static fields. It also has helpers for
 * screen size in pixels, dp-to-pixel conversion, and telling the media scanner about a saved file.
 */
package com.obmeren.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class AppConstants {

    /**
     * Mutable globals that start empty, so readers get "" until some code assigns them.
     */
    public static String tempPath = "";
    public static String tempName = "";

    public static String exportReachKey = "export_reach";
    public static boolean adsEnabled = false;
    public static String totalOpenedKey = "total_opened";
    public static String neverShowFlagKey = "never_show_flag";
    public static String paperMarginsFlagKey = "paper_margins_flag";
    public static String paperSizeKey = "paper_size";
    public static String askRenameFlagKey = "ask_rename_flag";
    public static String purchaseFlag = "purchase_flag";
    public static String instructionsFlagKey = "instructions_flag";
    public static String firstTimeKey = "is_first_time";
    public static String scanTypeKey = "scan_type";
    public static String scanResultKey = "scan_result";
    public static String scanCodeTypeKey = "scan_code_type";

    /**
     * Uses the system Resources, so no Context is needed, and the result follows the current
     * orientation.
     */
    public static int getDisplayHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static void notifyMediaScanner(Context context, File file) {
        // On KitKat (API 19) and later, only the given file is scanned. Earlier versions instead
        // broadcast MEDIA_MOUNTED for the whole RapidScanner folder on external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Tell the media scanner about the new file
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } else {
            //sending change broadcast
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner");
            Uri path = Uri.fromFile(f);
            Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, path);
            context.sendBroadcast(broadcastIntent);
        }
    }

    public static float dpToPixels(float dp, Context context){
        // Dividing by 160f keeps the ratio fractional. For example, 10 dp at 480 dpi gives 10 ×
        // 3.0 = 30 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
