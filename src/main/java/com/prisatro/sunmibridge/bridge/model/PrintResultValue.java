/*
 * Immutable job result serialized as successful, job_id and message. Under Gson's default of
 * skipping nulls, a null jobId or message leaves that key out of the JSON.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class PrintResultValue {
    @SerializedName("successful")
    private final boolean successful;
    @SerializedName("job_id")
    private final String jobId;
    @SerializedName("message")
    private final Message message;

    public PrintResultValue(boolean successful, String jobId, Message message) {
        this.successful = successful;
        this.jobId = jobId;
        this.message = message;
    }
}
