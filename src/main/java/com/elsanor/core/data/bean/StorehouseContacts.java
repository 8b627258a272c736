/*
 * Holds a list of StorehouseUser records alongside a list of notFound strings. It is Serializable
 * but not a StorehouseModel, so it carries no model ID.
 */
package com.elsanor.core.data.bean;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class StorehouseContacts implements Serializable {

    private final List<StorehouseUser> users;
    private final List<String> notFound;

    public StorehouseContacts(List<StorehouseUser> users, List<String> notFound) {
        // A null users list becomes an empty list, so getUsers does not return null; notFound gets
        // no such guard and may be null.
        this.users = users != null ? users : Collections.<StorehouseUser>emptyList();
        this.notFound = notFound;
    }

    public List<StorehouseUser> getUsers() {
        return users;
    }

    public List<String> getNotFound() {
        return notFound;
    }
}
