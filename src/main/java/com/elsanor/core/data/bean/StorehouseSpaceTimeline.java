/*
 * Immutable holder for one page of a space timeline: an ID, a name, the timeline items and a flag
 * saying more items exist beyond this list. getModelID tags it with the kind "space.timeline".
 */
package com.elsanor.core.data.bean;

import java.util.List;

public class StorehouseSpaceTimeline implements StorehouseModel {

    private final String                        ID;
    private final List<StorehouseSpaceTimelineItem> items;
    private final boolean                       hasMoreItems;
    private final String                        name;

    public StorehouseSpaceTimeline(String ID, List<StorehouseSpaceTimelineItem> items, boolean hasMoreItems, String name) {
        this.ID           = ID;
        // The list is kept as passed, not copied, so later changes the caller makes to it show
        // through getItems.
        this.items        = items;
        this.hasMoreItems = hasMoreItems;
        this.name         = name;
    }

    @Override
    public String getID() {
        return ID;
    }

    public List<StorehouseSpaceTimelineItem> getItems() {
        return items;
    }

    public boolean isHasMoreItems() {
        return hasMoreItems;
    }

    public String getName() {
        return name;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("space.timeline", getID());
    }
}
