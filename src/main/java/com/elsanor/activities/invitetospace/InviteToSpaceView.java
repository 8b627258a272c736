/*
 * Display contract for the invite screen: show the followed users, report search or invite errors
 * and invite success, and exit.
 */
package com.elsanor.activities.invitetospace;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.List;

public interface InviteToSpaceView extends Exitable {
    void showUsers(List<StorehouseUser> data);

    void showError(String message);

    void showInviteSuccess(List<StorehouseSpace> data);

    void showInviteError(String message);

    /**
     * Re-declared from Exitable. The actions call it after an API failure.
     */
    @Override
    void exit();
}
