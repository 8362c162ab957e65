/*
 * Stores the bridge's paper width and secondary-display settings in a private SharedPreferences
 * file and reads them back with fallbacks. The getters repair out-of-range stored values each time
 * they read, instead of rewriting them. setPaperWidthMm rejects non-positive widths. The two
 * update methods store each field the request marks as present exactly as given. Callers should
 * therefore read through the getters, not the raw preferences.
 */
package com.prisatro.sunmibridge.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.RuntimeConfigUpdateRequest;

public class RuntimeConfigStore {

    private static final String PREFS_NAME = "sunmi_hw_bridge_runtime";
    private static final String KEY_PAPER_WIDTH_MM = "paper_width_mm";
    private static final String KEY_SECONDARY_DISPLAY_ENABLED = "secondary_display_enabled";
    private static final String KEY_VFD_ENABLED = "vfd_enabled";
    private static final String KEY_SECONDARY_LAYOUT_MODE = "secondary_layout_mode";
    private static final String KEY_SECONDARY_FONT_PX = "secondary_font_px";
    private static final int DEFAULT_PAPER_WIDTH_MM = 80;
    private static final int DEFAULT_SECONDARY_FONT_PX = 18;

    private final SharedPreferences prefs;

    public RuntimeConfigStore(Context context) {
        // The application context is used, so the store keeps no reference to a shorter-lived
        // Activity or Service context.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getPaperWidthMm() {
        int value = prefs.getInt(KEY_PAPER_WIDTH_MM, DEFAULT_PAPER_WIDTH_MM);
        // A stored zero or negative width, such as one written through an update request, reads
        // back as 80.
        return value > 0 ? value : DEFAULT_PAPER_WIDTH_MM;
    }

    public void setPaperWidthMm(int paperWidthMm) {
        if (paperWidthMm <= 0) {
            return;
        }
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next getPaperWidthMm in this process already returns the new value.
        prefs.edit().putInt(KEY_PAPER_WIDTH_MM, paperWidthMm).apply();
    }

    public String getSecondaryLayoutMode() {
        String raw = prefs.getString(KEY_SECONDARY_LAYOUT_MODE, "standard");
        if (raw == null) {
            return "standard";
        }
        // Only "compact" survives normalization; for example " Compact " becomes "compact", while
        // "wide" or an empty string falls back to "standard".
        String normalized = raw.trim().toLowerCase();
        if ("compact".equals(normalized)) {
            return "compact";
        }
        return "standard";
    }

    public int getSecondaryFontPx() {
        int value = prefs.getInt(KEY_SECONDARY_FONT_PX, DEFAULT_SECONDARY_FONT_PX);
        // There is only a lower bound: a stored 9 reads as 18, while 10 and any larger value are
        // returned unchanged.
        if (value < 10) {
            return DEFAULT_SECONDARY_FONT_PX;
        }
        return value;
    }

    public boolean isSecondaryDisplayEnabled() {
        // When nothing has been stored, the secondary display defaults to on and the VFD to off.
        return prefs.getBoolean(KEY_SECONDARY_DISPLAY_ENABLED, true);
    }

    public boolean isVfdEnabled() {
        return prefs.getBoolean(KEY_VFD_ENABLED, false);
    }

    public void updateFromDisplay(DisplayUpdateRequest request) {
        if (request == null) {
            return;
        }
        // One editor collects every present field, so a single apply writes them together, and
        // keys the request does not mark stay untouched.
        SharedPreferences.Editor editor = prefs.edit();
        if (request.hasPaperWidthMm()) {
            editor.putInt(KEY_PAPER_WIDTH_MM, request.getPaperWidthMm());
        }
        if (request.hasSecondaryDisplayEnabled()) {
            editor.putBoolean(KEY_SECONDARY_DISPLAY_ENABLED, request.isSecondaryDisplayEnabled());
        }
        if (request.hasVfdEnabled()) {
            editor.putBoolean(KEY_VFD_ENABLED, request.isVfdEnabled());
        }
        if (request.hasSecondaryLayoutMode()) {
            editor.putString(KEY_SECONDARY_LAYOUT_MODE, request.getSecondaryLayoutMode());
        }
        if (request.hasSecondaryFontPx()) {
            editor.putInt(KEY_SECONDARY_FONT_PX, request.getSecondaryFontPx());
        }
        editor.apply();
    }

    /**
     * Maps the fields to the same keys as updateFromDisplay, so both request types overwrite one
     * shared set of settings.
     */
    public void updateFromRuntimeConfig(RuntimeConfigUpdateRequest request) {
        if (request == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (request.hasPaperWidthMm()) {
            editor.putInt(KEY_PAPER_WIDTH_MM, request.getPaperWidthMm());
        }
        if (request.hasSecondaryDisplayEnabled()) {
            editor.putBoolean(KEY_SECONDARY_DISPLAY_ENABLED, request.isSecondaryDisplayEnabled());
        }
        if (request.hasVfdEnabled()) {
            editor.putBoolean(KEY_VFD_ENABLED, request.isVfdEnabled());
        }
        if (request.hasSecondaryLayoutMode()) {
            editor.putString(KEY_SECONDARY_LAYOUT_MODE, request.getSecondaryLayoutMode());
        }
        if (request.hasSecondaryFontPx()) {
            editor.putInt(KEY_SECONDARY_FONT_PX, request.getSecondaryFontPx());
        }
        editor.apply();
    }
}
