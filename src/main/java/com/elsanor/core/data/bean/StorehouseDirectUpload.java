/*
 * Groups five strings (keyPrefix, postURL, policy, accessKey and signature) as one immutable,
 * Serializable value. It is not a StorehouseModel and has no ID; StorehouseAppStatus carries two
 * of them.
 */
package com.elsanor.core.data.bean;

import java.io.Serializable;

public class StorehouseDirectUpload implements Serializable {

    private final String keyPrefix;
    private final String postURL;
    private final String policy;
    private final String accessKey;
    private final String signature;

    /**
     * All five values are stored as given, with no checks on null or format.
     */
    public StorehouseDirectUpload(String keyPrefix, String postURL, String policy, String accessKey, String signature) {
        this.keyPrefix = keyPrefix;
        this.postURL = postURL;
        this.policy = policy;
        this.accessKey = accessKey;
        this.signature = signature;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public String getPostURL() {
        return postURL;
    }

    public String getPolicy() {
        return policy;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSignature() {
        return signature;
    }
}
