/*
 * Holds an immutable record of an external account tied to a user: its service name, a token and
 * token secret pair, profile fields, a verified flag and a refreshedAt number. All values come in
 * through the constructor and are read back through getters. getModelID keys the record under the
 * type "account" plus the id passed in, so two instances built with the same id map to equal
 * StorehouseModelID values.
 */
package com.elsanor.core.data.bean;

public class LinkedAccount implements StorehouseModel {

    private final String ID;
    private final String userID;
    private final String service;
    private final String authToken;
    private final String authTokenSecret;
    private final String username;
    private final String description;
    private final String accountID;
    private final String email;
    private final boolean verified;
    private final long refreshedAt;

    /**
     * Stores every argument as given, with no null checks; id is kept in ID and later becomes the
     * key half of the model ID.
     */
    public LinkedAccount(String id, String userID, String service, String authToken, String authTokenSecret, String username, String description, String accountID, String email, boolean verified, long refreshedAt) {
        ID = id;
        this.userID = userID;
        this.service = service;
        this.authToken = authToken;
        this.authTokenSecret = authTokenSecret;
        this.username = username;
        this.description = description;
        this.accountID = accountID;
        this.email = email;
        this.verified = verified;
        this.refreshedAt = refreshedAt;
    }

    /**
     * Returns refreshedAt exactly as passed to the constructor, in whatever unit the caller
     * supplied.
     */
    public long getRefreshedAt() {
        return refreshedAt;
    }

    @Override
    public String getID() {
        return ID;
    }

    public String getUserID() {
        return userID;
    }

    public String getService() {
        return service;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthTokenSecret() {
        return authTokenSecret;
    }

    public String getUsername() {
        return username;
    }

    public String getDescription() {
        return description;
    }

    public String getAccountID() {
        return accountID;
    }

    public String getEmail() {
        return email;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * The type string "account" keeps this key apart from other models that reuse the same raw ID,
     * because StorehouseModelID compares type and ID together.
     */
    @Override
    public StorehouseModelID getModelID() {
        return new StorehouseModelID("account", getID());
    }
}
