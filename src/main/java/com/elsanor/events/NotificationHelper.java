/*
 * Turns a deeplink string and message into a system notification whose tap opens a back stack of
 * screens for that link. parseLink splits the path into a NotificationTarget holding a LinkType
 * plus ids. showNotification then either builds the notification and its TaskStackBuilder at once,
 * or, for comments, spaces and stories inside a space, starts an AsyncTask that first looks up the
 * space through the API and posts from onPostExecute. Every path posts under the same id 8334, so
 * a new notification replaces the one shown before, and cancelNotification removes it.
 */
package com.elsanor.events;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.notifications.NotificationsActivity;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;
import com.elsanor.activities.spaces.SpacesListActivity;
import com.elsanor.activities.spaces.SpacesTimelineActivity;
import com.elsanor.activities.story.StoryActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseActivity;
import com.elsanor.core.data.bean.StorehouseSpace;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and shows notifications for deeplinks received in the background.
 *
 */
public class NotificationHelper {

    private static final Logger logger = LoggerFactory.getLogger(NotificationHelper.class);


    /**
     * Not instantiable; all members are static.
     */
    private NotificationHelper() {

    }

    /**
     * Returns before any async lookup has finished, so for space-based links the notification may
     * appear later or not at all.
     */
    public static void show(Context context, String deeplink, String message) {

        showNotification(context, deeplink, message);
    }

    /**
     * Removes whatever notification any path here posted under id 8334; a null context does
     * nothing.
     */
    public static void cancelNotification(Context context) {
        if(null != context) {
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(8334);
        }
    }

    /**
     * Chooses per LinkType between posting now and handing off to a fetch task. The tasks keep
     * only the application context of the passed context.
     */
    private static void showNotification(Context context, String deeplink, String message) {
        if(null == context) {
            logger.error("Unable to create activity notification.  Bad context.");
            return;
        }

        // Both stay null for the three async cases, so the block at the end posts nothing for
        // them.
        NotificationCompat.Builder notify = null;
        TaskStackBuilder stackBuilder = null;

        // parseLink falls back to DEFAULT_TARGET rather than returning null, so getLinkType is
        // always callable here.
        NotificationTarget target = parseLink(deeplink, message);
        switch(target.getLinkType()) {
            case COMMENTS:
                // Use fetch/push, we need to fetch the space to build our stack.
                new CommentsNotifyTask(context, target).execute();
                break;
            case SPACE:
                // Also needs the space fetched to build the stack.
                new SpaceNotifyTask(context, target).execute();
                break;
            case SPACE_LIST:
                notify = buildNotification(context, message);
                stackBuilder = spacesListStack(context);
                break;
            case STORY:
                // A story link carries a space id only when its path has four or more parts, as in
                // spaces/abc/stories/xyz. Without one, the stack is just home then story, with no
                // fetch.
                if (target.getSpaceId() == null) {
                    notify = buildNotification(context, message);
                    stackBuilder = storyStack(context, target.getStoryId());
                } else {
                    new StoryNotifyTask(context, target).execute();
                }
                break;
            case INVITES:
                notify = buildNotification(context, message);
                stackBuilder = notificationsStack(context, false);
                break;
            case USER_PROFILE:
                notify = buildNotification(context, message);
                stackBuilder = profileStack(context, target.getUserId());
                break;
            case DEFAULT:
            default:
                notify = buildNotification(context, message);
                stackBuilder = notificationsStack(context, true);
                break;
        }

        // Reached only by the synchronous cases. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with request code 0 and a matching intent, so the extras of this
        // notification are the ones delivered.
        if (notify != null) {
            if (stackBuilder != null) {
                notify.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(8334, notify.build());
        }
    }

    /**
     * The title comes from a string resource and the body from the message. BigTextStyle lets the
     * full message show when expanded. On API 21 and up a separate small icon and an accent color
     * are used.
     */
    private static NotificationCompat.Builder buildNotification(Context context, String message) {
        Resources res = context.getResources();
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

        if (Build.VERSION.SDK_INT >= 21) {
            notification.setSmallIcon(R.mipmap.ic_push_notification);
            notification.setColor(res.getColor(R.color.button_blue));
        } else {
            notification.setSmallIcon(R.mipmap.main_icon);
        }
        notification.setContentTitle(context.getString(R.string.notification_notificationTitle));
        notification.setContentText(message);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        notification.setStyle(style);

        return notification;
    }

    /**
     * Maps an activity-feed item to the same target its push link would give; a null item gives
     * DEFAULT_TARGET.
     */
    public static NotificationTarget linkFor(StorehouseActivity activity) {
        NotificationTarget target = null;

        if (activity == null) {
            target = NotificationTarget.DEFAULT_TARGET;
        } else {
            target = parseLink(activity.getDeeplink(), activity.getMessage());
        }

        return target;
    }

    /**
     * Never returns null: an empty link, one matching no branch, or one with missing ids yields
     * the shared DEFAULT_TARGET. Branches are tested in order by substring, so a link containing
     * /invites wins over /comments, and /comments wins over /user, /stories and /spaces.
     */
    public static NotificationTarget parseLink(String deeplink, String message) {
        NotificationTarget target = null;

        if (deeplink == null || TextUtils.isEmpty(deeplink)) {

            target = NotificationTarget.DEFAULT_TARGET;

        } else {

            String[] linkParts = null;

            // Tolerate deeplinks w/ and w/o leading slash
            if (deeplink.startsWith("/")) {
                // Dropping the slash puts the first path word at index 0:
                // /spaces/abc/stories/xyz/comments splits into spaces, abc, stories, xyz,
                // comments. String.split drops trailing empty strings, so a trailing slash adds no
                // empty last part.
                linkParts = deeplink.substring(1).split("/");
            } else {
                linkParts = deeplink.split("/");
            }

            if (deeplink.contains("/invites")) {

                target = new NotificationTarget(LinkType.INVITES, deeplink, message);

            } else if (deeplink.contains("/comments")) {

                // Needs at least five parts. With the example above, index 1 gives space abc and
                // index 3 gives story xyz.
                if (linkParts.length >= 5) {
                    String spaceId = linkParts[1];
                    String storyId = linkParts[3];

                    if (storyId == null || TextUtils.isEmpty(storyId)
                        || spaceId == null || TextUtils.isEmpty(spaceId)) {

                        target = null;
                    } else {

                        target = new NotificationTarget(LinkType.COMMENTS, deeplink, message);
                        target.setSpaceId(spaceId);
                        target.setStoryId(storyId);
                    }
                }
                else {
                    target = null;
                }

            } else if (deeplink.contains("/user")) {

                if (linkParts.length > 0) {
                    // The last path part is taken as the user id, so /user/u1 gives u1.
                    String userId = linkParts[linkParts.length - 1];

                    if (userId != null && !TextUtils.isEmpty(userId)) {
                        target = new NotificationTarget(LinkType.USER_PROFILE, deeplink, message);
                        target.setUserId(userId);
                    }
                }

            } else if (deeplink.contains("/stories") || deeplink.contains("/story")) {

                String storyId = null;
                String spaceId = null;

                // The story id is the last part. The space id is read from index 1 only when there
                // are four or more parts, so /stories/xyz gives story xyz with a null space id.
                if (linkParts.length > 0) {
                    storyId = linkParts[linkParts.length - 1];
                }

                if (linkParts.length >= 4) {
                    spaceId = linkParts[1];
                }

                if (storyId != null && ! TextUtils.isEmpty(storyId)) {
                    target = new NotificationTarget(LinkType.STORY, deeplink, message);
                    target.setStoryId(storyId);
                    target.setSpaceId(spaceId);
                }

            } else if (deeplink.contains("/spaces")) {

                // Only the exact string /spaces lists spaces, and /spaces/abc becomes SPACE with
                // id abc. A link without the leading slash, such as spaces/abc, does not contain
                // /spaces and falls to the default.
                if (deeplink.equals("/spaces")) {
                    target = new NotificationTarget(LinkType.SPACE_LIST, deeplink, message);

                } else if (linkParts.length > 1) {
                    target = new NotificationTarget(LinkType.SPACE, deeplink, message);
                    target.setSpaceId(linkParts[1]);

                } else {
                    target = null;
                }
            }

            // Also covers a link matching no branch, since target is still null then.
            if (target == null) {
                target = NotificationTarget.DEFAULT_TARGET;
            }
        }

        return target;
    }

    /**
     * The home timeline sits beneath the profile, so Back from the profile returns home.
     */
    private static TaskStackBuilder profileStack(Context context, String userId) {

        TaskStackBuilder stack = TaskStackBuilder.create(context);

        Intent homeIntent = new Intent(context, SpacesHomeTimelineActivity.class);
        stack.addNextIntent(homeIntent);

        Intent profileIntent = new Intent(context, OthersProfileActivity.class);
        profileIntent.putExtra("other.profile.id", userId);
        profileIntent.putExtra("intentExtra-isFromNotification", true);

        stack.addNextIntent(profileIntent);

        return stack;
    }

    /**
     * Used for story links that carry no space id.
     */
    private static TaskStackBuilder storyStack(Context context, String storyId) {

        TaskStackBuilder stack = TaskStackBuilder.create(context);

        // Spaces Home/Timeline
        Intent homeIntent = new Intent(context, SpacesHomeTimelineActivity.class);
        stack.addNextIntent(homeIntent);

        // Story
        Intent storyIntent = new Intent(context, StoryActivity.class);
        storyIntent.putExtra("storehouse.story.id", storyId);
        storyIntent.putExtra("intentExtra-isFromNotification", true);

        stack.addNextIntent(storyIntent);

        return stack;
    }

    /**
     * Four levels: home, spaces list, the fetched space, then the story. space must be non-null
     * because getID is called on it; the calling task checks this.
     */
    private static TaskStackBuilder spaceStoryStack(Context context, String storyId, StorehouseSpace space) {

        TaskStackBuilder stack = TaskStackBuilder.create(context);

        // Spaces Home/Timeline
        Intent homeIntent = new Intent(context, SpacesHomeTimelineActivity.class);
        stack.addNextIntent(homeIntent);

        // Spaces List
        Intent spacesListIntent = new Intent(context, SpacesListActivity.class);
        stack.addNextIntent(spacesListIntent);

        // Space
        Intent spaceIntent = new Intent(context, SpacesTimelineActivity.class);
        spaceIntent.putExtra("intent-extra-spaceData", space);
        spaceIntent.putExtra("intent-extra-spaceId", space.getID());
        stack.addNextIntent(spaceIntent);

        // Story
        Intent storyIntent = new Intent(context, StoryActivity.class);
        storyIntent.putExtra("storehouse.story.id", storyId);
        storyIntent.putExtra("intentExtra-isFromNotification", true);

        stack.addNextIntent(storyIntent);

        return stack;
    }

    /**
     * Same stack as spaceStoryStack, except the story intent also carries the space object and a
     * flag marking it as opened for comments.
     */
    private static TaskStackBuilder commentsStack(Context context, String storyId, StorehouseSpace space) {

        TaskStackBuilder stack = TaskStackBuilder.create(context);

        // Spaces Home/Timeline
        Intent homeIntent = new Intent(context, SpacesHomeTimelineActivity.class);
        stack.addNextIntent(homeIntent);

        // Spaces List
        Intent spacesListIntent = new Intent(context, SpacesListActivity.class);
        stack.addNextIntent(spacesListIntent);

        // Space
        Intent spaceIntent = new Intent(context, SpacesTimelineActivity.class);
        spaceIntent.putExtra("intent-extra-spaceData", space);
        spaceIntent.putExtra("intent-extra-spaceId", space.getID());
        stack.addNextIntent(spaceIntent);

        // Story
        Intent storyIntent = new Intent(context, StoryActivity.class);
        storyIntent.putExtra("storehouse.story.id", storyId);
        storyIntent.putExtra("storehouse.space.data", space);
        storyIntent.putExtra("intentExtra-isFromNotification", true);
        storyIntent.putExtra("intentExtra-storyCommentsNotifications", true);
        stack.addNextIntent(storyIntent);

        return stack;
    }

    /**
     * addParentStack adds the parents declared for SpacesListActivity in the manifest. The list
     * itself is then added on top with the notification flag.
     */
    private static TaskStackBuilder spacesListStack(Context context) {

        TaskStackBuilder stack = TaskStackBuilder.create(context);

        // Spaces List
        stack.addParentStack(SpacesListActivity.class);

        Intent spacesListIntent = new Intent(context, SpacesListActivity.class);
        spacesListIntent.putExtra("intentExtra-isFromNotification", true);
        stack.addNextIntent(spacesListIntent);

        return stack;
    }

    /**
     * Home, spaces list, then the space timeline. Here the last screen, the space, carries the
     * notification flag.
     */
    private static TaskStackBuilder spaceStack(Context context, StorehouseSpace space) {

        TaskStackBuilder stack = TaskStackBuilder.create(context);

        // Spaces Home/Timeline
        Intent homeIntent = new Intent(context, SpacesHomeTimelineActivity.class);
        stack.addNextIntent(homeIntent);

        // Spaces List
        Intent spacesListIntent = new Intent(context, SpacesListActivity.class);
        stack.addNextIntent(spacesListIntent);

        // Space Timeline
        Intent spaceIntent = new Intent(context, SpacesTimelineActivity.class);
        spaceIntent.putExtra("intent-extra-spaceData", space);
        spaceIntent.putExtra("intent-extra-spaceId", space.getID());
        spaceIntent.putExtra("intentExtra-isFromNotification", true);
        stack.addNextIntent(spaceIntent);

        return stack;
    }

    /**
     * The parents of NotificationsActivity come from the manifest. toActivities is true for
     * DEFAULT links and false for INVITES, so only DEFAULT links add the toActivities extra.
     */
    private static TaskStackBuilder notificationsStack(Context context, boolean toActivities) {

        TaskStackBuilder stack = TaskStackBuilder.create(context);

        // Activities Feed
        stack.addParentStack(NotificationsActivity.class);

        Intent actIntent = new Intent(context, NotificationsActivity.class);
        actIntent.putExtra("intentExtra-isFromNotification", true);
        if (toActivities) {
            actIntent.putExtra("intentExtra-toActivities", true);
        }

        stack.addNextIntent(actIntent);

        return stack;
    }

    /**
     * Base for the three async cases. doInBackground runs fetchSpace on a worker thread, and each
     * subclass builds and posts the notification in onPostExecute on the main thread.
     */
    private static abstract class FetchSpaceTask extends AsyncTask<Void, Void, StorehouseSpace> {

        protected Context appContext = null;
        protected NotificationTarget target = null;

        public FetchSpaceTask(Context context, NotificationTarget target) {

            // Keeps only the application context, so the task holds no reference to the caller's
            // context while the request runs. A null context leaves appContext null, and the
            // subclasses then post nothing.
            if (context != null) {
                this.appContext = context.getApplicationContext();
            }

            this.target = target;
        }

        @Override
        protected StorehouseSpace doInBackground(Void... params) {

            StorehouseSpace space = fetchSpace(params);
            return space;
        }

        /**
         * Scans the full list from api.fetchSpaces for the space whose ID equals the target's
         * space id. It returns null with no target, service locator, API or space id, when no
         * space matches, or when anything is thrown, including a null list in the loop. The
         * subclasses show no notification in those cases.
         */
        protected StorehouseSpace fetchSpace(Void... params) {

            StorehouseSpace retSpace = null;

            try {
                if (target != null) {
                    MediaServices services = StorehouseApplication.getServiceLocator();
                    if (services != null) {
                        StoreHouseAPI api = services.getApi();
                        if (api != null) {

                            String spaceId = target.getSpaceId();
                            if (spaceId != null && !TextUtils.isEmpty(spaceId)) {

                                List<StorehouseSpace> allMySpaces = api.fetchSpaces();
                                for (StorehouseSpace space : allMySpaces) {
                                    if (spaceId.equals(space.getID())) {
                                        retSpace = space;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (APIException ae) {
                logger.warn("Unable to retrieve space data for notification", ae);
                retSpace = null;
            } catch (Exception e) {
                logger.warn("Unable to retrieve space data for notification", e);
                retSpace = null;
            } catch (Throwable t) {
                // Catching Throwable also stops errors from escaping the background thread.
                logger.error("FATAL :", t);
                retSpace = null;
            }

            return retSpace;
        }
    }

    private static class StoryNotifyTask extends FetchSpaceTask {

        public StoryNotifyTask(Context context, NotificationTarget target) {

            super(context, target);
        }

        @Override
        protected void onPostExecute(StorehouseSpace space) {

            notifyWithSpace(space);
        }

        /**
         * Posts only when the space was found. The stack uses the story id parsed from the link
         * plus the fetched space.
         */
        protected void notifyWithSpace(StorehouseSpace space) {

            if (appContext != null && space != null) {

                NotificationCompat.Builder notify = buildNotification(appContext, target.getMessage());
                if (notify != null) {
                    TaskStackBuilder stackBuilder = spaceStoryStack(appContext, target.getStoryId(), space);
                    if (stackBuilder != null) {
                        notify.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                    ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(8334, notify.build());
                }
            }
        }
    }

    private static class SpaceNotifyTask extends FetchSpaceTask {

        public SpaceNotifyTask(Context context, NotificationTarget target) {

            super(context, target);
        }

        @Override
        protected void onPostExecute(StorehouseSpace space) {

            notifyWithSpace(space);
        }

        /**
         * Same flow as StoryNotifyTask, but the stack ends on the space timeline, so only the
         * space is used.
         */
        protected void notifyWithSpace(StorehouseSpace space) {

            if (appContext != null && space != null) {

                NotificationCompat.Builder notify = buildNotification(appContext, target.getMessage());
                if (notify != null) {
                    TaskStackBuilder stackBuilder = spaceStack(appContext, space);
                    if (stackBuilder != null) {
                        notify.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                    ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(8334, notify.build());
                }
            }
        }
    }

    private static class CommentsNotifyTask extends FetchSpaceTask {

        public CommentsNotifyTask(Context context, NotificationTarget target) {

            super(context, target);
        }

        @Override
        protected void onPostExecute(StorehouseSpace space) {

            notifyWithSpace(space);
        }

        /**
         * Same flow again, ending on the story opened for comments with the fetched space
         * attached.
         */
        protected void notifyWithSpace(StorehouseSpace space) {

            if (appContext != null && space != null) {

                NotificationCompat.Builder notify = buildNotification(appContext, target.getMessage());
                if (notify != null) {
                    TaskStackBuilder stackBuilder = commentsStack(appContext, target.getStoryId(), space);
                    if (stackBuilder != null) {
                        notify.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                    ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(8334, notify.build());
                }
            }
        }
    }

}
