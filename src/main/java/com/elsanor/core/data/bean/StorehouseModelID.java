/*
 * Pairs a type string with an ID string into a Serializable key that each model here returns from
 * getModelID. Equality and hashing use both parts, and toString joins them as type:ID, for example
 * "space:42".
 */
package com.elsanor.core.data.bean;

import java.io.Serializable;

public class StorehouseModelID implements Serializable {

    private final String ID;
    private final String type;

    /**
     * The argument order is type then ID, the reverse of the field order.
     */
    public StorehouseModelID(String type, String ID) {
        this.type = type;
        this.ID = ID;
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return ID;
    }

    /**
     * This instance's type and ID must be non-null, or equals and hashCode throw
     * NullPointerException; a null in the other instance just makes equals return false.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StorehouseModelID that = (StorehouseModelID) o;

        if (!type.equals(that.type)) return false;
        return ID.equals(that.ID);
    }

    @Override public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + ID.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return type + ":" + ID;
    }
}
