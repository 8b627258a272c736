/*
 * Holds an immutable snapshot of a space. It carries a title, summary, creation date, cover image
 * URL, two counts, the admins list, four space-wide member permission flags, five current-user
 * permission flags plus a notification preference, and an unread count. The member flags and the
 * current-user flags are stored independently, and nothing here derives one set from the other.
 * Its model ID pairs "space" with the constructor's id, and StorehouseSpaceInvite embeds a whole
 * instance.
 */
package com.elsanor.core.data.bean;

import java.util.Date;
import java.util.List;

public class StorehouseSpace implements StorehouseModel {

    private final String ID;
    private final String title;
    private final String summary;
    private final Date createdAt;
    private final String coverImageURL;
    private final int memberCount;
    /**
     * Stored apart from the admins list; nothing here ties it to admins.size(), so a count of 3
     * can arrive with a list of 1.
     */
    private final int adminsCount;
    private final List<StorehouseUser> admins;
    private final boolean membersCanInvite;
    private final boolean membersCanPost;
    private final boolean membersCanComment;
    private final boolean membersCanAccessMembersList;
    private final boolean currentUserCanAdministrate;
    private final boolean currentUserCanInvite;
    private final boolean currentUserCanPost;
    private final boolean currentUserCanComment;
    private final boolean currentUserCanAccessMembersList;
    private final boolean currentUserWantsNotifications;
    private final int unreadCount;

    /**
     * Takes nineteen positional arguments, ten of them booleans in a row; swapping two booleans
     * compiles without error, so callers must follow the parameter order exactly.
     */
    public StorehouseSpace(String id, String title, String summary, Date createdAt, String coverImageURL, int memberCount, int adminsCount, List<StorehouseUser> admins, boolean membersCanInvite, boolean membersCanPost, boolean membersCanComment, boolean membersCanAccessMembersList, boolean currentUserCanAdministrate, boolean currentUserCanInvite, boolean currentUserCanPost, boolean currentUserCanComment, boolean currentUserCanAccessMembersList, boolean currentUserWantsNotifications, int unreadCount) {
        this.ID = id;
        this.title = title;
        this.summary = summary;
        this.createdAt = createdAt;
        this.coverImageURL = coverImageURL;
        this.memberCount = memberCount;
        this.adminsCount = adminsCount;
        this.admins = admins;
        this.membersCanInvite = membersCanInvite;
        this.membersCanPost = membersCanPost;
        this.membersCanComment = membersCanComment;
        this.membersCanAccessMembersList = membersCanAccessMembersList;
        this.currentUserCanAdministrate = currentUserCanAdministrate;
        this.currentUserCanInvite = currentUserCanInvite;
        this.currentUserCanPost = currentUserCanPost;
        this.currentUserCanComment = currentUserCanComment;
        this.currentUserCanAccessMembersList = currentUserCanAccessMembersList;
        this.currentUserWantsNotifications = currentUserWantsNotifications;
        this.unreadCount = unreadCount;
    }

    public String getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCoverImageURL() {
        return coverImageURL;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getAdminsCount() {
        return adminsCount;
    }

    public List<StorehouseUser> getAdmins() {
        return admins;
    }

    /**
     * The membersCan getters return the space-wide settings as stored; the current user's own
     * rights come from the separate currentUser flags.
     */
    public boolean isMembersCanInvite() {
        return membersCanInvite;
    }

    public boolean isMembersCanPost() {
        return membersCanPost;
    }

    public boolean isMembersCanComment() {
        return membersCanComment;
    }

    public boolean isMembersCanAccessMembersList() {
        return membersCanAccessMembersList;
    }

    /**
     * currentUserCanAdministrate does not imply any other currentUser flag; each getter returns
     * only its own stored value.
     */
    public boolean isCurrentUserCanAdministrate() {
        return currentUserCanAdministrate;
    }

    public boolean isCurrentUserCanInvite() {
        return currentUserCanInvite;
    }

    public boolean isCurrentUserCanPost() {
        return currentUserCanPost;
    }

    public boolean isCurrentUserCanComment() {
        return currentUserCanComment;
    }

    public boolean isCurrentUserCanAccessMembersList() {
        return currentUserCanAccessMembersList;
    }

    public boolean isCurrentUserWantsNotifications() {
        return currentUserWantsNotifications;
    }

    /**
     * Returns unreadCount, an int, as given to the constructor; no lower bound is applied.
     */
    public int isUnreadCount() {
        return unreadCount;
    }

    /**
     * Keys the space by its own id under "space", the same key whether the space is loaded alone
     * or inside an invite.
     */
    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("space", getID());
    }
}
