/*
 * Immutable video media item with a source URL, poster image, size, a map of named representations
 * and one preferred representation. The constructor always ensures a preferred representation by
 * building one from url and size when none is given. magicLayoutInputItem passes the size to
 * layout as kind "video". Unlike the other models here, it defines value equality over all six
 * fields, with a matching hash.
 */
package com.elsanor.core.data.bean;

import com.elsanor.core.util.MagicLayout;
import com.elsanor.core.util.Size;

import java.util.Map;

public class StorehouseVideo implements StorehouseMedia {

    private final String                      ID;
    private final String                      url;
    private final StorehouseImage               posterImage;
    private final Size                        size;
    private final Map<String, StorehouseMediaRepresentation> representations;
    private final StorehouseMediaRepresentation               preferredRepresentation;

    public StorehouseVideo(String ID, String url, StorehouseImage posterImage, Size size, Map<String, StorehouseMediaRepresentation> representations, StorehouseMediaRepresentation preferredRepresentation) {
        this.ID                     = ID;
        this.url                    = url;
        this.posterImage            = posterImage;
        this.size                   = size;
        this.representations        = representations;
        // Fallback when null: a representation built from the same url and size, so
        // getPreferredRepresentation never returns null, even when url or size is null.
        this.preferredRepresentation = preferredRepresentation != null ? preferredRepresentation : new StorehouseMediaRepresentation(url, size);
    }

    @Override
    public String getID() {
        return ID;
    }

    public String getUrl() {
        return url;
    }

    public StorehouseImage getPosterImage() {
        return posterImage;
    }

    public Size getSize() {
        return size;
    }

    public Map<String, StorehouseMediaRepresentation> getRepresentations() {
        return representations;
    }

    public StorehouseMediaRepresentation getPreferredRepresentation() {
        return preferredRepresentation;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("video", getID());
    }

    @Override
    public MagicLayout.InputItem magicLayoutInputItem() {
        return new MagicLayout.InputItem("video", size);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Uses instanceof rather than a class comparison, so a subclass instance can compare equal
        // to a plain StorehouseVideo.
        if (!(o instanceof StorehouseVideo))
            return false;

        StorehouseVideo that = (StorehouseVideo) o;

        // Each field test treats two nulls as equal and otherwise delegates to that field's own
        // equals; the first mismatch returns false.
        if (getID() != null ? !getID().equals(that.getID()) : that.getID() != null)
            return false;

        if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null)
            return false;

        if (getPosterImage() != null ? !getPosterImage().equals(that.getPosterImage()) : that.getPosterImage() != null)
            return false;

        if (getSize() != null ? !getSize().equals(that.getSize()) : that.getSize() != null)
            return false;

        if (getRepresentations() != null ? !getRepresentations().equals(that.getRepresentations()) : that.getRepresentations() != null)
            return false;

        return getPreferredRepresentation() != null ? getPreferredRepresentation().equals(that.getPreferredRepresentation()) : that.getPreferredRepresentation() == null;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal videos hash equally; a null field adds 0
        // and each step multiplies by 31. With the first five fields null and a preferred
        // representation hashing to 7, every step stays 0 until the last, giving 31 × 0 + 7 = 7.
        int result = getID() != null ? getID().hashCode() : 0;
        result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
        result = 31 * result + (getPosterImage() != null ? getPosterImage().hashCode() : 0);
        result = 31 * result + (getSize() != null ? getSize().hashCode() : 0);
        result = 31 * result + (getRepresentations() != null ? getRepresentations().hashCode() : 0);
        result = 31 * result + (getPreferredRepresentation() != null ? getPreferredRepresentation().hashCode() : 0);
        return result;
    }
}
