/*
 * Generic wrapper that serializes any value under a single JSON key named value.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class SingleValueResponse<T> {
    @SerializedName("value")
    private final T value;

    public SingleValueResponse(T value) {
        this.value = value;
    }
}
