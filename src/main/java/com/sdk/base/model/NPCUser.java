/*
 * Holds the signed-in user's uid and token, stored by the setters and returned unchanged by the
 * getters.
 */
package com.sdk.base.model;

/**
 * The user the SDK signed in.
 */
public class NPCUser {
    private String uid;
    private String token;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
