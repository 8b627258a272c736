package com.elsanor.events;

/**
 * Encapsulates the types of destinations possible from a notification.
 *
 */
public enum LinkType {

    USER_PROFILE,
    STORY,
    COMMENTS,
    SPACE_LIST,
    SPACE,
    INVITES,
    /**
     * Fallback when a deeplink is empty, malformed or unrecognised.
     */
    DEFAULT
}
