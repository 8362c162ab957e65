package com.prisatro.sunmibridge.runtime;

import static com.prisatro.sunmibridge.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.prisatro.sunmibridge.TestSupport;
import com.prisatro.sunmibridge.config.AppSettingsRepository;
import com.prisatro.sunmibridge.ui.SecondaryCustomerPresentation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class BridgeForegroundServiceTest {

    private Application app;
    private int port;
    private ServiceController<BridgeForegroundService> service;

    @Before
    public void device() throws Exception {
        app = TestSupport.device();
        TestSupport.workManager(app);
        port = TestSupport.useGateway(app, false, false);
        service = Robolectric.buildService(BridgeForegroundService.class).create();
    }

    @After
    public void destroy() {
        service.destroy();
    }

    private void command(String action) {
        // startCommand(0, 1) passes flags 0 and start id 1, and the action decides what the
        // service does.
        service.withIntent(new Intent(app, BridgeForegroundService.class).setAction(action)).startCommand(0, 1);
    }

    private String notificationText() {
        // 1001 is the notification id the service posts under; startWithoutAValidLicenceIsRefused
        // checks the same id as the foreground notification.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(1001);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startRunsTheGatewayAndStopEndsIt() throws Exception {
        TestSupport.storeLicence(app);
        command(BridgeForegroundService.ACTION_START);
        assertTrue(BridgeForegroundService.isGatewayRunning());
        // While the gateway runs, the notification text shows its address and port.
        assertEquals("Running - http://127.0.0.1:" + port, notificationText());
        assertTrue(call(port, "GET", "/api/hw/status", null).startsWith("200 "));

        command(BridgeForegroundService.ACTION_STOP);
        assertFalse(BridgeForegroundService.isGatewayRunning());
        // Stop also turns off the stored enabled setting, not just the running gateway.
        assertFalse(new AppSettingsRepository(app).isBridgeServiceEnabled());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A refused connection shows the listener has closed, and the log summary then reports
        // that the service is not running.
        try {
            call(port, "GET", "/api/hw/status", null);
            fail("the gateway still answers");
        } catch (ConnectException expected) {
            assertEquals("Gateway request logs: service not running", BridgeForegroundService.getGatewayLogsSummary(3));
        }
    }

    @Test
    public void restartServesTheNewSettings() throws Exception {
        TestSupport.storeLicence(app);
        command(BridgeForegroundService.ACTION_START);
        // useGateway returns the port for the new settings, and restart must serve on that port.
        int newPort = TestSupport.useGateway(app, false, true);
        command(BridgeForegroundService.ACTION_RESTART);
        assertTrue(call(newPort, "GET", "/api/hw/status", null).startsWith("200 "));
        // Requests handled before the restart appear in the summary as method, path and status.
        assertTrue(BridgeForegroundService.getGatewayLogsSummary(3).contains("GET /api/hw/status | 200"));
    }

    @Test
    public void startWithoutAValidLicenceIsRefused() throws Exception {
        // A negative lifetime stores a licence that has already expired, so start is refused and
        // LICENSE_EXPIRED is saved.
        TestSupport.storeLicence(app, null, -10, null);
        command(BridgeForegroundService.ACTION_START);
        assertFalse(BridgeForegroundService.isGatewayRunning());
        assertFalse(new AppSettingsRepository(app).isBridgeServiceEnabled());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Started through startForegroundService, it must go to the foreground before it stops.
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("LICENSE_EXPIRED", new AppSettingsRepository(app).getSettings().licenseStatusCode());
    }

    @Test
    public void aStartAfterAFailedOneReleasesWhatTheFailedOneBuilt() throws Exception {
        TestSupport.storeLicence(app);
        // Holding the gateway port open makes the first start fail, so the gateway is not running.
        try (ServerSocket busy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            command(BridgeForegroundService.ACTION_START);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(BridgeForegroundService.isGatewayRunning());
        }
        // The second start must serve requests and leave exactly one customer presentation
        // showing, so the failed start must have released what it built, including its
        // presentation.
        command(BridgeForegroundService.ACTION_START);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call(port, "GET", "/api/hw/status", null).startsWith("200 "));
        int shown = 0;
        // Only presentations that are still showing are counted; shown dialogs that were later
        // closed do not count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += dialog instanceof SecondaryCustomerPresentation && dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, shown);
    }
}
