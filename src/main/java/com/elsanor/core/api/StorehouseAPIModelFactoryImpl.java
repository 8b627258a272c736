/*
 * Turns parsed API responses (org.json objects) into Storehouse model beans for API versions "1.0"
 * and "2.0", and records each built model in a store. For 1.0 payloads the builders recurse and
 * construct related objects inline, such as a story's user and elements. For 2.0 payloads the
 * builders record associations by model ID instead. For 2.0 responses, makePrimary and
 * makePrimaries read meta "primary", build that entry and every side-loaded keyed collection
 * through the make dispatcher, then reconcile the recorded associations. Persistence errors are
 * logged at debug level and swallowed, so builders still return what they built.
 */
package com.elsanor.core.api;

import com.elsanor.core.data.bean.StorehouseActivity;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseAppStatus;
import com.elsanor.core.data.bean.StorehouseChannel;
import com.elsanor.core.data.bean.StorehouseChannelTimeline;
import com.elsanor.core.data.bean.StorehouseChannelTimelineItem;
import com.elsanor.core.data.bean.StorehouseContacts;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseDirectUpload;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseMedia;
import com.elsanor.core.data.bean.StorehouseMediaRepresentation;
import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;
import com.elsanor.core.data.bean.StorehouseNotificationSetting;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseStoryComment;
import com.elsanor.core.data.bean.StorehouseText;
import com.elsanor.core.data.bean.StorehouseTextModifier;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.persistence.AssociatedPersistence;
import com.elsanor.core.persistence.PersistenceException;
import com.elsanor.core.persistence.StorehouseAssociation;
import com.elsanor.core.persistence.StorehousePersistence;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public builder comes in two forms: one takes a whole StorehouseAPIResponse and checks
 * hasError first, and the other takes a raw JSONObject plus the version string. Builders branch on
 * the exact strings "1.0" and "2.0". Any other version string yields null or skips the
 * version-specific fields.
 */
public class StorehouseAPIModelFactoryImpl implements StorehouseAPIModelFactory {
    private static final Logger logger = LoggerFactory.getLogger(StorehouseAPIModelFactoryImpl.class);

    /**
     * Shared by every builder. It holds the memorized models and the pending associations between
     * them, which makePrimary and makePrimaries purge and reconcile on each call.
     */
    private final StorehouseAssociation store;

    /**
     * The given persistence is wrapped in an AssociatedPersistence, which gives this factory the
     * association operations (associate, reconcile, purge) on top of memorize and recall.
     */
    public StorehouseAPIModelFactoryImpl(StorehousePersistence store) {
        this.store = new AssociatedPersistence(store);
    }

    /**
     * Wraps each array entry's string form in a model ID of the given type. For example, ["5","9"]
     * with "user" gives user/5 and user/9. A null array returns null rather than an empty list,
     * and the list-taking associate treats that as nothing to link.
     */
    private List<StorehouseModelID> modelIDsFromJSONArray(JSONArray ja, String idType) {
        if (ja == null) {
            return null;
        }

        List<StorehouseModelID> ids = new ArrayList<StorehouseModelID>();
        for (int i = 0; i < ja.length(); i++) {
            String id = ja.optString(i);
            ids.add(new StorehouseModelID(idType, id));
        }

        return ids;
    }

    /**
     * Converts epoch seconds to a Date by scaling to milliseconds: 1500 becomes new Date(1500000).
     * Zero maps to null, and optLong returns 0 for a missing key, so an absent timestamp field
     * ends up as a null Date.
     */
    private Date dateFromSeconds(long value) {
        if (value == 0) {
            return null;
        }

        return new Date(value * 1000);
    }

    /**
     * Version 1.0 builds the session straight from the data object. Version 2.0 goes through
     * makePrimaries, which also side-loads related models, and takes only the first entry, or null
     * when the list is empty. An error response or any other version gives null.
     */
    @Override
    public StorehouseSession makeSession(StorehouseAPIResponse response) {
        StorehouseSession session = null;

        if (!response.hasError()) {
            String apiVersion = response.getApiVersion();
            switch (apiVersion) {
                case "1.0":
                    session = makeSession(response.getData(), apiVersion);
                    break;
                case "2.0":
                    List<StorehouseSession> sessions = makePrimaries(response);
                    if (!sessions.isEmpty()) {
                        session = sessions.get(0);
                    }
                    break;
            }
        }

        return session;
    }

    /**
     * For 1.0, the user is embedded and built inline, and the alert list is null. For 2.0, only a
     * user ID is present, so the user is linked by association. The alert IDs come from
     * "unseen_info_modals", and a missing array leaves an empty list.
     */
    public StorehouseSession makeSession(JSONObject json, String apiVersion) {
        logger.debug("making a Session.");
        StorehouseSession session = null;

        if (apiVersion.equals("1.0")) {
            String token = json.optString("auth_token");
            StorehouseUser newUser = this.makeUser(json.optJSONObject("user"), apiVersion);
            session = new StorehouseSession(token, newUser, null);
        } else if (apiVersion.equals("2.0")) {
            String token = json.optString("auth_token");
            String userID = json.optString("user_id");
            JSONArray alertIDs = json.optJSONArray("unseen_info_modals");
            List<String> alerts = new ArrayList<String>();
            if (alertIDs != null) {
                for (int i = 0, len = alertIDs.length(); i < len; i++) {
                    alerts.add(alertIDs.optString(i));
                }
            }
            // The return value is not kept. The call memorizes an app status built from the same
            // session payload, and links it to that status's user_id, as a side effect.
            this.makeAppStatus(json, apiVersion);

            session = new StorehouseSession(token, null, alerts);
            // optString yields "" when user_id is absent, and associate skips empty IDs, so a
            // session without a user_id gets no user link.
            this.associate(session, "user", new StorehouseModelID("user", userID));
        }

        return session;
    }

    /**
     * Returns null for an error response. Otherwise it delegates with the data object and the
     * response's version.
     */
    @Override
    public StorehouseAppStatus makeAppStatus(StorehouseAPIResponse response) {
        return response.hasError() ?
                null :
                makeAppStatus(response.getData(),  response.getApiVersion());
    }

    /**
     * A null payload or an unknown version returns null. The two versions read different key names
     * for the same upload parameters, "direct_upload_s3_params" for 1.0 and "s3_params" for 2.0.
     */
    public StorehouseAppStatus makeAppStatus(JSONObject json, String apiVersion) {
        logger.debug("making an AppStatus.");
        StorehouseAppStatus status = null;

        if (json != null) {
            switch (apiVersion) {
                case "1.0":
                    int stateID = json.optInt("app_state_id");
                    // Either upload object may be null when its key is absent, because
                    // makeDirectUpload returns null for a null JSONObject.
                    StorehouseDirectUpload directUploadParams = makeDirectUpload(json.optJSONObject("direct_upload_s3_params"), apiVersion);
                    StorehouseDirectUpload directUploadParamsV2 = makeDirectUpload(json.optJSONObject("direct_upload_s3_params_v2"), apiVersion);
                    StorehouseUser user = this.makeUser(json.optJSONObject("user"), apiVersion);

                    boolean expired = json.optBoolean("build_expired");
                    boolean betaEnabled = json.optBoolean("beta_enabled");

                    int streamBatchSize = json.optInt("stream_batch_size");
                    int r2ActivityCount = json.optInt("r2_activity_count");
                    int r2ActivityItemsCount = json.optInt("r2_activity_items_count");

                    status = memorize(new StorehouseAppStatus(stateID, directUploadParams, directUploadParamsV2, user, expired, betaEnabled, streamBatchSize, r2ActivityCount, r2ActivityItemsCount));
                    break;
                // The 2.0 branch reuses the local variables declared in the 1.0 case. This is
                // legal because all switch cases share one block scope, and each variable is
                // assigned before it is used here.
                case "2.0":
                    directUploadParams = makeDirectUpload(json.optJSONObject("s3_params"), apiVersion);
                    directUploadParamsV2 = makeDirectUpload(json.optJSONObject("s3_params_v2"), apiVersion);

                    expired = json.optBoolean("build_expired");
                    betaEnabled = json.optBoolean("beta_enabled");

                    int activityCount = json.optInt("activity_count");
                    String userID = json.optString("user_id");

                    // The 2.0 payload carries no state ID, no stream batch size and no item count,
                    // so zeros are passed there. activity_count goes into the slot that the 1.0
                    // branch fills from r2_activity_count, and the user is left null here and
                    // linked just below.
                    status = memorize(new StorehouseAppStatus(0, directUploadParams, directUploadParamsV2, null, expired, betaEnabled, 0, activityCount, 0));
                    this.associate(status, "user", new StorehouseModelID("user", userID));
                    break;
            }
        }
        return status;
    }

    /**
     * Copies the five upload fields as strings. Each missing field becomes "" through optString,
     * and a null object returns null so that callers can pass optJSONObject results straight in.
     */
    @Override
    public StorehouseDirectUpload makeDirectUpload(JSONObject json, String apiVersion) {
        logger.debug("making a DirectUpload");

        if (json == null) {
            return null;
        }

        String keyPrefix = json.optString("key_prefix");
        String postURL = json.optString("post_url");
        String policy = json.optString("policy");
        String accessKey = json.optString("access_key");
        String signature = json.optString("signature");

        return new StorehouseDirectUpload(keyPrefix, postURL, policy, accessKey, signature);
    }

    /**
     * An empty data object returns null before any version branch runs. For 1.0 the user may sit
     * under "user" or be the data object itself. For 2.0 it comes from the response's primary
     * entry.
     */
    @Override
    public StorehouseUser makeUser(StorehouseAPIResponse response) {
        StorehouseUser user = null;

        if (!response.hasError()) {
            String apiVersion = response.getApiVersion();
            JSONObject json = response.getData();

            if (json.length() == 0) {
                return null;
            }

            switch (apiVersion) {
                case "1.0":
                    if (json.has("user")) {
                        user = makeUser(json.optJSONObject("user"), response.getApiVersion());
                    } else {
                        user = makeUser(json, response.getApiVersion());
                    }
                    break;
                case "2.0":
                    user = makePrimary(response);
                    break;
            }
        }

        return user;
    }

    /**
     * Reads the shared profile fields the same way for both versions. Only the relationship flags
     * differ: 1.0 reads them from the top level, and 2.0 reads them from a nested "user_state"
     * object. Images are built inline where present, and for 2.0 they are also linked by ID after
     * memorizing.
     */
    public StorehouseUser makeUser(JSONObject userJSON, String apiVersion) {
        logger.debug("making a User");
        String userID = userJSON.optString("id");

        String fullName = userJSON.optString("full_name");
        String bio = userJSON.optString("bio");
        String username = userJSON.optString("username");
        String website = userJSON.optString("website");
        String email = userJSON.optString("email");
        String phoneNumber = userJSON.optString("phone");
        String url = userJSON.optString("profile_url");

        StorehouseImage avatarImage = this.makeImage(userJSON.optJSONObject("avatar_image"), apiVersion);
        String avatarImageID = userJSON.optString("avatar_image_id");

        StorehouseImage coverImage = this.makeImage(userJSON.optJSONObject("cover_image"), apiVersion);
        String coverImageID = userJSON.optString("cover_image_id");

        // The membership set always starts empty. Nothing in this method adds to it.
        HashSet memberships = new HashSet<>();

        // optInt returns 0 for missing keys, so an absent channel ID arrives as 0 rather than
        // null.
        int authoredChannelID = userJSON.optInt("authored_channel_id");
        int favoritesChannelID = userJSON.optInt("favorites_channel_id");
        int repostsChannelID = userJSON.optInt("reposts_channel_id");

        int followerCount = userJSON.optInt("follower_count");
        int followingCount = userJSON.optInt("following_count");
        int storiesCount = userJSON.optInt("stories_count");
        int favoritesCount = userJSON.optInt("favorites_count");
        int repostsCount = userJSON.optInt("reposts_count");

        boolean privateAccount = userJSON.optBoolean("private");
        boolean admin = userJSON.optBoolean("is_admin");
        boolean hasPassword = userJSON.optBoolean("has_password");
        boolean osEmailVerified = userJSON.optBoolean("os_email_verified");
        boolean followRequestedByCurrentUser = userJSON.optBoolean("follow_requested_by_current_user");
        boolean hiddenFollowers = userJSON.optBoolean("hidden_followers");
        boolean allowInvitesFromStrangers = userJSON.optBoolean("allow_invites_from_strangers");

        boolean isFollowingCurrentUser = false;
        boolean isBlockingCurrentUser = false;
        boolean isBlocked = false;
        boolean followedByCurrentUser = false;

        // The four relationship flags default to false and keep that value for any version other
        // than 1.0 or 2.0.
        if (apiVersion.equals("1.0")) {
            isFollowingCurrentUser = userJSON.optBoolean("is_following_current_user");
            isBlockingCurrentUser = userJSON.optBoolean("is_blocking_current_user");
            isBlocked = userJSON.optBoolean("is_blocked");
            followedByCurrentUser = userJSON.optBoolean("followed_by_current_user");
        } else if (apiVersion.equals("2.0")) {
            // In 2.0 the flags are read from user_state, so this path expects that object in the
            // payload. optJSONObject returns null when it is absent.
            JSONObject userState = userJSON.optJSONObject("user_state");

            isFollowingCurrentUser = userState.optBoolean("following_current_user");
            isBlockingCurrentUser = userState.optBoolean("blocking_current_user");
            isBlocked = userState.optBoolean("blocked");
            followedByCurrentUser = userState.optBoolean("followed");
        }

        StorehouseUser user = memorize(new StorehouseUser(userID, fullName, bio, username, website, email, phoneNumber, url, avatarImage, coverImage, memberships, authoredChannelID, favoritesChannelID, repostsChannelID, followerCount, followingCount, storiesCount, favoritesCount, repostsCount, privateAccount, admin, hasPassword, osEmailVerified, isBlockingCurrentUser, isBlocked, isFollowingCurrentUser, followedByCurrentUser, followRequestedByCurrentUser, hiddenFollowers, allowInvitesFromStrangers));

        // Association happens after memorize, so the user is already in the store when the links
        // are recorded. Empty image IDs are skipped inside associate.
        if (apiVersion.equals("2.0")) {
            this.associate(user, "coverImage", new StorehouseModelID("image", coverImageID));
            this.associate(user, "avatarImage", new StorehouseModelID("image", avatarImageID));
        }

        return user;
    }

    /**
     * Version 1.0 reads a "users" array from data. Version 2.0 uses the primary mechanism, which
     * also side-loads secondaries and reconciles. An error response or another version yields
     * null.
     */
    @Override
    public List<StorehouseUser> makeUsers(StorehouseAPIResponse response) {
        List<StorehouseUser> users = null;

        if (!response.hasError()) {
            JSONObject json = response.getData();

            switch (response.getApiVersion()) {
                case "1.0":
                    users = makeUsers(json.optJSONArray("users"), response.getApiVersion());
                    break;
                case "2.0":
                    users = makePrimaries(response);
                    break;
            }
        }

        return users;
    }

    /**
     * Builds one user per array entry, in array order. The array must be non-null, since its
     * length is read directly.
     */
    public List<StorehouseUser> makeUsers(JSONArray users, String apiVersion) {
        List<StorehouseUser> returnUsers = new ArrayList<StorehouseUser>();
        for (int i = 0, len = users.length(); i < len; i++) {
            JSONObject userJSON = users.optJSONObject(i);
            returnUsers.add(makeUser(userJSON, apiVersion));
        }

        return returnUsers;
    }

    /**
     * A null payload is handled by version: 2.0 returns null, while 1.0 returns an empty
     * placeholder image that is not memorized. An empty "id" also returns that placeholder for
     * either version, so only images with an ID reach the store.
     */
    @Override
    public StorehouseImage makeImage(JSONObject json, String apiVersion) {
        logger.debug("making an Image");
        if (apiVersion.equals("2.0") && json == null) {
            return null;
        } else if (json == null) {
            return new StorehouseImage("", null, null, null);
        }

        String imageID = json.optString("id");

        if (imageID.isEmpty()) {
            return new StorehouseImage("", null, null, null);
        }

        String url = json.optString("url");

        Size size = new Size(json.optJSONObject("size"));

        double zoom = json.optDouble("zoom", 1.0);
        Point focal = new Point(json.optJSONObject("focalpoint"));

        Map<String, StorehouseMediaRepresentation> representations = new HashMap<>();

        // Each named representation, such as a size variant, is built from its sub-object and
        // keyed by the same name as in the JSON.
        if (json.has("representations")) {
            JSONObject reps = json.optJSONObject("representations");
            for (String key : reps.keySet()) {
                representations.put(key, this.makeMediaRepresentation(reps.optJSONObject(key), apiVersion));
            }
        }

        StorehouseImage image = memorize(new StorehouseImage(imageID, url, size, representations));

        return image;
    }

    /**
     * The payload must be non-null, because optString is called on it directly. An empty ID
     * returns a placeholder video that is not memorized. The poster image is built inline when it
     * is embedded, and it is linked by poster_image_id for every version.
     */
    @Override
    public StorehouseVideo makeVideo(JSONObject json, String apiVersion) {
        logger.debug("making a Video");
        String videoID = json.optString("id");
        if (videoID.isEmpty()) {
            return new StorehouseVideo("", null, null, null, null, null);
        }

        String url = json.optString("url");

        StorehouseImage posterImage = this.makeImage(json.optJSONObject("poster_image"), apiVersion);
        String posterImageID = json.optString("poster_image_id");

        Size size = new Size(json.optJSONObject("size"));

        StorehouseMediaRepresentation representation = null;

        Map<String, StorehouseMediaRepresentation> representations = new HashMap<>();
        // The loop fills the representation map and also chooses which entry becomes the single
        // selected representation, by key prefix (low, medium, high, original). A key with none of
        // those prefixes is chosen only while nothing is selected yet and it does not start with
        // "webm".
        if (json.has("representations")) {
            JSONObject reps = json.optJSONObject("representations");
            String selectedKey = null;
            for (String key : reps.keySet()) {
                representations.put(key, this.makeMediaRepresentation(reps.optJSONObject(key), apiVersion));

                if (key.startsWith("low"))
                    selectedKey = key;
                if (key.startsWith("medium") && (selectedKey == null || !selectedKey.equals("low")))
                    selectedKey = key;
                if (key.startsWith("high") && (selectedKey == null || (!selectedKey.equals("low") && !selectedKey.equals("medium"))))
                    selectedKey = key;
                if (key.startsWith("original") && (selectedKey == null || (!key.startsWith("high") && !selectedKey.equals("low") && !selectedKey.equals("medium"))))
                    selectedKey = key;
                if (selectedKey == null) {
                    if (!key.startsWith("webm"))
                        selectedKey = key;
                }
            }

            // If no key was chosen, get(null) on the HashMap returns null and the video has no
            // selected representation.
            representation = representations.get(selectedKey);
        }

        StorehouseVideo video = memorize(new StorehouseVideo(videoID, url, posterImage, size, representations, representation));

        // Linking by poster_image_id happens for both versions. For 1.0 payloads without that
        // field, optString gives "" and associate skips it.
        this.associate(video, "posterImage", new StorehouseModelID("image", posterImageID));
        return video;
    }

    /**
     * An empty ID returns a placeholder text that is not memorized. Otherwise the plain text,
     * style, alignment and rich text are copied, and one modifier is built per entry of the
     * "modifiers" array, which must be present because its length is read directly.
     */
    @Override
    public StorehouseText makeText(JSONObject json, String apiVersion) {
        logger.debug("making a Text");
        String textID = json.optString("id");
        if (textID.isEmpty()) {
            return new StorehouseText("", null, null, null, null, null);
        }

        String rawText = json.optString("plain_text");
        String textStyle = json.optString("text_style");
        String textAlignment = json.optString("alignment");
        List<StorehouseTextModifier> modifiers = new ArrayList<>();
        JSONArray mods = json.optJSONArray("modifiers");
        for (int i = 0, len = mods.length(); i < len; i++) {
            modifiers.add(makeTextModifier(mods.optJSONObject(i), apiVersion));
        }

        String richText = json.optString("rich_text");

        return memorize(new StorehouseText(textID, rawText, textStyle, textAlignment, modifiers, richText));
    }

    /**
     * Turns one styling span into style names, a begin and end range, and link attributes. A
     * modifier is a value attached to its text or comment and is not memorized on its own.
     */
    @Override
    public StorehouseTextModifier makeTextModifier(JSONObject json, String apiVersion) {
        logger.debug("making a Text Modifier");
        JSONArray styleArray = json.optJSONArray("style");
        List<String> style = new ArrayList<String>();
        if (styleArray != null) {
            if (styleArray.length() > 0) {
                // Each style entry is cast to String, so a non-string entry throws
                // ClassCastException.
                for (int i = 0; i < styleArray.length(); i++) {
                    style.add((String)styleArray.get(i));
                }
            }
        }

        // "range" must be an array of at least two integers. getInt throws JSONException on a
        // missing or non-numeric element, for example [3] alone. For [3, 10], begin is 3 and end
        // is 10.
        JSONArray rangeArray = json.optJSONArray("range");
        int begin = rangeArray.getInt(0);
        int end = rangeArray.getInt(1);

        Map<String, String> links = new HashMap<String, String>();
        // Every link value is kept as its string form. A missing "links" object leaves the map
        // empty rather than null.
        JSONObject linkData = json.optJSONObject("links");
        if (linkData != null) {
            for (String key : linkData.keySet()) {
                links.put(key, linkData.optString(key));
            }
        }

        return new StorehouseTextModifier(style, begin, end, links);
    }

    /**
     * Reads only a URL and a size. The result is not memorized, and it lives inside its parent
     * image's or video's map.
     */
    @Override
    public StorehouseMediaRepresentation makeMediaRepresentation(JSONObject json, String apiVersion) {
        String url = json.optString("url");
        Size size = new Size(json.optJSONObject("size"));
        return new StorehouseMediaRepresentation(url, size);
    }

    /**
     * Returns null for an error response. Otherwise it builds from the data object, which must
     * hold "channel" and "timeline".
     */
    @Override
    public StorehouseChannelTimeline makeChannelTimeline(StorehouseAPIResponse response) {
        return response.hasError() ?
                null :
                this.makeChannelTimeline(response.getData(), response.getApiVersion());
    }

    /**
     * The channel is built first, then each timeline entry. Entries whose story could not be built
     * come back null and are left out, so the list can be shorter than the JSON array.
     */
    public StorehouseChannelTimeline makeChannelTimeline(JSONObject source, String apiVersion) {
        logger.debug("making a Channel Timeline");
        StorehouseChannel channel = makeChannel(source.optJSONObject("channel"), apiVersion);

        List<StorehouseChannelTimelineItem> timeline = new ArrayList<StorehouseChannelTimelineItem>();
        JSONArray timelineArr = source.optJSONArray("timeline");

        for (int i = 0, len = timelineArr.length(); i < len; i++) {
            StorehouseChannelTimelineItem newItem = makeChannelTimelineItem(timelineArr.optJSONObject(i), apiVersion);
            if (newItem != null)
                timeline.add(newItem);
        }

        return memorize(new StorehouseChannelTimeline(channel, timeline));
    }

    @Override
    public StorehouseChannel makeChannel(StorehouseAPIResponse response) {
        return response.hasError() ?
                null :
                makeChannel(response.getData(), response.getApiVersion());
    }

    /**
     * Reads the channel as a flat record. The story count comes from the "size" key, and the owner
     * is kept as a plain user_id string rather than linked by association.
     */
    public StorehouseChannel makeChannel(JSONObject json, String apiVersion) {
        logger.debug("making a Channel");
        String id = json.optString("id");
        String title = json.optString("title");
        String description = json.optString("description");
        int storyCount = json.optInt("size");
        StorehouseImage coverImage = makeImage(json.optJSONObject("cover_image"), apiVersion);
        String url = json.optString("url");
        String userID = json.optString("user_id");

        return memorize(new StorehouseChannel(id, title, description, storyCount, coverImage, url, userID));
    }

    @Override
    public List<StorehouseChannel> makeChannels(StorehouseAPIResponse response) {
        return null;
    }

    /**
     * Returns null when the entry has no story object, after logging an error with the raw ID.
     * Callers such as makeChannelTimeline drop those entries.
     */
    @Override
    public StorehouseChannelTimelineItem makeChannelTimelineItem(JSONObject json, String apiVersion) {
        logger.debug("making a Channel Timeline Item");

        String channelTimelineItemID = json.optString("id");
        // The prefix keeps these records apart from other models that share the same raw ID. For
        // example, id "42" is stored as "channeltimelineitem-42", and the raw ID is also kept as
        // its own field.
        String combinedChannelTimelineItemID = "channeltimelineitem-" + channelTimelineItemID;
        String linkType = json.optString("type");
        boolean preview = json.optBoolean("is_preview");

        StorehouseStory story = makeStory(json.optJSONObject("story"), apiVersion);
        if (story == null) {
            logger.error("STORY MISSING: " + channelTimelineItemID);
            return null;
        }

        // A preview entry takes its time from its own updated_at. A non-preview entry reuses the
        // story's updatedAt, which may itself be null when that field was absent or zero.
        Date addedAt = preview ? dateFromSeconds(json.optLong("updated_at")) : story.getUpdatedAt();
        JSONObject membership = json.optJSONObject("membership");

        return memorize(new StorehouseChannelTimelineItem(combinedChannelTimelineItemID, channelTimelineItemID, linkType, story, preview, addedAt, membership));
    }

    /**
     * For 1.0 the story may be nested under "story" or be the data object itself. For 2.0 the
     * first primary entry is used, or null when the list is empty.
     */
    @Override
    public StorehouseStory makeStory(StorehouseAPIResponse response) {
        StorehouseStory story = null;

        if (!response.hasError()) {
            String apiVersion = response.getApiVersion();
            JSONObject json = response.getData();

            switch (apiVersion) {
                case "1.0":
                    if (json.has("story")) {
                        story = makeStory(json.optJSONObject("story"), response.getApiVersion());
                    } else {
                        story = makeStory(json, response.getApiVersion());
                    }
                    break;
                case "2.0":
                    List<StorehouseStory> stories = makePrimaries(response);
                    story = stories.isEmpty() ? null : stories.get(0);
                    break;
            }
        }

        return story;
    }

    /**
     * A null payload returns null, which makeChannelTimelineItem relies on to spot missing
     * stories. Version 1.0 builds elements and the user inline. Version 2.0 leaves them null in
     * the bean and records ID associations for cover media, elements, user and sharer after
     * memorizing.
     */
    public StorehouseStory makeStory(JSONObject json, String apiVersion) {
        logger.debug("making a Story");
        if (json == null) {
            logger.debug("JSON for Story is null");
            return null;
        }

        String id = json.optString("id");

        boolean favoritedByCurrentUser = json.optBoolean("favorited_by_current_user");

        // When user_state is present, its "favorited" flag replaces the top-level
        // favorited_by_current_user value, even if that flag is absent there, in which case
        // optBoolean gives false.
        if (json.has("user_state")) {
            JSONObject userState = json.optJSONObject("user_state");
            favoritedByCurrentUser = userState.optBoolean("favorited");
        }

        boolean repostedByCurrentUser = json.optBoolean("reposted_by_current_user");
        boolean commentingEnabled = json.optBoolean("comments_enabled");

        int favoritesCount = json.optInt("favorite_count");
        int repostCount = json.optInt("repost_count");
        int viewCount = json.optInt("view_count");
        int commentCount = json.optInt("comment_count");

        boolean processing = json.optBoolean("is_processing");
        boolean readyVersionExists = json.optBoolean("ready_version_exists");
        String title = json.optString("title");
        String subtitle = json.optString("subtitle");

        int versionID = json.optInt("version_id");

        StorehouseContent coverMedia = makeContent(json.optJSONObject("cover_media"), apiVersion);
        String coverMediaID = json.optString("cover_media_asset_id");

        String imageID = json.optString("image_id");

        double zoom = json.optDouble("zoom", 1.0);
        // The focal point defaults to the centre (0.5, 0.5) unless the payload supplies
        // "focalpoint". The zoom defaults to 1.0.
        Point focal = new Point(0.5, 0.5);

        if (json.has("focalpoint")) {
            focal = new Point(json.optJSONObject("focalpoint"));
        }

        String url = json.optString("url");
        String shortURL = json.optString("short_url");
        String uuid = json.optString("uuid");

        Date publishedTime = dateFromSeconds(json.optLong("published_time"));
        Date createdAt = dateFromSeconds(json.optLong("created_at"));
        Date updatedAt = dateFromSeconds(json.optLong("updated_at"));
        Date cachedAt = dateFromSeconds(json.optLong("cached_at"));
        Date sortedAt = dateFromSeconds(json.optLong("sorted_at"));

        // Stays null for 2.0, where elements arrive as IDs. For 1.0, "elements" must be an array,
        // because its length is read directly.
        List<StorehouseElement> elements = null;
        if (apiVersion.equals("1.0")) {
            elements = new ArrayList<>();
            JSONArray elementsJSON = json.optJSONArray("elements");
            for (int i = 0, len = elementsJSON.length(); i < len; i++) {
                elements.add(makeElement(elementsJSON.optJSONObject(i), apiVersion));
            }
        }

        // Read for every version, but used only in the 2.0 association below. For 1.0 the list is
        // ignored.
        List<StorehouseModelID> elementIDs = modelIDsFromJSONArray(json.optJSONArray("element_ids"), "element");

        StorehouseUser user = apiVersion.equals("1.0") ? this.makeUser(json.optJSONObject("user"), apiVersion) : null;
        String userID = json.optString("user_id");
        String sharerID = json.optString("sharer_id");


        StorehouseStory story = memorize(new StorehouseStory(id, favoritedByCurrentUser, repostedByCurrentUser, commentingEnabled, favoritesCount, repostCount, viewCount, commentCount, processing, readyVersionExists, title, subtitle, versionID, coverMedia, url, shortURL, uuid, publishedTime, createdAt, updatedAt, cachedAt, sortedAt, elements, user, zoom, focal));

        // Each association runs only when its ID is non-empty: a missing cover_media_asset_id,
        // user_id or sharer_id gives "" and is skipped, and a missing element_ids array gives null
        // and is skipped.
        if (apiVersion.equals("2.0")) {
            this.associate(story, "coverMedia", new StorehouseModelID("content", coverMediaID));
            this.associate(story, "elements", elementIDs);
            this.associate(story, "user", new StorehouseModelID("user", userID));
            this.associate(story, "sharer", new StorehouseModelID("user", sharerID));
        }

        return story;
    }

    @Override
    public List<StorehouseStory> makeStories(StorehouseAPIResponse response) {
        List<StorehouseStory> stories = null;

        if (!response.hasError()) {
            JSONObject json = response.getData();

            switch (response.getApiVersion()) {
                case "1.0":
                    break;
                case "2.0":
                    stories = makePrimaries(response);
                    break;
            }
        }

        return stories;
    }

    /**
     * Builds the content object found under data's "media" key. A missing key gives null, and
     * makeContent returns null for that.
     */
    @Override
    public StorehouseContent makeMedia(StorehouseAPIResponse response) {
        return response.hasError() ?
                null :
                this.makeContent(response.getData().optJSONObject("media"), response.getApiVersion());
    }

    /**
     * Version 1.0 embeds the media under a key named by "type" and builds it inline for image,
     * video or text. Any other type leaves the media null. Version 2.0 links the media by ID
     * instead.
     */
    @Override
    public StorehouseContent makeContent(JSONObject json, String apiVersion) {
        logger.debug("making a Content");
        if (json == null) {
            return null;
        }

        String id = json.optString("id");
        String uuid = json.optString("uuid");
        String type = json.optString("type");

        StorehouseMedia media = null;

        if (apiVersion.equals("1.0")) {
            switch (type) {
                case "image":
                    media = makeImage(json.optJSONObject(type), apiVersion);
                    break;
                case "video":
                    media = makeVideo(json.optJSONObject(type), apiVersion);
                    break;
                case "text":
                    media = makeText(json.optJSONObject(type), apiVersion);
                    break;
            }
        }

        String imageID = json.optString("image_id");
        String videoID = json.optString("video_id");
        String textFragmentID = json.optString("text_fragment_id");

        Date createdAt = dateFromSeconds(json.optLong("created_at"));
        Date updatedAt = dateFromSeconds(json.optLong("updated_at"));

        StorehouseContent content = memorize(new StorehouseContent(id, uuid, type, media, createdAt, updatedAt));

        // The model ID takes its type from the content's own "type" field. So type "image" with
        // image_id "7" links media to image/7. If several media IDs are present, each is
        // associated under the same "media" name.
        if (apiVersion.equals("2.0")) {
            if (imageID != null && !imageID.isEmpty())
                this.associate(content, "media", new StorehouseModelID(type, imageID));
            if (videoID != null && !videoID.isEmpty())
                this.associate(content, "media", new StorehouseModelID(type, videoID));
            if (textFragmentID != null && !textFragmentID.isEmpty())
                this.associate(content, "media", new StorehouseModelID(type, textFragmentID));
        }

        return content;
    }

    /**
     * Builds an element with its grid size, layout, zoom and focal point. The focal point defaults
     * to the centre and zoom to 1.0 when absent. Version 2.0 also links the element to its content
     * by ID and makes sure that content exists in the store.
     */
    @Override
    public StorehouseElement makeElement(JSONObject json, String apiVersion) {
        logger.debug("making an Element");
        String elementID = json.optString("id");
        Size gridSize = new Size(json.optJSONObject("grid_size"));
        String layoutType = json.optString("layout_type");

        StorehouseContent content = makeContent(json.optJSONObject("content"), apiVersion);
        String contentID = json.optString("media_asset_id");
        String imageID = json.optString("image_id");
        String videoID = json.optString("video_id");
        String textFragmentID = json.optString("text_fragment_id");

        Date createdAt = dateFromSeconds(json.optLong("created_at"));
        Date updatedAt = dateFromSeconds(json.optLong("updated_at"));

        double zoom = json.optDouble("zoom", 1.0);
        Point focal = new Point(0.5, 0.5);

        if (json.has("focalpoint")) {
            focal = new Point(json.optJSONObject("focalpoint"));
        }

        StorehouseElement element = memorize(new StorehouseElement(elementID, gridSize, layoutType, content, zoom, focal, createdAt, updatedAt));

        if (apiVersion.equals("2.0")) {
            this.associate(element, "content", new StorehouseModelID("content", contentID));

            String type = null;

            // The checks run in order, so a later match wins. With both image_id and video_id set
            // the type is "video", and text_fragment_id overrides both.
            if (imageID != null && !imageID.isEmpty())
                type = "image";
            if (videoID != null && !videoID.isEmpty())
                type = "video";
            if (textFragmentID != null && !textFragmentID.isEmpty())
                type = "text";

            // If the content was not side-loaded or built earlier, a bare content record is
            // memorized with only the ID, derived type and timestamps. This gives the media
            // associations below a model to attach to.
            StorehouseContent recalledContent = recall(new StorehouseModelID("content", contentID));
            if (recalledContent == null) {
                recalledContent = memorize(new StorehouseContent(contentID, null, type, null, createdAt, updatedAt));
            }

            // The media link is recorded on the recalled or placeholder content, not on the
            // element. The type comes from the element's own ID fields.
            if (imageID != null && !imageID.isEmpty())
                this.associate(recalledContent, "media", new StorehouseModelID(type, imageID));
            if (videoID != null && !videoID.isEmpty())
                this.associate(recalledContent, "media", new StorehouseModelID(type, videoID));
            if (textFragmentID != null && !textFragmentID.isEmpty())
                this.associate(recalledContent, "media", new StorehouseModelID(type, textFragmentID));
        }

        return element;
    }

    /**
     * Version 1.0 reads a "comments" array from data. Version 2.0 uses makePrimaries. Errors and
     * other versions give null.
     */
    @Override
    public List<StorehouseStoryComment> makeComments(StorehouseAPIResponse response) {
        List<StorehouseStoryComment> comments = null;

        if (!response.hasError()) {
            JSONObject json = response.getData();

            switch (response.getApiVersion()) {
                case "1.0":
                    comments = makeComments(json.optJSONArray("comments"), response.getApiVersion());
                    break;
                case "2.0":
                    comments = makePrimaries(response);
                    break;
            }
        }

        return comments;
    }

    /**
     * Version 1.0 reads a single "comment" object. Version 2.0 takes the first primary entry, or
     * null when there is none.
     */
    @Override
    public StorehouseStoryComment makeComment(StorehouseAPIResponse response) {
        StorehouseStoryComment comment = null;

        if (!response.hasError()) {
            JSONObject json = response.getData();

            switch (response.getApiVersion()) {
                case "1.0":
                    comment = makeComment(json.optJSONObject("comment"), response.getApiVersion());
                    break;
                case "2.0":
                    List<StorehouseStoryComment> comments = makePrimaries(response);
                    if (!comments.isEmpty()) {
                        comment = comments.get(0);
                    }
                    break;
            }
        }

        return comment;
    }

    /**
     * Builds one comment per array entry, in order. The array must be non-null.
     */
    public List<StorehouseStoryComment> makeComments(JSONArray comments, String apiVersion) {
        List<StorehouseStoryComment> returnComments = new ArrayList<StorehouseStoryComment>();
        for (int i = 0, len = comments.length(); i < len; i++) {
            JSONObject commentJSON = comments.optJSONObject(i);
            returnComments.add(makeComment(commentJSON, apiVersion));
        }

        return returnComments;
    }

    /**
     * Builds a comment with its text, time, favorite count, flags and modifiers. The user is
     * embedded when "user" is present and is also linked by user_id when that is non-empty.
     */
    public StorehouseStoryComment makeComment(JSONObject json, String apiVersion) {
        String id = json.optString("id");
        String content = json.optString("content");
        Date createdAt = dateFromSeconds(json.optLong("created_at"));

        int favoritesCount = json.optInt("favorites_count");

        boolean favoritedByCurrentUser = false;

        // The top-level favorited_by_current_user key takes precedence. user_state.favorited is
        // consulted only when the top-level key is absent, and false is used when neither is
        // present.
        if (json.has("favorited_by_current_user")) {
            favoritedByCurrentUser = json.optBoolean("favorited_by_current_user");
        } else if (json.has("user_state")) {
            favoritedByCurrentUser = json.optJSONObject("user_state").optBoolean("favorited");
        }

        StorehouseUser user = json.has("user") ? this.makeUser(json.optJSONObject("user"), apiVersion) : null;
        String userID = json.optString("user_id");

        List<StorehouseTextModifier> modifiers = new ArrayList<StorehouseTextModifier>();
        // "modifiers" must be an array, since its length is read without a null check. An empty
        // array gives an empty list.
        JSONArray modifiersJSON = json.optJSONArray("modifiers");
        for (int i = 0, len = modifiersJSON.length(); i < len; i++) {
            modifiers.add(this.makeTextModifier(modifiersJSON.optJSONObject(i), apiVersion));
        }

        StorehouseStoryComment comment = memorize(new StorehouseStoryComment(id, content, createdAt, favoritesCount, favoritedByCurrentUser, modifiers, user));
        this.associate(comment, "user", new StorehouseModelID("user", userID));

        return comment;
    }

    /**
     * Reads the "activity" array from data. A missing array would make the list builder fail on
     * its length call.
     */
    @Override
    public List<StorehouseActivity> makeActivities(StorehouseAPIResponse response) {
        return response.hasError() ?
                null :
                makeActivities(response.getData().optJSONArray("activity"), response.getApiVersion());
    }

    /**
     * The message object is required, because its fields are read without a null check. The rich
     * form is taken from the message's "link" value. Image and user are built inline when embedded
     * and are also linked by ID, with empty IDs skipped by associate.
     */
    public StorehouseActivity makeActivity(JSONObject json, String apiVersion) {
        String id = json.optString("id");
        String type = json.optString("type");
        Date activityTime = dateFromSeconds(json.optLong("activity_time"));

        JSONObject message = json.optJSONObject("message");
        String messageRawText = message.optString("plain_text");
        String messageRichText = message.optString("link");

        StorehouseImage image = this.makeImage(json.optJSONObject("image"), apiVersion);
        String imageID = json.optString("image_id");

        StorehouseUser user = json.has("user") ? this.makeUser(json.optJSONObject("user"), apiVersion) : null;
        String userID = json.optString("user_id");

        boolean unread = json.optBoolean("unread");

        StorehouseActivity activity = memorize(new StorehouseActivity(id, type, activityTime, messageRawText, messageRichText, image, user, unread));
        this.associate(activity, "image", new StorehouseModelID("image", imageID));
        this.associate(activity, "user", new StorehouseModelID("user", userID));

        return activity;
    }

    /**
     * Builds one activity per array entry, in order. The array must be non-null.
     */
    public List<StorehouseActivity> makeActivities(JSONArray activities, String apiVersion) {
        List<StorehouseActivity> returnActivities = new ArrayList<StorehouseActivity>();
        for (int i = 0, len = activities.length(); i < len; i++) {
            JSONObject activityJSON = activities.optJSONObject(i);
            returnActivities.add(makeActivity(activityJSON, apiVersion));
        }

        return returnActivities;
    }

    /**
     * Returns null for an error response. Otherwise it builds settings from the data object.
     */
    @Override
    public StorehouseSettings makeSettings(StorehouseAPIResponse response) {
        return response.hasError() ? null : makeSettings(response.getData(), response.getApiVersion());
    }

    /**
     * Builds the settings' user from "user", then groups notification settings by section title.
     */
    public StorehouseSettings makeSettings(JSONObject json, String apiVersion) {
        StorehouseUser user = this.makeUser(json.optJSONObject("user"), apiVersion);

        Map<String, List<StorehouseNotificationSetting>> notificationSettings = new HashMap<>();

        // The get-style calls throw JSONException when "notification_settings" is missing or when
        // an entry lacks a "title", unlike the opt-style reads used elsewhere.
        JSONArray jsonArray = json.getJSONArray("notification_settings");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String title = jsonObject.getString("title");
            JSONArray settings = jsonObject.optJSONArray("items");

            // Sections are keyed by title in a HashMap, so a repeated title replaces the earlier
            // section's list, and the order of sections is not kept.
            notificationSettings.put(title, makeNotificationSettings(settings, apiVersion));
        }

        return memorize(new StorehouseSettings(user, notificationSettings));
    }

    /**
     * Builds one setting per array entry, in order. The array must be non-null.
     */
    public List<StorehouseNotificationSetting> makeNotificationSettings(JSONArray jsonArray, String apiVerson) {
        final List<StorehouseNotificationSetting> notificationSettings = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            notificationSettings.add(makeNotificationSetting(jsonArray.getJSONObject(i), apiVerson));
        }

        return notificationSettings;
    }

    /**
     * All three fields are required: getString and getBoolean throw JSONException when a field is
     * missing. getBoolean also accepts the strings "true" and "false".
     */
    public StorehouseNotificationSetting makeNotificationSetting(JSONObject json, String apiVersion) {
        String key = json.getString("key");
        String description = json.getString("description");
        boolean enabled = json.getBoolean("enabled");

        return new StorehouseNotificationSetting(key, description, enabled);
    }

    /**
     * Goes straight to makePrimaries without a version check, so this works only for responses
     * whose meta names a primary. makeSpace itself returns null outside 2.0.
     */
    @Override
    public List<StorehouseSpace> makeSpaces(StorehouseAPIResponse response) {
        return makePrimaries(response);
    }

    /**
     * Builds one space per array entry, in order. The array must be non-null. For a non-2.0
     * version every entry is null.
     */
    public List<StorehouseSpace> makeSpaces(JSONArray spacesJSON, String apiVersion) {
        List<StorehouseSpace> spaces = new ArrayList<StorehouseSpace>();

        for (int i = 0, len = spacesJSON.length(); i < len; i++) {
            JSONObject spaceJSON = spacesJSON.optJSONObject(i);
            spaces.add(makeSpace(spaceJSON, apiVersion));
        }

        return spaces;
    }

    /**
     * Spaces exist only in 2.0, so other versions return null. Admins are not set in the bean.
     * They are linked by ID from admin_ids after the space is memorized.
     */
    public StorehouseSpace makeSpace(JSONObject json, String apiVersion) {
        logger.debug("making a Space");
        if (!apiVersion.equals("2.0")) {
            logger.debug("Spaces are v2 only");
            return null;
        }

        String id = json.optString("id");
        String title = json.optString("title");
        String description = json.optString("description");

        Date createdAt = dateFromSeconds(json.optLong("created_at"));

        String imageUrl = json.optString("image_url");

        int memberCount = json.optInt("member_count");
        int adminCount = json.optInt("admin_count");

        List<StorehouseModelID> admins = modelIDsFromJSONArray(json.optJSONArray("admin_ids"), "user");

        boolean membersCanInvite = json.optBoolean("members_can_invite");
        boolean membersCanPost = json.optBoolean("members_can_post");
        boolean membersCanComment = json.optBoolean("members_can_comment");
        boolean membersCanViewMembers = json.optBoolean("members_can_view_members");

        // An absent user_state becomes an empty object, so every permission reads false and the
        // unread count reads 0 rather than failing.
        JSONObject userStateJSON = json.optJSONObject("user_state");
        if (userStateJSON == null) {
            userStateJSON = new JSONObject();
        }

        boolean canAdministrate = userStateJSON.optBoolean("can_administrate");
        boolean canInvite = userStateJSON.optBoolean("can_invite");
        boolean canPost = userStateJSON.optBoolean("can_post");
        boolean canComment = userStateJSON.optBoolean("can_comment");
        boolean canViewMembers = userStateJSON.optBoolean("can_view_members");

        // The flag is inverted: a missing "muted_notifications" gives false, so notifications
        // default to on.
        boolean shouldSendNotifications = !userStateJSON.optBoolean("muted_notifications");

        int unreadCount = userStateJSON.optInt("unread_count");

        StorehouseSpace space = memorize(new StorehouseSpace(
            id,
            title,
            description,
            createdAt,
            imageUrl,
            memberCount,
            adminCount,
            null, // admins gets filled out below
            membersCanInvite,
            membersCanPost,
            membersCanComment,
            membersCanViewMembers,
            canAdministrate,
            canInvite,
            canPost,
            canComment,
            canViewMembers,
            shouldSendNotifications,
            unreadCount
        ));

        this.associate(space, "admins", admins);

        return space;
    }

    /**
     * Uses the primary mechanism, so the timeline and its side-loaded items and resources are
     * built and reconciled together.
     */
    @Override
    public StorehouseSpaceTimeline makeSpaceTimeline(StorehouseAPIResponse response) {
        return makePrimary(response);
    }

    /**
     * Only 2.0 is supported. Item IDs are recorded as associations with type "space.timeline.item"
     * instead of being built here, so items come from side-loaded data and are linked when
     * reconcile runs.
     */
    public StorehouseSpaceTimeline makeSpaceTimeline(JSONObject json, String apiVersion) {
        logger.debug("making a Space Timeline");
        if (!apiVersion.equals("2.0")) {
            logger.debug("Space Timelines are v2 only");
            return null;
        }

        String id = json.optString("id");
        List<StorehouseModelID> items = modelIDsFromJSONArray(json.optJSONArray("item_ids"), "space.timeline.item");
        boolean moreItemsExist = json.optBoolean("more_exist");

        StorehouseSpaceTimeline timeline = memorize(new StorehouseSpaceTimeline(
            id,
            null, // items gets filled out below
            moreItemsExist,
            id
        ));

        this.associate(timeline, "items", items);

        return timeline;
    }

    /**
     * Only 2.0 is supported. The item's resource is linked by a model ID built from resource_type
     * and resource_id, so the referenced model's type name comes from the payload.
     */
    @Override
    public StorehouseSpaceTimelineItem makeSpaceTimelineItem(JSONObject json, String apiVersion) {
        logger.debug("making a Space Timeline Item");
        if (!apiVersion.equals("2.0")) {
            logger.debug("Space Timeline Items are v2 only");
            return null;
        }

        String id = json.optString("id");
        String resourceType = json.optString("resource_type");
        String resourceId = json.optString("resource_id");
        // updated_at is required: getLong throws JSONException when it is missing. Zero still
        // becomes a null Date.
        Date updatedAt = dateFromSeconds(json.getLong("updated_at"));
        Map<String, Object> metadata = null;

        // Metadata stays null when there is no "opt" key. Otherwise each value is copied as the
        // raw org.json object, which may be a nested JSONObject, JSONArray or JSONObject.NULL.
        if (json.has("opt")) {
            metadata = new HashMap<>();
            JSONObject meta = json.optJSONObject("opt");
            for (String key : meta.keySet()) {
                metadata.put(key, meta.opt(key));
            }
        }

        StorehouseSpaceTimelineItem item = memorize(new StorehouseSpaceTimelineItem(
            id,
            resourceType,
            null, // resource gets filled out below
            updatedAt,
            metadata
        ));

        this.associate(item, "resource", new StorehouseModelID(resourceType, resourceId));

        return item;
    }

    /**
     * Uses makePrimaries directly, so the invites' spaces and inviter users can be side-loaded in
     * the same response.
     */
    @Override
    public List<StorehouseSpaceInvite> makeSpaceInvites(StorehouseAPIResponse response) {
        return makePrimaries(response);
    }

    /**
     * Only 2.0 is supported. The invite is memorized with neither its space nor its inviters set,
     * and both are recorded as associations that resolve on reconcile.
     */
    public StorehouseSpaceInvite makeSpaceInvite(JSONObject json, String apiVersion) {
        logger.debug("making a Space Timeline Item");
        if (!apiVersion.equals("2.0")) {
            logger.debug("Space Timeline Items are v2 only");
            return null;
        }

        String id = json.optString("id");
        String spaceId = json.optString("space_id");
        List<StorehouseModelID> inviters = modelIDsFromJSONArray(json.optJSONArray("inviter_ids"), "user");

        StorehouseSpaceInvite invite = memorize(new StorehouseSpaceInvite(
            id,
            null, // space get filled out below
            null // inviters get filled out below
        ));

        this.associate(invite, "space", new StorehouseModelID("space", spaceId));
        this.associate(invite, "inviters", inviters);

        return invite;
    }


    /**
     * Returns null for an error response. Otherwise it reads the counters from the data object.
     */
    @Override
    public StorehouseAppCounts makeAppCounts(StorehouseAPIResponse response) {
        return response.hasError() ?
                null :
                this.makeAppCounts(response.getData(), response.getApiVersion());
    }

    /**
     * Only 2.0 is supported. Each counter defaults to 0 when absent.
     */
    public StorehouseAppCounts makeAppCounts(JSONObject json, String apiVersion) {
        logger.debug("making a App Counts");
        if (!apiVersion.equals("2.0")) {
            logger.debug("App Counts are v2 only");
            return null;
        }

        int followers = json.optInt("new_followers");
        int spaceInvites = json.optInt("space_invites");
        int activity = json.optInt("activity");
        int appIcon = json.optInt("app_icon");

        // The counts are returned without being memorized, so they are not available through
        // recall.
        return new StorehouseAppCounts(followers, spaceInvites, activity, appIcon);
    }

    /**
     * Returns null for an error response. Otherwise it builds contacts from the data object.
     */
    @Override
    public StorehouseContacts makeContacts(StorehouseAPIResponse response) {
        return response.hasError() ?
                null :
                this.makeContacts(response.getData(), response.getApiVersion());
    }

    /**
     * Only 1.0 is supported. The "users" array must be present, because makeUsers reads its length
     * directly.
     */
    public StorehouseContacts makeContacts(JSONObject json, String apiVersion) {
        logger.debug("making a Contacts");

        if (!apiVersion.equals("1.0")) {
            logger.debug("Contacts are v1 only");
            return null;
        }

        JSONArray usersJSON = json.optJSONArray("users");
        List<StorehouseUser> users = this.makeUsers(usersJSON, apiVersion);

        List<String> notFoundContacts = new ArrayList<>();
        // getJSONArray throws JSONException when "not_found" is missing. Each entry must be a
        // string, or getString throws.
        JSONArray notFoundJSON = json.getJSONArray("not_found");

        for (int i = 0; i < notFoundJSON.length(); i++) {
            notFoundContacts.add(notFoundJSON.getString(i));
        }

        return new StorehouseContacts(users, notFoundContacts);
    }

    /**
     * Maps a response key, singular or plural, to its builder. This lets both primary keys and
     * side-loaded collection keys use one table. Unknown keys give null. The result is cast
     * unchecked to the caller's type, so a mismatch shows up as a ClassCastException where the
     * result is assigned.
     */
    private <T extends StorehouseModel> T make(String modelType, JSONObject modelJSON, String apiVersion) {
        StorehouseModel model = null;
        switch (modelType) {
            case "sessions":
            case "session":
                model = makeSession(modelJSON, apiVersion);
                break;
            case "users":
            case "user":
                model = makeUser(modelJSON, apiVersion);
                break;
            case "stories":
            case "story":
                model = makeStory(modelJSON, apiVersion);
                break;
            case "spaces":
            case "space":
                model = makeSpace(modelJSON, apiVersion);
                break;
            case "images":
            case "image":
                model = makeImage(modelJSON, apiVersion);
                break;
            case "videos":
            case "video":
                model = makeVideo(modelJSON, apiVersion);
                break;
            case "texts":
            case "text":
                model = makeText(modelJSON, apiVersion);
                break;
            case "text_fragments":
            case "text_fragment":
                model = makeText(modelJSON, apiVersion);
                break;
            case "media_assets":
            case "media":
                model = makeContent(modelJSON, apiVersion);
                break;
            case "elements":
            case "element":
                model = makeElement(modelJSON, apiVersion);
                break;
            case "channels":
            case "channel":
                model = makeChannel(modelJSON, apiVersion);
                break;
            case "comments":
            case "comment":
                model = makeComment(modelJSON, apiVersion);
                break;
            case "activity_item":
            case "activity_items":
            case "activity":
                model = makeActivity(modelJSON, apiVersion);
                break;
            // "timeline" means a space timeline, and "items" and "item" mean space timeline items,
            // not channel timelines.
            case "timeline":
                model = makeSpaceTimeline(modelJSON, apiVersion);
                break;
            case "items":
            case "item":
                model = makeSpaceTimelineItem(modelJSON, apiVersion);
                break;
            case "space_invites":
            case "space_invite":
                model = makeSpaceInvite(modelJSON, apiVersion);
                break;
        }

        return (T) model;
    }

    /**
     * Each array entry goes through make, so an entry of an unknown type, or one rejected for its
     * version, leaves a null element in the list. The array must be non-null.
     */
    private <T extends StorehouseModel> List<T> makeAll(String modelsType, JSONArray modelsJSON, String apiVersion) {
        List<T> models = new ArrayList<T>();

        for (int i = 0, len = modelsJSON.length(); i < len; i++) {
            JSONObject modelJSON = modelsJSON.optJSONObject(i);
            models.add(this.<T>make(modelsType, modelJSON, apiVersion));
        }

        return models;
    }

    /**
     * Returns the same model whether or not the store accepted it. A PersistenceException is only
     * logged at debug level, so callers never see storage failures.
     */
    @Override
    public <T extends StorehouseModel> T memorize(T model) {
        try {
            this.store.memorize(model);
        } catch (PersistenceException e) {
            logger.debug("error: ", e);
        }
        return model;
    }

    /**
     * Returns null when the store throws. The cast to T is unchecked, so a model of another class
     * surfaces as a ClassCastException at the caller.
     */
    @Override
    public <T extends StorehouseModel> T recall(StorehouseModelID modelID) {
        T t = null;

        try {
            t = (T) this.store.recall(modelID);
        } catch (PersistenceException e) {
            logger.debug("error: ", e);
        }

        return t;
    }

    /**
     * Builders pass optString results straight in, and a missing key yields "". The empty-ID check
     * turns those into no-ops instead of links to a blank ID. Store failures are logged and
     * swallowed.
     */
    private void associate(StorehouseModel m, String association, StorehouseModelID ref) {
        if (ref == null || ref.getID().isEmpty()) {
            logger.debug("ignoring null modelID. " + m.getID() + "#" + association);
            return;
        }

        try {
            this.store.associate(m, association, ref);
        } catch (PersistenceException e) {
            logger.debug("error: ", e);
        }
    }

    /**
     * A null list, as returned by modelIDsFromJSONArray for a missing array, or an empty list,
     * records nothing. Store failures are logged and swallowed.
     */
    private void associate(StorehouseModel m, String association, List<StorehouseModelID> refs) {
        if (refs == null || refs.isEmpty()) {
            logger.debug("ignoring null modelIDs");
            return;
        }
        try {
            this.store.associate(m, association, refs);
        } catch (PersistenceException e) {
            logger.debug("error: ", e);
        }
    }

    /**
     * Asks the store to resolve every pending association. Failures are only logged, so a primary
     * build still returns its models.
     */
    private void reconcile() {
        try {
            this.store.reconcileAllAssociations();
        } catch (PersistenceException e) {
            logger.debug("error: ", e);
        }
    }

    /**
     * Clears pending associations before a new primary build, so that links recorded earlier are
     * not resolved against this response.
     */
    private void disassociateAll() {
        try {
            this.store.purgeAllAssociations();
        } catch (PersistenceException e) {
            logger.debug("error: ", e);
        }
    }

    /**
     * The primary key names both the data entry and the builder. For example, primary "story"
     * reads data.story as one object and builds it with makeStory.
     */
    private <T extends StorehouseModel> T primary(String primaryType, JSONObject data, String apiVersion) {
        return make(primaryType, data.optJSONObject(primaryType), apiVersion);
    }

    /**
     * Same as primary, but reads the entry as an array. For example, primary "stories" with
     * data.stories = [a, b] yields two stories.
     */
    private <T extends StorehouseModel> List<T> primaries(String primaryType, JSONObject data, String apiVersion) {
        return makeAll(primaryType, data.optJSONArray(primaryType), apiVersion);
    }

    /**
     * Every top-level data key other than the primary is treated as a side-loaded collection: an
     * object whose values are model objects keyed by ID, such as "users": {"12": {...}}. Each is
     * built through make only for its memorize and association side effects.
     */
    private void secondaries(String primaryType, JSONObject data, String apiVersion) {
        for (String itemType : data.keySet()) {
            if (!itemType.equals(primaryType)) {
                // Each non-primary key must map to a JSON object. optJSONObject returns null
                // otherwise, and the keySet call that follows would throw NullPointerException.
                JSONObject typedItems = data.optJSONObject(itemType);
                for (String itemID : typedItems.keySet()) {
                    JSONObject item = typedItems.optJSONObject(itemID);
                    make(itemType, item, apiVersion);
                }
            }
        }
    }

    /**
     * Builds the one model named by meta "primary", plus every side-loaded model in the same
     * response, and links them. The order matters. Pending associations are purged first, so links
     * left from an earlier response are not reconciled with this one. Then every model is
     * memorized. Only then is reconcile run, so references between the primary and the secondaries
     * can resolve in either direction. Returns null when the response has an error or no "primary"
     * in meta. Synchronized, as the pending associations are shared by every call on this factory.
     */
    public synchronized <T extends StorehouseModel> T makePrimary(StorehouseAPIResponse response) {
        T t = null;

        if (!response.hasError() && response.getMeta().has("primary")) {
            String primaryType = response.getMeta().getString("primary");
            JSONObject data = response.getData();
            String version = response.getApiVersion();

            this.disassociateAll();
            t = this.<T>primary(primaryType, data, version);
            this.secondaries(primaryType, data, version);
            this.reconcile();
        }

        return t;
    }

    /**
     * Same purge, build, side-load and reconcile order as makePrimary, but the data under the
     * primary key must be a JSON array. optJSONArray returns null otherwise, and makeAll would
     * throw on its length call.
     */
    public synchronized <T extends StorehouseModel> List<T> makePrimaries(StorehouseAPIResponse response) {
        List<T> ts = null;

        if (!response.hasError() && response.getMeta().has("primary")) {
            String primaryType = response.getMeta().getString("primary");
            JSONObject data = response.getData();
            String apiVersion = response.getApiVersion();

            this.disassociateAll();
            ts = this.<T>primaries(primaryType, data, apiVersion);
            this.secondaries(primaryType, data, apiVersion);
            this.reconcile();
        }

        return ts;
    }
}
