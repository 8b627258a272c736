/*
 * Display driven by the timeline loader: it shows a fetched timeline or exits.
 */
package com.elsanor.activities.timeline;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseChannelTimeline;

public interface TimelineView extends Exitable {
    public void showTimeline(StorehouseChannelTimeline timeline);
}
