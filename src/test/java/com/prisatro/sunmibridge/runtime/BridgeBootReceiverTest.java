/*
 * Sends broadcasts through Robolectric and checks how BridgeBootReceiver reacts: whether it
 * schedules the unique watchdog work, and whether it asks BridgeForegroundService to start.
 * TestSupport provides the device and a WorkManager. Start requests are read back from
 * startedServices as the action, a space, and the broadcast that caused them.
 */
package com.prisatro.sunmibridge.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;

import com.prisatro.sunmibridge.TestSupport;
import com.prisatro.sunmibridge.config.AppSettingsRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeBootReceiverTest {

    private Application app;
    private WorkManager workManager;

    @Before
    public void device() throws Exception {
        app = TestSupport.device();
        workManager = TestSupport.workManager(app);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so it is idled before any assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSchedulesTheWatchdogAndAsksForTheService() throws Exception {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, workManager.getWorkInfosForUniqueWork(BridgeWatchdogWorker.UNIQUE_WORK_NAME).get().size());
        assertTrue(TestSupport.startedServices(app).contains(
                BridgeForegroundService.ACTION_START + " " + Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void aDisabledBridgeOrAnotherActionStartsNothing() throws Exception {
        broadcast(Intent.ACTION_SCREEN_ON);
        // A null intent must be ignored without throwing.
        new BridgeBootReceiver().onReceive(app, null);
        // Neither a screen-on broadcast nor a null intent schedules the watchdog.
        assertEquals(0, workManager.getWorkInfosForUniqueWork(BridgeWatchdogWorker.UNIQUE_WORK_NAME).get().size());

        // With the bridge disabled, a package-replaced broadcast still schedules the watchdog, but
        // no service start is requested.
        new AppSettingsRepository(app).setBridgeServiceEnabled(false);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(1, workManager.getWorkInfosForUniqueWork(BridgeWatchdogWorker.UNIQUE_WORK_NAME).get().size());
        assertTrue(TestSupport.startedServices(app).isEmpty());
    }
}
