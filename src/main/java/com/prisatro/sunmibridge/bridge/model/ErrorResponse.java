/*
 * Serializes to a JSON object whose single error key holds the given Message.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
    @SerializedName("error")
    private final Message error;

    public ErrorResponse(Message error) {
        this.error = error;
    }
}
