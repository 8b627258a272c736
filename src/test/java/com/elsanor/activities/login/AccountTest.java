/*
 * Runs the account screens against the backend. It covers launch routing without a session, login
 * with a wrong and then a right password, password reset, and sign-up with a taken e-mail followed
 * by choosing a username. It also covers the return to the welcome screen once the backend drops
 * the stored token. Backend state is prepared through the app's own StoreHouseAPI, reached via
 * api(), which first waits for the application to be ready. Outcomes are read from started
 * intents, the persisted session and the AlertDialogs that shownDialog finds. dialogMessage and
 * confirm each close the dialog they handle, so one step's dialog is gone before the next is
 * looked for.
 */
package com.elsanor.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elsanor.AppHost;
import com.elsanor.BackendTest;
import com.elsanor.LaunchActivity;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.home.HomeActivity;
import com.elsanor.activities.signup.SignUpActivity;
import com.elsanor.activities.signup.VerifyUsernameActivity;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.data.bean.StorehouseSession;

import java.net.HttpURLConnection;
import java.net.URL;

import llc.ufwa.ui.display.ReadyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start and route, welcome, log in, reset, sign up, username, log out, 401. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends BackendTest {

    @Test
    public void startWithoutSessionShowsTheWelcomeScreenWithItsChoices() {
        // follow reaches the activity that the launch screen starts. With no stored session that
        // must be HomeActivity.
        Activity home = AppHost.follow(AppHost.open(intent(LaunchActivity.class)));
        assertEquals(HomeActivity.class, home.getClass());
        // The buttons may turn visible only after loading, so visibility is polled.
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.login_button).getVisibility() == View.VISIBLE, 5000));

        home.findViewById(R.id.login_button).performClick();
        // getNextStartedActivity returns and removes the next recorded start, so each click is
        // checked right after it.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.sign_up_button).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInShowsAWrongPasswordAndThenOpensTheHomeTimeline() throws Exception {
        // The account is made and then logged out through the API, so the screen starts with no
        // session. Each test uses its own e-mail, since the backend runs for the whole class.
        api().signUp("Ann Lee", "secret1", "ann@example.test", "device-ann");
        api().logout(null);

        Activity login = AppHost.open(intent(LoginActivity.class));
        type(login, R.id.email, "ann@example.test");
        type(login, R.id.password, "wrong-one");
        login.findViewById(R.id.login_button).performClick();
        // A failed login must leave the button enabled for a retry and save no session.
        assertEquals("Wrong username or password.", dialogMessage());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertNull(session());

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        // Login goes over the network, so up to 30000 ms is allowed for the timeline to start.
        // After that, the saved session must belong to Ann.
        assertEquals(SpacesHomeTimelineActivity.class.getName(), AppHost.nextStarted(login, 30000).getComponent().getClassName());
        assertEquals("ann@example.test", session().getUser().getEmail());
    }

    @Test
    public void resetPasswordConfirmsAndCloses() throws Exception {
        api().signUp("Ed Forgot", "secret1", "ed@example.test", "device-ed");
        api().logout(null);
        Activity reset = AppHost.open(intent(ResetPasswordActivity.class));
        type(reset, R.id.resetPassword_email, "ed@example.test");
        reset.findViewById(R.id.resetPassword_resetButton).performClick();
        // Reset asks for confirmation first. Once confirmed, the screen is expected to finish.
        confirm();
        assertTrue(AppHost.waitFor(reset::isFinishing, 5000));
    }

    @Test
    public void signUpRefusesATakenEmailThenChoosesAUsername() throws Exception {
        api().signUp("Bo Taken", "secret1", "taken@example.test", "device-bo");
        api().logout(null);

        Activity signUp = AppHost.open(intent(SignUpActivity.class));
        type(signUp, R.id.full_name, "Cy Young");
        type(signUp, R.id.email, "taken@example.test");
        type(signUp, R.id.password, "secret1");
        signUp.findViewById(R.id.create_account_button).performClick();
        // Sign-up asks for confirmation before submitting, so the refusal message can only be read
        // after the positive button is pressed.
        confirm();
        assertEquals("This email address is taken.", dialogMessage());

        type(signUp, R.id.email, "cy@example.test");
        signUp.findViewById(R.id.create_account_button).performClick();
        confirm();
        Intent next = AppHost.nextStarted(signUp, 30000);
        assertEquals(VerifyUsernameActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is opened as-is, keeping whatever extras sign-up put on it.
        Activity verify = AppHost.open(next);
        type(verify, R.id.username, "taken");
        verify.findViewById(R.id.verify_username_button).performClick();
        // For "taken", only that some dialog appears is checked, not its wording.
        assertNotNull(dialogMessage());
        type(verify, R.id.username, "cyyoung");
        verify.findViewById(R.id.verify_username_button).performClick();
        assertEquals(SpacesHomeTimelineActivity.class.getName(), AppHost.nextStarted(verify, 30000).getComponent().getClassName());
        assertEquals("cyyoung", session().getUser().getUsername());
    }

    @Test
    public void aSessionTheBackendNoLongerKnowsSendsBackToTheWelcomeScreen() throws Exception {
        api().signUp("Di Gone", "secret1", "di@example.test", "device-di");
        String token = session().getAuthToken();
        // Logging out directly over HTTP with the session's token ends it on the backend while the
        // app still has it stored. The base URL comes from the elsanor.api.url system property.
        HttpURLConnection logout = (HttpURLConnection) new URL(System.getProperty("elsanor.api.url") + "/legacy/api/v1/users/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-STOREHOUSE-AUTH-TOKEN", token);
        assertEquals(200, logout.getResponseCode());

        Activity timeline = AppHost.open(intent(SpacesHomeTimelineActivity.class));
        // Opening a screen with a rejected token must send the user to HomeActivity and clear the
        // stored session.
        Intent next = AppHost.nextStarted(timeline, 30000);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(session());
    }

    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static void ready() {
        // Polls up to 30000 ms for the application to report ready. api() calls this first, so the
        // locator's API is not used earlier.
        assertTrue(AppHost.waitFor(() -> ((ReadyApplication) RuntimeEnvironment.getApplication()).isReady(), 30000));
    }

    private static StoreHouseAPI api() {
        ready();
        return StorehouseApplication.getServiceLocator().getApi();
    }

    private static StorehouseSession session() {
        // Reads what the app has stored, not what the backend holds. Null means no session is
        // saved.
        return StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The message of the next dialog shown (not the loading one), which is then closed. */
    private static String dialogMessage() {
        // shownDialog waits up to 30000 ms. Dismissing afterwards stops the next shownDialog call
        // from finding this dialog again.
        AlertDialog shown = shownDialog();
        String message = String.valueOf(shadowOf(shown).getMessage());
        shown.dismiss();
        return message;
    }

    /** Presses the positive button of the dialog shown. */
    private static void confirm() {
        AlertDialog shown = shownDialog();
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the pressed dialog closes, so a later shownDialog call cannot return it.
        assertTrue(AppHost.waitFor(() -> !shown.isShowing(), 5000));
    }

    private static AlertDialog shownDialog() {
        // A one-element array lets the lambda store what it finds. The loop keeps the last showing
        // match in the list, so with several open that one wins.
        AlertDialog[] shown = new AlertDialog[1];
        assertTrue(AppHost.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // ProgressDialog extends AlertDialog, so it is excluded explicitly to skip the
                // loading dialog.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null;
        }, 30000));
        return shown[0];
    }
}
