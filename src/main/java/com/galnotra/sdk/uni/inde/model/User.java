/*
 * Immutable pair of the numeric user id the server issued and its token.
 */
package com.galnotra.sdk.uni.inde.model;

/**
 * The app user that the SDK's server gave for a channel login.
 */
public class User {
    private final long id;
    private final String token;

    public User(long id, String token) {
        this.id = id;
        this.token = token;
    }

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns a separate object with the same id and token, so an identity check can tell it from
     * the original.
     */
    public User copy() {
        return new User(id, token);
    }
}
