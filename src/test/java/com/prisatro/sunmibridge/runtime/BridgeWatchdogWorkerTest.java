/*
 * Tests BridgeWatchdogWorker's two entry points: schedule, which enqueues work under
 * UNIQUE_WORK_NAME, and doWork, which decides whether to ask BridgeForegroundService to start. The
 * worker is built directly with hand-made WorkerParameters and run on the test thread. Start
 * requests are read back through TestSupport.startedServices.
 */
package com.prisatro.sunmibridge.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.prisatro.sunmibridge.TestSupport;
import com.prisatro.sunmibridge.config.AppSettingsRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BridgeWatchdogWorkerTest {

    private Application app;
    private WorkManager workManager;

    @Before
    public void device() throws Exception {
        app = TestSupport.device();
        workManager = TestSupport.workManager(app);
    }

    private List<String> runWorker() {
        // The result of this first read is discarded, so the list returned after doWork is the one
        // the assertions check.
        TestSupport.startedServices(app);
        BridgeWatchdogWorker worker = new BridgeWatchdogWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null));
        // doWork reports success in every case here, whether or not it starts the service.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        return TestSupport.startedServices(app);
    }

    @Test
    public void scheduleKeepsOneWorkHoweverOftenItIsCalled() throws Exception {
        // However many times schedule is called, only one entry is kept under the unique name.
        BridgeWatchdogWorker.schedule(app);
        BridgeWatchdogWorker.schedule(app);
        BridgeWatchdogWorker.schedule(app);
        assertEquals(1, workManager.getWorkInfosForUniqueWork(BridgeWatchdogWorker.UNIQUE_WORK_NAME).get().size());
    }

    @Test
    public void runStartsTheServiceOnlyWhenEnabledAndNotRunning() throws Exception {
        // On a fresh device the bridge counts as enabled and not running, so one start is
        // requested, with "watchdog" as the reason.
        assertEquals(List.of(BridgeForegroundService.ACTION_START + " watchdog"), runWorker());

        new AppSettingsRepository(app).setBridgeServiceEnabled(false);
        // Once the bridge is disabled, a run requests nothing.
        assertTrue(runWorker().isEmpty());

        TestSupport.storeLicence(app);
        TestSupport.useGateway(app, false, false);
        // The service is started for real, with a licence and a gateway port, so that
        // isGatewayRunning is true before the next run.
        ServiceController<BridgeForegroundService> service = Robolectric.buildService(BridgeForegroundService.class,
                new Intent(app, BridgeForegroundService.class).setAction(BridgeForegroundService.ACTION_START))
                .create().startCommand(0, 1);
        assertTrue(BridgeForegroundService.isGatewayRunning());
        assertTrue(runWorker().isEmpty());
        service.destroy();
    }
}
