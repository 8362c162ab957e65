/*
 * Keeps an in-memory list of gateway request records in arrival order and renders the newest ones
 * as text. Both add and summary lock the instance and first drop entries older than the retention
 * window, so expiry happens only when the store is used, not on a timer. When disabled, add
 * ignores its input and summary returns a fixed notice. Request and response bodies are kept only
 * as shortened single-line previews.
 */
package com.prisatro.sunmibridge.bridge.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

final class GatewayRequestLogStore {
    private static final int DEFAULT_RETENTION_DAYS = 7;
    private static final int MAX_PREVIEW_LENGTH = 240;

    private final boolean enabled;
    private final int retentionDays;
    private final List<Entry> entries = new LinkedList<>();

    GatewayRequestLogStore(boolean enabled, int retentionDays) {
        this.enabled = enabled;
        // A retention of zero or less falls back to seven days.
        this.retentionDays = retentionDays > 0 ? retentionDays : DEFAULT_RETENTION_DAYS;
    }

    boolean isEnabled() {
        return enabled;
    }

    synchronized void add(
        String method,
        String uri,
        int statusCode,
        long durationMs,
        String requestBody,
        String responseBody
    ) {
        if (!enabled) {
            return;
        }

        // Purging before the append keeps the list limited to the retention window without a
        // separate cleanup task.
        purgeExpired();
        entries.add(new Entry(System.currentTimeMillis(), safe(method), safe(uri), statusCode, durationMs, preview(requestBody), preview(responseBody)));
    }

    synchronized String summary(int maxItems) {
        if (!enabled) {
            return "Gateway request logs: disabled";
        }

        purgeExpired();
        if (entries.isEmpty()) {
            return "Gateway request logs: enabled (no entries yet)";
        }

        // Picks the first entry of the newest block: with 10 entries and maxItems 3, from is 7 and
        // "Showing: 3 of 10" follows. A maxItems of 0 or less counts as 1, and 20 gives from 0.
        int from = Math.max(0, entries.size() - Math.max(1, maxItems));
        StringBuilder out = new StringBuilder();
        out.append("Gateway request logs: enabled").append('\n');
        out.append("Retention: ").append(retentionDays).append(" day(s)").append('\n');
        out.append("Showing: ").append(entries.size() - from).append(" of ").append(entries.size()).append('\n');

        // The formatter is created per call, so it is never shared between threads. It uses the
        // device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (int i = from; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            out.append(formatter.format(new Date(entry.timestampMs)))
                .append(" | ")
                .append(entry.method)
                .append(' ')
                .append(entry.uri)
                .append(" | ")
                .append(entry.statusCode)
                .append(" | ")
                .append(entry.durationMs)
                .append("ms");

            if (!entry.requestBodyPreview.isEmpty()) {
                out.append('\n').append("  req: ").append(entry.requestBodyPreview);
            }
            if (!entry.responseBodyPreview.isEmpty()) {
                out.append('\n').append("  res: ").append(entry.responseBodyPreview);
            }
            out.append('\n');
        }

        // Trimming removes the newline left after the last entry.
        return out.toString().trim();
    }

    private void purgeExpired() {
        if (entries.isEmpty()) {
            return;
        }

        // Entries are appended in time order, so expired ones sit at the head.
        long cutoff = System.currentTimeMillis() - (long) retentionDays * 24L * 60L * 60L * 1000L;
        while (!entries.isEmpty() && entries.get(0).timestampMs < cutoff) {
            entries.remove(0);
        }
    }

    private String preview(String value) {
        // Runs of whitespace, including newlines, become single spaces, so each preview stays on
        // one summary line.
        String normalized = safe(value).replaceAll("\\s+", " ").trim();
        if (normalized.length() <= MAX_PREVIEW_LENGTH) {
            return normalized;
        }

        // Keeps 237 characters plus "...", so a cut preview is exactly 240 characters long.
        return normalized.substring(0, MAX_PREVIEW_LENGTH - 3) + "...";
    }

    private String safe(String value) {
        // A null body becomes empty, and summary then omits its req or res line.
        return value == null ? "" : value;
    }

    private record Entry(
        long timestampMs,
        String method,
        String uri,
        int statusCode,
        long durationMs,
        String requestBodyPreview,
        String responseBodyPreview
    ) {
    }
}
