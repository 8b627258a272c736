/*
 * Describes one entry in a channel timeline: its own ID, the storyID it refers to, a type string,
 * the StorehouseStory itself, a preview flag, an update time and an untyped membership value. Its
 * model ID uses the type "channel.timeline.item" with the item's own ID, not the story's.
 */
package com.elsanor.core.data.bean;

import java.util.Date;

public class StorehouseChannelTimelineItem implements StorehouseModel {

    private final String                    ID;
    private final String                    storyID;
    private final String                    type;
    /**
     * Stored under the name object and exposed through getStory, so the field and getter names
     * differ.
     */
    private final StorehouseStory                object;
    private final boolean                   isPreview;
    private final Date                      updatedTime;
    /**
     * Declared as Object, so callers must check and cast it themselves before use.
     */
    private final Object                    membership;

    public StorehouseChannelTimelineItem(String id, String storyID, String type, StorehouseStory object, boolean isPreview,
                                         Date updatedTime, Object membership)
    {
        this.ID = id;
        this.storyID = storyID;
        this.type = type;
        this.object = object;
        this.isPreview = isPreview;
        this.updatedTime = updatedTime;
        this.membership = membership;
    }

    public String getID() {
        return ID;
    }

    /**
     * storyID is stored apart from object and stays readable even when object is null; nothing
     * here checks that the two agree.
     */
    public String getStoryID() {
        return storyID;
    }

    public String getType() {
        return type;
    }

    public StorehouseStory getStory() {
        return object;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public Object getMembership() {
        return membership;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("channel.timeline.item", getID());
    }
}
