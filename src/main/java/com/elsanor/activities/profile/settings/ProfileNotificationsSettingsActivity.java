/*
 * Shows notification switches, taking settings from the launching intent or fetching them when the
 * extra is absent. Setting the settings replaces the whole NotificationSettingsFragment, which
 * builds one category per map key and one non-persistent switch per setting. Flipping a switch
 * enqueues UpdateNotificationSettingsTask, which sends the change, refreshes the session and
 * reports back. Success sets result 1935 for the caller. Failure shows a toast and refetches,
 * which rebuilds the fragment from server values.
 */
package com.elsanor.activities.profile.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.profile.settings.view.ProfileNotificationsView;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseNotificationSetting;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.preference.StorehousePreferenceCategory;
import com.elsanor.preference.StorehouseSwitchPreference;
import com.elsanor.utils.ErrorMessages;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileNotificationsSettingsActivity
    extends BaseProfileSettingsActivity<ProfileNotificationsView>
    implements ProfileNotificationsView {

  /**
   * Used by the static nested task, which has no instance to log through.
   */
  private static final Logger logger = LoggerFactory.getLogger(ProfileNotificationsSettingsActivity.class);

  @Override
  protected void setUpPresenters() {
    // With the extra present no network call is made; ProfileSettingsActivity passes its settings
    // this way.
    if (getIntent().getSerializableExtra("intent-extra_settingsData") != null) {
      StorehouseSettings settings =
          (StorehouseSettings) getIntent().getSerializableExtra("intent-extra_settingsData");
      showNotificationsFragment(settings);
    } else {
      fetchSettings();
    }
  }

  @Override
  protected String getScreenTitle() {
    return getString(R.string.settings_userProfile_notifications_title);
  }

  @Override
  protected Class<ProfileNotificationsView> getControllerClass() {
    return ProfileNotificationsView.class;
  }
  
  @Override
  public void setSettings(StorehouseSettings settings) {
    super.setSettings(settings);
    // Every delivery builds a fresh fragment, so a refetch resets all switches to the delivered
    // values.
    showNotificationsFragment(settings);
  }

  @Override
  public void onSettingsUpdated(String settingKey, boolean value) {
    // ProfileSettingsActivity checks for 1935 on request 3345, refetches, and sets its own result
    // to 4498.
    setResult(1935);
  }

  @Override
  public void onSettingsUpdateFailed(String message) {
    showToast(message);
    // The refetch rebuilds the screen from server state, undoing the switch that was flipped
    // locally but failed to save.
    fetchSettings();
  }
  
  @Override
  public void onUserUpdated(StorehouseUser user) {
  }
  
  /**
   * Overrides the base so user-update failures show neither a dialog nor a toast on this screen.
   */
  @Override
  public void onUserUpdateFailed(String message) {
  }

  private void showNotificationsFragment(StorehouseSettings settings) {
    // android.R.id.content is the activity's root content area, so the fragment fills the screen
    // and replaces any previous one.
    getFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, NotificationSettingsFragment.newInstance(settings))
        .commit();
  }
  
  private void updateNotificationSetting(String settingKey, boolean value) {
    // Called from the fragment's change listener with the switch's key and new state.
    enqueueTask(new UpdateNotificationSettingsTask(settingKey, value));
  }
  
  /**
   * Static, so the task holds no activity reference. The view arrives through onResult, and must
   * implement ProfileNotificationsView or the cast throws.
   */
  private static final class UpdateNotificationSettingsTask implements ResultCallback {

    @Override
    public void onResult(Exitable exitable) {
      performUpdate((ProfileNotificationsView) exitable);
    }
    
    private final String settingKey;
    private final boolean enabled;
    
    public UpdateNotificationSettingsTask(String settingKey, boolean enabled) {
      this.settingKey = settingKey;
      this.enabled = enabled;
    }
    
    public void performUpdate(final ProfileNotificationsView view) {
      final MediaServices services = StorehouseApplication.getServiceLocator();
      services.getUploadQueue().execute(new Runnable() {
        @Override
        public void run() {
          // Every beginLoading is paired with the endLoading in finally, so the runner is released on
          // success and on either failure path.
          String taskId = services.getTaskRunner().beginLoading();

          try {
            services.getApi().updateNotificationSettings(settingKey, enabled);
            // The session is refreshed before success is reported, so later reads see the new
            // setting.
            services.getApi().fetchUpdatedSession();

            view.onSettingsUpdated(settingKey, enabled);
          } catch (APIException caught) {
            ProfileNotificationsSettingsActivity.logger.error(
                "Error: unable to update notification settings");
            
            view.onSettingsUpdateFailed(ErrorMessages.getErrorMessage(caught, 
                "Unable to update notification settings"));
          } catch (Exception caught) {
            ProfileNotificationsSettingsActivity.logger.error(
                "Error: unable to update notification settings");

            view.onSettingsUpdateFailed("Unable to update notification settings");
          } finally {
            services.getTaskRunner().endLoading(taskId);
          }
        }
      });
    }
      
  }
  
  public static class NotificationSettingsFragment extends PreferenceFragment {
    
    /**
     * Filled from the arguments in onCreate; buildNotificationPreferences reads them.
     */
    private StorehouseSettings settings = null;
    /**
     * Root screen from the XML; generated categories are appended to it.
     */
    private PreferenceScreen screen = null;

    public static NotificationSettingsFragment newInstance(StorehouseSettings notificationSettings) {
      Bundle args = new Bundle();
      // Settings travel in the arguments bundle, which Android keeps when it recreates the
      // fragment.
      args.putSerializable("frag-arg-notificationSettings", notificationSettings);
      NotificationSettingsFragment frag = new NotificationSettingsFragment();
      frag.setArguments(args);
      return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      settings = (StorehouseSettings) getArguments().getSerializable("frag-arg-notificationSettings");

      addPreferencesFromResource(R.xml.settings_profile_notifications);
      // The key must match the PreferenceScreen in settings_profile_notifications, or the later
      // addPreference calls fail on null.
      screen = (PreferenceScreen) findPreference("pref_settings_userProfile_notificationsScreen");
      
      buildNotificationPreferences();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
    }
    
    
    private void buildNotificationPreferences() {
      OnPreferenceChangeListener preferenceChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          String settingKey = preference.getKey();
          // Switch preferences deliver a Boolean, so the cast holds for every preference this
          // listener is attached to.
          boolean enabled = (Boolean) newValue;
          
          Activity parentActivity = getActivity();

          // When detached or hosted elsewhere the change is not sent, yet the listener still
          // returns true.
          if (parentActivity instanceof ProfileNotificationsSettingsActivity) {
            ((ProfileNotificationsSettingsActivity) parentActivity).updateNotificationSetting(
                settingKey, enabled);  
          }
          
          // Returning true lets the switch flip at once, before the server confirms; a failed save
          // flips it back through the refetch.
          return true;
        }
        
      };

      
      Activity parentActivity = getActivity();

      Map<String, List<StorehouseNotificationSetting>> notificationSettings = 
      				settings.getNotificationSettings();

      // One category per map key, in the map's own iteration order; an empty map leaves the screen
      // with only its XML content.
      for (String category: notificationSettings.keySet()) {
        StorehousePreferenceCategory screenCategory =
            new StorehousePreferenceCategory(parentActivity, 
                getString(R.string.font_MarkOffcPro_Bold), getString(R.string.font_MarkOffcPro_Light));
        screenCategory.setTitle(category);
        screen.addPreference(screenCategory);

        for (StorehouseNotificationSetting notificationSetting : notificationSettings.get(category)) {
          StorehouseSwitchPreference pref = new StorehouseSwitchPreference(parentActivity,
              getString(R.string.font_MarkOffcPro), getString(R.string.font_MarkOffcPro_Light));
          // The preference key is the setting key the listener later sends to the API.
          pref.setKey(notificationSetting.getKey());
          pref.setTitle(notificationSetting.getDescription());
          pref.setChecked(notificationSetting.isEnable());
          // Not persisted to SharedPreferences, so the displayed state comes only from the
          // settings passed in.
          pref.setPersistent(false);
          pref.setOnPreferenceChangeListener(preferenceChangeListener);

          screenCategory.addPreference(pref);
        }
      }
    }

    
  }

}
