/*
 * Places one StorehouseContent on a grid, with a gridSize, a layoutType, a zoom, a focalPoint and
 * two dates. Unlike the other models here, it defines its own equals and hashCode, and both leave
 * content out, so two elements that match on every other field compare equal even with different
 * content. magicLayoutInputItem reaches through content to its media, giving a null-tolerant chain
 * from element to layout input.
 */
package com.elsanor.core.data.bean;

import com.elsanor.core.util.MagicLayout;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import java.util.Date;

public class StorehouseElement implements StorehouseModel {

    private final String ID;
    private final Size gridSize;
    private final String layoutType;
    private final StorehouseContent content;
    private final double zoom;
    private final Point focalPoint;
    private final Date createdAt;
    private final Date updatedAt;

    public StorehouseElement(String id, Size gridSize, String layoutType, StorehouseContent content, double zoom, Point focalPoint, Date createdAt, Date updatedAt) {
        this.ID = id;
        this.gridSize = gridSize;
        this.layoutType = layoutType;
        this.content = content;
        this.zoom = zoom;
        this.focalPoint = focalPoint;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getID() {
        return ID;
    }

    public Size getGridSize() {
        return gridSize;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public StorehouseContent getContent() {
        return content;
    }

    public double getZoom() {
        return zoom;
    }

    public Point getFocalPoint() {
        return focalPoint;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("element", getID());
    }

    /**
     * Compares field by field and returns at the first difference; each object field is compared
     * null-aware, so two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StorehouseElement element = (StorehouseElement) o;

        // Double.compare is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0,
        // which matches what hashCode derives from doubleToLongBits.
        if (Double.compare(element.zoom, zoom) != 0) return false;
        if (ID != null ? !ID.equals(element.ID) : element.ID != null) return false;
        if (gridSize != null ? !gridSize.equals(element.gridSize) : element.gridSize != null) return false;
        if (layoutType != null ? !layoutType.equals(element.layoutType) : element.layoutType != null) return false;
        if (focalPoint != null ? !focalPoint.equals(element.focalPoint) : element.focalPoint != null) return false;
        if (createdAt != null ? !createdAt.equals(element.createdAt) : element.createdAt != null) return false;
        // The double negation yields true only when updatedAt matches on both sides, null
        // included.
        return !(updatedAt != null ? !updatedAt.equals(element.updatedAt) : element.updatedAt != null);

    }

    /**
     * Mixes the same fields equals checks, multiplying the running result by 31 before each one
     * and using 0 for nulls, so elements that are equal get the same hash.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = ID != null ? ID.hashCode() : 0;
        result = 31 * result + (gridSize != null ? gridSize.hashCode() : 0);
        result = 31 * result + (layoutType != null ? layoutType.hashCode() : 0);
        // Folds the 64 bits of zoom into an int by XORing the high half onto the low half; for
        // zoom 1.0 the bits are 0x3FF0000000000000, and the folded int is 0x3FF00000.
        temp = Double.doubleToLongBits(zoom);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (focalPoint != null ? focalPoint.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        return result;
    }

    /**
     * Returns null when content is null; even with content set, the result is still null if that
     * content has no media.
     */
    public MagicLayout.InputItem magicLayoutInputItem() {
        return content == null ? null : content.magicLayoutInputItem();
    }
}
