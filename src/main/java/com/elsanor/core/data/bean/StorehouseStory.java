/*
 * Immutable model of a story: counters, flags about the current user, title, cover media, links,
 * timestamps, the ordered element list, the author, and a zoom and focal point. Values arrive only
 * through the positional constructor. They come either from a caller that has every field or from
 * nascent, which builds a locally created story before it has an ID. getModelID pairs the kind
 * "story" with the ID, so a story from nascent yields a model ID whose ID part is null.
 */
package com.elsanor.core.data.bean;

import com.elsanor.core.util.Point;

import java.util.Date;
import java.util.List;

public class StorehouseStory implements StorehouseModel {

    private final String                      ID;
    private final boolean                     isFavoritedByCurrentUser;
    private final boolean                     isRepostedByCurrentUser;
    private final boolean                     isCommentsEnabled;
    /**
     * The four counters are plain ints copied from the constructor; nothing here keeps them in
     * step with the current-user flags, so favoriteCount can be 0 while isFavoritedByCurrentUser
     * is true.
     */
    private final int                         favoriteCount;
    private final int                         repostCount;
    private final int                         viewCount;
    private final int                         commentCount;
    private final boolean                     isProcessing;
    /**
     * Independent of isProcessing; nothing here derives one from the other, so every caller of the
     * constructor must pass both.
     */
    private final boolean                     readyVersionExists;
    private final String                      title;
    private final String                      subtitle;
    private final int                         versionNumber;
    private final StorehouseContent           coverMedia;
    private final String                      url;
    private final String                      shortURL;
    private final String                      uuid;
    private final Date                        publishedAt;
    private final Date                        createdAt;
    private final Date                        updatedAt;
    private final Date                        cachedAt;
    private final Date                        sortedAt;
    /**
     * Stored as passed, not copied; element order is whatever the caller supplied.
     */
    private final List<StorehouseElement>       elements;
    private final StorehouseUser                user;
    /**
     * Neither zoom nor focalPoint is range-checked here; nascent supplies 1.0 and a Point of (0.5,
     * 0.5).
     */
    private final double                      zoom;
    private final Point                       focalPoint;

    /**
     * Twenty-six positional parameters with runs of one type: three booleans, four ints, three
     * Strings and five Dates in a row. A swapped argument therefore compiles silently, so check
     * each one against the field it lands in when editing.
     */
    public StorehouseStory(String ID, boolean isFavoritedByCurrentUser, boolean isRepostedByCurrentUser, boolean isCommentsEnabled, int favoriteCount, int repostCount, int viewCount, int commentCount, boolean isProcessing, boolean readyVersionExists, String title, String subtitle, int versionNumber, StorehouseContent coverMedia, String url, String shortURL, String uuid, Date publishedAt, Date createdAt, Date updatedAt, Date cachedAt, Date sortedAt, List<StorehouseElement> elements, StorehouseUser user, double zoom, Point focalPoint) {
        this.ID                       = ID;
        this.isFavoritedByCurrentUser = isFavoritedByCurrentUser;
        this.isRepostedByCurrentUser  = isRepostedByCurrentUser;
        this.isCommentsEnabled        = isCommentsEnabled;
        this.favoriteCount            = favoriteCount;
        this.repostCount              = repostCount;
        this.viewCount                = viewCount;
        this.commentCount             = commentCount;
        this.isProcessing             = isProcessing;
        this.readyVersionExists       = readyVersionExists;
        this.title                    = title;
        this.subtitle                 = subtitle;
        this.versionNumber            = versionNumber;
        this.coverMedia               = coverMedia;
        this.url                      = url;
        this.shortURL                 = shortURL;
        this.uuid                     = uuid;
        this.publishedAt              = publishedAt;
        this.createdAt                = createdAt;
        this.updatedAt                = updatedAt;
        this.cachedAt                 = cachedAt;
        this.sortedAt                 = sortedAt;
        this.elements                 = elements;
        this.user                     = user;
        this.zoom                     = zoom;
        this.focalPoint               = focalPoint;
    }

    @Override
    public String getID() {
        return ID;
    }

    public boolean isFavoritedByCurrentUser() {
        return isFavoritedByCurrentUser;
    }

    public boolean isRepostedByCurrentUser() {
        return isRepostedByCurrentUser;
    }

    public boolean isCommentsEnabled() {
        return isCommentsEnabled;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public int getRepostCount() {
        return repostCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public boolean isReadyVersionExists() {
        return readyVersionExists;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public StorehouseContent getCoverMedia() {
        return coverMedia;
    }

    public String getUrl() {
        return url;
    }

    public String getShortURL() {
        return shortURL;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getCachedAt() {
        return cachedAt;
    }

    public Date getSortedAt() {
        return sortedAt;
    }

    public List<StorehouseElement> getElements() {
        return elements;
    }

    public StorehouseUser getUser() {
        return user;
    }

    public double getZoom() {
        return zoom;
    }

    public Point getFocalPoint() {
        return focalPoint;
    }

    /**
     * Builds a story that exists only locally. The ID, url, shortURL, uuid and all five dates are
     * null, and every counter and the version are zero. The favorited, reposted and
     * comments-enabled flags are false, isProcessing is true and readyVersionExists is false. Zoom
     * is 1.0 and the focal point is (0.5, 0.5). Title, subtitle, cover, elements and user come
     * straight from the arguments.
     */
    public static StorehouseStory nascent(String title, String subtitle, StorehouseContent coverMedia, List<StorehouseElement> elements, StorehouseUser user) {
        return new StorehouseStory(null, false, false, false, 0, 0, 0, 0, true, false, title, subtitle, 0, coverMedia, null, null, null, null, null, null, null, null, elements, user, 1.0, new Point(0.5, 0.5));
    }

    @Override
    public StorehouseModelID getModelID() {
        // For a story from nascent, getID is null, so the model ID is created with kind "story"
        // and a null ID.
        return new StorehouseModelID("story", getID());
    }
}
