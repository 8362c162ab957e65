/*
 * Handles the boot, locked-boot and package-replaced broadcasts by scheduling the watchdog. It
 * then starts the bridge's foreground service with the broadcast action as the reason, unless the
 * stored setting says the bridge is off.
 */
package com.prisatro.sunmibridge.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.prisatro.sunmibridge.config.AppSettingsRepository;

public class BridgeBootReceiver extends BroadcastReceiver {

    private static final String TAG = "BridgeBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields an empty action, which matches none of the three actions, so the
        // receiver returns at once.
        String action = intent == null ? "" : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !"android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }

        // The watchdog is scheduled before the enabled check, so it is in place even when the
        // service itself stays off.
        BridgeWatchdogWorker.schedule(context);

        AppSettingsRepository settingsRepository = new AppSettingsRepository(context);
        if (!settingsRepository.isBridgeServiceEnabled()) {
            Log.i(TAG, "Bridge service disabled by user, skipping boot start");
            return;
        }

        BridgeForegroundService.requestStart(context, TextUtils.isEmpty(action) ? "boot" : action);
    }
}
