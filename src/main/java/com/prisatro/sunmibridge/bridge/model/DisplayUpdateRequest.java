/*
 * Gson-bound payload for a customer display update: session, state, order lines, totals, currency,
 * an idle image and optional display settings. Field initializers supply defaults when keys are
 * absent. An explicit JSON null still overwrites an object field with null, so the getters repeat
 * those defaults. Each optional setting comes in a pair: an is/get accessor always returns a
 * usable value with a fallback, and a has accessor tells whether the sender supplied a valid one.
 * A consumer can then apply only the settings it received.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class DisplayUpdateRequest {
    @SerializedName(value = "session_id", alternate = {"sessionId"})
    private String sessionId;
    @SerializedName(value = "state", alternate = {"display_state"})
    private String state;
    @SerializedName(value = "items", alternate = {"orderlines", "lines"})
    private List<DisplayItem> items = Collections.emptyList();
    @SerializedName(value = "total", alternate = {"total_with_tax", "amount_total"})
    private double total = 0;
    @SerializedName(value = "paid", alternate = {"amount_paid"})
    private double paid = 0;
    @SerializedName(value = "change", alternate = {"amount_change"})
    private double change = 0;
    @SerializedName(value = "currency", alternate = {"currency_name", "currencyCode"})
    private String currency = "EUR";
    @SerializedName(value = "customer_image_url", alternate = {"customerImageUrl", "idle_image_url", "idleImageUrl"})
    private String customerImageUrl = "";
    @SerializedName(value = "customer_image_base64", alternate = {"customerImageBase64", "idle_image_base64", "idleImageBase64"})
    private String customerImageBase64 = "";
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

    public String getSessionId() {
        return sessionId;
    }

    public String getState() {
        return state;
    }

    public List<DisplayItem> getItems() {
        // Guards against "items": null, which replaces the empty-list initializer. Callers can
        // iterate without a null check.
        return items == null ? Collections.emptyList() : items;
    }

    public double getTotal() {
        return total;
    }

    public double getPaid() {
        return paid;
    }

    public double getChange() {
        return change;
    }

    public String getCurrency() {
        // Only null falls back to EUR. Unlike the image getters, the currency code is returned
        // untrimmed.
        return currency == null ? "EUR" : currency;
    }

    public String getCustomerImageUrl() {
        // Null becomes an empty string and surrounding whitespace is removed. An empty result
        // therefore means no image URL was sent.
        return customerImageUrl == null ? "" : customerImageUrl.trim();
    }

    public String getCustomerImageBase64() {
        return customerImageBase64 == null ? "" : customerImageBase64.trim();
    }

    public boolean isSecondaryDisplayEnabled() {
        // Unset means enabled: null yields true, and only an explicit false disables the secondary
        // display.
        return secondaryDisplayEnabled == null || secondaryDisplayEnabled;
    }

    public boolean hasSecondaryDisplayEnabled() {
        return secondaryDisplayEnabled != null;
    }

    public boolean isVfdEnabled() {
        // Unset means disabled, the opposite default to the secondary display: only an explicit
        // true returns true.
        return vfdEnabled != null && vfdEnabled;
    }

    public boolean hasVfdEnabled() {
        return vfdEnabled != null;
    }

    public String getSecondaryLayoutMode() {
        // Trimmed and lower-cased before matching, so " Compact " gives "compact". Any other text,
        // such as "wide", gives "standard".
        String value = secondaryLayoutMode == null ? "" : secondaryLayoutMode.trim().toLowerCase();
        return "compact".equals(value) ? "compact" : "standard";
    }

    public boolean hasSecondaryLayoutMode() {
        // True for any non-blank text, even a value like "wide" that the getter maps to
        // "standard".
        return secondaryLayoutMode != null && !secondaryLayoutMode.trim().isEmpty();
    }

    public int getPaperWidthMm() {
        // Null, zero or negative widths fall back to 80, e.g. 58 stays 58 and 0 becomes 80.
        return paperWidthMm != null && paperWidthMm > 0 ? paperWidthMm : 80;
    }

    public boolean hasPaperWidthMm() {
        return paperWidthMm != null && paperWidthMm > 0;
    }

    public int getSecondaryFontPx() {
        // Sizes below 10 fall back to 18, e.g. 9 gives 18 and 12 stays 12.
        return secondaryFontPx != null && secondaryFontPx >= 10 ? secondaryFontPx : 18;
    }

    public boolean hasSecondaryFontPx() {
        // Uses the same 10-pixel threshold as the getter, so the two accessors agree on which
        // values count as supplied.
        return secondaryFontPx != null && secondaryFontPx >= 10;
    }
}
