/*
 * Callbacks the friends screen offers its loaders: inherited exit and profile hooks plus delivery
 * of followed users.
 */
package com.elsanor.activities.myfriends;

import com.elsanor.activities.Exitable;
import com.elsanor.activities.profile.ProfileUserView;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.List;

public interface FriendsView extends Exitable, ProfileUserView {
	public void showFriends(List<StorehouseUser> friends);
}
