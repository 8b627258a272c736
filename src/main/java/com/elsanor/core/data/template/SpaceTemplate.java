/*
 * Collects a space's title, summary, cover image path and four member permission flags, either
 * with defaults or copied from a StorehouseSpace. toMap turns them into a map whose keys differ
 * from some of the field names. Null text fields are left out of the map, while the four flags are
 * always written.
 */
package com.elsanor.core.data.template;

import com.elsanor.core.data.bean.StorehouseSpace;

import java.util.HashMap;
import java.util.Map;

/**
 * Data holder for creating spaces
 */
public class SpaceTemplate {

	/**
	 * Null by default; toMap then leaves out the "id" key.
	 */
	private String ID;

	private String title;
	private String summary;

	/**
	 * Kept on the object for callers, but toMap never writes it; only coverImagePath is exported.
	 */
	private String localCoverImageURL;
	private String coverImagePath;

	private boolean membersCanInvite;
	private boolean membersCanPost;
	private boolean membersCanComment;
	private boolean membersCanAccessMembersList;

	/**
	 * By default members may post, comment and see the member list, but may not invite.
	 */
	public SpaceTemplate() {
		this.ID = null;

		this.title = null;
		this.summary = null;

		this.localCoverImageURL = null;
		this.coverImagePath = null;

		this.membersCanInvite = false;
		this.membersCanPost = true;
		this.membersCanComment = true;
		this.membersCanAccessMembersList = true;
	}

	/**
	 * The cover image fields are not read from the space and start null, so no "image_path" is
	 * exported until setCoverImagePath is called.
	 */
	public SpaceTemplate(StorehouseSpace space) {
		this.ID = space.getID();

		this.title = space.getTitle();
		this.summary = space.getSummary();

		this.membersCanInvite = space.isMembersCanInvite();
		this.membersCanPost = space.isMembersCanPost();
		this.membersCanComment = space.isMembersCanComment();
		this.membersCanAccessMembersList = space.isMembersCanAccessMembersList();

		this.localCoverImageURL = null;
		this.coverImagePath = null;
	}

	/**
	 * summary is exported as "description" and membersCanAccessMembersList as
	 * "members_can_view_members"; coverImagePath becomes "image_path".
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> data = new HashMap<>();
		if (this.ID != null)
			data.put("id", this.ID);
		if (this.title != null)
			data.put("title", this.title);
		if (this.summary != null)
			data.put("description", this.summary);
		if (this.coverImagePath != null)
			data.put("image_path", this.coverImagePath);

		data.put("members_can_invite", this.membersCanInvite);
		data.put("members_can_post", this.membersCanPost);
		data.put("members_can_comment", this.membersCanComment);
		data.put("members_can_view_members", this.membersCanAccessMembersList);

		return data;
	}


	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getLocalCoverImageURL() {
		return localCoverImageURL;
	}

	public void setLocalCoverImageURL(String localCoverImageURL) {
		this.localCoverImageURL = localCoverImageURL;
	}

	public String getCoverImagePath() {
		return coverImagePath;
	}

	public void setCoverImagePath(String coverImagePath) {
		this.coverImagePath = coverImagePath;
	}

	public boolean isMembersCanInvite() {
		return membersCanInvite;
	}

	public void setMembersCanInvite(boolean membersCanInvite) {
		this.membersCanInvite = membersCanInvite;
	}

	public boolean isMembersCanPost() {
		return membersCanPost;
	}

	public void setMembersCanPost(boolean membersCanPost) {
		this.membersCanPost = membersCanPost;
	}

	public boolean isMembersCanComment() {
		return membersCanComment;
	}

	public void setMembersCanComment(boolean membersCanComment) {
		this.membersCanComment = membersCanComment;
	}

	public boolean isMembersCanAccessMembersList() {
		return membersCanAccessMembersList;
	}

	public void setMembersCanAccessMembersList(boolean membersCanAccessMembersList) {
		this.membersCanAccessMembersList = membersCanAccessMembersList;
	}
}
