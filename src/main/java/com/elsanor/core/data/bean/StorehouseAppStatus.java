/*
 * Bundles an immutable status snapshot: an appStateID, two StorehouseDirectUpload parameter sets,
 * the current StorehouseUser, buildExpired and betaEnabled flags, and three integer settings. None
 * of its inputs supplies an ID. Instead the constructor assigns a random UUID, so each snapshot
 * gets its own "appstatus" model ID even when every field matches an earlier one.
 */
package com.elsanor.core.data.bean;

import java.util.UUID;

public class StorehouseAppStatus implements StorehouseModel {

    private final String               ID;
    private final int                  appStateID;
    private final StorehouseDirectUpload       directUploadS3Params;
    private final StorehouseDirectUpload       directUploadS3ParamsV2;
    private final StorehouseUser               user;
    private final boolean              buildExpired;
    private final boolean              betaEnabled;
    private final int                  streamBatchSize;
    private final int                  r2ActivityCount;
    private final int                  r2ActivityItemsCount;

    /**
     * Stores all arguments directly; nothing here checks the two upload parameter objects or the
     * user for null.
     */
    public StorehouseAppStatus(int appStateID, StorehouseDirectUpload directUploadS3Params, StorehouseDirectUpload directUploadS3ParamsV2,
                               StorehouseUser user, boolean buildExpired, boolean betaEnabled, int streamBatchSize,
                               int r2ActivityCount, int r2ActivityItemsCount)
    {
        // A random UUID string, so getID and getModelID differ across instances built from
        // identical data.
        this.ID = UUID.randomUUID().toString();
        this.appStateID = appStateID;
        this.directUploadS3Params = directUploadS3Params;
        this.directUploadS3ParamsV2 = directUploadS3ParamsV2;
        this.user = user;
        this.buildExpired = buildExpired;
        this.betaEnabled = betaEnabled;
        this.streamBatchSize = streamBatchSize;
        this.r2ActivityCount = r2ActivityCount;
        this.r2ActivityItemsCount = r2ActivityItemsCount;
    }

    public int getAppStateID() {
        return appStateID;
    }

    public StorehouseDirectUpload getDirectUploadS3Params() {
        return directUploadS3Params;
    }

    public StorehouseDirectUpload getDirectUploadS3ParamsV2() {
        return directUploadS3ParamsV2;
    }

    public StorehouseUser getUser() {
        return user;
    }

    public boolean isBuildExpired() {
        return buildExpired;
    }

    public boolean isBetaEnabled() {
        return betaEnabled;
    }

    /**
     * Returns streamBatchSize as given; no range is enforced, so zero or negative values pass
     * through to callers.
     */
    public int getStreamBatchSize() {
        return streamBatchSize;
    }

    /**
     * r2ActivityCount and r2ActivityItemsCount are independent stored ints; nothing here relates
     * one to the other.
     */
    public int getR2ActivityCount() {
        return r2ActivityCount;
    }

    public int getR2ActivityItemsCount() {
        return r2ActivityItemsCount;
    }

    @Override
    public String getID() {
        return ID;
    }

    /**
     * Uses getID(), the random UUID, under the type "appstatus".
     */
    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("appstatus", getID());
    }
}
