/*
 * Display contract that shows a list of spaces and can exit.
 */
package com.elsanor.activities.spaces.views;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpace;

import java.util.List;

public interface SpacesListView extends Exitable {
    void showSpaces(List<StorehouseSpace> spaces) ;

    @Override
    void exit();
}
