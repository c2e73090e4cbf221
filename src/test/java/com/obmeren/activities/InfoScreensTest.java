/*
 * Robolectric tests of the code result, more apps, about and licences screens. Each screen is
 * built from the intent its caller would send, then its views and menu items are used and the
 * clipboard, toasts and started intents are checked. The more apps test adds fake viewer apps to
 * the package manager, so that which Uri gets started shows how each row picks between a store app
 * and the web.
 */
package com.obmeren.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.camcameradoc.scanner.R;
import com.obmeren.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The code result, more apps, about and licences screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * Robolectric's application, used for intents, strings and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the code type as "QR_CODE" and the decoded text under AppConstants keys, then runs the
     * screen through setup.
     */
    private QRBarDetailsActivity result(String text) {
        // As QRBarCodeActivity starts it.
        return Robolectric.buildActivity(QRBarDetailsActivity.class, new Intent(app, QRBarDetailsActivity.class)
                .putExtra(AppConstants.scanCodeTypeKey, "QR_CODE").putExtra(AppConstants.scanResultKey, text)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resultShowsFormatAndTextAndUpReturns() {
        QRBarDetailsActivity activity = result("https://example.org/a");
        // The screen prefixes each value with a label: "Format: " for the type and "Data: " for
        // the text.
        assertEquals("Format: QR_CODE", text(activity, R.id.scanCodeTypeTV));
        assertEquals("Data: https://example.org/a", text(activity, R.id.scanResultTV));
        // The toolbar's home item must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyPutsTheTextOnTheClipboardEvenWhenEmpty() {
        // A barcode number and an empty string, so copying is checked even when there is no text.
        for (String text : new String[] {"4006381333931", ""}) {
            QRBarDetailsActivity activity = result(text);
            ((Toolbar) activity.findViewById(R.id.toolbarQRD)).getMenu().performIdentifierAction(0, 0);
            // The clip's first item must equal the text exactly, empty text included.
            assertEquals(text, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(app.getString(R.string.data_copied), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Registers a fake activity in another package that answers ACTION_VIEW with a default
     * category for one Uri scheme.
     */
    private static void addViewer(ShadowPackageManager packages, String app, String scheme) {
        ComponentName component = new ComponentName(app, app + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void eachMoreAppsRowOpensItsStorePageOrElseTheWebPage() throws Exception {
        // From here, starting an intent that no activity answers throws, which lets the screen
        // fall back when no app handles market: links.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        addViewer(packages, "org.example.browser", "https");
        MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class, new Intent(app, MoreAppsActivity.class)).setup().get();
        // Only a browser is installed, so the row's store link fails and the https store page
        // opens.
        activity.findViewById(R.id.quisqueLayout).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.quisque", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once a store app answers market: links, every row opens its market: link directly.
        addViewer(packages, "org.example.store", "market");
        // Rows and package ids are paired by index: each row must open the store page of the id at
        // the same position.
        int[] rows = {R.id.quisqueLayout, R.id.playInfoLayout, R.id.ringTingLayout, R.id.tapeVoiceLayout, R.id.ragduLayout, R.id.jHanumanCLayout};
        String[] ids = {"com.quisque", "com.device.servicesinfo", "com.ringting.cutter", "com.tapevoice", "com.ragdo", "com.jaihanumanchalisa"};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals("market://details?id=" + ids[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLicencesPage() throws Exception {
        // As the drawer's about item starts it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        // The version label is "Version " followed by the app's version name.
        assertEquals("Version 1.0", text(about, R.id.versionTV));
        about.findViewById(R.id.licensesLayout).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        // The licences screen is built from the exact intent the about screen started.
        LicenseWebViewActivity licenses = Robolectric.buildActivity(LicenseWebViewActivity.class, next).setup().get();
        assertEquals("file:///android_asset/license.html", shadowOf((WebView) licenses.findViewById(R.id.licenseWebView)).getLastLoadedUrl());
        // readAssetFile is static and returns the asset's text, here checked for the ZXing entry.
        assertTrue(LicenseWebViewActivity.readAssetFile(licenses, "license.html").contains("<li><b>ZXing</b>"));
    }
}
