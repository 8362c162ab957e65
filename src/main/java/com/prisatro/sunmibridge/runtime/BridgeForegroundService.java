/*
 * Hosts the local gateway as a foreground service. START, STOP and RESTART commands arrive as
 * intents and are checked against the license and the stored enabled flag. The service then builds
 * or tears down the display controllers, the hardware bridge and the gateway server. Instance
 * fields hold the live components. The static volatile gatewayRunning and activeGatewayServer let
 * other code query status and logs without binding, and startGateway sets them only after every
 * component has started. The request helpers always go through startForegroundService, so every
 * command path calls startForeground before it returns.
 */
package com.prisatro.sunmibridge.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prisatro.sunmibridge.MainActivity;
import com.prisatro.sunmibridge.R;
import com.prisatro.sunmibridge.bridge.BridgeConfig;
import com.prisatro.sunmibridge.bridge.api.LocalGatewayServer;
import com.prisatro.sunmibridge.bridge.service.SunmiHardwareBridge;
import com.prisatro.sunmibridge.bridge.service.SunmiHardwareBridgeSunmi;
import com.prisatro.sunmibridge.config.AppSettingsRepository;
import com.prisatro.sunmibridge.security.LicenseService;
import com.prisatro.sunmibridge.ui.SecondaryDisplayController;
import com.prisatro.sunmibridge.ui.SecondaryDisplayWebController;

public class BridgeForegroundService extends Service {

    private static final String TAG = "BridgeFgService";
    private static final String NOTIFICATION_CHANNEL_ID = "sunmi_hw_bridge_channel";
    private static final int NOTIFICATION_ID = 1001;
    public static final String ACTION_START = "com.prisatro.sunmibridge.runtime.action.START";
    public static final String ACTION_STOP = "com.prisatro.sunmibridge.runtime.action.STOP";
    public static final String ACTION_RESTART = "com.prisatro.sunmibridge.runtime.action.RESTART";

    /**
     * These are volatile so that callers of the static getters on other threads see the latest
     * value written by the service.
     */
    private static volatile boolean gatewayRunning;
    private static volatile LocalGatewayServer activeGatewayServer;

    private AppSettingsRepository settingsRepository;
    private LocalGatewayServer gatewayServer;
    private BridgeConfig activeBridgeConfig;
    private SunmiHardwareBridge hardwareBridge;
    private SecondaryDisplayController secondaryDisplayController;
    private SecondaryDisplayWebController secondaryDisplayWebController;
    private LicenseService licenseService;

    @Override
    public void onCreate() {
        super.onCreate();
        settingsRepository = new AppSettingsRepository(this);
        licenseService = new LicenseService(this, settingsRepository);
        BridgeWatchdogWorker.schedule(this);
        ensureNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system delivers when it recreates a START_STICKY service, is
        // treated as START and so sets the enabled flag again before the license check.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (action == null) {
            action = ACTION_START;
        }

        if (ACTION_STOP.equals(action)) {
            stopByUserRequest();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            // Only an explicit START turns the flag on; RESTART and unknown actions rely on the
            // value already stored.
            settingsRepository.setBridgeServiceEnabled(true);
        }

        if (ACTION_START.equals(action) || ACTION_RESTART.equals(action)) {
            LicenseService.LicenseValidationResult licenseValidation = licenseService.validateStoredLicense(true);
            if (!licenseValidation.valid()) {
                // Clearing the flag also makes the boot receiver skip its start until a new START
                // succeeds.
                settingsRepository.setBridgeServiceEnabled(false);
                Log.w(TAG, "License invalid. Service start/restart blocked: "
                        + licenseValidation.code() + " - " + licenseValidation.message());
                stopIfDisabled();
                return START_NOT_STICKY;
            }
        }

        // This catches a RESTART or an unrecognised action that arrives after the user has
        // switched the bridge off.
        if (!settingsRepository.isBridgeServiceEnabled()) {
            stopIfDisabled();
            return START_NOT_STICKY;
        }

        // Going to the foreground before the possibly slow gateway start meets the
        // startForegroundService deadline; the "Starting" text is replaced at the next step by
        // Running or Stopped together with the endpoint.
        startForeground(NOTIFICATION_ID, buildNotification("Starting"));
        applyGatewayAction(action, settingsRepository.getSettings());
        updateNotification();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopGateway();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isGatewayRunning() {
        return gatewayRunning;
    }

    /**
     * The volatile field is read once into a local, so a concurrent stopGateway that nulls it
     * cannot cause a failure between the null check and the call.
     */
    public static String getGatewayLogsSummary(int maxItems) {
        LocalGatewayServer server = activeGatewayServer;
        if (server == null) {
            return "Gateway request logs: service not running";
        }
        return server.getRequestLogsSummary(maxItems);
    }

    public static void requestStart(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, BridgeForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra("reason", reason == null ? "" : reason);
        ContextCompat.startForegroundService(appContext, intent);
    }

    public static void requestStop(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, BridgeForegroundService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra("reason", reason == null ? "" : reason);
        ContextCompat.startForegroundService(appContext, intent);
    }

    public static void requestRestart(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, BridgeForegroundService.class);
        intent.setAction(ACTION_RESTART);
        intent.putExtra("reason", reason == null ? "" : reason);
        ContextCompat.startForegroundService(appContext, intent);
    }

    /**
     * Unlike stopIfDisabled, this clears the stored flag, so later RESTARTs and boots stay off
     * until a START arrives.
     */
    private void stopByUserRequest() {
        settingsRepository.setBridgeServiceEnabled(false);
        shutdownSelf();
    }

    private void stopIfDisabled() {
        shutdownSelf();
    }

    private void shutdownSelf() {
        stopGateway();
        // Every command arrives through startForegroundService, so the service goes to the
        // foreground before it stops, even when it was refused or was not running.
        startForeground(NOTIFICATION_ID, buildNotification("Stopped"));
        // STOP_FOREGROUND_REMOVE also removes the notification, so nothing remains once the
        // service stops.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void applyGatewayAction(String action, AppSettingsRepository.AppSettings settings) {
        if (ACTION_RESTART.equals(action)) {
            restartGateway(settings);
            return;
        }

        // A START while the gateway is running does nothing, so new settings take effect only
        // through RESTART.
        if (!gatewayRunning) {
            startGateway(settings);
        }
    }

    private void startGateway(AppSettingsRepository.AppSettings settings) {
        // Releases what a failed start left behind before building the next set.
        stopGateway();
        try {
            // The port depends on useHttps; for example, with HTTPS on, portHttps is used and
            // portHttp is ignored.
            activeBridgeConfig = new BridgeConfig(
                    settings.host(),
                    settings.useHttps() ? settings.portHttps() : settings.portHttp(),
                    settings.token(),
                    settings.useHttps()
            );

            secondaryDisplayWebController = new SecondaryDisplayWebController(this);
            // In web mode no native controller exists, so the hardware bridge below receives null;
            // otherwise the native controller runs and the web controller is switched off with an
            // empty URL.
            if (settings.secondScreenWebEnabled()) {
                secondaryDisplayController = null;
                secondaryDisplayWebController.applySettings(true, settings.secondScreenWebUrl());
            } else {
                secondaryDisplayController = new SecondaryDisplayController(this, "");
                secondaryDisplayController.start();
                secondaryDisplayWebController.applySettings(false, "");
            }

            // The hardware bridge starts before the gateway server, because the server is built
            // with the bridge.
            hardwareBridge = new SunmiHardwareBridgeSunmi(this, secondaryDisplayController, settings.usePrinterBuffer());
            hardwareBridge.start();

            gatewayServer = new LocalGatewayServer(
                    this,
                    activeBridgeConfig,
                    hardwareBridge,
                    settingsRepository,
                    settings.gatewayLogsEnabled(),
                    settings.gatewayLogsRetentionDays());
            gatewayServer.start();

            // The static handles are published only after every component has started. If anything
            // throws, the flag stays false. Components built before the failure stay referenced
            // until the next start or stopGateway releases them.
            activeGatewayServer = gatewayServer;
            gatewayRunning = true;
            Log.i(TAG, "Gateway started on " + activeBridgeConfig.getHost() + ":" + activeBridgeConfig.getPort());
        } catch (Throwable ex) {
            // After a failure activeBridgeConfig may already be set, so the notification can show
            // "Stopped" together with the configured endpoint.
            gatewayRunning = false;
            Log.e(TAG, "Unable to start gateway", ex);
        }
    }

    /**
     * The server stops first, before the display controllers and the hardware bridge it was given.
     * Every field is nulled, so calling this twice, or with nothing started, is harmless.
     */
    private void stopGateway() {
        if (gatewayServer != null) {
            gatewayServer.stop();
            gatewayServer = null;
        }
        // This is cleared unconditionally, so log queries report "service not running" even after
        // a start that failed before the server existed.
        activeGatewayServer = null;
        if (secondaryDisplayController != null) {
            secondaryDisplayController.stop();
            secondaryDisplayController = null;
        }
        if (secondaryDisplayWebController != null) {
            secondaryDisplayWebController.stop();
            secondaryDisplayWebController = null;
        }
        if (hardwareBridge != null) {
            hardwareBridge.stop();
            hardwareBridge = null;
        }
        activeBridgeConfig = null;
        gatewayRunning = false;
    }

    private void restartGateway(AppSettingsRepository.AppSettings settings) {
        stopGateway();
        // Unlike START, this always rebuilds every component from the settings just read, even
        // when the gateway is already running.
        startGateway(settings);
    }

    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, buildNotification(gatewayRunning ? "Running" : "Stopped"));
    }

    private Notification buildNotification(String stateText) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is reused on every build, so FLAG_UPDATE_CURRENT updates the same
        // PendingIntent instead of creating new ones. FLAG_IMMUTABLE meets the platform's
        // mutability requirement.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String endpoint = "Not running";
        if (activeBridgeConfig != null) {
            String scheme = activeBridgeConfig.isHttpsEnabled() ? "https" : "http";
            endpoint = scheme + "://" + activeBridgeConfig.getHost() + ":" + activeBridgeConfig.getPort();
        }
        String content = TextUtils.isEmpty(stateText) ? endpoint : stateText + " - " + endpoint;

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void ensureNotificationChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        // Creating a channel whose id already exists does not reset user changes to it, so calling
        // this on every onCreate is harmless. Low importance keeps the ongoing notification
        // silent.
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "SUNMI HW Bridge",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps the SUNMI hardware bridge service active");
        notificationManager.createNotificationChannel(channel);
    }
}
