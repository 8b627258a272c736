/*
 * Collects the changed fields of a user and turns them into a map keyed by backend field names.
 * Only the fields that are set appear in the map.
 */
package com.elsanor.core.data.template;

import java.util.HashMap;
import java.util.Map;

/**
 * Data holder for updating a user: only the fields that were set are sent.
 */
public class UserTemplate {

	private String ID;
	private String username;
	private String fullName;
	private String bio;
	private String website;
	private String updatedAvatarImageURL;
	private String updatedCoverImageURL;
	/**
	 * Boxed, so that "never set" (null) differs from false.
	 */
	private Boolean allowInvitesFromStrangers;

	/**
	 * Keys as the backend names the user fields; "id" also tells updateUser which user it is.
	 */
	public Map<String, Object> toMap() {
		// A null field is left out rather than sent, so a field can't be cleared to null this way;
		// an empty string is still sent.
		Map<String, Object> data = new HashMap<>();
		if (this.ID != null)
			data.put("id", this.ID);
		if (this.username != null)
			data.put("username", this.username);
		if (this.fullName != null)
			data.put("full_name", this.fullName);
		if (this.bio != null)
			data.put("bio", this.bio);
		if (this.website != null)
			data.put("website", this.website);
		if (this.updatedAvatarImageURL != null)
			data.put("avatar_image_url", this.updatedAvatarImageURL);
		if (this.updatedCoverImageURL != null)
			data.put("cover_image_url", this.updatedCoverImageURL);
		if (this.allowInvitesFromStrangers != null)
			data.put("allow_invites_from_strangers", this.allowInvitesFromStrangers);
		return data;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setUpdatedAvatarImageURL(String updatedAvatarImageURL) {
		this.updatedAvatarImageURL = updatedAvatarImageURL;
	}

	public void setUpdatedCoverImageURL(String updatedCoverImageURL) {
		this.updatedCoverImageURL = updatedCoverImageURL;
	}

	/**
	 * Takes a primitive, so once set the flag can't go back to "not sent".
	 */
	public void setAllowInvitesFromStrangers(boolean allowInvitesFromStrangers) {
		this.allowInvitesFromStrangers = allowInvitesFromStrangers;
	}
}
