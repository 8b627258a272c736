/*
 * Gives the app one named method per product event, each forwarding a fixed event string to a
 * MixpanelWrapper built once from the given Context. Login and signup first pass the user id to
 * identify or alias and then send their event, so the event is recorded under that id. flush and
 * logout pass straight through. If the Context was null, the wrapper is disabled and every call
 * here does nothing.
 */
package com.elsanor.analytics;

import android.content.Context;

public final class AnalyticsTracker {

    private final MixpanelWrapper tracker;

    /**
     * The context may be null: the wrapper then skips every call, so the tracker can be built
     * where no Context exists.
     */
    public AnalyticsTracker(Context context) {

        tracker = new MixpanelWrapper(context);
    }

    public void trackFirstAppLaunch() {

        tracker.track("first_app_launch");
    }

    public void trackBeganSession() {

        tracker.track("began_session");
    }

    public void trackBeganCreatingStory() {

        tracker.track("began_creating_story");
    }

    public void trackCanceledCreatingOrEditingStory() {

        tracker.track("canceled_creating_or_editing_story");
    }

    public void trackCreatedStory() {

        tracker.track("created_story");
    }

    public void trackBeganEditingStory() {

        tracker.track("began_editing_story");
    }

    public void trackUpdatedStory() {

        tracker.track("updated_story");
    }

    public void trackDeletedStory() {

        tracker.track("deleted_story");
    }

    public void trackLinkedStory() {

        tracker.track("linked_story");
    }

    public void trackCommentedOnStory() {

        tracker.track("commented_on_story");
    }

    public void trackAuthLoggedIn(String userId) {

        // identify runs before the event so that auth_logged_in is recorded under the new id. The
        // wrapper ignores a null or empty id, and the event is then still sent under the previous
        // identity.
        tracker.identify(userId);
        tracker.track("auth_logged_in");
    }

    public void trackAuthSignedUp(String userId) {

        // alias links the new id before the signup event is sent. As with login, an empty id skips
        // only the alias step.
        tracker.alias(userId);
        tracker.track("auth_signed_up");
    }

    public void trackUpdatedProfile() {

        tracker.track("updated_profile");
    }

    public void trackAddedUser() {

        tracker.track("added_user");
    }

    public void trackCreatedSpace() {

        tracker.track("created_space");
    }

    public void flush() {

        tracker.flush();
    }

    public void logout() {

        tracker.logout();
    }
}
