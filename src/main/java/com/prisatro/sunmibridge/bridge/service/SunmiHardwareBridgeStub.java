/*
 * Implements the bridge without touching any hardware: each call returns a canned result built
 * from its request. Only print does real checking, rejecting a missing or blank payload with
 * PRINTER_EMPTY_CONTENT. testPrint sends a fixed two-line request through print, so it passes the
 * same checks.
 */
package com.prisatro.sunmibridge.bridge.service;

import android.os.Build;

import com.prisatro.sunmibridge.bridge.model.CashDrawerOpenRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayIdleRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.Message;
import com.prisatro.sunmibridge.bridge.model.PrintContent;
import com.prisatro.sunmibridge.bridge.model.PrintRequest;
import com.prisatro.sunmibridge.bridge.model.PrintResultValue;
import com.prisatro.sunmibridge.bridge.model.RuntimeConfigUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.StatusValue;

import java.util.Arrays;

/**
 * Minimal skeleton. It does not call Sunmi SDKs.
 */
public class SunmiHardwareBridgeStub implements SunmiHardwareBridge {

    @Override
    public StatusValue getStatus() {
        // Reports status "degraded" with the device model and device name read from Build, and
        // three false flags, since no hardware is queried.
        return new StatusValue(
                "degraded",
                safe(Build.MODEL),
                safe(Build.DEVICE),
                false,
                false,
                false
        );
    }

    @Override
    public PrintResultValue print(PrintRequest request) {
        // A null request, content or job id fails before the content is inspected. The job id is
        // echoed when a request exists, so a missing job id gives null in the result.
        if (request == null || request.getContent() == null || request.getJobId() == null) {
            return new PrintResultValue(false, request == null ? null : request.getJobId(), new Message("PRINTER_EMPTY_CONTENT", "Printer payload has no content", null));
        }
        PrintContent content = request.getContent();
        // The payload counts as present when any one of these holds: html, escpos or base64 image
        // has non-whitespace text, lines is non-empty, or an order has items. For example, html "
        // " with everything else null fails.
        boolean hasContent =
                (content.getHtml() != null && !content.getHtml().trim().isEmpty()) ||
                        (content.getEscpos() != null && !content.getEscpos().trim().isEmpty()) ||
                        (content.getImageBase64() != null && !content.getImageBase64().trim().isEmpty()) ||
                        (content.getLines() != null && !content.getLines().isEmpty()) ||
                        (content.getOrder() != null && !content.getOrder().getItems().isEmpty());
        if (!hasContent) {
            return new PrintResultValue(false, request.getJobId(), new Message("PRINTER_EMPTY_CONTENT", "Printer payload has no content", null));
        }
        return new PrintResultValue(true, request.getJobId(), new Message("OK", "Printed", null));
    }

    @Override
    public PrintResultValue testPrint() {
        // The job id is "test-" plus the current epoch milliseconds, so repeated calls get
        // distinct ids unless two fall in the same millisecond.
        return print(new PrintRequest(
                "test-" + System.currentTimeMillis(),
                "receipt",
                new PrintContent(Arrays.asList("SUNMI bridge test", "OK"), null, null, null),
                true
        ));
    }

    @Override
    public Message updateDisplay(DisplayUpdateRequest request) {
        return new Message("OK", "Display updated", request == null ? null : request.getState());
    }

    @Override
    public Message idleDisplay(DisplayIdleRequest request) {
        return new Message("OK", "Display idle", request == null ? null : request.getSessionId());
    }

    @Override
    public Message openCashDrawer(CashDrawerOpenRequest request) {
        return new Message("OK", "Cashdrawer open command sent", request == null ? null : request.getJobId());
    }

    @Override
    public Message updateRuntimeConfig(RuntimeConfigUpdateRequest request) {
        // The request is ignored and the message carries no payload.
        return new Message("OK", "Runtime config updated", null);
    }

    /**
     * Turns a null Build field into an empty string and trims the others, so status strings are
     * never null.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
