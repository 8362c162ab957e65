/*
 * Shows customer-facing content on a secondary display by loading one of two bundled HTML pages
 * into a WebView and pushing data into the page through JavaScript calls. Callers hand over
 * display updates, idle requests and configuration. Each one is stored in fields first and sent
 * only after the page has finished loading, so calls made before onCreate or during a reload are
 * replayed from onPageFinished. Switching layout reloads the page, which restarts that cycle.
 * After every load, configuration is sent before content.
 */
package com.prisatro.sunmibridge.ui;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.prisatro.sunmibridge.R;
import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;

public class SecondaryCustomerPresentation extends Presentation {

    private static final String LOCAL_PAGE_STANDARD_URL =
            "file:///android_asset/customer_display/local_customer_display_standard.html";
    private static final String LOCAL_PAGE_COMPACT_URL =
            "file:///android_asset/customer_display/local_customer_display_compact.html";

    /**
     * Gson serialises both the request payload and single strings, so values reach JavaScript as
     * quoted, escaped JSON literals.
     */
    private final Gson gson = new Gson();

    private WebView webView;
    /**
     * Set only by onPageFinished, and cleared on a layout switch or dismiss. While it is false,
     * every JavaScript push is skipped and the fields below hold the state instead.
     */
    private boolean pageLoaded;
    /**
     * Latest content request. It is not cleared after sending, so each later page load renders it
     * again. When it is non-null it wins over the idle session.
     */
    private DisplayUpdateRequest pendingUpdate;
    /**
     * Session id for the idle screen. Null means no idle request is pending, and
     * flushPendingIfReady sends that as an empty string.
     */
    private String pendingIdleSession;
    private String idleImageUrl;
    private String currentLayoutMode = "standard";
    private int secondaryFontPx = 18;

    public SecondaryCustomerPresentation(Context outerContext, Display display, String idleImageUrl) {
        this(outerContext, display, idleImageUrl, "standard", 18);
    }

    public SecondaryCustomerPresentation(Context outerContext,
                                         Display display,
                                         String idleImageUrl,
                                         String secondaryLayoutMode,
                                         int secondaryFontPx) {
        super(outerContext, display);
        // Null becomes empty and anything else is trimmed, so later JSON never carries surrounding
        // spaces.
        this.idleImageUrl = idleImageUrl == null ? "" : idleImageUrl.trim();
        this.currentLayoutMode = normalizeLayoutMode(secondaryLayoutMode);
        this.secondaryFontPx = normalizeFontPx(secondaryFontPx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_customer_display);

        webView = findViewById(R.id.cd_webview);
        configureWebView(webView);
        // Loads the page for the constructor's layout mode. Nothing is pushed until this load's
        // onPageFinished fires.
        webView.loadUrl(resolvePageUrl(currentLayoutMode));
    }

    public void render(DisplayUpdateRequest request) {
        // A null request, or any request before onCreate has created the WebView, is only stored.
        // The layout and font it carries are not applied at that point. A null request also clears
        // stored content, so the next flush shows the idle screen.
        if (request == null || webView == null) {
            pendingUpdate = request;
            pendingIdleSession = "";
            return;
        }
        // Layout is handled first because a switch clears pageLoaded. The font push and content
        // flush below then wait for the new page instead of reaching the old one.
        if (request.hasSecondaryLayoutMode()) {
            switchLayoutIfNeeded(request.getSecondaryLayoutMode());
        }
        if (request.hasSecondaryFontPx()) {
            secondaryFontPx = normalizeFontPx(request.getSecondaryFontPx());
            // Without a reload the page gets the new font here; during one, onPageFinished sends it.
            applyConfigIfReady();
        }
        // Clearing the idle session makes this request the one replayed on later page loads.
        pendingUpdate = request;
        pendingIdleSession = null;
        flushPendingIfReady();
    }

    public void renderIdle(String sessionId) {
        // Idle replaces any stored content request, so reloads after this call show the idle
        // screen.
        pendingIdleSession = safe(sessionId);
        pendingUpdate = null;
        flushPendingIfReady();
    }

    public void setConfiguredIdleImage(String imageUrl) {
        idleImageUrl = safe(imageUrl);
        // Sends the whole configuration again, not just the image, so the page's layout and font
        // values stay consistent.
        applyConfigIfReady();
    }

    public void applyRuntimeConfig(String secondaryLayoutMode, int secondaryFontPx) {
        // Font is stored before a possible reload, so the reload's onPageFinished sends the new
        // value. Without a reload, applyConfigIfReady sends it directly.
        this.secondaryFontPx = normalizeFontPx(secondaryFontPx);
        switchLayoutIfNeeded(secondaryLayoutMode);
        applyConfigIfReady();
    }

    @Override
    public void dismiss() {
        // With the WebView gone, render only stores its input, and nothing is pushed again.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
            pageLoaded = false;
        }
        super.dismiss();
    }

    private void configureWebView(WebView targetWebView) {
        WebSettings settings = targetWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        targetWebView.setBackgroundColor(0xFFF6F6F6);
        targetWebView.setWebChromeClient(new WebChromeClient());
        targetWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                applyConfigIfReady();
                flushPendingIfReady();
            }
        });
    }

    private void applyConfigIfReady() {
        if (!pageLoaded || webView == null) {
            return;
        }

        // With compact mode and 22 px the call becomes
        // window.setBridgeConfig({"idleImageUrl":<quoted image
        // URL>,"secondaryLayoutMode":"compact","secondaryFontPx":22}).
        StringBuilder configBuilder = new StringBuilder();
        configBuilder.append("{");
        configBuilder.append("\"idleImageUrl\":").append(gson.toJson(idleImageUrl));
        configBuilder.append(",\"secondaryLayoutMode\":").append(gson.toJson(currentLayoutMode));
        configBuilder.append(",\"secondaryFontPx\":").append(secondaryFontPx);
        configBuilder.append("}");

        webView.evaluateJavascript("window.setBridgeConfig(" + configBuilder + ");", null);
    }

    private void flushPendingIfReady() {
        if (!pageLoaded || webView == null) {
            return;
        }

        // Content takes precedence, and the return keeps the idle screen from being sent in the
        // same flush.
        if (pendingUpdate != null) {
            String payloadJson = gson.toJson(pendingUpdate);
            webView.evaluateJavascript("window.renderBridgeDisplay(" + payloadJson + ");", null);
            return;
        }

        // With neither content nor an idle request stored, the first page load still shows the
        // idle screen, with an empty session.
        String idleSession = pendingIdleSession == null ? "" : pendingIdleSession;
        String idleSessionJson = gson.toJson(idleSession);
        webView.evaluateJavascript("window.renderBridgeIdle(" + idleSessionJson + ");", null);
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private String normalizeLayoutMode(String value) {
        // " Compact " becomes "compact", while "wide" or null becomes "standard".
        String parsed = safe(value).toLowerCase();
        if ("compact".equals(parsed)) {
            return "compact";
        }
        return "standard";
    }

    private void switchLayoutIfNeeded(String nextModeRaw) {
        String nextMode = normalizeLayoutMode(nextModeRaw);
        // An unchanged mode causes no reload, so repeated configuration does not reset the page.
        // Without a WebView, the stored mode stays as it was.
        if (nextMode.equals(currentLayoutMode) || webView == null) {
            return;
        }
        currentLayoutMode = nextMode;
        // Clearing the flag holds all pushes until the new page finishes loading.
        pageLoaded = false;
        webView.loadUrl(resolvePageUrl(currentLayoutMode));
    }

    private String resolvePageUrl(String mode) {
        return "compact".equals(normalizeLayoutMode(mode)) ? LOCAL_PAGE_COMPACT_URL : LOCAL_PAGE_STANDARD_URL;
    }

    private int normalizeFontPx(int value) {
        // For example, 9 becomes 18 and 10 stays 10. There is no upper bound.
        if (value < 10) {
            return 18;
        }
        return value;
    }
}
