/*
 * Holds the parsed result of a deeplink: a LinkType, the raw link and message, and whichever of
 * the space, story and user ids that type uses. The ids that type does not use stay null.
 */
package com.elsanor.events;

/**
 * Encapsulates the structure of a notification target.
 *
 */
public class NotificationTarget {

    /**
     * A single shared instance with null link, message and ids. Its setters would change it for
     * every caller that receives it.
     */
    public static NotificationTarget DEFAULT_TARGET = new NotificationTarget(LinkType.DEFAULT);

    private LinkType linkType = null;
    private String deeplink = null;
    private String message = null;

    private String spaceId = null;
    private String storyId = null;
    private String userId = null;

    public NotificationTarget(LinkType linkType, String deeplink, String message) {
        this.linkType = linkType;
        this.deeplink = deeplink;
        this.message = message;
    }

    private NotificationTarget(LinkType linkType) {
        this.linkType = linkType;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public String getMessage() {
        return message;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
