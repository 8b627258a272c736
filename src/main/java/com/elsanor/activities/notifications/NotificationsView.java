package com.elsanor.activities.notifications;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;

import java.util.List;

/**
 * Callbacks the notification tasks use to report counts, timeline, invites and errors back to the
 * screen.
 */
public interface NotificationsView extends Exitable {
    public void showJoinError(String message);
    public void showDenyError(String message);
    public void showAppCounts(StorehouseAppCounts counts);
    public void showTimeline(StorehouseSpaceTimeline timeline);
    /**
     * Gets whatever timeline and invites had loaded before the failure. Either may be null.
     */
    public void showActivitiesError(String message, StorehouseSpaceTimeline timeline, List<StorehouseSpaceInvite> invites);

    @Override
    public void exit();

    public void showInvites(List<StorehouseSpaceInvite> list);
}
