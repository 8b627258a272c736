/*
 * Lets an owner edit a space's title, description and cover photo. The fragment fills its rows
 * from the space in its arguments; each text edit updates the row summary at once and passes a
 * SpaceTemplate with the changed field to the activity's updateSpace. The cover row opens
 * PhotoPickerActivity from the activity, and the activity's onActivityResult turns the first
 * returned path into a cover-image template. The current cover is loaded asynchronously at display
 * size once the fragment's activity exists, with a placeholder when there is no URL, no host or no
 * image.
 */
package com.elsanor.activities.spaces.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.WindowManager;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.di.ImageRequest;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.template.SpaceTemplate;
import com.elsanor.threading.ConcurrencyProvider;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.view.PlaceholderDrawable;

import java.util.List;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceSettingsEditDetailsActivity extends BaseSpaceSettingsActivity {

    private static final Logger logger = LoggerFactory.getLogger(SpaceSettingsActivity.class);

    @Override
    protected String getScreenTitle() {
        return getString(R.string.settings_space_owner_edit_screenTitle);
    }
    
    @Override
    protected void onActionBarReady(ActionBar bar) {
        // Makes "Up" caret visible
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void bindSpace(StorehouseSpace space) {
        // replace on the content view swaps out any earlier fragment when the space is bound
        // again.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, EditDetailsFragment.newInstance(space))
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode,int responseCode,Intent data) {
        switch (requestCode) {
            // Matches the request code the cover-photo row uses to launch the picker.
            case 8330:
                switch (responseCode) {
                    // Only a RESULT_OK reply is used; cancelled or other replies change nothing.
                    case Activity.RESULT_OK:
                        // selection returned, use the first picked image as the new cover photo
                        @SuppressWarnings("unchecked")
                        List<String> imagePaths = (List<String>) data.getSerializableExtra("imagePaths.responses.extra");
                        // A null or empty list is ignored; the picker is asked for a single
                        // selection, and only the first path is used.
                        if (imagePaths != null && imagePaths.size() > 0) {
                            String imagePath = imagePaths.get(0);
                            // The template starts from the space returned by getSpace, with only
                            // the cover image path replaced.
                            SpaceTemplate template = new SpaceTemplate(getSpace());
                            template.setCoverImagePath(imagePath);
                            updateSpace(template);
                        }
                }
                break;
            default:
                super.onActivityResult(requestCode, responseCode, data);
        }
    }

    public static class EditDetailsFragment extends PreferenceFragment {

        /**
         * Null until onActivityCreated; passed first to AsyncImageLoader.load.
         */
        private Executor executor = null;
        /**
         * Set only while attached to a ConcurrencyProvider activity and cleared in onDetach.
         */
        private ConcurrencyProvider host = null;
        private StorehouseSpace space = null;

        private EditTextPreference titlePreference = null;
        private EditTextPreference descriptionPreference = null;
        private Preference coverPhotoPreference = null;

        /**
         * Stores the space under the key onCreate reads back, so getArguments is non-null only for
         * fragments built here.
         */
        public static EditDetailsFragment newInstance(StorehouseSpace space) {
            EditDetailsFragment fragment = new EditDetailsFragment();
            Bundle args = new Bundle();
            args.putSerializable("frag-arg-spaceData", space);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be inflated before the findPreference calls below, or they return null.
            addPreferencesFromResource(R.xml.settings_space_edit_details);

            space = (StorehouseSpace) getArguments().getSerializable("frag-arg-spaceData");

            titlePreference = (EditTextPreference) findPreference("pref_settings_space_owner_edit_title");
            // The summary shows placeholder text for a blank title, while the edit field gets the
            // raw value.
            titlePreference.setSummary(titleSummary(space.getTitle()));
            titlePreference.setText(space.getTitle());
            titlePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EditTextPreference titlePreference = (EditTextPreference) preference;
                    String value = (String) newValue;
                    // The summary is refreshed before saving so the row shows the new text right
                    // away.
                    titlePreference.setSummary(titleSummary(value));

                    // Built from the space held since creation, so each save carries only this
                    // field's change on top of it.
                    SpaceTemplate template = new SpaceTemplate(space);
                    template.setTitle(value);
                    saveTemplate(template);

                    return true;
                }
            });

            descriptionPreference = (EditTextPreference) findPreference("pref_settings_space_owner_edit_description");
            descriptionPreference.setSummary(descriptionSummary(space.getSummary()));
            descriptionPreference.setText(space.getSummary());
            descriptionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EditTextPreference descriptionPreference = (EditTextPreference) preference;
                    String value = (String) newValue;
                    descriptionPreference.setSummary(descriptionSummary(value));
                    
                    SpaceTemplate template = new SpaceTemplate(space);
                    template.setSummary(value);
                    saveTemplate(template);
                    
                    return true;
                }
            });

            coverPhotoPreference = findPreference("pref_settings_space_owner_edit_coverPhoto");
            String coverPhotoSummary = "No cover photo set";
            String coverImageUrl = space.getCoverImageURL();
            // With a non-blank cover URL the summary becomes a single space rather than the "No
            // cover photo set" text.
            if (coverImageUrl != null && !TextUtils.isEmpty(coverImageUrl.trim())) {
                coverPhotoSummary = " ";
            }
            coverPhotoPreference.setSummary(coverPhotoSummary);
            coverPhotoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // send the user to the photo picker
                    Activity activity = getActivity();
                    // The picker is launched only from SpaceSettingsEditDetailsActivity, whose
                    // onActivityResult handles this request code.
                    if (activity instanceof SpaceSettingsEditDetailsActivity) {
                        Intent intent = new Intent(activity, PhotoPickerActivity.class);
                        // Asks the picker for a single image, with the settings purpose passed as
                        // a string extra.
                        intent.putExtra("single.selection", true);
                        intent.putExtra("select.image.for.settings.extra", "select.for.space");

                        // set the result to bubble back up
                        activity.startActivityForResult(intent, 8330);
                    }
                    return true;
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A new executor is made each time the fragment is attached to a created activity.
            executor = new MainLooperScheduler();

            // set up the host for finding concurrency interface
            Activity activity = getActivity();
            // Without a ConcurrencyProvider activity, host stays null and the cover falls back to
            // the placeholder.
            if (activity instanceof ConcurrencyProvider) {
                host = (ConcurrencyProvider) activity;
            }
            
            // Must come after host is set above, because loadCoverImage checks it.
            loadCoverImage(space.getCoverImageURL());
        }

        @Override
        public void onDetach() {
            // detach from the activity
            host = null;
            super.onDetach();
        }

        /**
         * Forwards only while attached to a BaseSpaceSettingsActivity; otherwise the change is
         * dropped.
         */
        private void saveTemplate(SpaceTemplate template) {
            Activity activity = getActivity();
            if (activity instanceof BaseSpaceSettingsActivity) {
                ((BaseSpaceSettingsActivity) activity).updateSpace(template);
            }
        }

        /**
         * A null or whitespace-only title gives "No title set"; "Trip" returns "Trip" unchanged.
         */
        private String titleSummary(String value) {
            String summary = value;
            if (value == null || TextUtils.isEmpty(value.trim())) {
                summary = "No title set";
            }
            return summary;
        }

        /**
         * Same rule as titleSummary: a blank description gives "No description set".
         */
        private String descriptionSummary(String value) {
            String summary = value;
            if (value == null || TextUtils.isEmpty(value.trim())) {
                summary = "No description set";
            }
            return summary;
        }

        private void loadCoverImage(String coverImageUrl) {
            if (coverImageUrl == null || TextUtils.isEmpty(coverImageUrl.trim())) {
                showDefaultCover();
            } else {
                // The activity is read before the host check, so this path needs the fragment
                // attached.
                final Context activity = getActivity();
                Point displaySize = new Point();
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getSize(displaySize);

                // Resources are captured now so the callback can build the drawable without
                // calling getActivity later.
                final Resources resources = activity.getResources();
                
                if (host == null) {
                    showDefaultCover();
                } else {
                    try {
                        ExecutorProvider pool = host.getConcurrency();

                        AsyncImageLoader.load(executor, StorehouseApplication.getServiceLocator().getImageLoader(),
                                pool, new Callback() {
                                    @Override
                                    public Object call(Object object) {
                                        return handleResult((ResourceResult<Bitmap>) object);
                                    }

                                    public Object handleResult(ResourceResult<Bitmap> result) {

                                        Bitmap coverImage = result.getValue();

                                        if (coverImage == null) {
                                            showDefaultCover();
                                        } else {
                                            coverPhotoPreference.setIcon(new BitmapDrawable(resources, coverImage));
                                        }

                                        return null;
                                    }
                                },
                                new ImageRequest(displaySize.x, displaySize.y,
                                        coverImageUrl, false)
                        );
                    } catch (ConversionException e) {
                        // On a conversion failure the stack trace is printed and the placeholder
                        // cover is shown.
                        e.printStackTrace();
                        showDefaultCover();
                    }
                }
            }
        }

        private void showDefaultCover() {
            // The placeholder is derived from the space's ID.
            coverPhotoPreference.setIcon(PlaceholderDrawable.create(getActivity(), space.getID()));
        }
        
    }

}
