package com.prisatro.sunmibridge;

import static com.prisatro.sunmibridge.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prisatro.sunmibridge.config.AppSettingsRepository;
import com.prisatro.sunmibridge.security.LicenseService;
import com.prisatro.sunmibridge.ui.SecondaryWebPresentation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Free HTTP port saved by launch; useGateway(app, false, false) keeps HTTPS and request logs
     * off, which the status-text assertions depend on.
     */
    private int port;

    @Before
    public void launch() throws Exception {
        app = TestSupport.device();
        // The port must be in settings before setup, because the activity starts the gateway from
        // the stored settings as it is created.
        port = TestSupport.useGateway(app, false, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The presentation shows on the next turn of the looper, the status screen 2 s later.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's outcome (save, restart, dismiss) runs on the looper, so idling here lets the
        // caller assert on the finished state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // The back-press test already destroys the activity itself, and this guard skips a second
        // teardown in that case.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private String status() {
        return activity.<TextView>findViewById(R.id.bridge_status).getText().toString();
    }

    private AlertDialog openSettings() {
        activity.findViewById(R.id.open_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the settings dialog being the latest one shown once the click has been
        // processed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return dialog.<EditText>findViewById(id).getText().toString();
    }

    private static void type(Dialog dialog, int id, String value) {
        dialog.<EditText>findViewById(id).setText(value);
    }

    @Test
    public void statusScreenShowsTheRunningGateway() {
        String status = status();
        assertTrue(status, status.contains("Running env:\nhttp://127.0.0.1:" + port + "\n"));
        assertTrue(status.contains("- POST /api/hw/cashdrawer/open\n"));
        assertTrue(status.contains("- mode: structured payload renderer\n- status: available\n"));
        // The token is masked to its first and last three characters, so YOUR_BRIDGE_TOKEN shows
        // as YOU***KEN.
        assertTrue(status.contains("Token: YOU***KEN\n"));
        assertTrue(status.endsWith("Gateway request logs: disabled"));
    }

    @Test
    public void saveRestartsTheGatewayOnTheNewSettingsAndKeepsTheLicence() throws Exception {
        // A valid licence is stored first, so the later check can show that saving new settings
        // leaves it in place.
        assertTrue(TestSupport.storeLicence(app).valid());
        AlertDialog dialog = openSettings();
        assertEquals("127.0.0.1", text(dialog, R.id.settings_host));
        assertEquals(String.valueOf(port), text(dialog, R.id.settings_port_http));
        assertEquals("8443", text(dialog, R.id.settings_port_https));
        assertFalse(dialog.<Switch>findViewById(R.id.settings_use_https).isChecked());
        assertEquals("YOUR_BRIDGE_TOKEN", text(dialog, R.id.settings_token));
        assertEquals("", text(dialog, R.id.settings_second_screen_url));
        assertEquals("", text(dialog, R.id.settings_second_screen_idle_image_url));
        assertEquals("7", text(dialog, R.id.settings_gateway_logs_retention_days));

        int newPort = TestSupport.freePort();
        // The spaces around the port check that the field is trimmed before it is parsed.
        type(dialog, R.id.settings_port_http, " " + newPort + " ");
        type(dialog, R.id.settings_token, "n3w-t0ken-1");
        dialog.<Switch>findViewById(R.id.settings_gateway_logs_enabled).setChecked(true);
        // Saving closes the dialog and restarts the gateway on newPort; with the new token the
        // mask becomes n3w***n-1.
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        assertTrue(status(), status().contains("http://127.0.0.1:" + newPort + "\n"));
        assertTrue(status().contains("Token: n3w***n-1\n"));
        AppSettingsRepository.AppSettings stored = new AppSettingsRepository(app).getSettings();
        assertEquals(newPort, stored.portHttp());
        assertFalse(stored.licenseJwt().isEmpty());
        LicenseService.LicenseValidationResult licence =
                new LicenseService(app, new AppSettingsRepository(app)).validateStoredLicense(false);
        assertTrue(licence.message(), licence.valid());
        // A 200 from the new port with the new token proves both took effect in the restarted
        // gateway.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + newPort + "/api/hw/cashdrawer/open").openConnection();
        assertTrue(call(connection, "POST", "X-Bridge-Token", "n3w-t0ken-1", "application/json",
                "{}".getBytes()).startsWith("200 "));
        // A ConnectException on the old port shows the earlier server was stopped instead of
        // staying up beside the new one.
        try {
            call(port, "GET", "/api/hw/status", null);
            fail("the old port still answers");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void saveRefusesTheFirstInvalidFieldAndKeepsTheDialogOpen() {
        // Each row is field id, bad value and the expected field error; the first invalid field
        // stops the save.
        Object[][] cases = {
                {R.id.settings_host, "  ", "Host is required"},
                {R.id.settings_port_http, "0", "Invalid HTTP port"},
                {R.id.settings_port_https, "70000", "Invalid HTTPS port"},
                {R.id.settings_token, "", "Token is required"},
                {R.id.settings_gateway_logs_retention_days, "366", "Retention days must be between 1 and 365"},
                {R.id.settings_second_screen_url, "", "URL is required when web mode is enabled"},
        };
        for (Object[] c : cases) {
            AlertDialog dialog = openSettings();
            // Web mode is switched on with a valid URL first so only the field under test is
            // invalid; the last row then blanks that URL itself.
            dialog.<Switch>findViewById(R.id.settings_second_screen_enabled).setChecked(true);
            type(dialog, R.id.settings_second_screen_url, "http://127.0.0.1/pos");
            type(dialog, (Integer) c[0], (String) c[1]);
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(dialog.isShowing());
            assertEquals(c[2], dialog.<EditText>findViewById((Integer) c[0]).getError().toString());
            // Cancel discards the edit; web mode still off in storage shows no partial save
            // happened for any case.
            click(dialog, AlertDialog.BUTTON_NEGATIVE);
            assertFalse(new AppSettingsRepository(app).getSettings().secondScreenWebEnabled());
        }
    }

    @Test
    public void resetDefaultsFillsTheDefaults() {
        AlertDialog dialog = openSettings();
        // The neutral button refills the default values but leaves the dialog open.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialog.isShowing());
        assertEquals("0.0.0.0", text(dialog, R.id.settings_host));
        assertEquals("8090", text(dialog, R.id.settings_port_http));
        assertEquals("YOUR_BRIDGE_TOKEN", text(dialog, R.id.settings_token));
        // The stored port is already 8090 while the dialog is still open, so reset also saves the
        // defaults, not just the fields.
        assertEquals(8090, new AppSettingsRepository(app).getSettings().portHttp());
    }

    @Test
    public void webModeShowsTheUrlOnTheSecondDisplay() {
        AlertDialog dialog = openSettings();
        dialog.<Switch>findViewById(R.id.settings_second_screen_enabled).setChecked(true);
        type(dialog, R.id.settings_second_screen_url, "http://127.0.0.1:8069/pos/customer");
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        SecondaryWebPresentation shown = null;
        // Every shown dialog is scanned and the last showing SecondaryWebPresentation is kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SecondaryWebPresentation && d.isShowing()) {
                shown = (SecondaryWebPresentation) d;
            }
        }
        assertNotNull(shown);
        // It must sit on a non-default display and have loaded the URL exactly as typed.
        assertTrue(shown.getDisplay().getDisplayId() != android.view.Display.DEFAULT_DISPLAY);
        assertEquals("http://127.0.0.1:8069/pos/customer",
                shadowOf(shown.<WebView>findViewById(R.id.cd_webview)).getLastLoadedUrl());
        assertTrue(status().contains("- mode: Odoo web URL\n- url: http://127.0.0.1:8069/pos/customer\n"));
    }

    @Test
    public void backAsksAndStopAndExitStopsTheGateway() throws Exception {
        // The first back press shows a confirm; the negative button must keep the activity
        // running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is labelled Stop and Exit and finishes the activity.
        assertEquals("Stop and Exit", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Finishing alone does not run the lifecycle here, so the controller destroys the activity
        // before the port is checked.
        controller.pause().stop().destroy();
        try {
            call(port, "GET", "/api/hw/status", null);
            fail("the gateway still answers");
        } catch (ConnectException expected) {
            // stopped
        }
    }
}
