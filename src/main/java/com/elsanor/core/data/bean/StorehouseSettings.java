/*
 * Holds a user's settings: the StorehouseUser and a map from String to lists of
 * StorehouseNotificationSetting. It has no ID of its own and borrows the user's ID for both getID
 * and the "settings" model ID.
 */
package com.elsanor.core.data.bean;

import java.util.List;
import java.util.Map;

public class StorehouseSettings implements StorehouseModel {

    private final StorehouseUser                                      user;
    private final Map<String, List<StorehouseNotificationSetting>> notificationSettings;

    public StorehouseSettings(StorehouseUser user, Map<String, List<StorehouseNotificationSetting>> notificationSettings) {
        this.user = user;
        this.notificationSettings = notificationSettings;
    }

    public StorehouseUser getUser() {
        return user;
    }

    public Map<String, List<StorehouseNotificationSetting>> getNotificationSettings() {
        return notificationSettings;
    }

    /**
     * Calls user.getID(), so user must be non-null or this throws NullPointerException; getModelID
     * has the same requirement.
     */
    @Override
    public String getID() {
        return user.getID();
    }

    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("settings", user.getID());
    }
}
