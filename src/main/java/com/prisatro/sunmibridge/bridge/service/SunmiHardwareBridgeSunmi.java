/*
 * Drives SUNMI POS peripherals behind the SunmiHardwareBridge interface: the built-in printer, the
 * customer LCD/VFD, a secondary presentation display and the cash drawer. start binds the printer
 * service asynchronously, and the callback stores it in the volatile printerService field; the
 * methods that use it copy it to a local once and report not-available while it is null. Printing
 * validates the request and probes printer state. It then tries image, ESC/POS, lines, order and
 * HTML payloads in that order, optionally inside a printer buffer. Display calls fan out to the
 * secondary display and the VFD according to request flags or stored runtime config. The VFD path
 * falls back from one LCD call to another and then to a reflective PrinterX call, and asynchronous
 * SDK callbacks become blocking results through a latch and an atomic failure holder.
 */
package com.prisatro.sunmibridge.bridge.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.prisatro.sunmibridge.bridge.model.CashDrawerOpenRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayIdleRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayItem;
import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.Message;
import com.prisatro.sunmibridge.bridge.model.PrintContent;
import com.prisatro.sunmibridge.bridge.model.PrintOrder;
import com.prisatro.sunmibridge.bridge.model.PrintOrderItem;
import com.prisatro.sunmibridge.bridge.model.PrintRequest;
import com.prisatro.sunmibridge.bridge.model.PrintResultValue;
import com.prisatro.sunmibridge.bridge.model.RuntimeConfigUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.StatusValue;
import com.prisatro.sunmibridge.config.RuntimeConfigStore;
import com.prisatro.sunmibridge.ui.SecondaryDisplayController;
import com.sunmi.peripheral.printer.InnerLcdCallback;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SUNMI-backed bridge with printer, LCD display, secondary display and cash drawer support.
 */
public class SunmiHardwareBridgeSunmi implements SunmiHardwareBridge {

    private static final String TAG = "SunmiHardwareBridge";
    /**
     * Upper bound for awaiting an LCD callback; when it expires, awaitLcdCallback reports a
     * DISPLAY_FAILED timeout message.
     */
    private static final long LCD_TIMEOUT_MS = 1500;
    /**
     * Wait used by the one-argument callPrinter, which only openCashDrawer calls; the buffer
     * commit uses an unlimited wait instead.
     */
    private static final long PRINTER_TIMEOUT_MS = 3500;
    /**
     * How long getPrinterXDefaultPrinter waits for the PrinterX listener to deliver a printer
     * before returning whatever it has, possibly null.
     */
    private static final long PRINTERX_TIMEOUT_MS = 1800;
    private static final int LCD_CLEAR = 4;
    /**
     * Line feeds issued with lineWrap just before cutPaper, so the last printed line is followed
     * by this much blank paper when the cut is made.
     */
    private static final int CUT_BOTTOM_FEED_LINES = 6;
    /**
     * Pixel widths an image is scaled to, picked by resolveImagePrintTargetWidthPx from the paper
     * width: under 72 mm, 72 to 107 mm, and 108 mm or more.
     */
    private static final int IMAGE_PRINT_TARGET_WIDTH_58_PX = 384;
    private static final int IMAGE_PRINT_TARGET_WIDTH_80_PX = 576;
    private static final int IMAGE_PRINT_TARGET_WIDTH_112_PX = 832;
    /**
     * Height of each horizontal slice sent to printBitmap; a 1000-pixel-tall image goes out as
     * five 192-pixel strips and one 40-pixel strip.
     */
    private static final int IMAGE_PRINT_STRIP_HEIGHT_PX = 192;
    /**
     * A sampled pixel counts as background during crop detection when its red, green and blue
     * channels are all at least this value.
     */
    private static final int IMAGE_WHITE_THRESHOLD = 252;

    /**
     * Values returned by updatePrinterState. getStatus treats only NORMAL and PREPARING as usable,
     * while print rejects the seven error states listed there and lets any other positive value
     * through.
     */
    private static final int PRINTER_STATUS_NORMAL = 1;
    private static final int PRINTER_STATUS_PREPARING = 2;
    private static final int PRINTER_STATUS_COMMUNICATION_ERROR = 3;
    private static final int PRINTER_STATUS_OUT_OF_PAPER = 4;
    private static final int PRINTER_STATUS_OVERHEATED = 5;
    private static final int PRINTER_STATUS_COVER_OPEN = 6;
    private static final int PRINTER_STATUS_CUTTER_ERROR = 7;
    private static final int PRINTER_STATUS_NO_PRINTER = 505;
    private static final int PRINTER_STATUS_FIRMWARE_UPDATE_FAILED = 507;

    private final Context appContext;
    private final SunmiHardwareBridgeStub fallback;
    private final SecondaryDisplayController secondaryDisplayController;
    /**
     * Holds the stored paper width and display pipeline switches; print reads its default width
     * from it and saves an explicit one back, and updateDisplay and updateRuntimeConfig hand it
     * the whole request.
     */
    private final RuntimeConfigStore runtimeConfigStore;
    /**
     * Written by printerCallback and cleared by stop; volatile so that the thread delivering the
     * connection callback and the request threads see the same value.
     */
    private volatile SunmiPrinterService printerService;
    /**
     * Filled lazily by getPrinterXDefaultPrinter through reflection; a found printer is reused by
     * later VFD fallbacks, while a null result leaves the field null so the next call repeats the
     * lookup.
     */
    private volatile Object printerXSdk;
    private volatile Object printerXDefaultPrinter;
    /**
     * Makes repeated start or stop calls no-ops; it is reset when binding fails so that a later
     * start can try again.
     */
    private volatile boolean bindRequested;

    /**
     * When true, print wraps the payload between enterPrinterBuffer and finishPrinterBuffer,
     * passing the commit flag according to whether the payload succeeded.
     */
    private final boolean usePrinterBuffer;

    /**
     * Receives the asynchronous bind outcome; until onConnected stores the service, every printer,
     * drawer and LCD call reports not-available.
     */
    private final InnerPrinterCallback printerCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            printerService = service;
        }

        @Override
        protected void onDisconnected() {
            printerService = null;
        }
    };

    /**
     * Holds the application context rather than the passed one, and builds the config store from
     * that same context.
     */
    public SunmiHardwareBridgeSunmi(
            Context context,
            SecondaryDisplayController secondaryDisplayController,
            boolean usePrinterBuffer
    ) {
        this.appContext = context.getApplicationContext();
        this.fallback = new SunmiHardwareBridgeStub();
        this.secondaryDisplayController = secondaryDisplayController;
        this.runtimeConfigStore = new RuntimeConfigStore(appContext);
        this.usePrinterBuffer = usePrinterBuffer;
    }

    /**
     * Only requests the bind, which completes asynchronously, so printerService stays null until
     * printerCallback.onConnected runs; synchronized with stop so that flag changes and bind calls
     * cannot interleave.
     */
    @Override
    public synchronized void start() {
        if (bindRequested) {
            return;
        }
        bindRequested = true;
        try {
            InnerPrinterManager.getInstance().bindService(appContext, printerCallback);
        } catch (InnerPrinterException e) {
            // Clearing the flag lets a later start attempt the bind again.
            bindRequested = false;
            printerService = null;
        }
    }

    /**
     * Clearing printerService before unbinding makes calls that begin after this point report
     * not-available, while calls that already copied the service keep using their copy.
     */
    @Override
    public synchronized void stop() {
        if (!bindRequested) {
            return;
        }
        bindRequested = false;
        printerService = null;
        try {
            InnerPrinterManager.getInstance().unBindService(appContext, printerCallback);
        } catch (InnerPrinterException ignored) {
            // Best effort disconnect.
        }
    }

    /**
     * Reports "ok" when at least one of printer, display or cash drawer is usable, otherwise
     * "degraded". The printer counts only in NORMAL or PREPARING state, and the drawer only when
     * getDrawerStatus answers without throwing.
     */
    @Override
    public StatusValue getStatus() {
        SunmiPrinterService service = printerService;
        Integer printerState = getPrinterState(service);
        boolean printer = printerState != null
                && (printerState == PRINTER_STATUS_NORMAL || printerState == PRINTER_STATUS_PREPARING);
        boolean cashDrawer = hasCashDrawerCapability(service);
        boolean display = secondaryDisplayController != null && secondaryDisplayController.isAvailable();

        String status = printer || display || cashDrawer ? "ok" : "degraded";

        return new StatusValue(
                status,
                safe(Build.MODEL),
                safe(Build.DEVICE),
                printer,
                display,
                cashDrawer
        );
    }

    @Override
    public PrintResultValue print(PrintRequest request) {
        // The request is logged before validation, so rejected calls still leave a trace with
        // their payload kind.
        String jobId = request == null ? null : request.getJobId();
        Log.d(TAG, "print request: jobId=" + safe(jobId)
                + ", type=" + (request == null ? "" : safe(request.getType()))
                + ", cut=" + (request != null && request.isCut())
                + ", payload=" + summarizePrintPayload(request == null ? null : request.getContent()));
        // A request needs a job id that is not blank after trimming and at least one non-blank
        // payload kind, checked exactly as printPayload will try them.
        if (request == null || TextUtils.isEmpty(safe(request.getJobId())) || request.getContent() == null
                || !hasPrintablePayload(request.getContent())) {
            Log.w(TAG, "print rejected: empty/invalid payload, jobId=" + safe(jobId));
            return new PrintResultValue(
                    false,
                    jobId,
                    new Message("PRINTER_EMPTY_CONTENT", "Printer payload has no content", null)
            );
        }

        SunmiPrinterService service = printerService;
        if (service == null) {
            Log.w(TAG, "print rejected: printer service not connected, jobId=" + safe(jobId));
            return new PrintResultValue(
                    false,
                    jobId,
                    new Message("PRINTER_NOT_AVAILABLE", "Printer not available", "SUNMI printer service is not connected")
            );
        }

        Integer printerState = getPrinterState(service);
        Log.d(TAG, "print state probe: jobId=" + safe(jobId) + ", state=" + printerState);
        // A null state means the probe threw; zero or negative values are treated the same as a
        // failed probe.
        if (printerState == null || printerState <= 0) {
            Log.w(TAG, "print rejected: state probe failed, jobId=" + safe(jobId));
            return new PrintResultValue(
                    false,
                    jobId,
                    new Message("PRINTER_NOT_AVAILABLE", "Printer not available", "Printer state probe failed")
            );
        }
        if (printerState == PRINTER_STATUS_COMMUNICATION_ERROR
                || printerState == PRINTER_STATUS_OUT_OF_PAPER
                || printerState == PRINTER_STATUS_OVERHEATED
                || printerState == PRINTER_STATUS_COVER_OPEN
                || printerState == PRINTER_STATUS_CUTTER_ERROR
                || printerState == PRINTER_STATUS_NO_PRINTER
                || printerState == PRINTER_STATUS_FIRMWARE_UPDATE_FAILED) {
            Log.w(TAG, "print rejected: printer cannot print, jobId=" + safe(jobId) + ", state=" + printerState);
            return new PrintResultValue(
                    false,
                    jobId,
                    new Message("PRINTER_FAILED", "Printer cannot print", printerStateMessage(printerState))
            );
        }

        PrintContent content = request.getContent();
        PrinterCallResult callResult;
        try {
            // An init failure returns before the buffer is entered, so there is nothing to exit.
            service.printerInit(null);
        } catch (RemoteException e) {
            Log.w(TAG, "print failed: printer init failed, jobId=" + safe(jobId) + ", error=" + e.getMessage());
            return new PrintResultValue(
                    false,
                    jobId,
                    new Message("PRINTER_FAILED", "Printer initialization failed", e.getMessage())
            );
        }

        boolean bufferStarted = false;
        if (usePrinterBuffer) {
            try {
                service.enterPrinterBuffer(true);
                bufferStarted = true;
            } catch (RemoteException e) {
                Log.w(TAG, "print failed: buffer start failed, jobId=" + safe(jobId) + ", error=" + e.getMessage());
                return new PrintResultValue(
                        false,
                        jobId,
                        new Message("PRINTER_FAILED", "Printer buffer start failed", e.getMessage())
                );
            }
        }

        // An explicit paper width in the request wins and is saved as the default for later
        // requests; otherwise the stored width is used, so 80 mm maps to 576 px and 58 mm to 384
        // px.
        int paperWidthMm = request.hasPaperWidthMm()
                ? request.getPaperWidthMm()
                : runtimeConfigStore.getPaperWidthMm();
        if (request.hasPaperWidthMm()) {
            runtimeConfigStore.setPaperWidthMm(paperWidthMm);
        }
        int targetPrintWidthPx = resolveImagePrintTargetWidthPx(paperWidthMm);
        callResult = printPayload(service, content, targetPrintWidthPx);

        // On payload failure the buffer is exited with commit=false before returning, so the
        // printer does not stay in buffer mode.
        if (!callResult.success) {
            Log.w(TAG, "print failed: payload failed, jobId=" + safe(jobId) + ", error=" + callResult.errorBody);
            if (bufferStarted) {
                finishPrinterBuffer(service, false);
            }
            return new PrintResultValue(
                    false,
                    jobId,
                    new Message("PRINTER_FAILED", "Printer payload failed", callResult.errorBody)
            );
        }

        if (bufferStarted) {
            PrinterCallResult finishResult = finishPrinterBuffer(service, true);
            if (!finishResult.success) {
                Log.w(TAG, "print failed: buffer commit failed, jobId=" + safe(jobId) + ", error=" + finishResult.errorBody);
                return new PrintResultValue(
                        false,
                        jobId,
                        new Message("PRINTER_FAILED", "Printer buffer commit failed", finishResult.errorBody)
                );
            }
        }

        // The feed and cut run after the buffer has been committed, so they are never part of the
        // buffered job, and a cut error is reported as failure even though the content was already
        // sent.
        if (request.isCut()) {
            try {
                service.lineWrap(CUT_BOTTOM_FEED_LINES, null);
                service.cutPaper(null);
            } catch (RemoteException e) {
                Log.w(TAG, "print failed: cut failed, jobId=" + safe(jobId) + ", error=" + e.getMessage());
                return new PrintResultValue(
                        false,
                        jobId,
                        new Message("PRINTER_FAILED", "Cut paper failed", e.getMessage())
                );
            }
        }

        Log.d(TAG, "print success: jobId=" + safe(jobId) + ", payloadDebug=" + safe(callResult.debugBody));
        return new PrintResultValue(
                true,
                jobId,
                new Message("OK", "Printed", safe(callResult.debugBody))
        );
    }

    /**
     * Builds a two-line request with a time-based job id and a cut, then goes through the same
     * checks as any print, so it also surfaces printer-state problems.
     */
    @Override
    public PrintResultValue testPrint() {
        PrintRequest testRequest = new PrintRequest(
                "test-" + System.currentTimeMillis(),
                "receipt",
                new PrintContent(Arrays.asList("SUNMI HW Bridge", "Printer test OK"), null, null, null),
                true
        );
        return print(testRequest);
    }

    /**
     * Per-request flags override the stored secondary display and VFD switches, and the store
     * receives the whole request first through updateFromDisplay. Each enabled pipeline is tried
     * on its own, and resolveDisplayResult merges the two outcomes.
     */
    @Override
    public Message updateDisplay(DisplayUpdateRequest request) {
        if (request == null) {
            return new Message("DISPLAY_FAILED", "Display update failed", "Display payload is null");
        }

        runtimeConfigStore.updateFromDisplay(request);
        Log.d(TAG, "updateDisplay payload: state=" + safe(request.getState())
                + ", session=" + safe(request.getSessionId())
                + ", items=" + request.getItems().size()
                + ", total=" + request.getTotal()
                + ", paid=" + request.getPaid()
                + ", change=" + request.getChange()
                + ", currency=" + safe(request.getCurrency())
                + ", customerImageUrl=" + !safe(request.getCustomerImageUrl()).isEmpty()
                + ", customerImageBase64Len=" + safe(request.getCustomerImageBase64()).length());

        boolean secondaryEnabled = request.hasSecondaryDisplayEnabled()
                ? request.isSecondaryDisplayEnabled()
                : runtimeConfigStore.isSecondaryDisplayEnabled();
        boolean vfdEnabled = request.hasVfdEnabled()
                ? request.isVfdEnabled()
                : runtimeConfigStore.isVfdEnabled();
        Message secondaryResult = null;
        Message vfdResult = null;
        if (secondaryEnabled) {
            secondaryResult = updateSecondaryDisplay(request);
        }
        if (vfdEnabled) {
            vfdResult = updateVfdDisplay(request);
        }

        return resolveDisplayResult(
                "Display updated",
                normalizeState(request.getState()),
                secondaryEnabled,
                vfdEnabled,
                secondaryResult,
                vfdResult
        );
    }

    /**
     * Unlike updateDisplay, the pipeline switches come only from the stored config; a null request
     * idles with an empty session id.
     */
    @Override
    public Message idleDisplay(DisplayIdleRequest request) {
        String sessionId = request == null ? "" : safe(request.getSessionId());
        boolean secondaryEnabled = runtimeConfigStore.isSecondaryDisplayEnabled();
        boolean vfdEnabled = runtimeConfigStore.isVfdEnabled();
        Message secondaryResult = null;
        Message vfdResult = null;
        if (secondaryEnabled) {
            secondaryResult = idleSecondaryDisplay(sessionId);
        }
        if (vfdEnabled) {
            vfdResult = idleVfdDisplay();
        }

        return resolveDisplayResult(
                "Display idle",
                sessionId,
                secondaryEnabled,
                vfdEnabled,
                secondaryResult,
                vfdResult
        );
    }

    /**
     * Requires the service and a working getDrawerStatus probe before sending openDrawer, whose
     * callback is awaited for up to PRINTER_TIMEOUT_MS. On success the job id is echoed as the
     * body, and it is empty when the request is null.
     */
    @Override
    public Message openCashDrawer(CashDrawerOpenRequest request) {
        SunmiPrinterService service = printerService;
        if (service == null) {
            return new Message(
                    "CASHDRAWER_NOT_AVAILABLE",
                    "Cashdrawer not available",
                    "SUNMI printer service is not connected"
            );
        }
        if (!hasCashDrawerCapability(service)) {
            return new Message(
                    "CASHDRAWER_NOT_AVAILABLE",
                    "Cashdrawer not available",
                    "Cashdrawer status API unavailable"
            );
        }

        String jobId = request == null ? "" : safe(request.getJobId());
        PrinterCallResult callResult = callPrinter(service::openDrawer);
        if (!callResult.success) {
            return new Message("CASHDRAWER_FAILED", "Cashdrawer command failed", callResult.errorBody);
        }
        return new Message("OK", "Cashdrawer open command sent", jobId);
    }

    /**
     * Stores the new config and forwards it to the secondary display controller when one exists;
     * the reply body shows the paper width as read back from the store after the update.
     */
    @Override
    public Message updateRuntimeConfig(RuntimeConfigUpdateRequest request) {
        if (request == null) {
            return new Message("CONFIG_FAILED", "Runtime config update failed", "Runtime config payload is null");
        }

        runtimeConfigStore.updateFromRuntimeConfig(request);

        if (secondaryDisplayController != null) {
            secondaryDisplayController.applyRuntimeConfig(request);
        }

        return new Message(
                "OK",
                "Runtime config updated",
                "paper_width_mm=" + runtimeConfigStore.getPaperWidthMm()
        );
    }

    /**
     * Tries the first non-empty payload in the order image, ESC/POS, lines, order, HTML. Only the
     * image step falls through to later kinds when it fails; every other kind returns its own
     * result, so a failing ESC/POS send is not retried as text. The debug string records the image
     * length and is appended to image and HTML results.
     */
    private PrinterCallResult printPayload(SunmiPrinterService service, PrintContent content, int targetPrintWidthPx) {
        StringBuilder debug = new StringBuilder();
        debug.append("dbg{imageLen=").append(safe(content.getImageBase64()).length()).append("}");

        String imageBase64 = safe(content.getImageBase64());
        if (!imageBase64.isEmpty()) {
            PrinterCallResult imageResult = printImageBase64(service, imageBase64, targetPrintWidthPx);
            if (imageResult.success) {
                return PrinterCallResult.success("fallback=image_base64|" + safe(imageResult.debugBody) + "|" + debug);
            }
            Log.w(
                    TAG,
                    "Image print failed, fallback to other payloads: "
                            + imageResult.errorBody
                            + " | "
                            + debug
            );
        }

        String escpos = safe(content.getEscpos());
        if (!escpos.isEmpty()) {
            // Uses the basic Base64 decoder on trimmed input; any string it rejects, including
            // Base64 with embedded line breaks, is sent as its UTF-8 bytes instead.
            byte[] raw = decodeEscpos(escpos);
            try {
                service.sendRAWData(raw, null);
                return PrinterCallResult.success();
            } catch (RemoteException e) {
                return PrinterCallResult.failure(e.getMessage());
            }
        }

        List<String> lines = content.getLines();
        if (lines != null && !lines.isEmpty()) {
            try {
                for (String line : lines) {
                    // Each line gets its own printText call with a trailing newline, and a null
                    // line prints as an empty line.
                    service.printText(safe(line) + "\n", null);
                }
                return PrinterCallResult.success();
            } catch (RemoteException e) {
                return PrinterCallResult.failure(e.getMessage());
            }
        }

        PrintOrder order = content.getOrder();
        if (hasOrderPayload(order)) {
            List<String> renderedLines = renderOrderLines(order);
            try {
                for (String line : renderedLines) {
                    service.printText(line + "\n", null);
                }
                return PrinterCallResult.success();
            } catch (RemoteException e) {
                return PrinterCallResult.failure(e.getMessage());
            }
        }

        String html = safe(content.getHtml());
        if (!html.isEmpty()) {
            // HTML is flattened to plain text with Android's legacy parser, so only the text and
            // its line breaks reach the printer and styling is lost.
            String rendered = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
            try {
                service.printText(rendered + "\n", null);
                return PrinterCallResult.success("fallback=html_text|" + debug);
            } catch (RemoteException e) {
                return PrinterCallResult.failure(e.getMessage());
            }
        }

        // Reached when the image step failed and no other payload kind is present.
        return PrinterCallResult.failure("No printable payload | " + debug);
    }

    /**
     * The commit flag is passed straight to exitPrinterBufferWithCallback, and the outcome comes
     * from the SDK callback rather than from the call returning.
     */
    private PrinterCallResult finishPrinterBuffer(SunmiPrinterService service, boolean commit) {
        // A zero timeout waits for the buffer callback without limit.
        return callPrinter(callback -> service.exitPrinterBufferWithCallback(commit, callback), 0L);
    }

    /**
     * Mirrors the payload kinds, trimming and order of printPayload, so print rejects a request up
     * front exactly when printPayload would have nothing to try.
     */
    private boolean hasPrintablePayload(PrintContent content) {
        if (content == null) {
            return false;
        }
        if (!safe(content.getImageBase64()).isEmpty()) {
            return true;
        }
        if (!safe(content.getEscpos()).isEmpty()) {
            return true;
        }
        List<String> lines = content.getLines();
        if (lines != null && !lines.isEmpty()) {
            return true;
        }
        if (hasOrderPayload(content.getOrder())) {
            return true;
        }
        return !safe(content.getHtml()).isEmpty();
    }

    /**
     * An order with no items counts as no payload, even if it carries a total.
     */
    private boolean hasOrderPayload(PrintOrder order) {
        if (order == null) {
            return false;
        }
        return !order.getItems().isEmpty();
    }

    /**
     * Produces a fixed-layout text receipt: a header, an optional order id, dash rules around one
     * name line and one amount line per item, then TOTAL and, only when positive, PAID and CHANGE.
     * For qty 2 at price 1.5 the item line is "  2 x 1.50 = 3.00".
     */
    private List<String> renderOrderLines(PrintOrder order) {
        List<String> lines = new ArrayList<>();
        lines.add("SUNMI POS RECEIPT");
        String orderId = safe(order.getOrderId());
        if (!orderId.isEmpty()) {
            lines.add("Order: " + orderId);
        }
        lines.add("--------------------------------");
        for (PrintOrderItem item : order.getItems()) {
            String name = safe(item.getName());
            if (name.isEmpty()) {
                // A blank name prints as a placeholder, so every item still gets a visible line.
                name = "Item";
            }
            lines.add(name);
            lines.add("  " + formatQty(item.getQty()) + " x " + formatAmount(item.getPrice(), "") + " = "
                    + formatAmount(item.getQty() * item.getPrice(), ""));
        }
        lines.add("--------------------------------");
        String currency = safe(order.getCurrency());
        lines.add("TOTAL  " + formatAmount(order.getTotal(), currency));
        if (order.getPaid() > 0) {
            lines.add("PAID   " + formatAmount(order.getPaid(), currency));
        }
        if (order.getChange() > 0) {
            lines.add("CHANGE " + formatAmount(order.getChange(), currency));
        }
        return lines;
    }

    /**
     * Quantities within one millionth of a whole number print without decimals, so 3.0000001
     * becomes "3"; others use two decimals, so 0.5 becomes "0.50".
     */
    private String formatQty(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.000001d) {
            return String.valueOf((long) Math.rint(value));
        }
        return formatAmount(value, "");
    }

    /**
     * Locale.US symbols keep the decimal separator a dot whatever the device locale: 12.5 with
     * currency "EUR" gives "12.50 EUR", and a blank currency gives "12.50".
     */
    private String formatAmount(double value, String currency) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat formatter = new DecimalFormat("0.00", symbols);
        String symbol = safe(currency);
        if (symbol.isEmpty()) {
            return formatter.format(value);
        }
        return formatter.format(value) + " " + symbol;
    }

    private byte[] decodeEscpos(String escpos) {
        String payload = safe(escpos);
        try {
            return Base64.getDecoder().decode(payload);
        } catch (IllegalArgumentException ignored) {
            // Fallback: treat as plain text.
            return payload.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Decodes the image, trims near-white margins, scales the content to the paper's pixel width
     * keeping its aspect ratio, and sends it in strips. Decode errors and RemoteException come
     * back as failures rather than exceptions, which lets printPayload fall through to other
     * payload kinds.
     */
    private PrinterCallResult printImageBase64(
            SunmiPrinterService service,
            String imageBase64,
            int targetPrintWidthPx
    ) {
        byte[] imageBytes;
        try {
            imageBytes = Base64.getDecoder().decode(imageBase64);
        } catch (IllegalArgumentException e) {
            return PrinterCallResult.failure("Invalid image_base64");
        }
        if (imageBytes.length == 0) {
            return PrinterCallResult.failure("image_base64 is empty");
        }

        Bitmap source = null;
        Bitmap cropped = null;
        Bitmap printable = null;
        try {
            source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (source == null) {
                return PrinterCallResult.failure("Unable to decode image_base64");
            }

            // Dimensions are clamped to at least 1 so that later divisions and bitmap sizes never
            // use zero.
            int sourceWidth = Math.max(1, source.getWidth());
            int sourceHeight = Math.max(1, source.getHeight());
            Rect contentBounds = detectImageContentBounds(source);
            int contentWidth = Math.max(1, contentBounds.width());
            int contentHeight = Math.max(1, contentBounds.height());

            // Reuses the source bitmap when no margin was found, which avoids a full-size copy;
            // the finally block depends on these identity checks to recycle each distinct bitmap
            // exactly once.
            cropped = (contentBounds.left == 0
                    && contentBounds.top == 0
                    && contentWidth == sourceWidth
                    && contentHeight == sourceHeight)
                    ? source
                    : Bitmap.createBitmap(source, contentBounds.left, contentBounds.top, contentWidth, contentHeight);

            // For example, content 1000x500 px on 80 mm paper gives a ratio of 0.576 and a 576x288
            // scaled bitmap; narrower content is scaled up the same way.
            if (contentWidth != targetPrintWidthPx) {
                float ratio = (float) targetPrintWidthPx / contentWidth;
                int targetHeight = Math.max(1, Math.round(contentHeight * ratio));
                printable = Bitmap.createScaledBitmap(cropped, targetPrintWidthPx, targetHeight, true);
            } else {
                printable = cropped;
            }

            // Print in horizontal strips to keep each bitmap transfer small.
            int printedStrips = 0;
            for (int yOffset = 0; yOffset < printable.getHeight(); yOffset += IMAGE_PRINT_STRIP_HEIGHT_PX) {
                int stripHeight = Math.min(IMAGE_PRINT_STRIP_HEIGHT_PX, printable.getHeight() - yOffset);
                Bitmap stripBitmap = Bitmap.createBitmap(printable, 0, yOffset, printable.getWidth(), stripHeight);
                try {
                    service.printBitmap(stripBitmap, null);
                } finally {
                    if (stripBitmap != null && !stripBitmap.isRecycled()) {
                        stripBitmap.recycle();
                    }
                }
                printedStrips++;
            }

            return PrinterCallResult.success(
                    "image{srcWidth=" + sourceWidth
                            + ",srcHeight=" + sourceHeight
                            + ",cropLeft=" + contentBounds.left
                            + ",cropTop=" + contentBounds.top
                            + ",cropWidth=" + contentWidth
                            + ",cropHeight=" + contentHeight
                            + ",printWidth=" + printable.getWidth()
                            + ",printHeight=" + printable.getHeight()
                            + ",strips=" + printedStrips + "}"
            );
        } catch (RemoteException e) {
            return PrinterCallResult.failure("Image print failed: " + e.getMessage());
        } finally {
            // Skips any bitmap that is the same object as source, and skips cropped when it is
            // also printable, so no bitmap is recycled twice.
            if (printable != null && printable != source && !printable.isRecycled()) {
                printable.recycle();
            }
            if (cropped != null && cropped != source && cropped != printable && !cropped.isRecycled()) {
                cropped.recycle();
            }
            if (source != null && !source.isRecycled()) {
                source.recycle();
            }
        }
    }

    /**
     * Draws the image onto white at no more than 320 px wide, so transparent areas count as white,
     * then scans every column and every stepY-th row for non-white pixels. The hit box is mapped
     * back to source coordinates, padded and clamped. An all-white image, an empty box or any
     * exception yields the full source rect.
     */
    private Rect detectImageContentBounds(Bitmap source) {
        int sourceWidth = Math.max(1, source.getWidth());
        int sourceHeight = Math.max(1, source.getHeight());

        Bitmap composed = null;
        try {
            int previewWidth = Math.max(1, Math.min(320, sourceWidth));
            // For example, a 1000x3000 source gives a 320x960 preview with stepX 1 and stepY 2.
            int previewHeight = Math.max(1, Math.round((float) sourceHeight / sourceWidth * previewWidth));
            composed = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(composed);
            canvas.drawColor(Color.WHITE);
            Rect srcRect = new Rect(0, 0, sourceWidth, sourceHeight);
            Rect destRect = new Rect(0, 0, previewWidth, previewHeight);
            canvas.drawBitmap(source, srcRect, destRect, null);

            // The box starts inverted, with left/top at the far edges and right/bottom at -1, so
            // the first non-white pixel sets all four bounds.
            int left = previewWidth;
            int top = previewHeight;
            int right = -1;
            int bottom = -1;

            int stepX = Math.max(1, previewWidth / 240);
            int stepY = Math.max(1, previewHeight / 360);
            for (int y = 0; y < previewHeight; y += stepY) {
                for (int x = 0; x < previewWidth; x += stepX) {
                    int pixel = composed.getPixel(x, y);
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);
                    if (red >= IMAGE_WHITE_THRESHOLD && green >= IMAGE_WHITE_THRESHOLD && blue >= IMAGE_WHITE_THRESHOLD) {
                        continue;
                    }
                    if (x < left) {
                        left = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                }
            }

            // A box that is still inverted means no sample was non-white.
            if (right < left || bottom < top) {
                return new Rect(0, 0, sourceWidth, sourceHeight);
            }

            // Start edges use floor and end edges use the ceiling of the next preview pixel, so
            // the mapped box never cuts into sampled content; for 1000 px over 320, preview column
            // 10 maps to 31 and a right bound of 10 maps to 35.
            int sourceLeft = Math.max(0, (int) Math.floor((double) sourceWidth * left / previewWidth));
            int sourceTop = Math.max(0, (int) Math.floor((double) sourceHeight * top / previewHeight));
            int sourceRight = Math.min(sourceWidth, (int) Math.ceil((double) sourceWidth * (right + 1) / previewWidth));
            int sourceBottom = Math.min(sourceHeight, (int) Math.ceil((double) sourceHeight * (bottom + 1) / previewHeight));

            // Padding is 0.25% of each dimension, at least 1 px across and 2 px down; for
            // 1000x3000 that gives 3 px and 8 px.
            int padX = Math.max(1, (int) Math.round(sourceWidth * 0.0025d));
            int padY = Math.max(2, (int) Math.round(sourceHeight * 0.0025d));
            sourceLeft = Math.max(0, sourceLeft - padX);
            sourceTop = Math.max(0, sourceTop - padY);
            sourceRight = Math.min(sourceWidth, sourceRight + padX);
            sourceBottom = Math.min(sourceHeight, sourceBottom + padY);

            if (sourceRight <= sourceLeft || sourceBottom <= sourceTop) {
                return new Rect(0, 0, sourceWidth, sourceHeight);
            }
            return new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom);
        } catch (Exception ignored) {
            return new Rect(0, 0, sourceWidth, sourceHeight);
        } finally {
            if (composed != null && !composed.isRecycled()) {
                composed.recycle();
            }
        }
    }

    /**
     * Sends one string and blocks on its callback. A RemoteException is reported at once, while a
     * failed or missing callback is turned into a message by awaitLcdCallback.
     */
    private Message callLcdString(String value, String title, String body) {
        SunmiPrinterService service = printerService;
        if (service == null) {
            return new Message(
                    "DISPLAY_NOT_AVAILABLE",
                    "Display not available",
                    "SUNMI printer/display service is not connected"
            );
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> failureBody = new AtomicReference<>(null);

        try {
            service.sendLCDString(value, new InnerLcdCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    if (!isSuccess) {
                        failureBody.compareAndSet(null, "SUNMI LCD callback returned unsuccessful result");
                    }
                    latch.countDown();
                }
            });
        } catch (RemoteException e) {
            return new Message("DISPLAY_FAILED", "Display write failed", e.getMessage());
        }

        return awaitLcdCallback(title, body, latch, failureBody);
    }

    /**
     * Same pattern as callLcdString but with a label and a value; writeVfdValue uses it only after
     * the single-string call reports an unsupported method.
     */
    private Message callLcdDoubleString(String line1, String line2, String title, String body) {
        SunmiPrinterService service = printerService;
        if (service == null) {
            return new Message(
                    "DISPLAY_NOT_AVAILABLE",
                    "Display not available",
                    "SUNMI printer/display service is not connected"
            );
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> failureBody = new AtomicReference<>(null);

        try {
            service.sendLCDDoubleString(line1, line2, new InnerLcdCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    if (!isSuccess) {
                        failureBody.compareAndSet(null, "SUNMI LCD callback returned unsuccessful result");
                    }
                    latch.countDown();
                }
            });
        } catch (RemoteException e) {
            return new Message("DISPLAY_FAILED", "Display write failed", e.getMessage());
        }

        return awaitLcdCallback(title, body, latch, failureBody);
    }

    /**
     * A timeout, a failed callback and an interrupt all give DISPLAY_FAILED under the caller's
     * title, and the callback's failure text takes precedence over the success body.
     */
    private Message awaitLcdCallback(
            String title,
            String body,
            CountDownLatch latch,
            AtomicReference<String> failureBody
    ) {
        try {
            boolean completed = latch.await(LCD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!completed) {
                return new Message("DISPLAY_FAILED", title, "Timeout waiting LCD callback");
            }

            String failure = failureBody.get();
            if (!TextUtils.isEmpty(failure)) {
                return new Message("DISPLAY_FAILED", title, failure);
            }

            return new Message("OK", title, body);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new Message("DISPLAY_FAILED", title, "Interrupted waiting LCD callback");
        }
    }

    /**
     * Maps the controller's boolean to a message: true means the presentation was shown, and false
     * is reported as no secondary display detected.
     */
    private Message updateSecondaryDisplay(DisplayUpdateRequest request) {
        if (secondaryDisplayController == null) {
            return new Message(
                    "DISPLAY_NOT_AVAILABLE",
                    "Display not available",
                    "Secondary display controller is not configured"
            );
        }

        boolean shown = secondaryDisplayController.update(request);
        if (shown) {
            return new Message("OK", "Display updated", normalizeState(request.getState()));
        }
        return new Message(
                "DISPLAY_NOT_AVAILABLE",
                "Display not available",
                "Secondary presentation display not detected"
        );
    }

    private Message idleSecondaryDisplay(String sessionId) {
        if (secondaryDisplayController == null) {
            return new Message(
                    "DISPLAY_NOT_AVAILABLE",
                    "Display not available",
                    "Secondary display controller is not configured"
            );
        }

        boolean shown = secondaryDisplayController.idle(sessionId);
        if (shown) {
            return new Message("OK", "Display idle", sessionId);
        }
        return new Message(
                "DISPLAY_NOT_AVAILABLE",
                "Display not available",
                "Secondary presentation display not detected"
        );
    }

    private Message updateVfdDisplay(DisplayUpdateRequest request) {
        VfdMessage vfdMessage = resolveVfdMessage(request);
        return writeVfdValue(vfdMessage, "VFD updated");
    }

    /**
     * Idle always shows TOTAL 0.00, matching the idle branch of resolveVfdMessage.
     */
    private Message idleVfdDisplay() {
        VfdMessage vfdMessage = new VfdMessage("TOTAL", formatVfdAmount(0), "idle:0.00");
        return writeVfdValue(vfdMessage, "VFD idle");
    }

    /**
     * Tries sendLCDString, then sendLCDDoubleString, then PrinterX showDigital. It moves on only
     * when the previous result mentions an unsupported method, so any other failure, such as a
     * timeout, is returned unchanged; when PrinterX also fails, its body is wrapped in a
     * VFD-not-available message.
     */
    private Message writeVfdValue(VfdMessage message, String title) {
        Message primary = callLcdString(message.value, title, message.debugBody);
        if (isMessageOk(primary)) {
            return primary;
        }

        if (!isUnsupportedMethodMessage(primary)) {
            return primary;
        }

        Message fallback = callLcdDoubleString(message.label, message.value, title, message.debugBody + "|fallback=double");
        if (isMessageOk(fallback)) {
            return fallback;
        }

        if (!isUnsupportedMethodMessage(fallback)) {
            return fallback;
        }

        Message printerXFallback = callPrinterXShowDigital(
                message.value,
                title,
                message.debugBody + "|fallback=printerx"
        );
        if (isMessageOk(printerXFallback)) {
            return printerXFallback;
        }

        return new Message(
                "DISPLAY_NOT_AVAILABLE",
                "VFD not available",
                "Model does not support SUNMI LCD methods and PrinterX digital fallback failed: "
                        + safe(printerXFallback.getBody())
        );
    }

    /**
     * Chooses what the single number shows by state: idle shows 0.00, done shows change, cart
     * shows the last item's subtotal, and payment or any other state shows the total. Change is at
     * least paid minus total, so total 8.50 with paid 10 shows CHG 1.50 even if the request sent
     * change 0.
     */
    private VfdMessage resolveVfdMessage(DisplayUpdateRequest request) {
        String state = normalizeState(request.getState());
        double total = request.getTotal();
        double paid = request.getPaid();
        double change = Math.max(request.getChange(), Math.max(0d, paid - total));
        double lastLineSubtotal = calculateLastItemSubtotal(request);

        if ("idle".equals(state)) {
            return new VfdMessage("TOTAL", formatVfdAmount(0d), state + ":0.00");
        }

        if ("done".equals(state)) {
            String value = formatVfdAmount(change);
            return new VfdMessage("CHG", value, state + ":" + value);
        }

        if ("cart".equals(state)) {
            String value = formatVfdAmount(lastLineSubtotal);
            return new VfdMessage("LINE", value, state + ":" + value);
        }

        if ("payment".equals(state)) {
            String value = formatVfdAmount(total);
            return new VfdMessage("TOTAL", value, state + ":" + value);
        }

        String value = formatVfdAmount(total);
        return new VfdMessage("TOTAL", value, state + ":" + value);
    }

    /**
     * A non-positive quantity falls back to the unit price, and negative results are clamped to 0;
     * qty 3 at price 2.25 gives 6.75.
     */
    private double calculateLastItemSubtotal(DisplayUpdateRequest request) {
        if (request == null || request.getItems().isEmpty()) {
            return 0d;
        }
        DisplayItem lastItem = request.getItems().get(request.getItems().size() - 1);
        if (lastItem == null) {
            return 0d;
        }
        double qty = lastItem.getQty();
        double price = lastItem.getPrice();
        if (qty <= 0d) {
            return Math.max(0d, price);
        }
        return Math.max(0d, qty * price);
    }

    /**
     * Reports success when no pipeline is enabled or when either enabled pipeline succeeded, so a
     * working VFD hides a missing secondary display; otherwise the VFD failure takes precedence
     * over the secondary display failure.
     */
    private Message resolveDisplayResult(
            String title,
            String body,
            boolean secondaryEnabled,
            boolean vfdEnabled,
            Message secondaryResult,
            Message vfdResult
    ) {
        if (!secondaryEnabled && !vfdEnabled) {
            return new Message("OK", title, body);
        }

        if (isMessageOk(secondaryResult) || isMessageOk(vfdResult)) {
            return new Message("OK", title, body);
        }

        if (vfdEnabled && vfdResult != null) {
            return vfdResult;
        }
        if (secondaryEnabled && secondaryResult != null) {
            return secondaryResult;
        }
        return new Message("DISPLAY_NOT_AVAILABLE", "Display not available", "No display pipeline enabled");
    }

    private boolean isMessageOk(Message message) {
        return message != null && "OK".equals(safe(message.getCode()));
    }

    /**
     * Looks for "not support" in the body or title, ignoring case; this substring already covers
     * the longer phrase checked alongside it.
     */
    private boolean isUnsupportedMethodMessage(Message message) {
        if (message == null) {
            return false;
        }
        String body = safe(message.getBody()).toLowerCase(Locale.ROOT);
        String title = safe(message.getTitle()).toLowerCase(Locale.ROOT);
        return body.contains("does not support this method")
                || body.contains("not support")
                || title.contains("does not support this method")
                || title.contains("not support");
    }

    /**
     * Calls lcdApi().showDigital(value) by reflection, so no PrinterX type is referenced at
     * compile time; any throwable, including a missing class or method, becomes DISPLAY_FAILED.
     */
    private Message callPrinterXShowDigital(String value, String title, String body) {
        try {
            Object printer = getPrinterXDefaultPrinter();
            if (printer == null) {
                return new Message(
                        "DISPLAY_NOT_AVAILABLE",
                        title,
                        "PrinterX default printer unavailable"
                );
            }
            Method lcdApiMethod = printer.getClass().getMethod("lcdApi");
            Object lcdApi = lcdApiMethod.invoke(printer);
            if (lcdApi == null) {
                return new Message(
                        "DISPLAY_NOT_AVAILABLE",
                        title,
                        "PrinterX lcdApi unavailable"
                );
            }
            Method showDigitalMethod = lcdApi.getClass().getMethod("showDigital", String.class);
            showDigitalMethod.invoke(lcdApi, value);
            return new Message("OK", title, body);
        } catch (Throwable throwable) {
            return new Message("DISPLAY_FAILED", title, "PrinterX showDigital failed: " + safeThrowableMessage(throwable));
        }
    }

    /**
     * Synchronized so that concurrent fallbacks share one lookup. It gets the SDK singleton,
     * registers a dynamic-proxy PrinterListen and waits up to PRINTERX_TIMEOUT_MS for the first
     * printer from either onDefPrinter or the first entry of onPrinters.
     */
    private synchronized Object getPrinterXDefaultPrinter() throws Exception {
        if (printerXDefaultPrinter != null) {
            return printerXDefaultPrinter;
        }
        if (printerXSdk == null) {
            Class<?> printerSdkClass = Class.forName("com.sunmi.printerx.PrinterSdk");
            Method getInstanceMethod = printerSdkClass.getMethod("getInstance");
            printerXSdk = getInstanceMethod.invoke(null);
        }
        if (printerXSdk == null) {
            return null;
        }

        Class<?> printerListenClass = Class.forName("com.sunmi.printerx.PrinterSdk$PrinterListen");
        AtomicReference<Object> printerRef = new AtomicReference<>(null);
        CountDownLatch latch = new CountDownLatch(1);

        // The proxy returns null from each method it handles; only the first non-null printer is
        // stored, and that same event releases the latch.
        Object listener = java.lang.reflect.Proxy.newProxyInstance(
                printerListenClass.getClassLoader(),
                new Class<?>[]{printerListenClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method == null ? "" : method.getName();
                        if ("onDefPrinter".equals(name) && args != null && args.length >= 1 && args[0] != null) {
                            printerRef.compareAndSet(null, args[0]);
                            latch.countDown();
                        } else if ("onPrinters".equals(name) && args != null && args.length >= 1 && args[0] instanceof List) {
                            List<?> list = (List<?>) args[0];
                            if (!list.isEmpty() && list.get(0) != null) {
                                printerRef.compareAndSet(null, list.get(0));
                                latch.countDown();
                            }
                        }
                        return null;
                    }
                }
        );

        Method getPrinterMethod = printerXSdk.getClass().getMethod("getPrinter", Context.class, printerListenClass);
        getPrinterMethod.invoke(printerXSdk, appContext, listener);
        // The await result is not checked: after a timeout the reference is still null, which
        // callPrinterXShowDigital reports as printer unavailable.
        latch.await(PRINTERX_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        printerXDefaultPrinter = printerRef.get();
        return printerXDefaultPrinter;
    }

    /**
     * Prefers the wrapped target's message for reflective call failures, then the outer message,
     * then the class's simple name, so the returned text is never empty.
     */
    private String safeThrowableMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        Throwable cause = throwable;
        if (throwable instanceof InvocationTargetException) {
            Throwable target = ((InvocationTargetException) throwable).getTargetException();
            if (target != null) {
                cause = target;
            }
        }
        String msg = safe(cause.getMessage());
        if (msg.isEmpty()) {
            msg = safe(throwable.getMessage());
        }
        return msg.isEmpty() ? throwable.getClass().getSimpleName() : msg;
    }

    /**
     * Fits a value into at most seven characters by dropping decimals: 1234.56 stays "1234.56",
     * 12345.67 becomes "12345.7" and 1234567.8 becomes "1234568". Longer values keep their last
     * digits, and NaN or infinity shows as "0.00".
     */
    private String formatVfdAmount(double value) {
        double safeValue = Double.isFinite(value) ? value : 0d;
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat twoDecimals = new DecimalFormat("0.00", symbols);
        DecimalFormat oneDecimal = new DecimalFormat("0.0", symbols);
        DecimalFormat zeroDecimals = new DecimalFormat("0", symbols);

        String formatted = twoDecimals.format(safeValue);
        if (formatted.length() <= 7) {
            return formatted;
        }

        formatted = oneDecimal.format(safeValue);
        if (formatted.length() <= 7) {
            return formatted;
        }

        formatted = zeroDecimals.format(safeValue);
        if (formatted.length() <= 7) {
            return formatted;
        }

        // A negative value keeps its sign followed by its last six digits, so -12345678 gives
        // "-345678".
        if (formatted.startsWith("-") && formatted.length() > 1) {
            return "-" + formatted.substring(formatted.length() - 6);
        }
        return formatted.substring(Math.max(0, formatted.length() - 7));
    }

    private PrinterCallResult callPrinter(PrinterAction action) {
        return callPrinter(action, PRINTER_TIMEOUT_MS);
    }

    /**
     * Runs an SDK call with a callback that records the first failure and releases a latch, then
     * waits, indefinitely when timeoutMs is zero or less and up to timeoutMs otherwise.
     * onReturnString neither records nor releases, so a call that only answers through it ends in
     * a timeout.
     */
    private PrinterCallResult callPrinter(PrinterAction action, long timeoutMs) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> failureBody = new AtomicReference<>(null);

        try {
            action.run(new InnerResultCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    if (!isSuccess) {
                        failureBody.compareAndSet(null, "Callback returned unsuccessful result");
                    }
                    latch.countDown();
                }

                @Override
                public void onReturnString(String result) {
                    // Not used by bridge operations.
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    // An exception callback always counts as failure, whatever its code.
                    failureBody.compareAndSet(null, "code=" + code + ", msg=" + msg);
                    latch.countDown();
                }

                @Override
                public void onPrintResult(int code, String msg) {
                    // A nonzero print code is a failure, while code 0 releases the latch as
                    // success.
                    if (code != 0) {
                        failureBody.compareAndSet(null, "printCode=" + code + ", msg=" + msg);
                    }
                    latch.countDown();
                }
            });
        } catch (RemoteException e) {
            return PrinterCallResult.failure(e.getMessage());
        }

        try {
            boolean completed;
            if (timeoutMs <= 0L) {
                latch.await();
                completed = true;
            } else {
                completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            }
            if (!completed) {
                return PrinterCallResult.failure("Timeout waiting printer callback (" + timeoutMs + "ms)");
            }

            String failure = failureBody.get();
            if (!TextUtils.isEmpty(failure)) {
                return PrinterCallResult.failure(failure);
            }
            return PrinterCallResult.success();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return PrinterCallResult.failure("Interrupted waiting printer callback");
        }
    }

    /**
     * Trims and lowercases the state, and a blank state defaults to cart, so an update without a
     * state shows the last line subtotal on the VFD.
     */
    private String normalizeState(String state) {
        String value = safe(state).toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return "cart";
        }
        return value;
    }

    /**
     * The thresholds sit below the nominal paper widths, so 80 mm and 76 mm both map to 576 px,
     * 112 mm maps to 832 px, and anything under 72 mm maps to 384 px.
     */
    private int resolveImagePrintTargetWidthPx(int widthMm) {
        if (widthMm >= 108) {
            return IMAGE_PRINT_TARGET_WIDTH_112_PX;
        }
        if (widthMm >= 72) {
            return IMAGE_PRINT_TARGET_WIDTH_80_PX;
        }
        return IMAGE_PRINT_TARGET_WIDTH_58_PX;
    }

    /**
     * Remote and runtime failures both become null, which getStatus treats as printer unavailable
     * and print rejects as a failed probe.
     */
    private Integer getPrinterState(SunmiPrinterService service) {
        if (service == null) {
            return null;
        }
        try {
            return service.updatePrinterState();
        } catch (RemoteException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Capability is inferred from getDrawerStatus answering without an exception; the status value
     * it returns is ignored.
     */
    private boolean hasCashDrawerCapability(SunmiPrinterService service) {
        if (service == null) {
            return false;
        }
        try {
            service.getDrawerStatus();
            return true;
        } catch (RemoteException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Null becomes an empty string and other values are trimmed, so the checks that use this treat
     * whitespace-only values as empty.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Readable text for a state code, used as the failure body; unlisted codes are echoed as their
     * number.
     */
    private String printerStateMessage(int state) {
        if (state == PRINTER_STATUS_NORMAL) {
            return "Printer is normal";
        }
        if (state == PRINTER_STATUS_PREPARING) {
            return "Printer is preparing";
        }
        if (state == PRINTER_STATUS_COMMUNICATION_ERROR) {
            return "Printer communication error";
        }
        if (state == PRINTER_STATUS_OUT_OF_PAPER) {
            return "Printer is out of paper";
        }
        if (state == PRINTER_STATUS_OVERHEATED) {
            return "Printer is overheated";
        }
        if (state == PRINTER_STATUS_COVER_OPEN) {
            return "Printer cover is open";
        }
        if (state == PRINTER_STATUS_CUTTER_ERROR) {
            return "Printer cutter error";
        }
        if (state == PRINTER_STATUS_NO_PRINTER) {
            return "No printer detected";
        }
        if (state == PRINTER_STATUS_FIRMWARE_UPDATE_FAILED) {
            return "Printer firmware update failed";
        }
        return "Printer status code: " + state;
    }

    /**
     * Log-only label for the payload kind print will try first, following printPayload's order.
     */
    private String summarizePrintPayload(PrintContent content) {
        if (content == null) {
            return "none";
        }
        if (!safe(content.getImageBase64()).isEmpty()) {
            return "image";
        }
        if (!safe(content.getEscpos()).isEmpty()) {
            return "escpos";
        }
        List<String> lines = content.getLines();
        if (lines != null && !lines.isEmpty()) {
            return "lines(" + lines.size() + ")";
        }
        if (hasOrderPayload(content.getOrder())) {
            return "order(" + content.getOrder().getItems().size() + ")";
        }
        if (!safe(content.getHtml()).isEmpty()) {
            return "html";
        }
        return "empty";
    }

    /**
     * Lets callPrinter wrap any SDK call that takes an InnerResultCallback and may throw
     * RemoteException.
     */
    @FunctionalInterface
    private interface PrinterAction {
        void run(InnerResultCallback callback) throws RemoteException;
    }

    /**
     * label is the first line for the two-line LCD fallback, value is the number shown, and
     * debugBody becomes the success message body.
     */
    private static class VfdMessage {
        private final String label;
        private final String value;
        private final String debugBody;

        private VfdMessage(String label, String value, String debugBody) {
            this.label = label;
            this.value = value;
            this.debugBody = debugBody;
        }
    }

    /**
     * Result of a printer step: errorBody is set only by failure, and debugBody only by the
     * success overload that takes one.
     */
    private static class PrinterCallResult {
        private final boolean success;
        private final String errorBody;
        private final String debugBody;

        private PrinterCallResult(boolean success, String errorBody, String debugBody) {
            this.success = success;
            this.errorBody = errorBody;
            this.debugBody = debugBody;
        }

        static PrinterCallResult success() {
            return new PrinterCallResult(true, null, null);
        }

        static PrinterCallResult success(String debugBody) {
            return new PrinterCallResult(true, null, debugBody);
        }

        static PrinterCallResult failure(String errorBody) {
            return new PrinterCallResult(false, errorBody, null);
        }
    }
}
