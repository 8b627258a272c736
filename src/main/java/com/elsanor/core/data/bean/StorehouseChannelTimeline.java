/*
 * Pairs a StorehouseChannel with its list of StorehouseChannelTimelineItem entries. It has no ID
 * of its own: getID and getModelID both read the channel's ID, so channel must be non-null before
 * either is called.
 */
package com.elsanor.core.data.bean;

import java.util.List;

public class StorehouseChannelTimeline implements StorehouseModel {

    private final StorehouseChannel channel;
    private final List<StorehouseChannelTimelineItem> items;

    public StorehouseChannelTimeline(StorehouseChannel channel, List<StorehouseChannelTimelineItem> items) {
        this.channel = channel;
        this.items = items;
    }

    public StorehouseChannel getChannel() {
        return channel;
    }

    public List<StorehouseChannelTimelineItem> getItems() {
        return items;
    }

    @Override
    public String getID() {
        return channel.getID();
    }

    @Override
    public StorehouseModelID getModelID() {
        // The "channel.timeline" type keeps this key distinct from the channel's own "channel"
        // key, even though both share the same raw ID.
        return new StorehouseModelID("channel.timeline", channel.getID());
    }
}
