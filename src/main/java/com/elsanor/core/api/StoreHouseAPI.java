package com.elsanor.core.api;

import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseActivity;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseAppStatus;
import com.elsanor.core.data.bean.StorehouseChannel;
import com.elsanor.core.data.bean.StorehouseChannelTimeline;
import com.elsanor.core.data.bean.StorehouseContacts;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseStoryComment;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.util.Size;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The StoreHouseAPI defines the API to StoreHouse.
 */
public interface StoreHouseAPI
{
    /**
     * This is the id of the home channel.
     */
    public final static String HOME_CHANNEL_ID = "home";

    /**
     * This signs in with your username and password and returns the session or nil if the sign in did not work.
     *
     * @param email the email
     * @param encPassword the enc password
     * @param deviceToken the device token
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseSession login(String email, String encPassword, String deviceToken) throws APIException;

    /**
     * This signs up and returns the new user, or throws an exception saying that there's already a user with that info.
     *
     * @param email the email
     * @param password the password
     * @param name the name
     * @param deviceToken the device token
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseSession signUp(String email, String password, String name, String deviceToken) throws APIException;

    /**
     * This logs out and returns a boolean if it succeeded.
     *
     * @param deviceToken the device token
     * @return true, if successful
     * @throws APIException the api exception
     */
    public boolean logout(String deviceToken) throws APIException;

    /**
     * This updates the current user fields.
     *
     * @param fields the fields
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser updateCurrentUserFields(Map<String, Object> fields) throws APIException;

    /**
     * This changes the current users password.
     *
     * @param newPassword the new password
     * @param oldPassword the old password
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser changePassword(String newPassword, String oldPassword) throws APIException;

    /**
     * This changes the email of the current user, returns the updated user
     *
     * @param email the email
     * @param password the password
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser changeEmail(String email, String password) throws APIException;

    /**
     * This returns the current account status for the user, this is loaded on first launch of the app.
     *
     * @return the app status
     * @throws APIException the api exception
     */
    public StorehouseAppStatus getAppStatus() throws APIException;

    /**
     * This retrives the space timeline if the cursor is nil, this retrieves the first page.
     *
     * @param timelineCursor the timeline cursor
     * @param previous the previous
     * @param count the count
     * @return the space timeline
     * @throws APIException the api exception
     */
    public StorehouseSpaceTimeline fetchActivities(List<Map<String, Object>> timelineCursor, boolean previous, int count) throws APIException;

    /**
     * This retrieves the authored space timeline.
     *
     * @param timelineCursor the timeline cursor
     * @param previous the previous
     * @param count the count
     * @return the space timeline
     * @throws APIException the api exception
     */
    public StorehouseSpaceTimeline fetchAuthoredSpaceTimeline(List<Map<String, Object>> timelineCursor, boolean previous, int count)
            throws APIException;

    /**
     * This retrives the activity items before the passed in date.
     * 
     * @param date
     *            - the last activity items date
     */
    public List<StorehouseActivity> fetchActivityBefore(Date date) throws APIException;

    /**
     * This retrives the previous authored timeline.
     * 
     * @return the space timeline
     */
    public StorehouseSpaceTimeline previousAuthoredTimeline() throws APIException;

    /**
     * This retrives users followed by the user, limiting the amount of resutsl by limit.
     *
     * @param userID the user id
     * @param limit the limit
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> fetchUsersFollowedByUser(String userID, int limit) throws APIException;

    /**
     * Fetch users reposters.
     *
     * @param storyID the story id
     * @param limit the limit
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> fetchReposters(String storyID, int limit) throws APIException;

    /**
     * Fetch users favoriters.
     *
     * @param storyID the story id
     * @param limit the limit
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> fetchFavoriters(String storyID, int limit) throws APIException;

    /**
     * This retrives users following the user, limiting the amount of resutsl by limit.
     *
     * @param userID the user id
     * @param limit the limit
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> fetchUsersFollowingUser(String userID, int limit) throws APIException;

    /**
     * This retrives the publicly followable users.
     *
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> fetchFeaturedUser() throws APIException;

    /**
     * This begins following the user, returning a list of users.
     *
     * @param userID the user id
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> followUser(String userID) throws APIException;

    /**
     * This begins following the users specified by userIDs, returning the users following.
     *
     * @param userIDs the user i ds
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> followUsers(List<String> userIDs) throws APIException;

    /**
     * This removes the following relationship for the currentUser to the user specified by userID.
     *
     * @param userID the user id
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser unfollowUser(String userID) throws APIException;

    /**
     * This retrives the current user follow requests count.
     *
     * @return the count
     * @throws APIException the api exception
     */
    public int fetchFollowRequestsCount() throws APIException;

    /**
     * This retrives the current user follow requests after request ID.
     *
     * @param requestID the request id
     * @return the follow request page
     * @throws APIException the api exception
     */
    public Object fetchFollowRequestsAfterRequestID(String requestID) throws APIException;

    /**
     * This approves the follow request from userID for the current user.
     *
     * @param userID the user id
     * @throws APIException the api exception
     */
    public void approveFollowRequest(String userID) throws APIException;

    /**
     * This denies the follow request from userID for the current user.
     *
     * @param userID the user id
     * @throws APIException the api exception
     */
    public void denyFollowRequest(String userID) throws APIException;

    /**
     * This retrives the spaces of which the current user is part of, not including invitations.
     *
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseSpace> fetchSpaces() throws APIException;

    /**
     * This retrives the spaces that the current user has been invited to.
     *
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseSpaceInvite> fetchSpaceInvites() throws APIException;

    /**
     * This signifies that the current user has seen the spaceID.
     *
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void registerSpaceAsViewed(String spaceID) throws APIException;

    /**
     * This deletes a space identified by spaceID.
     *
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void deleteSpace(String spaceID) throws APIException;

    /**
     * This joins a space identified by spaceID.
     *
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void joinSpace(String spaceID) throws APIException;

    /**
     * This leaves a space identified by spaceID.
     *
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void leaveSpace(String spaceID) throws APIException;

    /**
     * This will make the current user decline the invites to the space identified by spaceID.
     *
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void denyInvites(String spaceID) throws APIException;

    /**
     * This fetches the space by a given ID.
     *
     * @param spaceID the space id
     * @return the space
     * @throws APIException the api exception
     */
    public StorehouseSpace fetchSpaceByID(String spaceID) throws APIException;

    /**
     * This updates the space.
     *
     * @param spaceDict the space dict
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseSpace> updateSpace(Map<String, Object> spaceDict) throws APIException;

    /**
     * This invites users to a given space specified by spaceID.
     *
     * @param userIDs the user i ds
     * @param spaceID the space id
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseSpace> inviteUsers(List<String> userIDs, String spaceID) throws APIException;

    /**
     * This removes users from a given space specified by spaceID.
     *
     * @param userIDs the user i ds
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void removeUsers(List<String> userIDs, String spaceID) throws APIException;

    /**
     * This creates a new space with the given properties.
     *
     * @param properties the properties
     * @return the space
     * @throws APIException the api exception
     */
    public StorehouseSpace createSpace(Map<String, Object> properties) throws APIException;

    /**
     * This unblocks the user.
     *
     * @param userID the user id
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser unblockUser(String userID) throws APIException;

    /**
     * Block user.
     *
     * @param userID the user id
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser blockUser(String userID) throws APIException;

    /**
     * This reports the user specified by userID and reason to the server.
     *
     * @param userID the user id
     * @param reason the reason
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser reportUser(String userID, String reason) throws APIException;

    /**
     * This reports the story by storyID and reason param.
     *
     * @param storyID the story id
     * @param reason the reason
     * @throws APIException the api exception
     */
    public void reportStory(String storyID, String reason) throws APIException;

    /**
     * This favorites the given story by storyID.
     *
     * @param storyID the story id
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory favoriteStory(String storyID) throws APIException;

    /**
     * This unfavorites the given story by storyID.
     *
     * @param storyID the story id
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory unfavoriteStory(String storyID) throws APIException;

    /**
     * This reposts the given story specified by storyID.
     *
     * @param storyID the story id
     * @throws APIException the api exception
     */
    public void repostStory(String storyID) throws APIException;

    /**
     * This unreposts the given story specified by storyID.
     *
     * @param storyID the story id
     * @throws APIException the api exception
     */
    public void unrepostStory(String storyID) throws APIException;

    /**
     * This fetches a specified story by storyID.
     *
     * @param storyID the story id
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory fetchStory(String storyID) throws APIException;

    /**
     * This fetches a specified story by storyID in a given space identified by spaceID.
     *
     * @param storyID the story id
     * @param spaceID the space id
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory fetchStoryInSpace(String storyID, String spaceID) throws APIException;

    /**
     * This is posts a comment to a given story identified by storyID.
     *
     * @param storyID the story id
     * @param text the text
     * @return the story comment
     * @throws APIException the api exception
     */
    public StorehouseStoryComment postComment(String storyID, String text) throws APIException;

    /**
     * This is posts a comment to a given story identified by storyID in reply to another comment identified by replyID.
     *
     * @param storyID the story id
     * @param text the text
     * @param replyID the reply id
     * @return the story comment
     * @throws APIException the api exception
     */
    public StorehouseStoryComment postComment(String storyID, String text, String replyID) throws APIException;

    /**
     * This deletes a comment identified by commentID from a given story identified by storyID.
     *
     * @param storyID the story id
     * @param commentID the comment id
     * @return the story comment
     * @throws APIException the api exception
     */
    public StorehouseStoryComment deleteComment(String storyID, String commentID) throws APIException;

    /**
     * This favorites a comment identified by commentID from a given story identified by storyID.
     *
     * @param storyID the story id
     * @param commentID the comment id
     * @return the story comment
     * @throws APIException the api exception
     */
    public StorehouseStoryComment favoriteComment(String storyID, String commentID) throws APIException;

    /**
     * This unfavorites a comment identified by commentID from a given story identified by storyID.
     *
     * @param storyID the story id
     * @param commentID the comment id
     * @return the story comment
     * @throws APIException the api exception
     */
    public StorehouseStoryComment unfavoriteComment(String storyID, String commentID) throws APIException;

    /**
     * This reports a comment identified by commentID from a given story identified by storyID.
     *
     * @param storyID the story id
     * @param commentID the comment id
     * @param reason the reason
     * @return the story comment
     * @throws APIException the api exception
     */
    public StorehouseStoryComment reportComment(String storyID, String commentID, String reason) throws APIException;

    /**
     * This retrives the story comments for a story identified by storyID.
     *
     * @param storyID the story id
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseStoryComment> fetchCommentsForStory(String storyID) throws APIException;

    /**
     * This removes the story by storyID.
     *
     * @param storyID the story id
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory deleteStory(String storyID) throws APIException;

    /**
     * This retrieves the timeline for a given channel identified by channelID at a page identified by the cursor and count.
     *
     * @param channelID the channel id
     * @param cursor the cursor
     * @param count the count
     * @return the channel timeline
     * @throws APIException the api exception
     */
    public StorehouseChannelTimeline getChannelTimeline(String channelID, int cursor, int count) throws APIException;

    /**
     * This retrieves the space timeline if the cursor is nil, this retrieves the first page.
     *
     * @param spaceID the space id
     * @param timelineCursor the timeline cursor
     * @param previous the previous
     * @param count the count
     * @return the space timeline
     * @throws APIException the api exception
     */
    public StorehouseSpaceTimeline fetchSpaceTimeline(String spaceID, List<Map<String, Object>> timelineCursor, boolean previous, int count)
            throws APIException;

    /**
     * This retrieve the space comments.
     *
     * @param spaceID the space id
     * @param storyID the story id
     * @param timelineCursor the timeline cursor
     * @param previous the previous
     * @param count the count
     * @return the space timeline
     * @throws APIException the api exception
     */
    public StorehouseSpaceTimeline fetchSpaceComments(String spaceID, String storyID, List<Map<String, Object>> timelineCursor, boolean previous,
            int count) throws APIException;

    /**
     * This retrieves the members of a space identified by spaceID at a page identified by the cursor and count.
     *
     * @param spaceID the space id
     * @param timelineCursor the timeline cursor
     * @param previous the previous
     * @param count the count
     * @return the space timeline
     * @throws APIException the api exception
     */
    public StorehouseSpaceTimeline fetchSpaceMembers(String spaceID, List<Map<String, Object>> timelineCursor, boolean previous, int count)
            throws APIException;

    /**
     * This registers a push notification token to register for app push notifications.
     *
     * @param token the token
     * @param deviceID the device id
     * @param platform the platform
     * @throws APIException the api exception
     */
    public void registerForAPNSToken(String token, String deviceID, String platform) throws APIException;

    /**
     * This toggles a push notification preference.
     *
     * @param value the value
     * @param setting the setting
     * @throws APIException the api exception
     */
    public void updateNotifications(String value, boolean setting) throws APIException;

    /**
     * This updates a notification setting.
     *
     * @param setting the setting
     * @param enabled whether the setting is enabled
     * @throws APIException the api exception
     */
    public void updateNotificationSettings(String setting, boolean enabled) throws APIException;

    /**
     * This posts a space story identified by storyID publicly.
     *
     * @param storyID the story id
     * @throws APIException the api exception
     */
    public void postSpaceStoryPublicly(String storyID) throws APIException;

    /**
     * This pins or unpins a given story identified by storyID.
     *
     * @param storyId the story id
     * @param pinned the pinned
     * @throws APIException the api exception
     */
    public void markAsPinned(String storyId, boolean pinned) throws APIException;

    /**
     * This creates a new image content.
     *
     * @param filename the filename
     * @param dimensions the dimensions
     * @param mediaType the media type
     * @return the storehouse content
     * @throws APIException the api exception
     */
    public StorehouseContent createImage(String filename, Size dimensions, String mediaType) throws APIException;

    /**
     * This creates a new video content identified by cuid.
     *
     * @param cuid the cuid
     * @param videoDimensions the video dimensions
     * @param videoMediaType the video media type
     * @param posterDimensions the poster dimensions
     * @param posterMediaType the poster media type
     * @return the storehouse content
     * @throws APIException the api exception
     */
    public StorehouseContent createVideo(String cuid, Size videoDimensions, String videoMediaType, Size posterDimensions, String posterMediaType)
            throws APIException;

    /**
     * This creates a story.
     *
     * @param storyDict the story dict
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory createStory(Map<String, Object> storyDict) throws APIException;

    /**
     * This creates a story, the story may be posted to the spaces in spaceIDs.
     *
     * @param storyDict the story dict
     * @param spaceIDs the space i ds
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory createStory(Map<String, Object> storyDict, Set<String> spaceIDs) throws APIException;

    /**
     * This updates the story identified by storyID.
     *
     * @param storyID the story id
     * @param storyDict the story dict
     * @return the story
     * @throws APIException the api exception
     */
    public StorehouseStory updateStory(String storyID, Map<String, Object> storyDict) throws APIException;

    /**
     * This will add an existing story identified by storyID to the spaces identified by spaceIDs.
     *
     * @param storyID the story id
     * @param spaceIDs the space i ds
     * @throws APIException the api exception
     */
    public void addExistingStory(String storyID, List<String> spaceIDs) throws APIException;

    /**
     * This removes a story identified by storyID and spaceID.
     *
     * @param storyID the story id
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void removeStory(String storyID, String spaceID) throws APIException;

    /**
     * This removes a story identified by storyID from the space identified by spaceID.
     *
     * @param storyID the story id
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void removeStoryFromSpace(String storyID, String spaceID) throws APIException;

    /**
     * This records a that a given story identified by storyID was viewed.
     *
     * @param storyID the story id
     * @param spaceID the space id
     * @throws APIException the api exception
     */
    public void registerView(String storyID, String spaceID) throws APIException;

    /**
     * Auto complete users.
     *
     * @param searchText the search text
     * @param limit the limit
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> autocompleteUsers(String searchText, int limit) throws APIException;

    /**
     * Checks whether the user name is available.
     *
     * @param userName the user name
     * @return true, if successful
     * @throws APIException the api exception
     */
    public boolean checkUserNameAvailability(String userName) throws APIException;

    /**
     * This fetches the suggestions for a first time user.
     * 
     * @throws APIException
     */
    public void fetchFirstTimeUserSuggestions() throws APIException;

    /**
     * This updates the user.
     * 
     * @return the store house user
     */
    public StorehouseUser updateUser(Map<String, Object> parameters) throws APIException;

    /**
     * Search for user.
     *
     * @param userName the user name
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> searchByUserName(String userName) throws APIException;

    /**
     * Fetch the app counts.
     * 
     * @return the app counts
     */
    public StorehouseAppCounts fetchAppCounts() throws APIException;

    /**
     * Searches the contacts list of the users identified by emailRefrences for registrered users.
     *
     * @param emailRefrences the addressBook
     * @return the storehouse contacts
     * @throws APIException
     */
    public StorehouseContacts findFriendsWithAddressBook(List<Map<String, Object>> emailRefrences) throws APIException;

    /**
     * Links an external account.
     *
     * @param emailRefrences - the account parameters
     * @throws APIException
     */
    public void linkExternalAccount(Map<String, Object> emailRefrences) throws APIException;

    /**
     * Unlinks an external account.
     *
     * @param emailRefrences - the account
     * @throws APIException
     */
    public void unlinkExternalAccount(String emailRefrences) throws APIException;

    /**
     * This returns the settings for the current user.
     * 
     * @return the settings
     */
    public StorehouseSettings fetchSettings() throws APIException;

    /**
     * This requests an email verification for the current user.
     */
    public void requestEmailVerification() throws APIException;

    /**
     * Request password reset.
     *
     * @param email the email
     * @throws APIException
     */
    public void requestPasswordReset(String email) throws APIException;

    /**
     * This fetches the latest updated session.
     * 
     * @return the app status
     */
    public StorehouseAppStatus fetchUpdatedSession() throws APIException;

    /**
     * This fetches the user with the userID of userID.
     *
     * @param userID the user id
     * @return the user
     * @throws APIException the api exception
     */
    public StorehouseUser fetchUserWithID(String userID) throws APIException;

    /**
     * This registers the info modal identified by infoModelID as seen.
     *
     * @param infoModelID the info model id
     * @throws APIException the api exception
     */
    public void registerInfoModalAsSeen(String infoModelID) throws APIException;

    /**
     * This searches for users with a given query string.
     *
     * @param keywordsString the keywords string
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseUser> searchForUsers(String keywordsString) throws APIException;

    /**
     * This searches for hashtag channels with a given query string.
     *
     * @param keywordsString the keywords string
     * @return the list
     * @throws APIException the api exception
     */
    public List<StorehouseChannel> searchForHashtagChannels(String keywordsString) throws APIException;

    /**
     * This returns a boolean for success.
     * 
     * @return true if the read was successful.
     */
    public boolean markActivityItemsRead() throws APIException;
}
