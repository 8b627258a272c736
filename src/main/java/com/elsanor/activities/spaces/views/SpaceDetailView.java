/*
 * Display contract for showing one space's details and a message, with exit.
 */
package com.elsanor.activities.spaces.views;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpace;

public interface SpaceDetailView extends Exitable {
    void showSpace(StorehouseSpace space) ;
    void showMessage(String message) ;
}
