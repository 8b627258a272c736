/*
 * Callbacks through which a photo-picker presenter reports progress and loaded paths, contents or
 * picked files, each with an id, and can exit.
 */
package com.elsanor.activities.photopicker;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseContent;

import java.util.List;

public interface PhotoPickerView extends Exitable {

    void setProgress(int progress, int maxProgress);

    void showPaths(int id, List<String> paths);

    void showContent(int id, List<StorehouseContent> contents);

    void showItems(int id, List<PhotoPickerActivity.PickedFile> pickedFiles);
}
