/*
 * Shows a space's settings screen and picks the fragment from the current user's rights:
 * administrators get the owner fragment and everyone else gets the member fragment. Each fragment
 * reads the space from its arguments bundle and fills its preference rows from it. Toggles hand
 * their changes to the hosting activity through updateNotifications or a SpaceTemplate passed to
 * updateSpace. onCreate must fill the rows and pick the owner before onActivityCreated sets the
 * concurrency host and loads the avatar or cover image into those rows, with placeholders on any
 * failure. When the edit-details screen returns an edited space, the activity stores it, passes it
 * back to its own caller and rebinds.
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
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.WindowManager;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.ImageRequest;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.SpaceTemplate;
import com.elsanor.threading.ConcurrencyProvider;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.view.ImageUtils;
import com.elsanor.view.PlaceholderDrawable;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceSettingsActivity extends BaseSpaceSettingsActivity {

    private static final Logger logger = LoggerFactory.getLogger(SpaceSettingsActivity.class);

    @Override
    protected String getScreenTitle() {
        return getString(R.string.settings);
    }

    @Override
    protected void onActionBarReady(ActionBar bar) {
        // Makes "Up" caret visible
        bar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Handles results from activities started under this screen, including the edit-details screen
     * launched by the owner fragment's space-details row.
     */
    @Override
    protected void onActivityResult(int requestCode,int responseCode,Intent data) {
        switch (requestCode) {
            // Same request code the owner fragment passes to startActivityForResult when opening
            // SpaceSettingsEditDetailsActivity, so this case is the reply from that screen.
            case 9234:
                // Any other response code for this request is dropped, and nothing changes.
                if (responseCode == 7998) {
                    // update current layout
                    StorehouseSpace space = null;
                    // A result can arrive with no Intent, so the extra is read only when there is
                    // one; a missing or null extra leaves space null and skips the update.
                    if (data != null) {
                        space = (StorehouseSpace) data.getSerializableExtra("result-data-space");
                    }
                    if (space != null) {
                        // The space is stored first, then passed up to this activity's caller, and
                        // only then rebound, so the new fragment is built from the edited space.
                        setSpace(space);
                        // chain this activity result back up
                        returnResult(space);
                        // force layout redraw
                        bindSpace(space);
                    }
                }
                break;
            // Request codes not handled here go to the base activity.
            default:
                super.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    protected void bindSpace(StorehouseSpace space) {
        // isCurrentUserCanAdministrate alone picks the fragment: true gives the owner layout with
        // its extra toggles, false gives the member layout.
        SettingsFragment fragment = (space.isCurrentUserCanAdministrate() ? OwnerSettingsFragment.newInstance(space) : MemberSettingsFragment.newInstance(space));
        // replace on the content view swaps out any fragment from an earlier bind, so binding
        // again after an edit does not stack a second settings list.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    /**************
     * Settings fragments
     **************/
    
    
    
    public static abstract class SettingsFragment extends PreferenceFragment {
        
        /**
         * Null until onActivityCreated; it is the executor passed first to AsyncImageLoader.load.
         */
        protected Executor executor = null;
        /**
         * Set only while attached to an activity that implements ConcurrencyProvider, and cleared
         * in onDetach; image loads fall back to placeholders while it is null.
         */
        protected ConcurrencyProvider host = null;
        protected StorehouseSpace space = null;
        /**
         * First admin of the space, or null when the space has no admins.
         */
        protected StorehouseUser owner = null;
        
        protected SwitchPreference notificationsPreference = null;
        protected Preference ownerPreference = null;
        protected Preference membersPreference = null;
        

        /**
         * The key written here is the one onCreate reads back, so fragments must be built through
         * newInstance or getArguments returns null.
         */
        public static Bundle createArguments(StorehouseSpace space) {
            Bundle args = new Bundle();
            args.putSerializable("frag-arg-spaceData", space);
            return args;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // The subclass must inflate its XML before any findPreference call below; a key
            // missing from that XML gives null and a NullPointerException on the next call. Both
            // XML files must therefore define the common keys.
            addSettingsPreferences();

            space = (StorehouseSpace) getArguments().getSerializable("frag-arg-spaceData");

            notificationsPreference = (SwitchPreference) findPreference("pref_settings_space_common_receiveNotifications");
            notificationsPreference.setChecked(space.isCurrentUserWantsNotifications());
            // Returning true lets the switch keep its new state even when the host is not a
            // SpaceSettingsActivity and the change is not forwarded.
            notificationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    Activity activity = getActivity();
                    if (activity instanceof SpaceSettingsActivity) {
                        ((SpaceSettingsActivity) activity).updateNotifications(value);
                    }
                    return true;
                }
                
            });

            ownerPreference = findPreference("pref_settings_space_common_owner");
            // try to find owner. it might not exist
            owner = null;
            // The first admin in the list is shown as the owner; with zero admins the owner row
            // keeps its title and summary from the XML.
            if (space.getAdminsCount() > 0) {
                owner = (StorehouseUser) space.getAdmins().get(0);
            }
            if (owner != null) {
                ownerPreference.setTitle(owner.getFullName());
                ownerPreference.setSummary("@" + owner.getUsername());
            }

            membersPreference = findPreference("pref_settings_space_common_numMembers");
            // The plural form follows the count, so a member count of 3 gives "3 " followed by the
            // plural string chosen for quantity 3.
            String membersValueString = space.getMemberCount() + " " + getResources().getQuantityString(R.plurals.settings_space_common_numMembers, space.getMemberCount());
            membersPreference.setTitle(membersValueString);
            
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A new executor is made each time the fragment is attached to a created activity.
            executor = new MainLooperScheduler();
            
            // set up the host for finding concurrency interface
            Activity activity = getActivity();
            // Without a ConcurrencyProvider host, host stays null and loadAvatar shows the default
            // avatar.
            if (activity instanceof ConcurrencyProvider) {
                host = (ConcurrencyProvider) activity;
            }

            // load the avatar image for the owner
            String avatarUrl = null;
            if (owner != null) {
                StorehouseImage avatarImage = owner.getAvatarImage();
                if (avatarImage != null) {
                    avatarUrl = avatarImage.getUrl();
                }
            }
            // Must run after host is set above, because loadAvatar checks host; a null owner gives
            // a null URL and so the default avatar.
            loadAvatar(avatarUrl);
        }

        @Override
        public void onDetach() {
            // detach from the activity
            host = null;
            super.onDetach();
        }

        /**
         * Changes are forwarded only while attached to a BaseSpaceSettingsActivity; once detached,
         * getActivity() is null, the instanceof test fails and the template is dropped.
         */
        protected void saveTemplate(SpaceTemplate template) {
            Activity activity = getActivity();
            if (activity instanceof BaseSpaceSettingsActivity) {
                ((BaseSpaceSettingsActivity) activity).updateSpace(template);
            }
        }

        protected abstract void addSettingsPreferences();
        
        private void loadAvatar(String avatarUrl) {
            // A null or blank URL, or no concurrency host, skips loading and shows the default
            // avatar.
            if (avatarUrl == null || TextUtils.isEmpty(avatarUrl.trim()) || host == null) {
                showDefaultAvatar();
            } else {
                try {
                    ExecutorProvider pool = host.getConcurrency();
                    
                    final Resources resources = getResources();

                    // Target diameter in pixels, used for both sides of the scaled bitmap and for
                    // the corner radius.
                    int diameterInPixels = resources.getDimensionPixelSize(R.dimen.preference_userProfileImage_diameter);

                    AsyncImageLoader.load(executor, StorehouseApplication.getServiceLocator().getImageLoader(),
                            pool, new Callback() {
                                @Override
                                public Object call(Object object) {
                                    return handleResult((ResourceResult<Bitmap>) object);
                                }

                                public Object handleResult(ResourceResult<Bitmap> result) {

                                    // Cropping to a square first means the scale to diameter by
                                    // diameter keeps the image's proportions; a null result takes
                                    // the default avatar path.
                                    Bitmap avatar = ImageUtils.cropToSquare(result.getValue());

                                    if (avatar == null) {
                                        showDefaultAvatar();
                                    } else {
                                        RoundedBitmapDrawable roundedAvatar = RoundedBitmapDrawableFactory
                                                .create(resources, Bitmap.createScaledBitmap(avatar, diameterInPixels, diameterInPixels, false));
                                        // The radius is the full diameter, at least half of each
                                        // side, so the corners meet and the avatar draws as a
                                        // circle; for a 96 px diameter the radius is 96 on a 96 by
                                        // 96 bitmap.
                                        roundedAvatar.setCornerRadius(diameterInPixels);
                                        ownerPreference.setIcon(roundedAvatar);
                                    }

                                    return null;
                                }
                            },
                            SizedImageRequest.createAvatar(getActivity(), avatarUrl)
                    );

                } catch (ConversionException e) {
                    showDefaultAvatar();
                    logger.error("Unable to load avatar photo", e);
                }
            }
        }

        
        
        private void showDefaultAvatar() {
            ownerPreference.setIcon(R.mipmap.profile_defaultavatar);
        }

    }

    /**
     * Member view: only the common rows from the member XML, with no editable space fields.
     */
    public static class MemberSettingsFragment extends SettingsFragment {
        
        public static MemberSettingsFragment newInstance(StorehouseSpace space) {
            MemberSettingsFragment fragment = new MemberSettingsFragment();
            fragment.setArguments(createArguments(space));
            return fragment;
        }

        @Override
        protected void addSettingsPreferences() {
            addPreferencesFromResource(R.xml.settings_space_member);
        }
        
    }

    /**
     * Owner view: adds a space-details row that opens the editor and four switches that save
     * member permissions through saveTemplate.
     */
    public static class OwnerSettingsFragment extends SettingsFragment {

        private Preference spaceDetailsPreference = null;
        private SwitchPreference allowCommentsPreference = null;
        private SwitchPreference showMembersListPreference = null;
        private SwitchPreference membersCanPublishPreference = null;
        private SwitchPreference membersCanInvitePreference = null;

        public static OwnerSettingsFragment newInstance(StorehouseSpace space) {
            OwnerSettingsFragment fragment = new OwnerSettingsFragment();
            fragment.setArguments(createArguments(space));
            return fragment;
        }

        @Override
        protected void addSettingsPreferences() {
            addPreferencesFromResource(R.xml.settings_space_owner);
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // super.onCreate has already inflated the owner XML and read space, so the keys and
            // data used here are ready.
            spaceDetailsPreference = findPreference("pref_settings_space_owner_spaceDetails");
            spaceDetailsPreference.setTitle(space.getTitle());
            String summary = space.getSummary();
            // A null summary becomes an empty string so the row shows no summary text.
            if (summary == null || TextUtils.isEmpty(summary)) {
                summary = "";
            }
            spaceDetailsPreference.setSummary(summary);
            spaceDetailsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Send the user to the edit details activity.
                    Intent intent = new Intent(getActivity(), SpaceSettingsEditDetailsActivity.class);
                    // The whole space travels to the editor as a serializable extra.
                    intent.putExtra("intent-extra-spaceData", space);
                    // result will bubble up through the settings activity
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Started from the activity rather than the fragment so the result arrives
                        // in SpaceSettingsActivity.onActivityResult under the same request code;
                        // nothing happens when detached.
                        activity.startActivityForResult(intent, 9234);
                    }
                    return false;
                }
            });

            allowCommentsPreference = (SwitchPreference) findPreference("pref_settings_space_owner_allowComments");
            allowCommentsPreference.setChecked(space.isMembersCanComment());
            allowCommentsPreference.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Save the changes
                    boolean value = (Boolean) newValue;
                    // Each switch builds a fresh template from the space the fragment was created
                    // with and changes just its own field before handing it to the activity.
                    SpaceTemplate template = new SpaceTemplate(space);
                    template.setMembersCanComment(value);
                    saveTemplate(template);
                    return true;
                }
            });

            showMembersListPreference = (SwitchPreference) findPreference("pref_settings_space_owner_showMembersList");
            showMembersListPreference.setChecked(space.isMembersCanAccessMembersList());
            showMembersListPreference.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
                
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean value = (Boolean) newValue;
                    SpaceTemplate template = new SpaceTemplate(space);
                    template.setMembersCanAccessMembersList(value);
                    saveTemplate(template);
                    return true;
                }
            });
            
            membersCanPublishPreference = (SwitchPreference) findPreference("pref_settings_space_owner_membersCanPublish");
            membersCanPublishPreference.setChecked(space.isMembersCanPost());
            membersCanPublishPreference.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    SpaceTemplate template = new SpaceTemplate(space);
                    template.setMembersCanPost(value);
                    saveTemplate(template);
                    return true;
                }
            });
            
            membersCanInvitePreference = (SwitchPreference) findPreference("pref_settings_space_owner_membersCanInvite");
            membersCanInvitePreference.setChecked(space.isMembersCanInvite());
            membersCanInvitePreference.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    SpaceTemplate template = new SpaceTemplate(space);
                    template.setMembersCanInvite(value);
                    saveTemplate(template);
                    return true;
                }
            });
            
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            // Runs after the base class has set executor and host, which loadCoverImage needs.
            loadCoverImage(space.getCoverImageURL());
        }
        
        private void loadCoverImage(String coverImageUrl) {
            if (coverImageUrl == null || TextUtils.isEmpty(coverImageUrl.trim())) {
                showDefaultCover();
            } else {
                // The display's pixel size is the width and height requested for the cover image.
                Point displaySize = new Point();
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getSize(displaySize);
                
                // The display size is read before this check, so getActivity() must be non-null
                // even when no load follows.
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
                                            Activity activity = getActivity();
                                            // The callback can arrive after the fragment is
                                            // detached; the icon is set only while an activity is
                                            // still attached.
                                            if (activity != null) {
                                                spaceDetailsPreference.setIcon(new BitmapDrawable(activity.getResources(), coverImage));
                                            }
                                        }

                                        return null;
                                    }
                                },
                                new ImageRequest(displaySize.x, displaySize.y,
                                        coverImageUrl, false)
                        );
                    } catch (ConversionException e) {
                        // On a conversion failure the placeholder cover is shown.
                        e.printStackTrace();
                        showDefaultCover();
                    }
                }
            }
        }

        private void showDefaultCover() {
            // The placeholder is built from the space's ID.
            spaceDetailsPreference.setIcon(PlaceholderDrawable.create(getActivity(), space.getID()));
        }
    
    }

}
