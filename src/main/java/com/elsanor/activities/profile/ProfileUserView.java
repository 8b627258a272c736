/*
 * Callback for profile loading: receives the fetched user, and exits on failure.
 */
package com.elsanor.activities.profile;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseUser;

public interface ProfileUserView extends Exitable {

    public void onUserLoaded(StorehouseUser user);

}
