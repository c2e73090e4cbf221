/*
 * Checks SettingsActivity against the SharedPreferences from PreferencesUtil. Clicks on its radio
 * buttons and check boxes are written with no extra step, stored values are read back into the
 * controls when the screen starts, the consent dialog sets the consent status, and the consent row
 * follows purchase_flag. Values are seeded with commit() before start(), because the activity
 * reads them while it is set up.
 */
package com.obmeren.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.camcameradoc.scanner.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmeren.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * This is the store the activity reads and writes, so the tests both seed values and check
     * them through it.
     */
    private static SharedPreferences preferences() {
        return PreferencesUtil.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume, so its controls already show
     * the stored values when it is returned.
     */
    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * performClick runs the view's click listener as a tap would, including the check change in
     * its radio group.
     */
    private static void click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void eachControlWritesItsPreference() {
        SettingsActivity activity = start();
        click(activity, R.id.bestRadioBtn);
        click(activity, R.id.lowPdfRadioBtn);
        click(activity, R.id.legalRadioBtn);
        click(activity, R.id.recentPhotosRadioBtn);
        click(activity, R.id.paperMarginsCheckBox);
        click(activity, R.id.askRenameCheckBox);
        click(activity, R.id.keepScreenOnCB);
        click(activity, R.id.enableSoundCB);

        // Each default passed to a getter is the opposite of the expected value, so a key that no
        // click wrote fails the assert; for example, a missing image_output reads 0, not 60.
        SharedPreferences preferences = preferences();
        assertEquals(60, preferences.getInt("image_output", 0));
        assertEquals(40, preferences.getInt("pdf_output", 0));
        assertEquals(2, preferences.getInt("paper_size", 0));
        assertEquals("Recents", preferences.getString("view_type", ""));
        // A click flips a check box, so a stored false means the box started checked and a stored
        // true for keep_screen_on means it started unchecked.
        assertFalse(preferences.getBoolean("paper_margins_flag", true));
        assertFalse(preferences.getBoolean("ask_rename_flag", true));
        assertTrue(preferences.getBoolean("keep_screen_on", false));
        assertFalse(preferences.getBoolean("enable_sound", true));
    }

    @Test
    public void startedAgainShowsTheStoredChoices() {
        // image_output 40 maps to lowRadioBtn and paper_size 1 to letterRadioBtn, which is the
        // same value-to-button mapping the first test writes, read the other way.
        preferences().edit().putInt("image_output", 40).putInt("pdf_output", 45).putInt("paper_size", 1)
                .putString("view_type", "Recents").putBoolean("keep_screen_on", true)
                .putBoolean("paper_margins_flag", false).commit();
        SettingsActivity activity = start();

        assertTrue(((RadioButton) activity.findViewById(R.id.lowRadioBtn)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.letterRadioBtn)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.recentPhotosRadioBtn)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.keepScreenOnCB)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.paperMarginsCheckBox)).isChecked());
        // A PDF quality other than 40, 50 or 60 checks no button and is left as it was.
        assertEquals(-1, ((android.widget.RadioGroup) activity.findViewById(R.id.pdfRadioGroup)).getCheckedRadioButtonId());
        assertEquals(45, preferences().getInt("pdf_output", 0));
    }

    @Test
    public void consentFormChoiceIsStoredAsTheStatus() {
        SettingsActivity activity = start();
        ConsentInformation consent = ConsentInformation.getInstance(activity);
        // A fresh ConsentInformation starts at UNKNOWN, so each later status can only have come
        // from the dialog.
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());

        click(activity, R.id.adsConsentTV);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the button before the status is read.
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());

        // The row opens a new dialog; the latest one is that new dialog, and its negative button
        // gives the other status.
        click(activity, R.id.adsConsentTV);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
    }

    @Test
    public void consentRowHidesForAPurchaser() {
        // Each start() builds a new activity, so the second one reads the flag committed between
        // the two starts.
        assertEquals(View.VISIBLE, start().findViewById(R.id.consentLayout).getVisibility());
        preferences().edit().putBoolean("purchase_flag", true).commit();
        assertEquals(View.GONE, start().findViewById(R.id.consentLayout).getVisibility());
    }
}
