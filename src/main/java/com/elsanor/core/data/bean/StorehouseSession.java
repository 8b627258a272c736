/*
 * Holds a session: an authToken, the StorehouseUser it belongs to and a list of unseenInfoModals
 * strings. The authToken doubles as the ID, so the model ID is "session" plus the token, and two
 * sessions with the same token share one key.
 */
package com.elsanor.core.data.bean;

import java.util.List;

public class StorehouseSession implements StorehouseModel {

    private final String authToken;
    private final StorehouseUser user;
    private final List<String> unseenInfoModals;

    public StorehouseSession(String authToken, StorehouseUser user, List<String> unseenInfoModals) {
        this.authToken = authToken;
        this.user = user;
        this.unseenInfoModals = unseenInfoModals;
    }

    public String getAuthToken() {
        return authToken;
    }

    public StorehouseUser getUser() {
        return user;
    }

    public List<String> getUnseenInfoModals() {
        return unseenInfoModals;
    }

    @Override
    public String getID() {
        return authToken;
    }

    /**
     * Uses the authToken field directly, the same value getID returns.
     */
    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("session", authToken);
    }
}
