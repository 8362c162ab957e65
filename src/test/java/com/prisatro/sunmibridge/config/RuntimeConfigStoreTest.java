/*
 * Sends RuntimeConfigUpdateRequest JSON to RuntimeConfigStore and reads the values back, checking
 * the defaults, how text is normalised, and which inputs are ignored. Each test instance builds
 * its own store on the Robolectric application.
 */
package com.prisatro.sunmibridge.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.prisatro.sunmibridge.bridge.model.RuntimeConfigUpdateRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigStoreTest {

    private final RuntimeConfigStore store = new RuntimeConfigStore(RuntimeEnvironment.getApplication());

    private void update(String json) {
        store.updateFromRuntimeConfig(new Gson().fromJson(json, RuntimeConfigUpdateRequest.class));
    }

    @Test
    public void givenValuesAreKeptAndAbsentOrOutOfRangeOnesKeepTheirDefaults() {
        assertEquals(80, store.getPaperWidthMm());
        assertEquals("standard", store.getSecondaryLayoutMode());
        assertEquals(18, store.getSecondaryFontPx());
        assertTrue(store.isSecondaryDisplayEnabled());
        assertFalse(store.isVfdEnabled());

        // The camelCase key paperWidthMm is accepted alongside the snake_case keys, and " Compact
        // " is trimmed and lowercased.
        update("{\"paperWidthMm\":58,\"secondary_layout_mode\":\" Compact \",\"secondary_font_px\":24,"
                + "\"secondary_display_enabled\":false,\"vfd_enabled\":true}");
        // A paper width of 0, a font size of 9 and setPaperWidthMm(-1) are all rejected, so 58 and
        // 24 stay in place.
        update("{\"paper_width_mm\":0,\"secondary_font_px\":9}");
        store.setPaperWidthMm(-1);
        assertEquals(58, store.getPaperWidthMm());
        assertEquals("compact", store.getSecondaryLayoutMode());
        assertEquals(24, store.getSecondaryFontPx());
        assertFalse(store.isSecondaryDisplayEnabled());
        assertTrue(store.isVfdEnabled());

        // An unknown layout name falls back to standard instead of keeping compact.
        update("{\"secondary_layout_mode\":\"wide\"}");
        assertEquals("standard", store.getSecondaryLayoutMode());
    }
}
