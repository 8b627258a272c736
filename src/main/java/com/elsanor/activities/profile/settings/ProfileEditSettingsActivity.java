/*
 * Shows a user's profile fields and images as a preference screen and sends each change as a
 * UserTemplate through performUpdate. The user comes from the launching Intent; when it is absent,
 * fetchSettings is called, and setSettings later shows the screen for the user it receives. Each
 * time the user changes, the screen is rebuilt with a new EditSettingsFragment created from that
 * user. Text edits in the fragment call the activity's saveTemplate. The photo entries start
 * PhotoPickerActivity from the activity with separate request codes, and onActivityResult turns
 * the picked path into an avatar or cover update. The fragment loads both images asynchronously
 * once its activity exists and falls back to bundled default images.
 */
package com.elsanor.activities.profile.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.profile.settings.view.EditSettingsView;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.UserTemplate;
import com.elsanor.di.ImageRequest;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.threading.ConcurrencyProvider;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.view.ImageUtils;

import java.util.List;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileEditSettingsActivity
        extends BaseProfileSettingsActivity<EditSettingsView>
        implements EditSettingsView{

    //---------------------------------------------------
    // Declarations
    //---------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger(ProfileEditSettingsActivity.class);

    /**
     * The user being edited.
     */
    private StorehouseUser user = null;

    //---------------------------------------------------
    // Constructors
    //---------------------------------------------------

    public ProfileEditSettingsActivity() {
        super();
    }


    //---------------------------------------------------
    // Base methods
    //---------------------------------------------------

    @Override
    protected void setUpPresenters() {
        // A missing or null extra leaves user null, which leads to fetchSettings below.
        this.user = (StorehouseUser)this.getIntent().getSerializableExtra("intent-extra_userData");

        if (this.user != null){
            this.showFragment(this.user);
        }else{
            this.fetchSettings();
        }
    }

    @Override
    protected Class<EditSettingsView> getControllerClass() {
        return EditSettingsView.class;
    }

    @Override
    protected String getScreenTitle() {
        return this.getString(R.string.settings_userProfile_editProfile_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These codes match those the fragment's photo entries pass to startActivityForResult:
        // 5497 for the profile photo and 5498 for the cover photo.
        switch (requestCode) {
            case 5497:
                if (resultCode == Activity.RESULT_OK){
                    @SuppressWarnings("unchecked")
                    List<String> paths = (List<String>)data.getSerializableExtra("imagePaths.responses.extra");

                    // Only the first returned path is used, and an empty or missing list sends no
                    // update. this.user must already be set, because its ID goes into the
                    // template.
                    if (paths != null && paths.size() > 0){
                        String imageURL = paths.get(0);

                        // Only the ID and the new avatar path are set on this template.
                        UserTemplate template = new UserTemplate();
                        template.setID(this.user.getID());
                        template.setUpdatedAvatarImageURL(imageURL);

                        this.performUpdate(new UpdateUserProfileTask(template));
                    }
                }
                break;

            case 5498:
                if (resultCode == Activity.RESULT_OK){
                    @SuppressWarnings("unchecked")
                    List<String> paths = (List<String>)data.getSerializableExtra("imagePaths.responses.extra");

                    if (paths != null && paths.size() > 0){
                        String imageURL = paths.get(0);

                        UserTemplate template = new UserTemplate();
                        // Same as the avatar case, except that the picked path is set as the cover
                        // image.
                        template.setID(this.user.getID());
                        template.setUpdatedCoverImageURL(imageURL);

                        this.performUpdate(new UpdateUserProfileTask(template));
                    }
                }
                break;

            default:
                // Any other request code is passed to the base class unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void setSettings(StorehouseSettings settings) {
        super.setSettings(settings);
        // The user from the settings replaces any user taken from the Intent.
        this.user = settings.getUser();

        this.showFragment(this.user);
    }

    //---------------------------------------------------
    // View methods
    //---------------------------------------------------

    @Override
    public void onUserUpdated(StorehouseUser user) {
        // The profile update is tracked, then the screen is rebuilt from the returned user.
        this.getApp().getStorageCache().trackUpdatedProfile();

        this.user = user;
        this.showFragment(this.user);

        // Sets the result code the caller receives when this activity finishes. Every successful
        // update sets it again.
        this.setResult(4499);
    }

    @Override
    public void showError(String errorMessage) {
        this.displayError(errorMessage);
    }

    //---------------------------------------------------
    // Methods
    //---------------------------------------------------

    /**
     * Saves the given template through an update task.
     * @param template The template to save.
     */
    private void saveTemplate(final UserTemplate template){
        // Called from the fragment's change listeners. As a nested class, the fragment can reach
        // this private method.
        this.performUpdate(new UpdateUserProfileTask(template));
    }

    private void showFragment(StorehouseUser user){
        // replace, not add, so the old fragment is removed and only one settings fragment fills
        // the content view.
        this.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, EditSettingsFragment.newInstance(user))
                .commit();
    }

    //---------------------------------------------------
    // Fragment inner class
    //---------------------------------------------------

    public static class EditSettingsFragment
            extends PreferenceFragment {

        private static final Logger logger = LoggerFactory.getLogger(EditSettingsFragment.class);

        /**
         * Provides the executors used for image loading.
         */
        private ConcurrencyProvider activityListener = null;

        /**
         * Read from the fragment arguments in onCreate. Every preference and both image loads are
         * filled from it.
         */
        private StorehouseUser user = null;

        /**
         * buildTemplate reads the summaries of these four preferences, not their stored text.
         */
        EditTextPreference fullNamePref;
        EditTextPreference usernamePref;
        EditTextPreference bioPref;
        EditTextPreference websitePref;

        Preference profilePhotoPref;
        Preference coverPhotoPref;

        /**
         * Executor used for image loading.
         */
        private Executor imageExecutor;

        /**
         * Creates a new instance of this fragment for the given user.
         * @param user The storehouse user for which settings will be loaded for.
         * @return an instance of this fragment.
         */
        public static EditSettingsFragment newInstance(StorehouseUser user) {
            // Passing the user through arguments lets the framework recreate the fragment with the
            // same user.
            Bundle args = new Bundle();

            args.putSerializable("frag-arg-userData", user);

            EditSettingsFragment fragment = new EditSettingsFragment();

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings_profile_edit);

            this.user = (StorehouseUser)getArguments().getSerializable("frag-arg-userData");

            // Shared by the full name, username and bio fields. It writes the new value into both
            // summary and text, then returns false so the framework does not apply or persist the
            // change itself. The summary must be updated before buildTemplate, because
            // buildTemplate reads summaries.
            final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String updatedValue = (String) newValue;
                    EditTextPreference textPreference = (EditTextPreference) preference;

                    textPreference.setSummary(updatedValue);
                    textPreference.setText(updatedValue);

                    // The template holds all four text fields as currently shown, not only the
                    // field that changed.
                    UserTemplate template = buildTemplate();

                    Activity activity = EditSettingsFragment.this.getActivity();

                    // Only a hosting ProfileEditSettingsActivity saves the template. Under any
                    // other activity the edit stays on screen only.
                    if (activity instanceof ProfileEditSettingsActivity){
                        ((ProfileEditSettingsActivity)activity).saveTemplate(template);
                    }

                    return false;
                }
            };

            //--- Full name preference
            this.fullNamePref =  (EditTextPreference) findPreference("pref_settings_userProfile_editProfile_fullName");

            // Summary and dialog text start with the same value, so the edit dialog opens with the
            // current value.
            this.fullNamePref.setSummary(this.user.getFullName());
            this.fullNamePref.setText(this.user.getFullName());

            this.fullNamePref.setOnPreferenceChangeListener(changeListener);

            //--- Username preference
            this.usernamePref = (EditTextPreference) findPreference("pref_settings_userProfile_editProfile_username");

            this.usernamePref.setSummary(this.user.getUsername());
            this.usernamePref.setText(this.user.getUsername());

            this.usernamePref.setOnPreferenceChangeListener(changeListener);

            //--- Bio preference
            this.bioPref = (EditTextPreference) findPreference("pref_settings_userProfile_editProfile_bio");

            this.bioPref.setSummary(this.user.getBio());
            this.bioPref.setText(this.user.getBio());

            this.bioPref.setOnPreferenceChangeListener(changeListener);

            //--- Website preference
            this.websitePref = (EditTextPreference) findPreference("pref_settings_userProfile_editProfile_website");

            // Only host and path are kept, so the scheme, query and fragment are dropped. Text
            // typed without a scheme parses with no host, so only its path part remains.
            Uri webURL = Uri.parse(this.user.getWebSite());
            StringBuilder builder = new StringBuilder();

            if (webURL.getHost() != null) builder.append(webURL.getHost());
            if (webURL.getPath() != null) builder.append(webURL.getPath());

            this.websitePref.setSummary(builder.toString());
            this.websitePref.setText(builder.toString());

            // Same flow as changeListener, except that the new value is cut down to host plus path
            // before it is shown and saved.
            this.websitePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String updatedValue = (String) newValue;
                    EditTextPreference textPreference = (EditTextPreference) preference;

                    Uri webURL = Uri.parse(updatedValue);
                    StringBuilder builder = new StringBuilder();

                    if (webURL.getHost() != null) builder.append(webURL.getHost());
                    if (webURL.getPath() != null) builder.append(webURL.getPath());

                    textPreference.setSummary(builder.toString());
                    textPreference.setText(builder.toString());

                    UserTemplate template = buildTemplate();

                    Activity activity = EditSettingsFragment.this.getActivity();

                    if (activity instanceof ProfileEditSettingsActivity){
                        ((ProfileEditSettingsActivity)activity).saveTemplate(template);
                    }

                    return false;
                }
            });

            //--- Profile image preference
            this.profilePhotoPref = findPreference("pref_settings_userProfile_editProfile_profilePhoto");

            // The picker is started from the activity, not the fragment, so the result arrives in
            // ProfileEditSettingsActivity.onActivityResult under code 5497.
            this.profilePhotoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity activity = EditSettingsFragment.this.getActivity();

                    if (activity instanceof ProfileEditSettingsActivity){
                        Intent intent = new Intent(activity, PhotoPickerActivity.class);
                        intent.putExtra("single.selection", true);
                        intent.putExtra("select.image.for.settings.extra", "select.for.profile");

                        activity.startActivityForResult(intent, 5497);
                    }

                    // Returning true reports the click as handled, including when no picker was
                    // started.
                    return true;
                }
            });

            //--- Cover image preference
            this.coverPhotoPref = findPreference("pref_settings_userProfile_editProfile_coverPhoto");

            // Same as the profile photo entry, but with code 5498, which onActivityResult turns
            // into a cover image update.
            this.coverPhotoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity activity = EditSettingsFragment.this.getActivity();

                    if (activity instanceof ProfileEditSettingsActivity){
                        Intent intent = new Intent(activity, PhotoPickerActivity.class);
                        intent.putExtra("single.selection", true);
                        intent.putExtra("select.image.for.settings.extra", "select.for.profile");

                        activity.startActivityForResult(intent, 5498);
                    }

                    return true;
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Must exist before the loads below, which pass it to AsyncImageLoader.
            this.imageExecutor = new MainLooperScheduler();

            // Fetch reference to the concurrency provider
            Activity activity = this.getActivity();

            // If the activity is not a ConcurrencyProvider, activityListener stays null and both
            // images show their defaults.
            if (activity instanceof ConcurrencyProvider) {
                this.activityListener = (ConcurrencyProvider) activity;
            }

            // Loading happens here, after activityListener is set, because both loaders check it
            // before starting.
            StorehouseImage image = this.user.getAvatarImage();

            // A missing image object becomes a null URL, which shows the default avatar.
            this.loadAvatar(image != null ? image.getUrl() : null);

            image = this.user.getCoverImage();
            this.loadCoverImage(image != null ? image.getUrl() : null);
        }

        @Override
        public void onDetach() {
            // After detach, the loaders no longer reach the activity's concurrency provider
            // through this fragment.
            this.activityListener = null;
            super.onDetach();
        }

        //---------------------------------------
        // Helper methods
        //---------------------------------------

        /**
         * Builds a template from the values shown in this fragment.
         * @return Template with only the current user's data of this fragment.
         */
        private UserTemplate buildTemplate(){
            // Sets only the four text values, each read from a preference summary, so every
            // summary must be non-null before this runs.
            UserTemplate template = new UserTemplate();

            template.setFullName(this.fullNamePref.getSummary().toString());
            template.setUsername(this.usernamePref.getSummary().toString());
            template.setBio(this.bioPref.getSummary().toString());
            template.setWebsite(this.websitePref.getSummary().toString());

            return template;
        }

        //---------------------------------------
        // Image fetch
        //---------------------------------------

        private void loadAvatar(String imageUrl) {
            // A null URL, a blank or whitespace-only URL, or a missing provider shows the default
            // avatar without starting a load.
            if ((imageUrl == null) || (TextUtils.isEmpty(imageUrl.trim())) || (this.activityListener == null)) {
                this.showDefaultAvatar();
            } else {
                try {
                    ExecutorProvider executorProvider = this.activityListener.getConcurrency();

                    final Resources resources = getResources();
                    // Read before the asynchronous load so the callback can scale the image to the
                    // icon diameter from resources.
                    final int imageSize = resources.getDimensionPixelSize(
                            R.dimen.preference_userProfileImage_diameter);

                    AsyncImageLoader.load(
                            imageExecutor,
                            StorehouseApplication.getServiceLocator().getImageLoader(),
                            executorProvider,
                            new Callback<Object, ResourceResult<Bitmap>>() {
                                @Override
                                public Object call(ResourceResult<Bitmap> result) {
                                    // A null result from cropToSquare, which covers failed loads,
                                    // falls back to the default avatar.
                                    Bitmap wrappedImage = ImageUtils.cropToSquare(result.getValue());

                                    if (wrappedImage == null) {
                                        showDefaultAvatar();
                                    } else {
                                        // The cropped square is scaled to imageSize on both sides
                                        // without filtering. For example, a 300 by 300 crop with a
                                        // 96 px diameter becomes 96 by 96.
                                        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                                                resources,
                                                Bitmap.createScaledBitmap(
                                                        wrappedImage,
                                                        imageSize,
                                                        imageSize,
                                                        false));
                                        // A corner radius equal to the whole diameter is more than
                                        // half a side, so the rounded corners meet and the icon is
                                        // drawn as a circle.
                                        rounded.setCornerRadius(imageSize);
                                        profilePhotoPref.setIcon(rounded);
                                    }

                                    return null;
                                }
                            }, SizedImageRequest.createAvatar(
                                    this.getActivity(),
                                    imageUrl)
                    );
                } catch (ConversionException e) {
                    // The preference still gets an icon, and the failure is logged.
                    showDefaultAvatar();

                    logger.error("Unable to load avatar photo", e);
                }
            }
        }

        private void showDefaultAvatar() {
            this.profilePhotoPref.setIcon(R.mipmap.profile_defaultavatar);
        }

        private void loadCoverImage(String imageUrl) {
            // Same guard as loadAvatar, but it falls back to the default cover.
            if ((imageUrl == null) || (TextUtils.isEmpty(imageUrl.trim())) || (this.activityListener == null)) {
                this.showDefaultCover();
            } else {
                try {
                    ExecutorProvider executorProvider = this.activityListener.getConcurrency();

                    final Resources resources = getResources();
                    // The requested size comes from the profile cover dimensions, not from the
                    // preference icon size.
                    final int width = resources.getDimensionPixelSize(R.dimen.profile_userCoverImage_width);
                    final int height = resources.getDimensionPixelSize(R.dimen.profile_userCoverImage_height);

                    AsyncImageLoader.load(
                            imageExecutor,
                            StorehouseApplication.getServiceLocator().getImageLoader(),
                            executorProvider,
                            new Callback<Object, ResourceResult<Bitmap>>() {
                                @Override
                                public Object call(ResourceResult<Bitmap> result) {
                                    // Unlike the avatar, the loaded bitmap is used as is, with no
                                    // crop, scaling or rounding. A null value shows the default
                                    // cover.
                                    Bitmap wrappedImage = result.getValue();

                                    if (wrappedImage == null) {
                                        showDefaultCover();
                                    } else {

                                        BitmapDrawable bmd = new BitmapDrawable(resources, wrappedImage);

                                        coverPhotoPref.setIcon(bmd);
                                    }

                                    return null;
                                }
                            }, new ImageRequest(width, height, imageUrl, false)
                    );
                } catch (ConversionException e) {
                    // The cover preference still gets its default icon, and the failure is logged.
                    showDefaultCover();

                    logger.error("Unable to load cover photo", e);
                }
            }
        }

        private void showDefaultCover() {
            this.coverPhotoPref.setIcon(R.mipmap.profile_defaultbg);
        }
    }
}
