/*
 * Full profile screen callback: user loading and exit, plus fetched app counts.
 */
package com.elsanor.activities.profile;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseAppCounts;

public interface ProfileView extends Exitable, ProfileUserView {

    public void onAppCountsLoaded(StorehouseAppCounts appCounts);

}
