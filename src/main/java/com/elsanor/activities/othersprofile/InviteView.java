/*
 * Callbacks through which the invite tasks report to the invite screen: the filtered space list, a
 * completed invite, load or invite errors, and exit.
 */
package com.elsanor.activities.othersprofile;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpace;

import java.util.List;

public interface InviteView extends Exitable
{
    void showSpaces(List<StorehouseSpace> spaces);
    void showLoadError(String errorMessage);
    void onUserInvited(List<StorehouseSpace> spaces, String newlyInvitedUserID);
    void showInviteError(String inviteError);
    @Override
    void exit();
}
