/*
 * View contract for the screen: leaving it, profile-user callbacks, and showing the follower list.
 */
package com.elsanor.activities.addedme;

import com.elsanor.activities.Exitable;
import com.elsanor.activities.profile.ProfileUserView;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.List;

public interface AddedMeView extends Exitable, ProfileUserView {

    public void showUsers(List<StorehouseUser> users);
}
