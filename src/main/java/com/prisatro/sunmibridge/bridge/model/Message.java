package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

/**
 * Outcome of a bridge operation: a machine code ("OK" on success), a short title and an optional
 * body with details.
 */
public class Message {
    @SerializedName("code")
    private final String code;
    @SerializedName("title")
    private final String title;
    @SerializedName("body")
    private final String body;

    public Message(String code, String title, String body) {
        this.code = code;
        this.title = title;
        this.body = body;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
