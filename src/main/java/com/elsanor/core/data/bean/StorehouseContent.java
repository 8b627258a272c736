/*
 * Wraps one piece of content: an ID, a uuid, a type string, an optional StorehouseMedia and two
 * dates. Besides the "content" model ID, it forwards magicLayoutInputItem to its media, which lets
 * StorehouseElement reach a layout input through it.
 */
package com.elsanor.core.data.bean;

import com.elsanor.core.util.MagicLayout;

import java.util.Date;

public class StorehouseContent implements StorehouseModel {

    private final String          ID;
    private final String          uuid;
    private final String          type;
    private final StorehouseMedia         media;
    private final Date            createdAt;
    private final Date            updatedAt;

    public StorehouseContent(String id, String uuid, String type, StorehouseMedia media, Date createdAt, Date updatedAt) {
        this.ID = id;
        this.uuid = uuid;
        this.type = type;
        this.media = media;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getID() {
        return ID;
    }

    public String getType() {
        return type;
    }

    /**
     * uuid is separate from ID, and getModelID reads ID, not uuid.
     */
    public String getUuid() {
        return uuid;
    }

    public StorehouseMedia getMedia() {
        return media;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("content", getID());
    }

    /**
     * Returns null when media is null; otherwise the media decides the item. For example, a
     * StorehouseImage yields an input of kind "image" with its size.
     */
    public MagicLayout.InputItem magicLayoutInputItem() {
        return media == null ? null : media.magicLayoutInputItem();
    }
}
