package com.elsanor.core.data.bean;

import java.io.Serializable;

public interface StorehouseModel extends Serializable {

    /**
     * Gets the ID.
     *
     * @return the ID
     */
    String getID();

    /**
     * Type-qualified identity. Its type and ID must both be non-null for comparison.
     */
    StorehouseModelID getModelID();
}
