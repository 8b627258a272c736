package com.elsanor.core.data.bean;

import java.io.Serializable;

/**
 * One notification switch from the user's settings: its key, its label and whether it is on.
 */
public class StorehouseNotificationSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String description;
    private final boolean enable;

    public StorehouseNotificationSetting(String key, String description, boolean enable) {
        this.key = key;
        this.description = description;
        this.enable = enable;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnable() {
        return enable;
    }
}
