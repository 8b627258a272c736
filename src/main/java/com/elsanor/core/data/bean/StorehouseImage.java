/*
 * Represents an image as a StorehouseMedia, with an ID, a url, a Size and a map of named
 * StorehouseMediaRepresentation values. Its layout input is of kind "image" with the stored size,
 * which completes the element-to-content-to-media chain.
 */
package com.elsanor.core.data.bean;

import com.elsanor.core.util.MagicLayout;
import com.elsanor.core.util.Size;

import java.util.Map;

public class StorehouseImage implements StorehouseMedia {

    private final String ID;
    private final String url;
    private final Size size;
    /**
     * Keyed by String and kept as passed, so it may be null; nothing here reads its keys.
     */
    private final Map<String, StorehouseMediaRepresentation> representations;

    public StorehouseImage(String id, String url, Size size, Map<String, StorehouseMediaRepresentation> representations) {
        this.ID = id;
        this.url = url;
        this.size = size;
        this.representations = representations;
    }

    public String getID() {
        return ID;
    }

    public String getUrl() {
        return url;
    }

    public Size getSize() {
        return size;
    }

    public Map<String, StorehouseMediaRepresentation> getRepresentations() {
        return representations;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("image", getID());
    }

    /**
     * Builds a new InputItem on each call from the fixed kind "image" and the stored size, which
     * is null if none was given.
     */
    @Override
    public MagicLayout.InputItem magicLayoutInputItem() {
        return new MagicLayout.InputItem("image", size);
    }
}
