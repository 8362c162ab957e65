/*
 * Checks the text summary GatewayRequestLogStore builds for the status screen: the disabled and
 * empty states, the window of newest entries, and request previews with whitespace collapsed and
 * cut to a fixed length.
 */
package com.prisatro.sunmibridge.bridge.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayRequestLogStoreTest {

    @Test
    public void summaryShowsTheLastEntriesWithShortPreviews() {
        assertEquals("Gateway request logs: disabled", new GatewayRequestLogStore(false, 7).summary(5));
        // A retention of 0 days is reported as 7 days in the summary below.
        GatewayRequestLogStore store = new GatewayRequestLogStore(true, 0);
        assertEquals("Gateway request logs: enabled (no entries yet)", store.summary(5));
        for (int i = 0; i < 10; i++) {
            store.add("GET", "/api/hw/status", 200, i, "", "{\"n\":" + i + "}");
        }
        // This is the 11th entry; its newlines and runs of spaces collapse to single spaces, and
        // the 300 y characters push the preview over the limit.
        store.add("POST", "/api/hw/printer/print", 400, 3, "{\n  \"job_id\":   \"x\"\n}" + "y".repeat(300), "");
        String summary = store.summary(2);
        assertTrue(summary, summary.startsWith("Gateway request logs: enabled\nRetention: 7 day(s)\nShowing: 2 of 11\n"));
        assertTrue(summary.contains(" | GET /api/hw/status | 200 | 9ms\n  res: {\"n\":9}\n"));
        assertTrue(summary.contains(" | POST /api/hw/printer/print | 400 | 3ms\n  req: { \"job_id\": \"x\" }yyy"));
        String request = summary.substring(summary.indexOf("  req: ") + 7);
        // The preview is cut to 240 characters in all, ending in "...".
        assertEquals(240, request.length());
        assertTrue(request.endsWith("..."));
        // A count of 0 still shows one entry.
        assertTrue(store.summary(0).contains("Showing: 1 of 11"));
    }
}
