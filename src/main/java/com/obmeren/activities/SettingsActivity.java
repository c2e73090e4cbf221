/*
 * Keeps shared preferences and the settings controls in step, in both directions. initViews reads
 * each stored value, checks the matching radio button or checkbox, and registers listeners that
 * write the new value back on every change. The four radio groups share onCheckedChanged, and each
 * checkbox has its own listener. The same screen also opens the ad consent form. showConsentForm
 * builds and loads it, the load callback shows it through displayConsentForm, and the close
 * callback stores the chosen consent status. Keys such as keep_screen_on and enable_sound are also
 * read by QRBarCodeActivity.
 */
package com.obmeren.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.camcameradoc.scanner.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private CheckBox askRenameCheckBox;
    /**
     * Set only by showConsentForm. It stays null until the user first taps the consent entry.
     */
    private ConsentForm consentForm;
    private RadioGroup imageRadioGroup;
    private CheckBox keepScreenOnCheckBox;
    private CheckBox enableSoundCheckBox;
    private RadioGroup pdfRadioGroup;
    private CheckBox paperMarginsCheckBox;
    private RadioGroup paperSizeRadioGroup;
    private RadioGroup viewTypeRadioGroup;

    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings));
        this.paperSizeRadioGroup = findViewById(R.id.paperSizeRadioGroup);
        this.imageRadioGroup = findViewById(R.id.imageRadioGroup);
        this.pdfRadioGroup = findViewById(R.id.pdfRadioGroup);
        this.viewTypeRadioGroup = findViewById(R.id.viewTypeRadioGroup);
        this.paperMarginsCheckBox = findViewById(R.id.paperMarginsCheckBox);
        this.askRenameCheckBox = findViewById(R.id.askRenameCheckBox);
        this.keepScreenOnCheckBox = findViewById(R.id.keepScreenOnCB);
        this.enableSoundCheckBox = findViewById(R.id.enableSoundCB);
        // The group listeners are attached before the saved values are restored. Checking a button
        // below therefore fires onCheckedChanged, which writes the same value back.
        this.imageRadioGroup.setOnCheckedChangeListener(this);
        this.pdfRadioGroup.setOnCheckedChangeListener(this);
        this.paperSizeRadioGroup.setOnCheckedChangeListener(this);
        this.viewTypeRadioGroup.setOnCheckedChangeListener(this);
        // Quality is stored as 40, 50 or 60 for low, high and best, defaulting to 50 (high). Any
        // other stored number leaves the group with nothing checked.
        int imageOutPutValue = PreferencesUtil.getPreferences(this).getInt("image_output", 50);
        if (imageOutPutValue == 40) {
            ((RadioButton) findViewById(R.id.lowRadioBtn)).setChecked(true);
        } else if (imageOutPutValue == 50) {
            ((RadioButton) findViewById(R.id.highRadioBtn)).setChecked(true);
        } else if (imageOutPutValue == 60) {
            ((RadioButton) findViewById(R.id.bestRadioBtn)).setChecked(true);
        }
        int pdfOutPutValue = PreferencesUtil.getPreferences(this).getInt("pdf_output", 50);
        if (pdfOutPutValue == 40) {
            ((RadioButton) findViewById(R.id.lowPdfRadioBtn)).setChecked(true);
        } else if (pdfOutPutValue == 50) {
            ((RadioButton) findViewById(R.id.highPdfRadioBtn)).setChecked(true);
        } else if (pdfOutPutValue == 60) {
            ((RadioButton) findViewById(R.id.bestPdfRadioBtn)).setChecked(true);
        }
        // Paper size is stored as an index: 0 for A4, 1 for letter and 2 for legal, defaulting to
        // 0.
        int paperSizePosition = PreferencesUtil.getPreferences(this).getInt(AppConstants.paperSizeKey, 0);
        if (paperSizePosition == 0) {
            ((RadioButton) findViewById(R.id.a4RadioButton)).setChecked(true);
        } else if (paperSizePosition == 1) {
            ((RadioButton) findViewById(R.id.letterRadioBtn)).setChecked(true);
        } else if (paperSizePosition == 2) {
            ((RadioButton) findViewById(R.id.legalRadioBtn)).setChecked(true);
        }
        // Only the exact string "Edited" checks the edited option. Any other stored value, such as
        // "Recents", checks the recent option.
        if (PreferencesUtil.getPreferences(this).getString("view_type", "Edited").equals("Edited")) {
            ((RadioButton) findViewById(R.id.editPhotosRadioBtn)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.recentPhotosRadioBtn)).setChecked(true);
        }
        // Each checkbox gets its listener before its saved state is applied. When the restored
        // state differs from the view's current state, the listener fires and stores the same
        // value again.
        this.paperMarginsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferencesUtil.getPreferences(SettingsActivity.this).edit().putBoolean(AppConstants.paperMarginsFlagKey, isChecked).apply();
            }
        });
        // Paper margins and ask-rename both default to true when unset.
        this.paperMarginsCheckBox.setChecked(PreferencesUtil.getPreferences(this).getBoolean(AppConstants.paperMarginsFlagKey, true));
        this.askRenameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferencesUtil.getPreferences(SettingsActivity.this).edit().putBoolean(AppConstants.askRenameFlagKey, isChecked).apply();
            }
        });
        this.askRenameCheckBox.setChecked(PreferencesUtil.getPreferences(this).getBoolean(AppConstants.askRenameFlagKey, true));
        this.keepScreenOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferencesUtil.getPreferences(SettingsActivity.this).edit().putBoolean("keep_screen_on", isChecked).apply();
            }
        });
        // Keep-screen-on defaults to false, matching the default the scanner screen uses when it
        // reads this key.
        this.keepScreenOnCheckBox.setChecked(PreferencesUtil.getPreferences(this).getBoolean("keep_screen_on", false));
        this.enableSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferencesUtil.getPreferences(SettingsActivity.this).edit().putBoolean("enable_sound", isChecked).apply();
            }
        });
        this.enableSoundCheckBox.setChecked(PreferencesUtil.getPreferences(this).getBoolean("enable_sound", true));
        findViewById(R.id.adsConsentTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsActivity.this.showConsentForm();
            }
        });
        // On Android 10 and later, the PDF quality note is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById(R.id.notePDFQualityTV).setVisibility(View.GONE);
        }
        // The consent entry is shown only for users whom the SDK places in the EEA or an unknown
        // region, and only when the purchase flag is not set.
        if (!ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            findViewById(R.id.consentLayout).setVisibility(View.GONE);
        } else if (PreferencesUtil.getPreferences(this).getBoolean(AppConstants.purchaseFlag, false)) {
            findViewById(R.id.consentLayout).setVisibility(View.GONE);
        }
    }

    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://docs.example/app/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Offers both personalized and non-personalized ads. The form is stored in the field
        // before load(), so displayConsentForm finds it when the loaded callback fires.
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // An ad-free choice stores nothing. Otherwise PERSONALIZED stores personalized
                // consent, while NON_PERSONALIZED and UNKNOWN both store non-personalized consent.
                if (!userPrefersAdFree) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            SettingsActivity.this.setPersonalizedConsent();
                            return;
                        case NON_PERSONALIZED:
                            SettingsActivity.this.setNonPersonalizedConsent();
                            return;
                        case UNKNOWN:
                            SettingsActivity.this.setNonPersonalizedConsent();
                            return;
                        default:
                            return;
                    }
                }
            }

            @Override
            public void onConsentFormOpened() {
            }

            @Override
            public void onConsentFormLoaded() {
                // displayConsentForm returns false only when no form exists. In that case an error
                // toast appears unless the activity is finishing.
                if (!SettingsActivity.this.displayConsentForm() && !SettingsActivity.this.isFinishing()) {
                    Toast.makeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // Any load or display error just shows the generic error toast. No consent status
                // is changed.
                Toast.makeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        this.consentForm = builder.build();
        this.consentForm.load();
    }

    /**
     * Returns false only when no form has been built. While the activity is finishing, it returns
     * true without showing the form.
     */
    private boolean displayConsentForm() {
        if (this.consentForm == null) {
            return false;
        }
        if (!isFinishing()) {
            this.consentForm.show();
        }
        return true;
    }

    private void setNonPersonalizedConsent() {
        // Writes the status to the SDK's shared ConsentInformation instance, where it applies to
        // the whole app.
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setPersonalizedConsent() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (radioGroup.getId() == R.id.imageRadioGroup) {
            if (checkedId == R.id.lowRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt("image_output", 40).apply();
            } else if (checkedId == R.id.highRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt("image_output", 50).apply();
            } else if (checkedId == R.id.bestRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt("image_output", 60).apply();
            }
        } else if (radioGroup.getId() == R.id.pdfRadioGroup) {
            if (checkedId == R.id.lowPdfRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt("pdf_output", 40).apply();
            } else if (checkedId == R.id.highPdfRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt("pdf_output", 50).apply();
            } else if (checkedId == R.id.bestPdfRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt("pdf_output", 60).apply();
            }
        } else if (radioGroup.getId() == R.id.paperSizeRadioGroup) {
            if (checkedId == R.id.a4RadioButton) {
                PreferencesUtil.getPreferences(this).edit().putInt(AppConstants.paperSizeKey, 0).apply();
            } else if (checkedId == R.id.letterRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt(AppConstants.paperSizeKey, 1).apply();
            } else if (checkedId == R.id.legalRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putInt(AppConstants.paperSizeKey, 2).apply();
            }
        } else if (radioGroup.getId() == R.id.viewTypeRadioGroup) {
            if (checkedId == R.id.editPhotosRadioBtn) {
                // The view type is stored as the strings "Edited" or "Recents". initViews only
                // tests for "Edited".
                PreferencesUtil.getPreferences(this).edit().putString("view_type", "Edited").apply();
            } else if (checkedId == R.id.recentPhotosRadioBtn) {
                PreferencesUtil.getPreferences(this).edit().putString("view_type", "Recents").apply();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings_screen);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, including the Up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(menuItem);
    }
}
