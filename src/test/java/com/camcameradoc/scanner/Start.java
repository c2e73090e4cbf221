/*
 * Boots the app under Robolectric much as a device would, then reports what the resulting screen
 * shows. The single test first prepares the host: it grants every permission the manifest
 * requests, creates all manifest providers, registers a back camera, installs billing and
 * optionally copies scan images into the app folder. It then builds the chosen activity from an
 * intent whose string extras come from system properties. Next it idles the main looper,
 * optionally pumps it for some seconds, and may feed a QR frame and follow the activity that
 * starts. Finally it prints the visible texts and the latest toast, and saves the window as a PNG.
 */
package com.camcameradoc.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.zxing.BarcodeFormat;
import com.obmeren.activities.CameraFrames;
import com.obmeren.application.ScannerApplication;
import com.obmeren.iab.StoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on a Robolectric host, as a device starts it: the manifest's launcher activity,
 * or the one named by -Dstart.activity, with -Dstart.extra.NAME=VALUE as string extras and the
 * runtime permissions granted, on a phone's back camera (-Dstart.qr=TEXT shows it a QR code), with
 * the store's billing service (the stand-in), and the images of -Dstart.scans=FOLDER as scans in the
 * app folder. An image for the scanner goes as a file URI, as the app passes it:
 * -Dstart.extra.selected_image=file:///path.jpg -Dstart.wait=3. Prints the texts on screen and
 * writes the window to target/start.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The list comes back from the package manager only because GET_PERMISSIONS is passed;
        // granting all of it lets runtime permission checks pass without any prompt.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // A device creates the manifest's content providers (Picasso's among them) as the process
        // starts; Robolectric only on first use.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // Camera info and camera features are registered before any activity is built, so
        // whichever screen starts sees a camera from its first lifecycle call.
        CameraFrames.setUpPhone(app);
        // The store, whose billing service is the stand-in.
        StoreBilling.install(app, new InAppBillingService());
        // -Dstart.scans=FOLDER: the scans (images) of that folder are in the app folder.
        if (System.getProperty("start.scans") != null) {
            // The folder is created first because the copy needs the target folder to exist.
            // Without REPLACE_EXISTING, Files.copy throws if a file of the same name is already
            // there. COPY_ATTRIBUTES carries each file's times over along with its content.
            new File(ScannerApplication.appFolderPath).mkdirs();
            for (File scan : new File(System.getProperty("start.scans")).listFiles()) {
                Files.copy(scan.toPath(), new File(ScannerApplication.appFolderPath, scan.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        // An empty value selects the package's launcher intent. Any other value is taken as a
        // fully qualified activity class name within this application.
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // Each property with this prefix becomes a string extra named by the rest of its key. For
        // example, -Dstart.extra.mode=edit puts the extra "mode" with the value "edit".
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("start.extra.")) {
                intent.putExtra(key.substring("start.extra.".length()), System.getProperty(key));
            }
        }
        // The class is read from the intent's component, so the launcher case and the named case
        // both end in a concrete class. asSubclass throws at once if the named class is not an
        // Activity.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible in order. The idle that
        // follows runs whatever those steps posted to the main looper.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // -Dstart.wait=SECONDS: time for work the screen hands to background threads (an image
        // loader, say), with the main looper and its clock driven meanwhile.
        long until = System.currentTimeMillis() + 1000 * Long.getLong("start.wait", 0);
        // Each round moves the looper clock 50 ms and then sleeps 50 ms of real time, so posted
        // delays and other threads both progress. With start.wait=3 this is roughly 60 rounds,
        // moving the clock about 3 seconds.
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        if (System.getProperty("start.qr") != null) {
            // A QR code of that text held in front of the camera; the screen it leads to is shown.
            CameraFrames.show(activity.findViewById(R.id.scannerView), BarcodeFormat.QR_CODE, System.getProperty("start.qr"));
            // Only the first activity that the scan starts is followed. When nothing started, the
            // scanner activity remains the one reported.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The next screen is built fresh from the captured intent and set up, since under
                // Robolectric startActivity only records the intent.
                activity = Robolectric.buildActivity(activityClass, next).setup().get();
            }
        }

        // The decor view spans the whole window, so both toolbar and content texts are walked and
        // drawn.
        View root = activity.getWindow().getDecorView();
        // The "(finishing)" mark shows that the activity called finish during setup or the scan.
        System.out.println("== " + activityClass.getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        // ShadowToast remembers the latest toast shown anywhere in this test, whichever activity
        // showed it.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Math.max(1, …) keeps createBitmap from rejecting a zero size when the window was never
        // laid out; in that case the picture is 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root
        // holding target/.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png");
    }

    /**
     * Walks the view tree depth-first, in child order. A view that is invisible or gone hides its
     * whole subtree, as it would on screen. Every non-empty TextView text is printed, including
     * buttons and edit fields since they subclass TextView. A WebView prints the last URL it was
     * told to load.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
