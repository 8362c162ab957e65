package com.prisatro.sunmibridge.runtime;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prisatro.sunmibridge.config.AppSettingsRepository;

import java.util.concurrent.TimeUnit;

/**
 * Periodic check that brings the foreground service back when the bridge is enabled but its
 * gateway is not running.
 */
public class BridgeWatchdogWorker extends Worker {

    private static final String TAG = "BridgeWatchdogWorker";
    public static final String UNIQUE_WORK_NAME = "sunmi_hw_bridge_watchdog";
    /**
     * WorkManager's shortest allowed period.
     */
    private static final long INTERVAL_MINUTES = 15L;

    public BridgeWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Unique work with KEEP, so the calls on every boot and service start leave one schedule.
     */
    public static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                BridgeWatchdogWorker.class, INTERVAL_MINUTES, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (new AppSettingsRepository(context).isBridgeServiceEnabled()
                && !BridgeForegroundService.isGatewayRunning()) {
            Log.i(TAG, "Bridge enabled but gateway not running, requesting service start");
            BridgeForegroundService.requestStart(context, "watchdog");
        }
        return Result.success();
    }
}
