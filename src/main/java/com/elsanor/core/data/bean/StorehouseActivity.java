/*
 * Holds one immutable activity entry: a type, a timestamp, a message, a deeplink, an optional
 * image and user, and an unread flag. Its model ID pairs the type "activity_item" with the
 * constructor's id.
 */
package com.elsanor.core.data.bean;

import java.util.Date;

public class StorehouseActivity implements StorehouseModel {

    private final String      ID;
    private final String      type;
    private final Date        timestamp;
    private final String      message;
    private final String      deeplink;
    private final StorehouseImage     image;
    private final StorehouseUser      user;
    private final boolean     unread;

    /**
     * Keeps the given Date, StorehouseImage and StorehouseUser references as they are, so later
     * changes to that Date object show up through getTimestamp.
     */
    public StorehouseActivity(String id, String type, Date timestamp, String message, String deeplink, StorehouseImage image,
                              StorehouseUser user, boolean unread)
    {
        this.ID = id;
        this.type = type;
        this.timestamp = timestamp;
        this.message = message;
        this.deeplink = deeplink;
        this.image = image;
        this.user = user;
        this.unread = unread;
    }

    public String getID() {
        return ID;
    }

    public String getType() {
        return type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public StorehouseImage getImage() {
        return image;
    }

    public StorehouseUser getUser() {
        return user;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * Built from getID(), so an activity made with a null id yields a model ID whose hashCode
     * throws NullPointerException.
     */
    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("activity_item", getID());
    }
}
