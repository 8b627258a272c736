/*
 * Produces edited copies of a StorehouseStory through its 26-argument constructor. Every method
 * reads all fields back from the given story, replaces at most one of them with the argument, and
 * passes the current time in the slot after the creation date. The values returned by the getters
 * go straight into the new story. The methods share no state and assign nothing on the story they
 * are given.
 */
package com.elsanor.core.data.bean.editor;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.data.bean.StorehouseStory;

import java.util.Date;
import java.util.List;

public class StorehouseStoryEditor {

    /**
     * Only the title changes; the subtitle, counters, flags, cover media, elements, user, zoom and
     * focal point are copied from the given story.
     */
    public static StorehouseStory editTitle(StorehouseStory story, String title) {
        return new StorehouseStory(story.getID(),
                story.isFavoritedByCurrentUser(),
                story.isRepostedByCurrentUser(),
                story.isCommentsEnabled(),
                story.getFavoriteCount(),
                story.getRepostCount(),
                story.getViewCount(),
                story.getCommentCount(),
                story.isProcessing(),
                story.isReadyVersionExists(),
                title,
                story.getSubtitle(),
                story.getVersionNumber(),
                story.getCoverMedia(),
                story.getUrl(),
                story.getShortURL(),
                story.getUuid(),
                story.getPublishedAt(),
                story.getCreatedAt(),
                new Date(),
                story.getCachedAt(),
                story.getSortedAt(),
                story.getElements(),
                story.getUser(),
                story.getZoom(),
                story.getFocalPoint());
    }

    /**
     * Mirrors editTitle: the title slot gets story.getTitle() and the subtitle slot gets the
     * parameter, so everything else stays as in the given story.
     */
    public static StorehouseStory editSubtitle(StorehouseStory story, String subtitle) {
        return new StorehouseStory(story.getID(),
                story.isFavoritedByCurrentUser(),
                story.isRepostedByCurrentUser(),
                story.isCommentsEnabled(),
                story.getFavoriteCount(),
                story.getRepostCount(),
                story.getViewCount(),
                story.getCommentCount(),
                story.isProcessing(),
                story.isReadyVersionExists(),
                story.getTitle(),
                subtitle,
                story.getVersionNumber(),
                story.getCoverMedia(),
                story.getUrl(),
                story.getShortURL(),
                story.getUuid(),
                story.getPublishedAt(),
                story.getCreatedAt(),
                new Date(),
                story.getCachedAt(),
                story.getSortedAt(),
                story.getElements(),
                story.getUser(),
                story.getZoom(),
                story.getFocalPoint());
    }

    /**
     * Every field is copied unchanged, including publishedAt, the processing flag and the
     * ready-version flag. The only difference from the input is the current time in the slot after
     * createdAt.
     */
    public static StorehouseStory publish(StorehouseStory story) {
        return new StorehouseStory(story.getID(),
                story.isFavoritedByCurrentUser(),
                story.isRepostedByCurrentUser(),
                story.isCommentsEnabled(),
                story.getFavoriteCount(),
                story.getRepostCount(),
                story.getViewCount(),
                story.getCommentCount(),
                story.isProcessing(),
                story.isReadyVersionExists(),
                story.getTitle(),
                story.getSubtitle(),
                story.getVersionNumber(),
                story.getCoverMedia(),
                story.getUrl(),
                story.getShortURL(),
                story.getUuid(),
                story.getPublishedAt(),
                story.getCreatedAt(),
                new Date(),
                story.getCachedAt(),
                story.getSortedAt(),
                story.getElements(),
                story.getUser(),
                story.getZoom(),
                story.getFocalPoint());
    }

    /**
     * The content argument comes first here, unlike in the other methods. It goes into the cover
     * media slot, and the story's zoom and focal point are kept unchanged alongside it.
     */
    public static StorehouseStory editBackground(StorehouseContent content, StorehouseStory story) {
        return new StorehouseStory(story.getID(),
                story.isFavoritedByCurrentUser(),
                story.isRepostedByCurrentUser(),
                story.isCommentsEnabled(),
                story.getFavoriteCount(),
                story.getRepostCount(),
                story.getViewCount(),
                story.getCommentCount(),
                story.isProcessing(),
                story.isReadyVersionExists(),
                story.getTitle(),
                story.getSubtitle(),
                story.getVersionNumber(),
                content,
                story.getUrl(),
                story.getShortURL(),
                story.getUuid(),
                story.getPublishedAt(),
                story.getCreatedAt(),
                new Date(),
                story.getCachedAt(),
                story.getSortedAt(),
                story.getElements(),
                story.getUser(),
                story.getZoom(),
                story.getFocalPoint());
    }

    /**
     * The given list reference is handed to the constructor as it is; this method makes no copy of
     * it and does not check it for null.
     */
    public static StorehouseStory editElements(StorehouseStory story, List<StorehouseElement> elements) {
        return new StorehouseStory(story.getID(),
                story.isFavoritedByCurrentUser(),
                story.isRepostedByCurrentUser(),
                story.isCommentsEnabled(),
                story.getFavoriteCount(),
                story.getRepostCount(),
                story.getViewCount(),
                story.getCommentCount(),
                story.isProcessing(),
                story.isReadyVersionExists(),
                story.getTitle(),
                story.getSubtitle(),
                story.getVersionNumber(),
                story.getCoverMedia(),
                story.getUrl(),
                story.getShortURL(),
                story.getUuid(),
                story.getPublishedAt(),
                story.getCreatedAt(),
                new Date(),
                story.getCachedAt(),
                story.getSortedAt(),
                elements,
                story.getUser(),
                story.getZoom(),
                story.getFocalPoint());
    }

    /**
     * Replaces only the ID; the UUID, URL and short URL are carried over unchanged from the given
     * story.
     */
    public static StorehouseStory editID(StorehouseStory story, String id) {
        return new StorehouseStory(id,
                story.isFavoritedByCurrentUser(),
                story.isRepostedByCurrentUser(),
                story.isCommentsEnabled(),
                story.getFavoriteCount(),
                story.getRepostCount(),
                story.getViewCount(),
                story.getCommentCount(),
                story.isProcessing(),
                story.isReadyVersionExists(),
                story.getTitle(),
                story.getSubtitle(),
                story.getVersionNumber(),
                story.getCoverMedia(),
                story.getUrl(),
                story.getShortURL(),
                story.getUuid(),
                story.getPublishedAt(),
                story.getCreatedAt(),
                new Date(),
                story.getCachedAt(),
                story.getSortedAt(),
                story.getElements(),
                story.getUser(),
                story.getZoom(),
                story.getFocalPoint());
    }
}
