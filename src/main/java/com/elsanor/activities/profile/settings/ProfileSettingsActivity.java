/*
 * Runs the main profile settings screen: it fetches settings at setup and shows them in
 * ProfileSettingsFragment. The fragment wires its preferences to actions: edit profile (request
 * 3344), notifications (3345), logout, clearing caches, and the invites choice, which saves
 * through UpdateUserProfileTask. The email and password dialogs confirm through listener methods
 * that enqueue static tasks. Those tasks call the API, refresh the session, refetch settings and
 * push them through setSettings. Every new settings object replaces the fragment, and a
 * non-cancelled return from either child screen triggers a refetch.
 */
package com.elsanor.activities.profile.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.profile.settings.view.ProfileSettingsView;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.template.UserTemplate;
import com.elsanor.utils.ErrorMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileSettingsActivity
    extends BaseProfileSettingsActivity<ProfileSettingsView>
    implements ChangeEmailDialogPreference.EmailChangeListener,
             ChangePasswordDialogPreference.PasswordChangeListener,
             ProfileSettingsView {

  /**
   * Used by the static nested tasks, which have no instance to log through.
   */
  private static final Logger logger = LoggerFactory.getLogger(ProfileSettingsActivity.class);

  @Override
  protected void setUpPresenters() {
    // Nothing appears until the fetch completes and setSettings installs the fragment.
    fetchSettings();
  }

  @Override
  protected String getScreenTitle() {
    return getString(R.string.settings_userProfile_title);
  }
  
  @Override
  protected Class<ProfileSettingsView> getControllerClass() {
    return ProfileSettingsView.class;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request codes match the ones the fragment uses when it starts the child screens.
    switch(requestCode) {
      case 3344:
        // 0 is Activity.RESULT_CANCELED, so a cancelled child screen causes no refetch.
        if (resultCode != 0) {
          fetchSettings();
          if (resultCode == 4499) {
            setResult(4498);
          }
        }
        break;
      case 3345:
        if (resultCode != 0) {
          fetchSettings();
          // Example: after a notification toggle the child returns 1935, so this screen refetches
          // and reports 4498 to its own caller, the same code it sends for 4499 from the edit
          // screen.
          if (resultCode == 1935) {
            setResult(4498);
          }
        }
        break;
      default:
        // Request codes other than 3344 and 3345 fall through to the base handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  @Override
  public void setSettings(StorehouseSettings settings) {
    super.setSettings(settings);
    ProfileSettingsFragment frag = ProfileSettingsFragment.newInstance(settings);
    // A new fragment is built from each settings object, so the email summary and invite choice
    // reflect the latest data.
    getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
  }

  private void saveUserTemplate(UserTemplate template) {
    // The shared base task reports back through onUserUpdated or onUserUpdateFailed.
    this.enqueueTask(new UpdateUserProfileTask(template));
  }

  @Override
  public void onUserUpdated(StorehouseUser user) {
    // Keeps the current notification map and swaps in the returned user; settings is already set,
    // because the fragment that triggers updates exists only after setSettings.
    settings = new StorehouseSettings(user, settings.getNotificationSettings());
    ProfileSettingsFragment frag = ProfileSettingsFragment.newInstance(settings);
    getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
  }

  @Override
  public void onUserUpdateFailed(String message) {
    // This screen reports the failure as a toast instead of the base class's error dialog.
    showToast(message);
  }

  @Override
  public void onPasswordChanged() {
  }

  @Override
  public void onPasswordChangeFailed(String message) {
    showToast(message);
  }

  
  @Override
  public void onPasswordChangeConfirmed(String oldPass, String newPass) {
    // Called by ChangePasswordDialogPreference once the user confirms the dialog.
    startPasswordChange(oldPass, newPass);
  }
  
  @Override
  public void onEmailChangeConfirmed(String newEmail, String password) {
    // Called by ChangeEmailDialogPreference once the user confirms the dialog.
    startEmailChange(newEmail, password);
  }
  
  @Override
  public void onEmailChanged() {
  }

  @Override
  public void onEmailChangeFailed(String message) {
    showToast(message);
  }
  
  private void startPasswordChange(String oldPass, String newPass) {
    enqueueTask(new ChangePasswordTask(oldPass, newPass));
  }
  
  private void startEmailChange(String newEmail, String password) {
    enqueueTask(new ChangeEmailTask(newEmail, password));
  }

  private void clearCache() {
    this.enqueueTask(new ClearCacheTask());
  }

  /*
   * POJO Tasks
   */

  private static final class ChangeEmailTask implements ResultCallback {
    @Override
    public void onResult(Exitable exitable) {
      performChange((ProfileSettingsView) exitable);
    }
    
    final String newEmail;
    final String password;
    
    public ChangeEmailTask(String newEmail, String password) {
      this.newEmail = newEmail;
      this.password = password;
    }
    
    public void performChange(final ProfileSettingsView view) {
      final MediaServices services = StorehouseApplication.getServiceLocator();
      services.getUploadQueue().execute(new Runnable() {
        @Override
        public void run() {
          String taskId = services.getTaskRunner().beginLoading();

          try {
            // Steps run in order: change, refresh the session, notify, then refetch settings so
            // the email summary updates. If the final fetch throws, onEmailChangeFailed runs even
            // though onEmailChanged was already called.
            services.getApi().changeEmail(newEmail, password);
            services.getApi().fetchUpdatedSession();
            
            view.onEmailChanged();
            
            StorehouseSettings settings = services.getApi().fetchSettings();
            
            view.setSettings(settings);
          } catch (APIException caught) {
            ProfileSettingsActivity.logger.error("ERROR couldn't change email address");
            
            view.onEmailChangeFailed(ErrorMessages.getErrorMessage(caught,
                "Unable to change email address"));
          } finally {
            services.getTaskRunner().endLoading(taskId);
          }
        }
      });
    }
  }

  private static final class ChangePasswordTask implements ResultCallback {
    @Override
    public void onResult(Exitable exitable) {
      performChange((ProfileSettingsView) exitable);
    }
    
    final String currentPassword;
    final String newPassword;
    
    public ChangePasswordTask(String currentPassword, String newPassword) {
      this.currentPassword = currentPassword;
      this.newPassword = newPassword;
    }
    
    public void performChange(final ProfileSettingsView view) {
      final MediaServices services = StorehouseApplication.getServiceLocator();
      services.getUploadQueue().execute(new Runnable() {
        @Override
        public void run() {
          String taskId = services.getTaskRunner().beginLoading();

          try {
            // Same sequence as the email change; a failure in the final fetchSettings still
            // reaches onPasswordChangeFailed after onPasswordChanged.
            services.getApi().changePassword(currentPassword, newPassword);
            services.getApi().fetchUpdatedSession();
            
            view.onPasswordChanged();
            
            StorehouseSettings settings = services.getApi().fetchSettings();
            
            view.setSettings(settings);
          } catch (APIException caught) {
            ProfileSettingsActivity.logger.error("ERROR couldn't change password");
            
            view.onPasswordChangeFailed(ErrorMessages.getErrorMessage(caught,
                "Unable to change password"));
          } finally {
            services.getTaskRunner().endLoading(taskId);
          }
        }
      });
    }
  }

  private static final class ClearCacheTask implements ResultCallback {
    @Override
    public void onResult(Exitable exitable) {
      performClear((ProfileSettingsView) exitable);
    }

    public void performClear(final ProfileSettingsView view) {
      final MediaServices services = StorehouseApplication.getServiceLocator();
      services.getUploadQueue().execute(new Runnable() {
        @Override
        public void run() {
          String taskId = services.getTaskRunner().beginLoading();

          // Cache clearing runs on the upload queue, off the calling thread, between beginLoading
          // and endLoading.
          services.clearCaches();

          services.getTaskRunner().endLoading(taskId);
        }
      });

    }
  }

    /**
     * Renders one settings object; the activity replaces it with a new instance whenever settings
     * change.
     */
    public static class ProfileSettingsFragment extends PreferenceFragment {

      private StorehouseSettings settings = null;
      private StorehouseUser user = null;
      
      public static ProfileSettingsFragment newInstance(StorehouseSettings userSettings) {
        ProfileSettingsFragment frag = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("frag-arg-settingsData", userSettings);
        frag.setArguments(args);
        return frag;
      }
      
      @Override
      public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = (StorehouseSettings) getArguments().getSerializable("frag-arg-settingsData");
        // A user is required here: its email, ID and invite flag are read below.
        user = settings.getUser();
        
        settings.getNotificationSettings();
        
        addPreferencesFromResource(R.xml.settings_profile);
        
        // The key must exist in settings_profile, or findPreference returns null and this call
        // throws.
        findPreference("pref_settings_userProfile_email").setSummary(user.getEmail());
        
        findPreference("pref_settings_userProfile_editProfile").setOnPreferenceClickListener(new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            final Activity parentActivity =  getActivity();

            // getActivity returns null once the fragment is detached, in which case the click does
            // nothing.
            if (parentActivity != null) {
              Intent i = new Intent(parentActivity, ProfileEditSettingsActivity.class);
              // The current user is handed to the edit screen; a non-cancelled result brings back
              // a refetch.
              i.putExtra("intent-extra_userData", user);
              parentActivity.startActivityForResult(i, 3344);
            }
            
            return true;
          }
        });
        
        
        findPreference("pref_settings_userProfile_notifications").setOnPreferenceClickListener(new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            final Activity parentActivity =  getActivity();

            if (parentActivity != null) {
              Intent i = new Intent(parentActivity, ProfileNotificationsSettingsActivity.class);
              // Passing the settings lets the notifications screen skip its own fetch.
              i.putExtra("intent-extra_settingsData", settings);
              parentActivity.startActivityForResult(i, 3345);
            }
                        
            return true;
          }
        });


        findPreference("pref_settings_userProfile_logout").setOnPreferenceClickListener(new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            Activity parentActivity =  getActivity();
            // Logout only runs when the host is this activity.
            if (parentActivity instanceof ProfileSettingsActivity) {
              ((ProfileSettingsActivity) parentActivity).logout();
            }
            return true;
          }
        });
        
        findPreference("pref_settings_userProfile_clearCache").setOnPreferenceClickListener(new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            Activity parentActivity = getActivity();
            if (parentActivity instanceof ProfileSettingsActivity) {
              ((ProfileSettingsActivity) parentActivity).clearCache();
            }
            return true;
          }
        });

        final ListPreference inviteMeToSpaces = (ListPreference) findPreference("pref_settings_userProfile_inviteMeToSpaces");
        final String[] entries = getResources().getStringArray(R.array.settings_userProfile_inviteToSpaces_entries);
        
        // Index 0 of the entries array is shown for allowing invites from strangers, index 1 for
        // not allowing them.
        if (user.isAllowInvitesFromStrangers()) {
          inviteMeToSpaces.setSummary(entries[0]);
          inviteMeToSpaces.setValueIndex(0);
        } else {
          inviteMeToSpaces.setSummary(entries[1]);
          inviteMeToSpaces.setValueIndex(1);
        }
        
        inviteMeToSpaces.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newVal) {
            // Boolean.parseBoolean is true only for "true" in any letter case; any other entry
            // value, including null, gives false.
            boolean choice = Boolean.parseBoolean((String)newVal);
            
            if (choice == true) {
              inviteMeToSpaces.setSummary(entries[0]);
            } else {
              inviteMeToSpaces.setSummary(entries[1]);
            }
            
            Activity parentActivity = getActivity();
            
            if (parentActivity instanceof ProfileSettingsActivity) {
              UserTemplate template = new UserTemplate();
              // The ID set here is replaced by UpdateUserProfileTask with the session user's ID.
              template.setID(user.getID());
              template.setAllowInvitesFromStrangers(choice);
              
              ((ProfileSettingsActivity) parentActivity).saveUserTemplate(template);
            }
            
            // The new choice shows immediately; on success onUserUpdated rebuilds the fragment
            // from the returned user, and on failure only a toast appears.
            return true;
          }
        });
      }
    }
}
