/*
 * Implements the StoreHouseAPI client as a thin layer over HTTP calls. Each public method builds a
 * path, and sometimes a JSON body, then hands them to doHTTP. doHTTP turns the path into a URL for
 * one of two server versions, attaches the headers from headersProvider, sends the request through
 * API.doHTTP and wraps the reply in a StorehouseAPIResponse that throws on failure. modelFactory
 * then turns that response into beans. Methods whose path or body names the signed-in user call
 * currentUserID on each request, so the ID provider is consulted every time and its failure aborts
 * the call before anything is sent.
 */
package com.elsanor.core.api;

import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.api.exception.GeneralFailureAPIException;
import com.elsanor.core.api.exception.InvalidVersionAPIException;
import com.elsanor.core.data.bean.StorehouseActivity;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseAppStatus;
import com.elsanor.core.data.bean.StorehouseChannel;
import com.elsanor.core.data.bean.StorehouseChannelTimeline;
import com.elsanor.core.data.bean.StorehouseContacts;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseModelID;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseStoryComment;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.persistence.StorehousePersistence;
import com.elsanor.core.util.API;
import com.elsanor.core.util.Size;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.provider.ResourceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is final and set once in the constructor, so the class itself holds no mutable state
 * between requests; all per-request data comes from the two providers at call time.
 */
public class StoreHouseAPIImpl implements StoreHouseAPI {

	// -- Fields

	private final ResourceProvider<Map<String, String>> headersProvider;
	/**
	 * Asked for a value on every call to currentUserID, for example to build "/users/{id}/follows"
	 * or to fill "user_id" in a story body.
	 */
	private final ResourceProvider<String> currentUserIDProvider;

	/**
	 * Prefixed directly to every path suffix, which always starts with "/", so a version1 call for
	 * "/users/42" goes to baseURL followed by "/legacy/api/v1/users/42" and a version2 call goes
	 * to baseURL followed by "/users/42".
	 */
	private final String baseURL;

	/**
	 * In the shown code this is only handed to the model factory, which reads and writes models
	 * through it.
	 */
	private final StorehousePersistence store;
	/**
	 * Converts every response into beans and, in previousAuthoredTimeline, recalls a stored model
	 * without any HTTP request.
	 */
	private final StorehouseAPIModelFactory modelFactory;

	/**
	 * These must be compile-time constants because buildURL and login use them as case labels in a
	 * String switch, which compares with equals.
	 */
	private static final String version1 = "1.0";
	private static final String version2 = "2.0";

	private static final Logger logger = LoggerFactory.getLogger(StoreHouseAPIImpl.class);

	// -- Constructor

	public StoreHouseAPIImpl(ResourceProvider<Map<String, String>> headersProvider, ResourceProvider<String> currentUserIDProvider, StorehousePersistence store, String baseURL) {

		// No argument is checked or invoked here, so a broken provider or bad baseURL only shows
		// up on the first request.
		this.headersProvider = headersProvider;
		this.currentUserIDProvider = currentUserIDProvider;
		this.baseURL = baseURL;

		this.store = store;
		// The factory gets the same persistence instance, so models it builds and recalls share
		// storage with the caller's store.
		modelFactory = new StorehouseAPIModelFactoryImpl(store);
	}

	// -- Auth token / url building logic

	/**
	 * Returns the current authenticated userID and throws an APIException if
	 * the ID is unavailable.
	 */
	private String currentUserID() throws APIException {
		// A ConversionException from the provider is logged and rewrapped as
		// GeneralFailureAPIException, so callers of the public methods only see the APIException
		// type for this failure.
		try{
			return this.currentUserIDProvider.provide();
		}catch (ConversionException e){
			logger.error("ResourceException providing the current user ID", e);
			throw new GeneralFailureAPIException("ResourceException providing the current user ID", e);
		}
	}
	/**
	 * Builds the headers map for http requests, never lets an http request go out without it.
	 * If the headers are unavailable throws an APIException
	 */
	private Map<String, String> headers() throws APIException {
		// Headers are requested anew on each doHTTP call, so whatever the provider returns at that
		// moment is what goes out with the request.
		try{
			return this.headersProvider.provide();
		}catch (ConversionException e){
			logger.error("Unable to provide a headers", e);
			throw new GeneralFailureAPIException("Unable to provide a headers", e);
		}

	}

	// --

	private URL buildURL(String pathSuffix, String version) throws APIException {
		// The catch covers the MalformedURLException the URL constructor throws for a bad baseURL
		// or suffix; it is rewrapped as GeneralFailureAPIException.
		try {
			// Version the requests to the server
			URL url;
			// An unknown version string reaches the default branch and throws
			// InvalidVersionAPIException outside the IOException catch, so it is not rewrapped.
			switch (version) {
			case version1:
				// Version "1.0" inserts the legacy prefix, so "/users/search?query=a" becomes
				// baseURL + "/legacy/api/v1/users/search?query=a".
				url = new URL(baseURL + "/legacy/api/v1" + pathSuffix);
				break;
			case version2:
				// Version "2.0" appends the suffix to baseURL with no prefix.
				url = new URL(baseURL + pathSuffix);
				break;
			default:
				throw new InvalidVersionAPIException();
			}

			return url;
		} catch (IOException e) {
			logger.error("IOException building an URL", e);
			throw new GeneralFailureAPIException("IOException building an URL", e);
		}
	}

	/**
	 * The URL is built before headers are fetched, so a bad version or malformed URL fails without
	 * calling the headers provider. The body is null for most GET and DELETE calls.
	 */
	private StorehouseAPIResponse doHTTP(String verb, String pathSuffix, String body, String version) throws APIException {
		URL url = buildURL(pathSuffix, version);
		logger.debug("hitting url: " + url);
		API.Response res = API.doHTTP(verb, url, headers(), body);
		// The response keeps the version it was requested with.
		StorehouseAPIResponse sres = new StorehouseAPIResponse(res, version);
		// throwIfNecessary runs before the response is returned, so every caller and the model
		// factory only handle responses that passed its check.
		sres.throwIfNecessary();
		return sres;
	}
	
	// -- Session methods

	/**
	 * Logs in as a user returning the session.
	 *
	 * @param username e-mail or user name
	 * @param password user's password
	 * @throws APIException
	 */
	@Override
	public StorehouseSession login(String username, String password, String deviceID) throws APIException {
		// Credentials and device ID travel as flat top-level fields of the JSON body.
		JSONObject body = new JSONObject();
		body.put("username", username);
		body.put("password", password);
		body.put("device_id", deviceID);

		String path;
		// The selector is the constant version2, so this switch takes the "/sessions" branch and
		// the request is a version2 POST to "/sessions".
		switch (version2) {
		case version1:
			path = "/users/login";
			break;
		case version2:
			path = "/sessions";
			break;
		default:
			throw new InvalidVersionAPIException();
		}

		StorehouseAPIResponse res = doHTTP("POST", path, body.toString(), version2);
		return modelFactory.makeSession(res);
	}

	@Override
	public StorehouseSession signUp(String fullname, String password, String username, String deviceID) throws APIException {
		// The username argument is sent as "email" inside a nested "user" object, while device_id
		// stays at the top level of the body.
		JSONObject user = new JSONObject();
		user.put("email", username);
		user.put("full_name", fullname);
		user.put("password", password);

		JSONObject body = new JSONObject();
		body.put("user", user);
		body.put("device_id", deviceID);

		StorehouseAPIResponse res = doHTTP("POST", "/users", body.toString(), version2);
		return modelFactory.makeSession(res);
	}

	/**
	 * Checks the app status on the backend.
	 *
	 * @throws APIException
	 */
	@Override
	public StorehouseAppStatus getAppStatus() throws APIException {
		// Sends the same version1 GET to "/users/app_status" as fetchUpdatedSession and builds the
		// same bean type.
		StorehouseAPIResponse res = doHTTP("GET", "/users/app_status", null, version1);
		return modelFactory.makeAppStatus(res);
	}

	/**
	 * Fetches the updated app status.
	 *
	 * @throws APIException
	 */
	@Override
	public StorehouseAppStatus fetchUpdatedSession() throws APIException {
		// Identical request and conversion to getAppStatus.
		StorehouseAPIResponse res = doHTTP("GET", "/users/app_status", null, version1);
		return modelFactory.makeAppStatus(res);
	}

	@Override
	public boolean logout(String apnsToken) throws APIException {
		// A body is always sent; with a null token it is the empty object "{}".
		JSONObject body = new JSONObject();

		if (apnsToken != null) {
			body.put("apns_token", apnsToken);
		}

		StorehouseAPIResponse res = doHTTP("POST", "/users/logout", body.toString(), version1);
		// org.json getBoolean throws a JSONException when "logged_out" is missing or not a
		// boolean, and that exception is not an APIException.
		return res.getData().getBoolean("logged_out");
	}
	
	@Override
	public StorehouseAppCounts fetchAppCounts() throws APIException {
		// A version2 path under "/session", which is distinct from the "/sessions" path used by
		// login.
		StorehouseAPIResponse res = doHTTP("GET", "/session/counts", null, version2);
		return modelFactory.makeAppCounts(res);
	}

	// -- User methods

	@Override
	public StorehouseUser fetchUserWithID(String userID) throws APIException {
		// Path segments such as userID are appended as given, while query values elsewhere go
		// through API.encode.
		StorehouseAPIResponse res = doHTTP("GET", "/users/" + userID, null, version1);
		return modelFactory.makeUser(res);
	}

	@Override
	public List<StorehouseUser> searchForUsers(String query) throws APIException {
		// The query is encoded so spaces or "&" in it cannot break the query string.
		StorehouseAPIResponse res = doHTTP("GET", "/users/search?query=" + API.encode(query), null, version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public List<StorehouseUser> searchByUserName(String query) throws APIException {
		// The same kind of search as searchForUsers, but on the version2 username endpoint with
		// the parameter named "username".
		StorehouseAPIResponse res = doHTTP("GET", "/users/search/username?username=" + API.encode(query), null, version2);
		return modelFactory.makeUsers(res);
	}

	@Override
	public List<StorehouseUser> fetchUsersFollowedByUser(String userID, int offset) throws APIException {
		// The offset is turned into text and encoded, so offset 20 yields "?offset=20".
		StorehouseAPIResponse res = doHTTP("GET", "/users/" + userID + "/following?offset=" + API.encode(Integer.toString(offset)), null, version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public List<StorehouseUser> fetchUsersFollowingUser(String userID, int offset) throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/users/" + userID + "/followers?offset=" + API.encode(Integer.toString(offset)), null, version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public List<StorehouseUser> followUser(String userID) throws APIException {
		// Wraps the single ID in a one-element list and reuses followUsers, so the result is the
		// list the server returns for a batch follow.
		List<String> targetUserIDs = new ArrayList<>();
		targetUserIDs.add(userID);
		return followUsers(targetUserIDs);
	}

	@Override
	public List<StorehouseUser> followUsers(List<String> targetUserIDs) throws APIException {
		JSONObject body = new JSONObject();
		// A list of ["7", "9"] becomes {"target_user_ids":["7","9"]}.
		body.put("target_user_ids", new JSONArray(targetUserIDs));

		// The follower comes from the path through currentUserID, and the targets come from the
		// body.
		StorehouseAPIResponse res = doHTTP("POST", "/users/" + currentUserID() + "/follows", body.toString(), version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public StorehouseUser unfollowUser(String userID) throws APIException {
		JSONObject body = new JSONObject();
		body.put("target_user_id", userID);

		// Unlike followUsers, this sends one "target_user_id" in a DELETE body and converts the
		// reply to a single user.
		StorehouseAPIResponse res = doHTTP("DELETE", "/users/" + currentUserID() + "/follows", body.toString(), version1);
		return modelFactory.makeUser(res);
	}

	@Override
	public StorehouseUser blockUser(String blockedUserID) throws APIException {
		StorehouseAPIResponse res = doHTTP("POST", "/users/" + blockedUserID + "/block", null, version2);
		// The block endpoint replies with a list; the first user is returned, or null when the
		// list is empty.
		List<StorehouseUser> list = modelFactory.makeUsers(res);
		return (list.isEmpty()) ? null : list.get(0);
	}

	@Override
	public StorehouseUser unblockUser(String unblockedUserID) throws APIException {
		StorehouseAPIResponse res = doHTTP("DELETE", "/users/" + unblockedUserID + "/block", null, version2);
		// Same conversion as blockUser, using the DELETE verb on the same path.
		List<StorehouseUser> list = modelFactory.makeUsers(res);
		return (list.isEmpty()) ? null : list.get(0);
	}

	@Override
	public StorehouseUser reportUser(String userID, String description) throws APIException {
		JSONObject body = new JSONObject();
		body.put("description", description);

		// The description goes in the body, and the reported user goes in the path.
		StorehouseAPIResponse res = doHTTP("POST", "/users/" + userID + "/report", body.toString(), version1);
		return modelFactory.makeUser(res);
	}

	@Override
	public boolean checkUserNameAvailability(String name) throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/users/available?username=" + API.encode(name), null, version1);
		// optBoolean yields false when "is_available" is missing, so a reply without the key reads
		// as not available rather than throwing.
		return res.getData().optBoolean("is_available");
	}

	/**
	 * Updates the user whose id is given in the payload's "id" field.
	 *
	 * @param payload
	 * @throws APIException
	 */
	@Override
	public StorehouseUser updateUser(Map<String, Object> payload) throws APIException {
		// The target ID is taken from the payload and cast to String; a non-String value throws
		// ClassCastException, and a missing one is concatenated as "null".
		String userID = (String) payload.get("id");

		JSONObject body = new JSONObject();
		// The whole payload, including "id", is nested under "user" in the body.
		body.put("user", new JSONObject(payload));

		StorehouseAPIResponse res = doHTTP("PUT", "/users/" + userID, body.toString(), version1);
		return modelFactory.makeUser(res);
	}

	@Override
	public StorehouseUser updateCurrentUserFields(Map<String, Object> payload) throws APIException {
		JSONObject body = new JSONObject();
		body.put("user", new JSONObject(payload));

		// Same body shape as updateUser, but the path always names the signed-in user from
		// currentUserID.
		StorehouseAPIResponse res = doHTTP("PUT", "/users/" + currentUserID(), body.toString(), version1);
		return modelFactory.makeUser(res);
	}

	/**
	 * Fetches the featured users.
	 * 
	 * @throws APIException
	 */
	@Override
	public List<StorehouseUser> fetchFeaturedUser() throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/users/featured", null, version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public List<StorehouseUser> autocompleteUsers(String query, int limit) throws APIException {
		// The query is encoded; the limit is appended as plain decimal digits, so a limit of 5
		// gives "&limit=5".
		StorehouseAPIResponse res = doHTTP("GET", "/search/typeahead?query=" + API.encode(query) + "&limit=" + Integer.toString(limit), null, version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public void registerForAPNSToken(String token, String buildTrain, String deviceID) throws APIException {
		JSONObject body = new JSONObject();
		body.put("token", token);
		body.put("device_id", deviceID);
		body.put("build_train", buildTrain);

		// The reply is discarded; the method only succeeds or throws through doHTTP's check.
		doHTTP("POST", "/users/register_device", body.toString(), version2);
	}

	/**
	 * Fetches activity before the given date, which may be `null`.
	 */
	@Override
	public List<StorehouseActivity> fetchActivityBefore(Date earlier) throws APIException {
		JSONObject body = new JSONObject();
		body.put("limit", 50);
		if (earlier != null) {
			body.put("from_ts", earlier.getTime() - 1);
		}

		StorehouseAPIResponse res = doHTTP("GET", "/users/" + currentUserID() + "/activity", null, version1);

		// getBoolean throws a JSONException when "more_exists" is missing or not a boolean, so
		// such a reply fails here before activities are built.
		res.getData().getBoolean("more_exists");

		return modelFactory.makeActivities(res);
	}

	@Override
	public StorehouseSettings fetchSettings() throws APIException {
		// A version1 GET for the signed-in user's settings, converted by the factory.
		StorehouseAPIResponse res = doHTTP("GET", "/users/" + currentUserID() + "/settings", null, version1);
		return modelFactory.makeSettings(res);
	}

	@Override
	public void requestPasswordReset(String email) throws APIException {
		JSONObject body = new JSONObject();
		body.put("email", email);

		// Fire-and-forget: any server error is raised by doHTTP, and the reply is otherwise
		// unused.
		doHTTP("POST", "/users/recover", body.toString(), version1);
	}

	@Override
	public void requestEmailVerification() throws APIException {
		// A bodiless POST; the server identifies the user from the headers.
		doHTTP("POST", "/users/send_email_verification", null, version1);
	}

	@Override
	public StorehouseUser changeEmail(String email, String password) throws APIException {
		JSONObject body = new JSONObject();
		body.put("email", email);
		body.put("password", password);

		// Email and password travel together in a PUT on the signed-in user's update_email path.
		StorehouseAPIResponse res = doHTTP("PUT", "/users/" + currentUserID() + "/update_email", body.toString(), version1);
		return modelFactory.makeUser(res);
	}

	@Override
	public StorehouseUser changePassword(String originalPassword, String password) throws APIException {
		JSONObject body = new JSONObject();
		// "existing_password" is left out when null, so changePassword(null, "x") sends just
		// {"password":"x"}.
		if (originalPassword != null) {
			body.put("existing_password", originalPassword);
		}
		body.put("password", password);

		StorehouseAPIResponse res = doHTTP("PUT", "/users/" + currentUserID() + "/update_password", body.toString(), version1);
		return modelFactory.makeUser(res);
	}

	@Override
	public void updateNotificationSettings(String notificationKey, boolean enabled) throws APIException {
		JSONObject notificationMap = new JSONObject();
		// Builds a one-key map, so key "likes" with true sends {"notifications":{"likes":true}}.
		notificationMap.put(notificationKey, enabled);

		JSONObject body = new JSONObject();
		body.put("notifications", notificationMap);

		doHTTP("PUT", "/users/" + currentUserID() + "/update_notification_prefs", body.toString(), version1);
	}

	/**
	 * Links an external account described by the given params.
	 */
	@Override
	public void linkExternalAccount(Map<String, Object> params) throws APIException {
		// The params map becomes the body as is, with no wrapping key, unlike updateUser which
		// nests under "user".
		JSONObject body = new JSONObject(params);
		doHTTP("POST", "/users/" + currentUserID() + "/linked_accounts", body.toString(), version1);
	}

	/**
	 * Unlinks an external account.
	 */
	@Override
	public void unlinkExternalAccount(String externalAccount) throws APIException {
		// The account name is appended as a raw path segment after "/linked_accounts/".
		doHTTP("DELETE", "/users/" + currentUserID() + "/linked_accounts/" + externalAccount, null, version1);
	}

	@Override
	public void registerInfoModalAsSeen(String infoModal) throws APIException {
		JSONObject body = new JSONObject();
		// The modal name is sent as the "name" field of the body.
		body.put("name", infoModal);
		doHTTP("POST", "/users/seen_info_modal", body.toString(), version1);
	}

	/**
	 * First time user experience suggestions.
	 */
	@Override
	public void fetchFirstTimeUserSuggestions() throws APIException {
		// The suggestions reply is not returned; the method only surfaces errors.
		doHTTP("GET", "/users/ftux_user_suggestions", null, version1);
	}

	/**
	 * Registers an uploaded image as media of the current user.
	 */
	@Override
	public StorehouseContent createImage(String imageURL, Size size, String s3Response) throws APIException {
		// Width and height go into a nested "size" object alongside the upload response and the
		// URL.
		JSONObject resolution = new JSONObject();
		resolution.put("width", size.getWidth());
		resolution.put("height", size.getHeight());

		JSONObject body = new JSONObject();
		// The body's "type" field of "image" or "video" is what tells the shared media endpoint
		// which kind was uploaded.
		body.put("s3_response", s3Response);
		body.put("type", "image");
		body.put("image_url", imageURL);
		body.put("size", resolution);

		StorehouseAPIResponse res = doHTTP("POST", "/users/" + currentUserID() + "/media", body.toString(), version1);
		return modelFactory.makeMedia(res);
	}

	/**
	 * Registers an uploaded video and its poster image as media of the
	 * current user.
	 */
	@Override
	public StorehouseContent createVideo(String videoURL, Size videoSize, String posterImageURL, Size posterImageSize, String s3Response) throws APIException {
		// The video and its poster each get their own width/height object, sent as "size" and
		// "poster_image_size".
		JSONObject resolution = new JSONObject();
		resolution.put("width", videoSize.getWidth());
		resolution.put("height", videoSize.getHeight());

		JSONObject posterSize = new JSONObject();
		posterSize.put("width", posterImageSize.getWidth());
		posterSize.put("height", posterImageSize.getHeight());

		JSONObject body = new JSONObject();
		body.put("s3_response", s3Response);
		body.put("type", "video");
		body.put("video_url", videoURL);
		body.put("poster_image_url", posterImageURL);
		body.put("size", resolution);
		body.put("poster_image_size", posterSize);

		// Posts to the same media path as createImage; only the body differs.
		StorehouseAPIResponse res = doHTTP("POST", "/users/" + currentUserID() + "/media", body.toString(), version1);
		return modelFactory.makeMedia(res);
	}

	/**
	 * Uploads the address book contacts and finds friends among them.
	 */
	@Override
	public StorehouseContacts findFriendsWithAddressBook(List<Map<String, Object>> payload) throws APIException {
		JSONObject body = new JSONObject();
		// Each contact map becomes one element of the "contacts" array.
		body.put("contacts", new JSONArray(payload));

		StorehouseAPIResponse res = doHTTP("POST", "/contacts/upload_and_find_friends", body.toString(), version1);
		return modelFactory.makeContacts(res);
	}

	@Override
	public boolean markActivityItemsRead() throws APIException {
		// Uses the literal "me" in the path instead of currentUserID, so the ID provider is not
		// consulted.
		StorehouseAPIResponse res = doHTTP("POST", "/users/me/activity_items/mark_as_read", null, version2);
		// getBoolean throws a JSONException if "success" is missing or not a boolean.
		return res.getData().getBoolean("success");
	}

	/**
	 * Follow requests count
	 */
	@Override
	public int fetchFollowRequestsCount() throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/users/" + currentUserID() + "/follow_requests/count", null, version1);
		// optInt falls back to -1, so a missing or non-numeric "count" reads as -1 and stays
		// distinguishable from a real zero.
		return res.getData().optInt("count", -1);
	}

	/**
	 * Follow requests before request id
	 */
	@Override
	public Object fetchFollowRequestsAfterRequestID(String followRequestID) throws APIException {
		String path = "/users/" + currentUserID() + "/follow_requests";

		// With a null ID the first page is requested; otherwise the ID is encoded into
		// "?before_id=".
		if (followRequestID != null) {
			path += "?before_id=" + API.encode(followRequestID);
		}

		doHTTP("GET", path, null, version1);
		return null;
	}

	/**
	 *
	 * Approve request
	 */
	@Override
	public void approveFollowRequest(String followRequestID) throws APIException {
		// Approving and denying use the same path and differ only in the verb, PUT versus DELETE.
		doHTTP("PUT", "/users/" + currentUserID() + "/follow_requests/" + followRequestID, null, version1);
	}

	/**
	 * Deny request
	 *
	 */
	@Override
	public void denyFollowRequest(String followRequestID) throws APIException {
		doHTTP("DELETE", "/users/" + currentUserID() + "/follow_requests/" + followRequestID, null, version1);
	}

	// -- Channel methods

	/**
	 * Fetches the channel timeline.
	 */
	@Override
	public StorehouseChannelTimeline getChannelTimeline(String channelID, int previewLimit, int limit) throws APIException {
		// Sends the limits with an empty "timeline" array, so previewLimit 3 and limit 20 give
		// {"preview_limit":3,"timeline":[],"limit":20}, POSTed even though this is a fetch.
		JSONObject body = new JSONObject();
		body.put("preview_limit", previewLimit);
		body.put("timeline", new JSONArray());
		body.put("limit", limit);

		StorehouseAPIResponse res = doHTTP("POST", "/channels/" + channelID + "/timeline", body.toString(), version1);
		return modelFactory.makeChannelTimeline(res);
	}

	@Override
	public List<StorehouseChannel> searchForHashtagChannels(String tag) throws APIException {
		// The tag is encoded, and the search is narrowed by the fixed "type=hashtag" parameter.
		StorehouseAPIResponse res = doHTTP("GET", "/search/channels?query=" + API.encode(tag) + "&type=hashtag", null, version1);
		return modelFactory.makeChannels(res);
	}

	// -- Space methods

	/**
	 * Timeline of the stories authored by the current user.
	 */
	@Override
	public StorehouseSpaceTimeline fetchAuthoredSpaceTimeline(List<Map<String, Object>> payload, boolean onlyFetchingNew, int maxToFetch) throws APIException {
		// Delegates to fetchTimeline with a "me" path, so no currentUserID call is made.
		return this.fetchTimeline("/users/me/stories/timeline", payload, onlyFetchingNew, maxToFetch);
	}

	/**
	 * Timeline of the current user's activity items.
	 */
	@Override
	public StorehouseSpaceTimeline fetchActivities(List<Map<String, Object>> payload, boolean onlyFetchingNew, int maxToFetch) throws APIException {
		// Same delegation as fetchAuthoredSpaceTimeline, pointed at the activity-items timeline.
		return this.fetchTimeline("/users/me/activity_items/timeline", payload, onlyFetchingNew, maxToFetch);
	}

	@Override
	public StorehouseStory fetchStory(String storyID) throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/stories/" + storyID, null, version2);
		return modelFactory.makeStory(res);
	}

	/**
	 * Fetches a story inside a space, or directly when no space is given.
	 */
	@Override
	public StorehouseStory fetchStoryInSpace(String storyID, String spaceID) throws APIException {
		StorehouseStory story;

		// A null or empty space ID falls back to the plain story request; any other value uses the
		// space-scoped version2 path.
		if (spaceID == null || spaceID.isEmpty()) {
			story = this.fetchStory(storyID);
		} else {
			StorehouseAPIResponse res = doHTTP("GET", "/spaces/" + spaceID + "/stories/" + storyID, null, version2);
			story = modelFactory.makeStory(res);
		}

		return story;
	}

	/**
	 * Creates a story for the current user.
	 */
	@Override
	public StorehouseStory createStory(Map<String, Object> payload) throws APIException {
		// The version1 form: the payload is nested under "story" and posted to the signed-in
		// user's stories path.
		JSONObject body = new JSONObject();
		body.put("story", new JSONObject(payload));

		StorehouseAPIResponse res = doHTTP("POST", "/users/" + currentUserID() + "/stories", body.toString(), version1);
		return modelFactory.makeStory(res);
	}

	@Override
	public StorehouseStory createStory(Map<String, Object> payload, Set<String> spaceIDs) throws APIException {
		JSONObject body = new JSONObject();
		// The version2 form always sends "profile" as false. "space_ids" is added only for a
		// non-empty set, and the author goes in the body as "user_id" rather than in the path.
		body.put("profile", false);

		if (spaceIDs != null && !spaceIDs.isEmpty()) {
			body.put("space_ids", new JSONArray(spaceIDs));
		}

		body.put("user_id", currentUserID());
		body.put("story", new JSONObject(payload));

		StorehouseAPIResponse res = doHTTP("POST", "/stories", body.toString(), version2);
		return modelFactory.makeStory(res);
	}

	/**
	 * Update the story.
	 */
	@Override
	public StorehouseStory updateStory(String storyID, Map<String, Object> payload) throws APIException {
		JSONObject body = new JSONObject();
		body.put("story", new JSONObject(payload));

		// The payload is nested under "story" as in createStory, but sent as a PUT to the version2
		// story path.
		StorehouseAPIResponse res = doHTTP("PUT", "/stories/" + storyID, body.toString(), version2);
		return modelFactory.makeStory(res);
	}

	@Override
	public void removeStory(String storyID, String channelID) throws APIException {
		// The story ID is placed unencoded in the query string of the channel's remove_story path.
		doHTTP("DELETE", "/channels/" + channelID + "/remove_story" + "?story_id=" + storyID, null, version1);
	}

	@Override
	public void registerView(String storyID, String attributedChannelID) throws APIException {
		JSONObject body = new JSONObject();
		// org.json drops a key whose value is null, so a null channel sends the body "{}".
		body.put("channel_id", attributedChannelID);
		doHTTP("POST", "/stories/" + storyID + "/viewed", body.toString(), version2);
	}

	/**
	 * Favorites
	 */
	@Override
	public StorehouseStory favoriteStory(String storyID) throws APIException {
		StorehouseAPIResponse res = doHTTP("POST", "/stories/" + storyID + "/favorite", null, version2);
		// Like blockUser, the reply is a list, and the first story or null is returned.
		List<StorehouseStory> list = modelFactory.makeStories(res);
		return (list.isEmpty()) ? null : list.get(0);
	}

	@Override
	public StorehouseStory unfavoriteStory(String storyID) throws APIException {
		StorehouseAPIResponse res = doHTTP("DELETE", "/stories/" + storyID + "/favorite", null, version2);
		List<StorehouseStory> list = modelFactory.makeStories(res);
		return (list.isEmpty()) ? null : list.get(0);
	}

	/**
	 * Reposts
	 */
	@Override
	public void repostStory(String storyID) throws APIException {
		// Reposting and unreposting send the same body to the same path, differing only in POST
		// versus DELETE.
		JSONObject body = new JSONObject();
		body.put("story_id", storyID);

		doHTTP("POST", "/users/" + currentUserID() + "/reposts", body.toString(), version1);
	}

	@Override
	public void unrepostStory(String storyID) throws APIException {
		JSONObject body = new JSONObject();
		body.put("story_id", storyID);

		doHTTP("DELETE", "/users/" + currentUserID() + "/reposts", body.toString(), version1);
	}

	@Override
	public void reportStory(String storyID, String description) throws APIException {
		JSONObject body = new JSONObject();
		body.put("description", description);

		doHTTP("POST", "/stories/" + storyID + "/report", body.toString(), version1);
	}

	@Override
	public List<StorehouseUser> fetchFavoriters(String storyID, int offset) throws APIException {
		// Offset handling matches fetchUsersFollowedByUser.
		StorehouseAPIResponse res = doHTTP("GET", "/stories/" + storyID + "/favoriters?offset=" + API.encode(Integer.toString(offset)), null, version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public List<StorehouseUser> fetchReposters(String storyID, int offset) throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/stories/" + storyID + "/reposters?offset=" + API.encode(Integer.toString(offset)), null, version1);
		return modelFactory.makeUsers(res);
	}

	@Override
	public StorehouseStory deleteStory(String storyID) throws APIException {
		// Deletes through the signed-in user's path and converts the reply to the removed story.
		StorehouseAPIResponse res = doHTTP("DELETE", "/users/" + currentUserID() + "/stories/" + storyID, null, version1);
		return modelFactory.makeStory(res);
	}

	@Override
	public void postSpaceStoryPublicly(String storyID) throws APIException {
		// A bodiless version2 POST; the reply is only checked by doHTTP.
		doHTTP("POST", "/stories/" + storyID + "/add_to_authors_profile", null, version2);
	}

	/**
	 * Get comments for a story.
	 */
	@Override
	public List<StorehouseStoryComment> fetchCommentsForStory(String storyID) throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/stories/" + storyID + "/comments", null, version1);
		return modelFactory.makeComments(res);
	}

	/**
	 * Create a comment on a story.
	 */
	@Override
	public StorehouseStoryComment postComment(String commentBody, String storyID) throws APIException {
		// Both postComment overloads build {"comment":{"content":...}}; this one posts to the
		// version1 story path.
		JSONObject comment = new JSONObject();
		comment.put("content", commentBody);

		JSONObject body = new JSONObject();
		body.put("comment", comment);

		StorehouseAPIResponse res = doHTTP("POST", "/stories/" + storyID + "/comments", body.toString(), version1);
		return modelFactory.makeComment(res);
	}

	@Override
	public StorehouseStoryComment postComment(String commentBody, String storyID, String spaceID) throws APIException {
		JSONObject comment = new JSONObject();
		comment.put("content", commentBody);

		JSONObject body = new JSONObject();
		body.put("comment", comment);

		// The space-scoped overload posts the same body to the version2 path under the space.
		StorehouseAPIResponse res = doHTTP("POST", ("/spaces/" + spaceID + "/stories/" + storyID + "/comments"), body.toString(), version2);
		return modelFactory.makeComment(res);
	}

	/**
	 * Report comment.
	 */
	@Override
	public StorehouseStoryComment reportComment(String commentID, String storyID, String description) throws APIException {
		JSONObject body = new JSONObject();

		// The description is optional; without it the body is "{}".
		if (description != null) {
			body.put("description", description);
		}

		StorehouseAPIResponse res = doHTTP("POST", "/stories/" + storyID + "/comments/" + commentID + "/report", body.toString(), version1);
		return modelFactory.makeComment(res);
	}

	/**
	 * Delete comment
	 */
	@Override
	public StorehouseStoryComment deleteComment(String commentID, String storyID) throws APIException {
		StorehouseAPIResponse res = doHTTP("DELETE", "/stories/" + storyID + "/comments/" + commentID, null, version1);
		return modelFactory.makeComment(res);
	}

	/**
	 * Favorite a comment
	 */
	@Override
	public StorehouseStoryComment favoriteComment(String commentID, String storyID) throws APIException {
		// Comment favorites use PUT, while story favorites use POST, and the reply is a single
		// comment.
		StorehouseAPIResponse res = doHTTP("PUT", "/stories/" + storyID + "/comments/" + commentID + "/favorite", null, version1);
		return modelFactory.makeComment(res);
	}

	/**
	 * unfavorite a comment
	 */
	@Override
	public StorehouseStoryComment unfavoriteComment(String commentID, String storyID) throws APIException {
		StorehouseAPIResponse res = doHTTP("DELETE", "/stories/" + storyID + "/comments/" + commentID + "/favorite", null, version1);
		return modelFactory.makeComment(res);
	}

	/**
	 * Fetch the spaces
	 * 
	 * @throws APIException
	 */
	@Override
	public List<StorehouseSpace> fetchSpaces() throws APIException {
		// A version2 GET for all spaces, converted into a list.
		StorehouseAPIResponse res = doHTTP("GET", "/spaces", null, version2);
		return modelFactory.makeSpaces(res);
	}

	/**
	 * Fetch a space by id
	 */
	@Override
	public StorehouseSpace fetchSpaceByID(String spaceID) throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/spaces/" + spaceID, null, version2);
		List<StorehouseSpace> list = modelFactory.makeSpaces(res);
		// get(0) throws IndexOutOfBoundsException on an empty list, unlike blockUser which returns
		// null.
		return list.get(0);
	}

	@Override
	public StorehouseSpace createSpace(Map<String, Object> payload) throws APIException {

		JSONObject body = new JSONObject();
		body.put("space", new JSONObject(payload));

		StorehouseAPIResponse res = doHTTP("POST", "/spaces", body.toString(), version2);
		List<StorehouseSpace> list = modelFactory.makeSpaces(res);
		// The created space is taken as the first element, with the same empty-list behavior as
		// fetchSpaceByID.
		return list.get(0);
	}

	/**
	 * Shared by every timeline call and always a version2 POST. "size" is included only when
	 * maxToFetch is positive, so two item maps, true and 25 give
	 * {"timeline":{"items":[..,..],"refresh_only":true,"size":25}}, while 0 leaves the size out.
	 */
	public StorehouseSpaceTimeline fetchTimeline(String pathSuffix, List<Map<String, Object>> payload, boolean onlyFetchingNew, int maxToFetch)
			throws APIException {
		JSONObject timelineParams = new JSONObject();
		timelineParams.put("items", new JSONArray(payload));
		timelineParams.put("refresh_only", onlyFetchingNew);
		if (maxToFetch > 0) {
			timelineParams.put("size", maxToFetch);
		}

		JSONObject body = new JSONObject();
		body.put("timeline", timelineParams);

		StorehouseAPIResponse res = doHTTP("POST", pathSuffix, body.toString(), version2);
		return modelFactory.makeSpaceTimeline(res);
	}

	/**
	 * Fetches the timeline of stories in a space.
	 */
	@Override
	public StorehouseSpaceTimeline fetchSpaceTimeline(String spaceID, List<Map<String, Object>> payload, boolean onlyFetchingNew, int maxToFetch)
			throws APIException {
		// Delegates with the space's stories timeline path.
		return this.fetchTimeline(("/spaces/" + spaceID + "/stories/timeline"), payload, onlyFetchingNew, maxToFetch);
	}

	/**
	 * Fetches the members timeline of a space.
	 */
	@Override
	public StorehouseSpaceTimeline fetchSpaceMembers(String spaceID, List<Map<String, Object>> payload, boolean onlyFetchingNew, int maxToFetch)
			throws APIException {
		// Delegates with the space's members timeline path.
		return this.fetchTimeline(("/spaces/" + spaceID + "/members/timeline"), payload, onlyFetchingNew, maxToFetch);
	}

	/**
	 * Fetches the comment timeline for a story in a space.
	 */
	@Override
	public StorehouseSpaceTimeline fetchSpaceComments(String spaceID, String storyID, List<Map<String, Object>> payload, boolean onlyFetchingNew,
			int maxToFetch) throws APIException {
		// Delegates with the comments timeline path of one story in the space.
		return this.fetchTimeline(("/spaces/" + spaceID + "/stories/" + storyID + "/comments/timeline"), payload, onlyFetchingNew, maxToFetch);
	}

	/**
	 * Updating the space
	 * 
	 * @throws APIException
	 */
	@Override
	public List<StorehouseSpace> updateSpace(Map<String, Object> payload) throws APIException {
		JSONObject body = new JSONObject();
		body.put("space", new JSONObject(payload));

		// As in updateUser, the target ID is read from the payload's "id" and cast to String,
		// while the whole payload is nested under "space".
		StorehouseAPIResponse res = doHTTP("PUT", "/spaces/" + (String) payload.get("id"), body.toString(), version2);
		return modelFactory.makeSpaces(res);
	}

	/**
	 * Leave a space.
	 *
	 * @throws APIException
	 */
	@Override
	public void leaveSpace(String spaceID) throws APIException {
		// A bodiless POST; leaving, viewing and joining a space differ only in the last path
		// segment.
		doHTTP("POST", "/spaces/" + spaceID + "/leave", null, version2);
	}

	@Override
	public void deleteSpace(String spaceID) throws APIException {
		doHTTP("DELETE", "/spaces/" + spaceID, null, version2);
	}

	@Override
	public void addExistingStory(String storyID, List<String> spaceIDs) throws APIException {
		JSONObject body = new JSONObject();
		body.put("space_ids", new JSONArray(spaceIDs));

		doHTTP("POST", "/stories/" + storyID + "/add_to_spaces", body.toString(), version2);
	}

	@Override
	public void removeStoryFromSpace(String storyID, String spaceID) throws APIException {
		doHTTP("DELETE", "/spaces/" + spaceID + "/story" + "?story_id=" + storyID, null, version2);
	}

	@Override
	public void registerSpaceAsViewed(String spaceID) throws APIException {
		doHTTP("POST", "/spaces/" + spaceID + "/viewed", null, version2);
	}

	@Override
	public void removeUsers(List<String> userIDs, String spaceID) throws APIException {
		JSONObject body = new JSONObject();
		body.put("user_ids", new JSONArray(userIDs));

		// The members to remove travel in a DELETE body as "user_ids".
		doHTTP("DELETE", "/spaces/" + spaceID + "/members", body.toString(), version2);
	}

	@Override
	public void updateNotifications(String spaceID, boolean enabled) throws APIException {
		// The flag chooses the path: enabled true posts to ".../unmute", and false posts to
		// ".../mute".
		doHTTP("POST", "/spaces/" + spaceID + "/" + ((enabled) ? "unmute" : "mute"), null, version2);
	}

	@Override
	public void markAsPinned(String spaceID, boolean pinned) throws APIException {
		// The flag chooses the verb on one path: POST pins and DELETE unpins.
		doHTTP(((pinned) ? "POST" : "DELETE"), "/spaces/" + spaceID + "/favorite", null, version2);
	}

	@Override
	public void joinSpace(String spaceID) throws APIException {
		doHTTP("POST", "/spaces/" + spaceID + "/join", null, version2);
	}

	@Override
	public void denyInvites(String spaceID) throws APIException {
		// Removes every invite to the space with a bodiless DELETE.
		doHTTP("DELETE", "/spaces/" + spaceID + "/invites", null, version2);
	}

	@Override
	public List<StorehouseSpaceInvite> fetchSpaceInvites() throws APIException {
		StorehouseAPIResponse res = doHTTP("GET", "/spaces/invites", null, version2);
		// A version2 GET for the user's pending space invites.
		return modelFactory.makeSpaceInvites(res);
	}

	@Override
	public List<StorehouseSpace> inviteUsers(List<String> userIDs, String spaceID) throws APIException {
		JSONObject body = new JSONObject();
		body.put("user_ids", new JSONArray(userIDs));

		// The reply is converted into spaces rather than invites.
		StorehouseAPIResponse res = doHTTP("POST", "/spaces/" + spaceID + "/invites", body.toString(), version2);
		return modelFactory.makeSpaces(res);
	}

	@Override
	public StorehouseSpaceTimeline previousAuthoredTimeline() throws APIException {
		// No request is sent; the key is built from the current user ID, so ID "42" gives
		// "user:42:authored_by_user". The ID provider can still fail here.
		String id = "user:" + currentUserID() + ":authored_by_user";
		StorehouseModelID modelID = new StorehouseModelID("space.timeline", id);
		// The recalled model is cast to StorehouseSpaceTimeline; a model of another type throws
		// ClassCastException, while null passes through.
		return (StorehouseSpaceTimeline) modelFactory.recall(modelID);
	}
}
