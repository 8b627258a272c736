/*
 * Immutable user profile: identity strings, avatar and cover images, linked accounts, three
 * channel IDs, six counters and eleven flags, several of them about the relation to the current
 * user. Everything is set once by the constructor. Its only validation is that linkedAccounts is
 * non-null, so getLinkedAccounts never returns null while every other reference may. getModelID
 * tags the user with the kind "user".
 */
package com.elsanor.core.data.bean;

import java.util.Set;

public class StorehouseUser implements StorehouseModel {

    private final String           ID;
    private final String           fullName;
    private final String           bio;
    private final String           username;
    private final String           webSite;
    /**
     * Email and phone are plain strings with no format or null check here.
     */
    private final String           email;
    private final String           phone;
    private final String           profileURL;
    private final StorehouseImage  avatarImage;
    private final StorehouseImage  coverImage;
    /**
     * Guaranteed non-null by the constructor check, so a caller with no linked accounts must pass
     * an empty set.
     */
    private final Set<LinkedAccount> linkedAccounts;
    /**
     * The three channel IDs are ints, unlike the String user ID, and are stored without any check.
     */
    private final int              authoredChannelID;
    private final int              favoritesChannelID;
    private final int              repostsChannelID;
    /**
     * The six counters are stored as given, with no non-negative check.
     */
    private final int              followerCount;
    private final int              followingCount;
    private final int              storiesCount;
    private final int              favoritesCount;
    private final int              repostsCount;
    private final boolean          isPrivate;
    private final boolean          isAdmin;
    private final boolean          hasPassword;
    private final boolean          isEmailVerified;
    /**
     * Each relationship flag is stored independently and the constructor derives none from
     * another, so for example a follow and a follow request can both be true.
     */
    private final boolean          isBlockingCurrentUser;
    private final boolean          isBlocked;
    private final boolean          isFollowingCurrentUser;
    private final boolean          followedByCurrentUser;
    private final boolean          followRequestedByCurrentUser;
    private final boolean          hiddenFollowers;
    private final boolean          allowInvitesFromStrangers;

    /**
     * Thirty positional parameters: eight Strings, then three object references, nine ints and
     * eleven booleans in a row, so a swapped argument compiles silently. The getters below put
     * profileURL before phone, hasPassword before isAdmin and isFollowedByCurrentUser before
     * isFollowingCurrentUser, the reverse of the parameter order. Match arguments by name, not by
     * position.
     */
    public StorehouseUser(String ID, String fullName, String bio, String username, String webSite, String email, String phone, String profileURL, StorehouseImage avatarImage, StorehouseImage coverImage, Set<LinkedAccount> linkedAccounts, int authoredChannelID, int favoritesChannelID, int repostsChannelID, int followerCount, int followingCount, int storiesCount, int favoritesCount, int repostsCount, boolean isPrivate, boolean isAdmin, boolean hasPassword, boolean isEmailVerified, boolean isBlockingCurrentUser, boolean isBlocked, boolean isFollowingCurrentUser, boolean followedByCurrentUser, boolean followRequestedByCurrentUser, boolean hiddenFollowers, boolean allowInvitesFromStrangers) {
        // Thrown before any field is assigned; it is the only argument the constructor checks.
        if (linkedAccounts == null)
            throw new NullPointerException("linked accounts can't be null");

        this.ID                           = ID;
        this.fullName                     = fullName;
        this.bio                          = bio;
        this.username                     = username;
        this.webSite                      = webSite;
        this.email                        = email;
        this.phone                        = phone;
        this.profileURL                   = profileURL;
        this.avatarImage                  = avatarImage;
        this.coverImage                   = coverImage;
        this.linkedAccounts               = linkedAccounts;
        this.authoredChannelID            = authoredChannelID;
        this.favoritesChannelID           = favoritesChannelID;
        this.repostsChannelID             = repostsChannelID;
        this.followerCount                = followerCount;
        this.followingCount               = followingCount;
        this.storiesCount                 = storiesCount;
        this.favoritesCount               = favoritesCount;
        this.repostsCount                 = repostsCount;
        this.isPrivate                    = isPrivate;
        this.isAdmin                      = isAdmin;
        this.hasPassword                  = hasPassword;
        this.isEmailVerified              = isEmailVerified;
        this.isBlockingCurrentUser        = isBlockingCurrentUser;
        this.isBlocked                    = isBlocked;
        this.isFollowingCurrentUser       = isFollowingCurrentUser;
        this.followedByCurrentUser        = followedByCurrentUser;
        this.followRequestedByCurrentUser = followRequestedByCurrentUser;
        this.hiddenFollowers              = hiddenFollowers;
        this.allowInvitesFromStrangers    = allowInvitesFromStrangers;
    }

    @Override
    public String getID() {
        return ID;
    }

    public String getFullName() {
        return fullName;
    }

    public String getBio() {
        return bio;
    }

    public String getUsername() {
        return username;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getEmail() {
        return email;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public String getPhone() {
        return phone;
    }

    public StorehouseImage getAvatarImage() {
        return avatarImage;
    }

    public StorehouseImage getCoverImage() {
        return coverImage;
    }

    /**
     * Returns the same set the constructor received, never null.
     */
    public Set<LinkedAccount> getLinkedAccounts() {
        return linkedAccounts;
    }

    public int getAuthoredChannelID() {
        return authoredChannelID;
    }

    public int getFavoritesChannelID() {
        return favoritesChannelID;
    }

    public int getRepostsChannelID() {
        return repostsChannelID;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getStoriesCount() {
        return storiesCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public int getRepostsCount() {
        return repostsCount;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isEmailVerified() {
        return isEmailVerified;
    }

    public boolean isBlockingCurrentUser() {
        return isBlockingCurrentUser;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * Reads followedByCurrentUser, while isFollowingCurrentUser reads a different field: similar
     * names, separate values.
     */
    public boolean isFollowedByCurrentUser() {
        return followedByCurrentUser;
    }

    public boolean isFollowingCurrentUser() {
        return isFollowingCurrentUser;
    }

    public boolean isFollowRequestedByCurrentUser() {
        return followRequestedByCurrentUser;
    }

    public boolean isHiddenFollowers() {
        return hiddenFollowers;
    }

    public boolean isAllowInvitesFromStrangers() {
        return allowInvitesFromStrangers;
    }

    @Override
    public StorehouseModelID getModelID() {
        // Built fresh on each call from kind "user" and the String ID, which this class never
        // checks for null.
        return new StorehouseModelID("user", getID());
    }
}
