/*
 * Gson-bound runtime configuration update holding the display settings and idle image also carried
 * by the display update payload. Every nullable setting is exposed two ways. A has accessor says
 * whether the sender supplied a usable value, and an is/get accessor returns that value or a
 * fallback. This lets a caller change only the settings present in the request.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class RuntimeConfigUpdateRequest {
    @SerializedName(value = "secondary_display_enabled", alternate = {"secondaryDisplayEnabled"})
    private Boolean secondaryDisplayEnabled = null;
    @SerializedName(value = "vfd_enabled", alternate = {"vfdEnabled"})
    private Boolean vfdEnabled = null;
    @SerializedName(value = "secondary_layout_mode", alternate = {"secondaryLayoutMode"})
    private String secondaryLayoutMode = null;
    @SerializedName(value = "paper_width_mm", alternate = {"paperWidthMm", "paper_width"})
    private Integer paperWidthMm = null;
    @SerializedName(value = "secondary_font_px", alternate = {"secondaryFontPx"})
    private Integer secondaryFontPx = null;
    @SerializedName(value = "customer_image_url", alternate = {"customerImageUrl", "idle_image_url", "idleImageUrl"})
    private String customerImageUrl = "";
    @SerializedName(value = "customer_image_base64", alternate = {"customerImageBase64", "idle_image_base64", "idleImageBase64"})
    private String customerImageBase64 = "";

    public boolean isSecondaryDisplayEnabled() {
        // Null counts as enabled, so the secondary display turns off only on an explicit false.
        return secondaryDisplayEnabled == null || secondaryDisplayEnabled;
    }

    public boolean hasSecondaryDisplayEnabled() {
        return secondaryDisplayEnabled != null;
    }

    public boolean isVfdEnabled() {
        // Null counts as disabled, so the VFD turns on only on an explicit true.
        return vfdEnabled != null && vfdEnabled;
    }

    public boolean hasVfdEnabled() {
        return vfdEnabled != null;
    }

    public String getSecondaryLayoutMode() {
        // Matching ignores case and surrounding spaces: " COMPACT " gives "compact", and anything
        // else, including blank, gives "standard".
        String value = secondaryLayoutMode == null ? "" : secondaryLayoutMode.trim().toLowerCase();
        return "compact".equals(value) ? "compact" : "standard";
    }

    public boolean hasSecondaryLayoutMode() {
        return secondaryLayoutMode != null && !secondaryLayoutMode.trim().isEmpty();
    }

    public int getPaperWidthMm() {
        // Non-positive or missing widths become 80, e.g. 0 gives 80 and 58 stays 58.
        return paperWidthMm != null && paperWidthMm > 0 ? paperWidthMm : 80;
    }

    public boolean hasPaperWidthMm() {
        return paperWidthMm != null && paperWidthMm > 0;
    }

    public int getSecondaryFontPx() {
        // Values under 10 are treated as unset and become 18, e.g. 8 gives 18 and 14 stays 14.
        return secondaryFontPx != null && secondaryFontPx >= 10 ? secondaryFontPx : 18;
    }

    public boolean hasSecondaryFontPx() {
        return secondaryFontPx != null && secondaryFontPx >= 10;
    }

    public String getCustomerImageUrl() {
        // An explicit JSON null overrides the empty-string initializer, so null is mapped back to
        // "" and other values are trimmed.
        return customerImageUrl == null ? "" : customerImageUrl.trim();
    }

    public String getCustomerImageBase64() {
        return customerImageBase64 == null ? "" : customerImageBase64.trim();
    }
}
