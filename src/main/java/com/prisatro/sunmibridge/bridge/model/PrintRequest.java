/*
 * Print job request read by Gson or assembled through its setters, carrying a job id, type,
 * content, cut flag and optional paper width. When keys are absent, field initializers default
 * type to "receipt" and cut to true. Paper width is nullable and resolved only in its getters.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class PrintRequest {
    @SerializedName("job_id")
    private String jobId;

    @SerializedName("type")
    private String type = "receipt";

    @SerializedName("content")
    private PrintContent content;

    @SerializedName("cut")
    private boolean cut = true;

    @SerializedName(value = "paper_width_mm", alternate = {"paperWidthMm", "paper_width"})
    private Integer paperWidthMm = null;

    public PrintRequest() {
    }

    /**
     * This constructor leaves paperWidthMm null, so getPaperWidthMm yields 80 until
     * setPaperWidthMm stores a positive value.
     */
    public PrintRequest(String jobId, String type, PrintContent content, boolean cut) {
        this.jobId = jobId;
        this.type = type;
        this.content = content;
        this.cut = cut;
    }

    public String getJobId() {
        return jobId;
    }

    public String getType() {
        return type;
    }

    public PrintContent getContent() {
        return content;
    }

    public boolean isCut() {
        return cut;
    }

    public int getPaperWidthMm() {
        // Null, zero or negative widths fall back to 80, e.g. 58 stays 58 and -1 becomes 80.
        // hasPaperWidthMm reports whether a usable width was actually set.
        return paperWidthMm != null && paperWidthMm > 0 ? paperWidthMm : 80;
    }

    public boolean hasPaperWidthMm() {
        return paperWidthMm != null && paperWidthMm > 0;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(PrintContent content) {
        this.content = content;
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    /**
     * Stores null or non-positive values as given; only the getters apply the fallback.
     */
    public void setPaperWidthMm(Integer paperWidthMm) {
        this.paperWidthMm = paperWidthMm;
    }
}
