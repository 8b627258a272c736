package com.elsanor.activities.searchusers;

import com.elsanor.activities.Exitable;
import com.elsanor.activities.profile.ProfileUserView;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.List;

/**
 * Callbacks for the user search screen: errors, results tagged with their query and follow
 * changes, plus exit and loaded-user callbacks from the parent interfaces.
 */
public interface SearchUsersView extends Exitable, ProfileUserView {

	void showError(String string);

	void showSearchResults(String query, List<StorehouseUser> users);

	void onFollowChanged();
}
