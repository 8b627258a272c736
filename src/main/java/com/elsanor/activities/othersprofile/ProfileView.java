/*
 * Callbacks through which the profile tasks report back: loading, blocking, unblocking and
 * following each have a success method taking the resulting user and an error method taking a
 * message.
 */
package com.elsanor.activities.othersprofile;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseUser;

public interface ProfileView extends Exitable
{
	void showProfileLoadError(String errorMessage);

    void onProfileLoaded(StorehouseUser currentUser);
	
	void showBlockError(String errorMessage);

	void onUserBlocked(StorehouseUser user);
	

    void showUnblockError(String errorMessage);

    void onUserUnblocked(StorehouseUser user);

    void showFollowError(String errorMessage);

    void onFollowChanged(StorehouseUser user);

}
