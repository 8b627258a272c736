/*
 * Callbacks a story editor gets beyond StoryListener: a cropped image or a video is ready to
 * replace existing content, or the story was updated along with its public flag.
 */
package com.elsanor.activities.storycreation;

import com.elsanor.activities.story.StoryListener;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseStory;

public interface StoryCreationListener extends StoryListener {
    void onCropReady(StorehouseContent oldContent, ElementMediaInfo elementMediaInfo);

    void onVideoReady(StorehouseContent oldContent, MediaFileInfo elementMediaInfo);
    void onStoryUpdated(final StorehouseStory story, final boolean isPublic);
}
