/*
 * Holds an immutable channel record: title, description, an integer size, a cover image, a url and
 * the owning userID. Its model ID pairs "channel" with the constructor's id, and
 * StorehouseChannelTimeline reuses that same id for its own key.
 */
package com.elsanor.core.data.bean;

public class StorehouseChannel implements StorehouseModel {

    private final String         ID;
    private final String         title;
    private final String         description;
    private final int            size;
    private final StorehouseImage        coverImage;
    private final String         url;
    private final  String        userID;

    /**
     * Title, description, url and userID are all Strings, so the argument order must match the
     * parameter list exactly or values land in the wrong fields without any compile error.
     */
    public StorehouseChannel(String id, String title, String description, int size, StorehouseImage coverImage, String url, String userID) {
        this.ID = id;
        this.title = title;
        this.description = description;
        this.size = size;
        this.coverImage = coverImage;
        this.url = url;
        this.userID = userID;
    }

    public String getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns size as the int passed in; no range check is done here.
     */
    public int getSize() {
        return size;
    }

    public StorehouseImage getCoverImage() {
        return coverImage;
    }

    public String getUrl() {
        return url;
    }

    public String getUserID() {
        return userID;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("channel", getID());
    }
}
