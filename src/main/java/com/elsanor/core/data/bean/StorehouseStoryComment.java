/*
 * Immutable model of one comment on a story: its text, creation time, favorite count, whether the
 * current user favorited it, the styling modifiers over the text and its author. getModelID tags
 * it with the kind "comment".
 */
package com.elsanor.core.data.bean;

import java.util.Date;
import java.util.List;

public class StorehouseStoryComment implements StorehouseModel {

    private final String                  ID;
    private final String                  content;
    private final Date                    createdAt;
    /**
     * No check ties this count to favoritedByCurrentUser; both come straight from the constructor.
     */
    private final int                     favoritesCount;
    private final boolean                 favoritedByCurrentUser;
    /**
     * Kept as passed, neither copied nor null-checked. This differs from the style list inside
     * each StorehouseTextModifier, which its own constructor defaults to empty.
     */
    private final List<StorehouseTextModifier> modifiers;
    private final StorehouseUser                user;

    public StorehouseStoryComment(String ID, String content, Date createdAt, int favoritesCount, boolean favoritedByCurrentUser, List<StorehouseTextModifier> modifiers, StorehouseUser user) {
        this.ID                    = ID;
        this.content               = content;
        this.createdAt             = createdAt;
        this.favoritesCount        = favoritesCount;
        this.favoritedByCurrentUser = favoritedByCurrentUser;
        this.modifiers             = modifiers;
        this.user                  = user;
    }

    @Override
    public String getID() {
        return ID;
    }

    public String getContent() {
        return content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public boolean isFavoritedByCurrentUser() {
        return favoritedByCurrentUser;
    }

    public List<StorehouseTextModifier> getModifiers() {
        return modifiers;
    }

    public StorehouseUser getUser() {
        return user;
    }
    
    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("comment", getID());
    }
}
