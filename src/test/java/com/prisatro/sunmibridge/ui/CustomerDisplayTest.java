/*
 * Tests SecondaryDisplayController and CustomerIdleImageStore. Updates are rendered by a WebView
 * inside a SecondaryCustomerPresentation dialog, and the idle image arrives either as base64 or
 * from a URL. The test finds the page among the shown dialogs and calls the WebView client's
 * onPageFinished itself, because Robolectric never finishes loading a page. Scripts sent to the
 * page are read from the shadow's last evaluated script, or from ScriptLog when an earlier one
 * matters. The controller posts its work to the main looper, so each step idles the looper before
 * asserting.
 */
package com.prisatro.sunmibridge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.prisatro.sunmibridge.R;
import com.prisatro.sunmibridge.TestSupport;
import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The structured customer display and its idle image. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    private Application app;

    /** Keeps every script that a page is given, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * The list is static and is never cleared automatically, so a test must clear it before
         * the scripts it wants to check.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the shadow's last evaluated script up to date for the other
            // assertions.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void device() throws Exception {
        app = TestSupport.device();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView page() {
        // If several presentations were shown, the last one still showing is used.
        SecondaryCustomerPresentation shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SecondaryCustomerPresentation && d.isShowing()) {
                shown = (SecondaryCustomerPresentation) d;
            }
        }
        assertNotNull(shown);
        WebView webView = shown.findViewById(R.id.cd_webview);
        return shadowOf(webView);
    }

    private static void pageFinished(ShadowWebView page) {
        // The client's onPageFinished is called by hand with the last loaded URL, as if loading
        // had just finished.
        page.getWebViewClient().onPageFinished(null, page.getLastLoadedUrl());
    }

    private static byte[] png() {
        // A 4 x 3 bitmap compressed to PNG gives a small, valid image for the store to accept.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    @Config(shadows = ScriptLog.class)
    public void updatesRenderOnTheLocalPageOnceItHasLoaded() {
        SecondaryDisplayController controller = new SecondaryDisplayController(app, "");
        Gson gson = new Gson();
        assertTrue(controller.update(gson.fromJson("{\"session_id\":\"s1\",\"state\":\"cart\",\"currency\":\"EUR\",\"total\":5,"
                + "\"items\":[{\"name\":\"Tea\",\"qty\":2,\"price\":2.5}]}", DisplayUpdateRequest.class)));
        idle();
        assertTrue(controller.isAvailable());
        ShadowWebView page = page();
        // The standard layout page loads first, and no script runs until the page reports that it
        // has finished.
        assertEquals("file:///android_asset/customer_display/local_customer_display_standard.html", page.getLastLoadedUrl());
        assertEquals(null, page.getLastEvaluatedJavascript());

        pageFinished(page);
        // Once the page has loaded, the waiting update is rendered. Gson writes qty and total as
        // doubles, 2.0 and 5.0.
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().startsWith(
                "window.renderBridgeDisplay({\"session_id\":\"s1\",\"state\":\"cart\",\"items\":[{\"name\":\"Tea\",\"qty\":2.0,\"price\":2.5}],\"total\":5.0,"));

        // The log is cleared so that scripts.get(0) is the first script sent for the next update.
        ScriptLog.scripts.clear();
        controller.update(gson.fromJson("{\"state\":\"cart\",\"secondary_font_px\":24}", DisplayUpdateRequest.class));
        idle();
        // A font change is sent first as setBridgeConfig, carrying the current idle image URL,
        // layout mode and the new font size.
        assertEquals("window.setBridgeConfig({\"idleImageUrl\":\"\",\"secondaryLayoutMode\":\"standard\",\"secondaryFontPx\":24});",
                ScriptLog.scripts.get(0));

        controller.update(gson.fromJson("{\"state\":\"payment\",\"secondary_layout_mode\":\"compact\",\"secondary_font_px\":30}",
                DisplayUpdateRequest.class));
        idle();
        // Changing the layout mode loads the compact page, and the payment render waits until that
        // page finishes.
        assertEquals("file:///android_asset/customer_display/local_customer_display_compact.html", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(null, page.getLastLoadedUrl());
        assertTrue(page.getLastEvaluatedJavascript().contains("\"state\":\"payment\""));

        // Turning the secondary display off, or calling idle, shows the idle screen tagged with
        // the session id.
        controller.update(gson.fromJson("{\"session_id\":\"s2\",\"secondary_display_enabled\":false}", DisplayUpdateRequest.class));
        idle();
        assertEquals("window.renderBridgeIdle(\"s2\");", page.getLastEvaluatedJavascript());
        assertTrue(controller.idle("s3"));
        idle();
        assertEquals("window.renderBridgeIdle(\"s3\");", page.getLastEvaluatedJavascript());
        controller.stop();
        idle();
        // After stop, the controller reports the display as unavailable.
        assertFalse(controller.isAvailable());
    }

    @Test
    public void anIdleImageSentAsBase64ReachesThePage() throws Exception {
        SecondaryDisplayController controller = new SecondaryDisplayController(app, "");
        // idle shows the presentation first, so the page exists before the image update arrives.
        controller.idle("s0");
        idle();
        ShadowWebView page = page();
        pageFinished(page);
        String base64 = Base64.getEncoder().encodeToString(png());
        controller.update(new Gson().fromJson("{\"state\":\"idle\",\"customer_image_base64\":\"data:image/png;base64,"
                + base64 + "\"}", DisplayUpdateRequest.class));
        CustomerIdleImageStore store = new CustomerIdleImageStore(app);
        // The image is stored on the controller's own thread, then handed to the page on the main looper.
        for (int i = 0; i < 100 && !String.valueOf(page.getLastEvaluatedJavascript()).contains("customer_idle_image"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("window.setBridgeConfig({\"idleImageUrl\":\"" + store.getStoredFileUrl()
                + "\",\"secondaryLayoutMode\":\"standard\",\"secondaryFontPx\":18});", page.getLastEvaluatedJavascript());
        // The store also keeps the image as a data URL, and sending the same base64 again reports
        // no change.
        assertEquals("data:image/png;base64," + base64, store.getStoredDataUrl());
        assertFalse(store.updateFromBase64IfNeeded(base64));
        controller.stop();
    }

    @Test
    public void anIdleImageUrlIsFetchedOnceAndOnlyWhenItAnswersAnImage() throws Exception {
        byte[] png = png();
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.createContext("/empty.png", exchange -> {
            // A length of -1 sends the 200 response with an empty body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            CustomerIdleImageStore store = new CustomerIdleImageStore(app);
            // An empty body and a path with no handler both leave nothing stored, so the stored
            // file URL stays empty.
            assertFalse(store.updateFromRemoteIfNeeded(base + "/empty.png"));
            assertFalse(store.updateFromRemoteIfNeeded(base + "/missing.png"));
            assertEquals("", store.getStoredFileUrl());
            // The first call with the working URL reports an update; the same URL again reports
            // none.
            assertTrue(store.updateFromRemoteIfNeeded(base + "/logo.png"));
            assertFalse(store.updateFromRemoteIfNeeded(base + "/logo.png"));
            assertTrue(store.getStoredFileUrl().startsWith("file://"));
            // The fetched bytes are also kept as a PNG data URL.
            assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(png), store.getStoredDataUrl());
        } finally {
            server.stop(0);
        }
    }
}
