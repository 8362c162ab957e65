// The boot start (README): delivers BOOT_COMPLETED to the receivers that the manifest registers,
// sets WorkManager up as Android would (its startup provider), then runs the service intent that
// the receiver asked for the way Android would: the service is created and given its start
// command. Prints the watchdog's unique work and the app's log. Not a test: surefire runs it only
// when asked by name (-Dtest=BootStart).
package com.prisatro.sunmibridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prisatro.sunmibridge.runtime.BridgeForegroundService;
import com.prisatro.sunmibridge.runtime.BridgeWatchdogWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BootStart {

    @Test
    public void boot() throws Exception {
        Application app = StandInDevice.prepare(true);
        StandInDevice.showLog();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");

        System.out.println("=== boot: sending " + Intent.ACTION_BOOT_COMPLETED + " ===");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        for (WorkInfo info : WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(BridgeWatchdogWorker.UNIQUE_WORK_NAME).get()) {
            System.out.println("=== watchdog work " + BridgeWatchdogWorker.UNIQUE_WORK_NAME + ": " + info.getState() + " ===");
        }

        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            System.out.println("=== no service start was requested ===");
            return;
        }
        System.out.println("=== starting service: " + started.getAction() + " (reason " + started.getStringExtra("reason") + ") ===");
        ServiceController<BridgeForegroundService> service =
                Robolectric.buildService(BridgeForegroundService.class, started).create().startCommand(0, 1);
        boolean running = BridgeForegroundService.isGatewayRunning();
        System.out.println("=== gateway running: " + running + " ===");
        if (running) {
            StandInDevice.run(StandInDevice.seconds(), () -> { });
        }
        service.destroy();
    }
}
