/*
 * Links an invite ID to the StorehouseSpace it concerns and the list of StorehouseUser inviters.
 * The model ID uses the invite's own id under "space.invite", not the space's ID, so one space can
 * appear in several invites with separate keys.
 */
package com.elsanor.core.data.bean;

import java.util.List;

public class StorehouseSpaceInvite implements StorehouseModel {

    private final String ID;
    private final StorehouseSpace space;
    private final List<StorehouseUser> inviters;

    public StorehouseSpaceInvite(String id, StorehouseSpace space, List<StorehouseUser> inviters) {
        this.ID = id;
        this.space = space;
        this.inviters = inviters;
    }

    public String getID() {
        return ID;
    }

    public StorehouseSpace getSpace() {
        return space;
    }

    /**
     * Returns inviters as passed; it may be null or empty.
     */
    public List<StorehouseUser> getInviters() {
        return inviters;
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("space.invite", getID());
    }
}
