/*
 * Display contract for a space's timeline screen: title, timeline, header space, an empty state,
 * and exit.
 */
package com.elsanor.activities.spaces.views;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;

public interface SpaceTimelineView extends Exitable {
    void showTitle(String title) ;

    void showTimeline(StorehouseSpaceTimeline timeline) ;

    void showSpaceHeader(StorehouseSpace space) ;

    @Override
    void exit();

    void showEmpty() ;
}
