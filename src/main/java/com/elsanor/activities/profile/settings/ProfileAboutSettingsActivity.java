/*
 * Shows an About screen built from a preference resource. Tapping an entry either opens an email
 * app chooser or sends a web address to a viewer, and one entry's title is filled with the
 * installed app version. The activity only places the fragment in its content view and supplies
 * the screen title and view class. Its user-update and error callbacks do nothing.
 */
package com.elsanor.activities.profile.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.elsanor.R;
import com.elsanor.activities.profile.settings.view.AboutSettingsView;
import com.elsanor.core.data.bean.StorehouseUser;

public class ProfileAboutSettingsActivity
        extends BaseProfileSettingsActivity<AboutSettingsView> {

    //---------------------------------------------------
    // Constructor
    //---------------------------------------------------

    public ProfileAboutSettingsActivity(){
        super();
    }

    //---------------------------------------------------
    // Methods
    //---------------------------------------------------

    @Override
    protected void setUpPresenters() {
        // Replacing android.R.id.content makes the fragment fill the activity's entire content
        // area.
        getFragmentManager().beginTransaction().replace(android.R.id.content,new AboutSettingsFragment()).commit();
    }

    @Override
    protected Class<AboutSettingsView> getControllerClass() {
        return AboutSettingsView.class;
    }

    @Override
    protected String getScreenTitle() {
        return this.getString(R.string.settings_userProfile_about_title);
    }

    /**
     * The screen shows no user data, so user updates are ignored.
     */
    @Override
    public void onUserUpdated(StorehouseUser user) {}

    /**
     * Errors are not displayed on this screen.
     */
    @Override
    public void showError(String message) {}

    //---------------------------------------------------
    // Static inner class
    //---------------------------------------------------

    public static class AboutSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Each key looked up below must exist in this resource. findPreference returns null
            // for an unknown key, and the following setOnPreferenceClickListener call would then
            // throw.
            addPreferencesFromResource(R.xml.settings_profile_about);

            // Send support email
            findPreference("pref_settings_userProfile_about_support")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // ACTION_SENDTO with a mailto URI targets apps that handle mailto. The
                            // chooser makes the user pick one each time instead of using a
                            // remembered default.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example"));
                            startActivity(Intent.createChooser(emailIntent, "Send Email"));
                            // Returning true reports the click as handled.
                            return true;
                        }
                    });

            // Load privacy page
            findPreference("pref_settings_userProfile_about_privacy")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            loadUrl("https://www.company.example/privacy");
                            return true;
                        }
                    });

            // Load TOS page
            findPreference("pref_settings_userProfile_about_tos")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            loadUrl("https://www.company.example/terms");
                            return true;
                        }
                    });

            // Load copyright page
            findPreference("pref_settings_userProfile_about_copyright")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            loadUrl("https://www.company.example/copyright");
                            return true;
                        }
                    });

            // Load community rules page
            findPreference("pref_settings_userProfile_about_community")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            loadUrl("https://www.company.example/rules");
                            return true;
                        }
                    });

            Preference versionPref = findPreference("pref_settings_userProfile_about_version");
            // The title from the resource serves as the format string for String.format below.
            String currentText = versionPref.getTitle().toString();

            // The version text is read from the installed package. A title without a format
            // specifier passes through unchanged.
            String versionText = "";
            try {
                PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // For example, versionName 2.1 with versionCode 14 gives "2.1 (14)".
                versionText = info.versionName + " (" + info.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {
                // The running app's own package is always installed.
            }
            // With a title such as "Version %s", this gives "Version 2.1 (14)". If the lookup
            // failed, versionText is still empty and the specifier is replaced by nothing.
            currentText = String.format(currentText, versionText);

            versionPref.setTitle(currentText);
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Only calls the superclass. All preference setup happens in onCreate.
            super.onActivityCreated(savedInstanceState);
        }

        /**
         * Hands the URL to an app that handles ACTION_VIEW for it. startActivity throws
         * ActivityNotFoundException if no app can.
         */
        private void loadUrl(String url) {
            Uri web = Uri.parse(url);
            Intent navIntent = new Intent(Intent.ACTION_VIEW, web);
            startActivity(navIntent);
        }
    }
}
