/*
 * Gson-bound request body holding a single job_id; when the key is absent, getJobId returns null.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class CashDrawerOpenRequest {
    @SerializedName("job_id")
    private String jobId;

    public String getJobId() {
        return jobId;
    }
}
