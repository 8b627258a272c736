/*
 * Carries four integer counters (newFollowers, spaceInvites, activity and appIcon) as one
 * immutable value. Each instance gets a fresh random UUID as its ID, so two instances with equal
 * counts still have different model IDs.
 */
package com.elsanor.core.data.bean;

import java.util.UUID;

public class StorehouseAppCounts implements StorehouseModel {

    private final String ID;
    private final int newFollowers;
    private final int spaceInvites;
    private final int activity;
    private final int appIcon;

    /**
     * UUID.randomUUID makes the ID unique per construction rather than derived from the counts.
     */
    public StorehouseAppCounts(int newFollowers, int spaceInvites, int activity, int appIcon) {
        this.ID = UUID.randomUUID().toString();
        this.newFollowers = newFollowers;
        this.spaceInvites = spaceInvites;
        this.activity = activity;
        this.appIcon = appIcon;
    }

    @Override
    public String getID() {
        return ID;
    }

    public int getNewFollowers() {
        return newFollowers;
    }

    public int getSpaceInvites() {
        return spaceInvites;
    }

    public int getActivity() {
        return activity;
    }

    public int getAppIcon() {
        return appIcon;
    }

    /**
     * Uses the random ID under the type "counts", so a cache keyed by model ID holds each snapshot
     * separately.
     */
    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("counts", ID);
    }
}
