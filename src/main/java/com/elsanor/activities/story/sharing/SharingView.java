/*
 * Display the sharing screen implements, so background tasks can push the postable spaces and
 * selected ids, or an error message.
 */
package com.elsanor.activities.story.sharing;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpace;

import java.util.List;

public interface SharingView extends Exitable {

    void showSpaces(List<StorehouseSpace> spaces, List<String> spaceIds);
    void showError(String error);

}
