/*
 * Callbacks a story screen uses to show a position, open a story or space, or set a story's
 * favorite flag.
 */
package com.elsanor.activities.story;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseStory;

public interface StoryListener extends Exitable {
    void showPosition(int pos);

    void openStory(StorehouseStory story);

    void showSpace(StorehouseSpace space);

    void setStoryFavorite(StorehouseStory story, boolean favorite);
}
