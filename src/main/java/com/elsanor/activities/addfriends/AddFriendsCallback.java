/*
 * Contract for the add-friends screen: profile-user display and exit, plus showAppCounts for the
 * added-me indicator.
 */
package com.elsanor.activities.addfriends;

import com.elsanor.activities.Exitable;
import com.elsanor.activities.profile.ProfileUserView;
import com.elsanor.core.data.bean.StorehouseAppCounts;

public interface AddFriendsCallback extends Exitable, ProfileUserView
{
    public void showAppCounts(StorehouseAppCounts appCounts);
}
