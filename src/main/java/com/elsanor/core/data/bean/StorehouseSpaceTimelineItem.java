/*
 * Immutable timeline entry that wraps another StorehouseModel along with a type string, an update
 * time and a free-form option map. getModel hands back the wrapped model, cast to whatever type
 * the caller asks for.
 */
package com.elsanor.core.data.bean;

import java.util.Date;
import java.util.Map;

public class StorehouseSpaceTimelineItem implements StorehouseModel {

    private final String              ID;
    private final String              type;
    private final StorehouseModel     resource;
    private final Date                updatedAt;
    private final Map<String, Object> opt;

    public StorehouseSpaceTimelineItem(String ID, String type, StorehouseModel resource, Date updatedAt, Map<String, Object> opt) {
        this.ID        = ID;
        this.type      = type;
        this.resource  = resource;
        this.updatedAt = updatedAt;
        this.opt       = opt;
    }

    @Override
    public String getID() {
        return ID;
    }

    public String getType() {
        return type;
    }

    public StorehouseModel getResource() {
        return resource;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Map<String, Object> getOpt() {
        return opt;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("space.timeline.item", getID());
    }

    /**
     * The cast is unchecked and erased at run time, so a wrong type fails with ClassCastException
     * only where the caller assigns the result, not here.
     */
    public <T extends StorehouseModel> T getModel() {
        return (T) resource;
    }
}
