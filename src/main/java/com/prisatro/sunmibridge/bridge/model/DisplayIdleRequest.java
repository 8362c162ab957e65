/*
 * Gson-bound request body holding one session_id string; when the key is missing, getSessionId
 * returns null.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class DisplayIdleRequest {
    @SerializedName("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
