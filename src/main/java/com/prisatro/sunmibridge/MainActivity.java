/*
 * Runs a local hardware gateway from a single screen. On create it loads the stored settings and
 * builds, in order, a bridge config, the second-screen controllers, the hardware bridge and the
 * gateway server, then starts them. A main-thread handler redraws a status text every two seconds
 * until the activity is destroyed. The settings dialog validates the form, saves it and rebuilds
 * the whole stack through stopGateway then startGateway, so the fields holding running parts are
 * non-null only between those calls. A back press asks for confirmation before finishing, and
 * onDestroy stops the refresh loop and the stack.
 */
package com.prisatro.sunmibridge;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prisatro.sunmibridge.bridge.BridgeConfig;
import com.prisatro.sunmibridge.bridge.api.LocalGatewayServer;
import com.prisatro.sunmibridge.bridge.service.SunmiHardwareBridge;
import com.prisatro.sunmibridge.bridge.service.SunmiHardwareBridgeSunmi;
import com.prisatro.sunmibridge.config.AppSettingsRepository;
import com.prisatro.sunmibridge.ui.SecondaryDisplayController;
import com.prisatro.sunmibridge.ui.SecondaryDisplayWebController;

/**
 * Owns every running part of the gateway; all of its methods run on the main thread, so the fields
 * need no locking.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "SunmiHwBridge";
    /**
     * Two seconds between status redraws; the same delay also postpones the first scheduled
     * redraw.
     */
    private static final long STATUS_REFRESH_INTERVAL_MS = 2000L;
    /**
     * Caps how many request log entries the gateway summary includes in the status text.
     */
    private static final int LOG_SUMMARY_MAX_ITEMS = 12;

    /**
     * Bound to the main looper, so renderStatus always touches views on the UI thread.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run, so it loops until onDestroy removes it from the handler.
     */
    private final Runnable statusRefresher = new Runnable() {
        @Override
        public void run() {
            renderStatus();
            statusHandler.postDelayed(this, STATUS_REFRESH_INTERVAL_MS);
        }
    };

    private AppSettingsRepository settingsRepository;
    /**
     * Settings the running stack was built from; renderStatus reads the scheme and second-screen
     * mode from here.
     */
    private AppSettingsRepository.AppSettings currentSettings;
    /**
     * Null whenever the stack is stopped; renderStatus treats null as "Not running".
     */
    private BridgeConfig activeBridgeConfig;

    private LocalGatewayServer gatewayServer;
    /**
     * Stays null in web second-screen mode, because startGateway creates it only for the
     * structured renderer.
     */
    private SecondaryDisplayController secondaryDisplayController;
    private SecondaryDisplayWebController secondaryDisplayWebController;
    private SunmiHardwareBridge hardwareBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        settingsRepository = new AppSettingsRepository(this);
        currentSettings = settingsRepository.getSettings();

        Button settingsButton = findViewById(R.id.open_settings);
        settingsButton.setOnClickListener(v -> showSettingsDialog());

        // Starts the stack before the first render, so the status shows the live address instead
        // of "Not running".
        startGateway(currentSettings);
        installCloseGuard();
        renderStatus();

        // The first periodic redraw is delayed because renderStatus has just run directly.
        statusHandler.postDelayed(statusRefresher, STATUS_REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback first ends the self-posting loop; without it the handler would
        // keep calling renderStatus after the activity is gone.
        statusHandler.removeCallbacks(statusRefresher);
        stopGateway();
        super.onDestroy();
    }

    /**
     * Rebuilds the whole status text on each call from the current fields, so it reflects restarts
     * and newly logged requests without extra wiring.
     */
    private void renderStatus() {
        TextView statusView = findViewById(R.id.bridge_status);
        if (activeBridgeConfig == null || currentSettings == null) {
            statusView.setText("SUNMI PoS HW Bridge\n\nNot running");
            return;
        }

        // The scheme comes from currentSettings and the host and port from activeBridgeConfig;
        // startGateway derives both from the same settings, so they agree.
        String scheme = currentSettings.useHttps() ? "https" : "http";

        StringBuilder sb = new StringBuilder();
        sb.append("SUNMI PoS HW Bridge\n\n");
        sb.append("Running env:\n");
        sb.append(scheme)
                .append("://").append(activeBridgeConfig.getHost())
                .append(":").append(activeBridgeConfig.getPort())
                .append("\n\n");

        // The endpoint list is fixed text and is not read from the server.
        sb.append("Services:\n");
        sb.append("- GET /api/hw/status\n");
        sb.append("- POST /api/hw/printer/print\n");
        sb.append("- POST /api/hw/printer/test\n");
        sb.append("- POST /api/hw/display/update\n");
        sb.append("- POST /api/hw/display/idle\n");
        sb.append("- POST /api/hw/cashdrawer/open\n");
        sb.append("\n");

        sb.append("Secondary display:\n");
        // Web mode shows only the URL; otherwise it reports controller availability and, when one
        // is set, the idle image URL.
        if (currentSettings.secondScreenWebEnabled()) {
            sb.append("- mode: Odoo web URL\n");
            sb.append("- url: ").append(currentSettings.secondScreenWebUrl()).append("\n");
        } else {
            sb.append("- mode: structured payload renderer\n");
            sb.append("- status: ")
                    .append((secondaryDisplayController != null && secondaryDisplayController.isAvailable())
                            ? "available" : "not detected")
                    .append("\n");
            if (!TextUtils.isEmpty(currentSettings.secondScreenIdleImageUrl())) {
                sb.append("- idle image: ")
                        .append(currentSettings.secondScreenIdleImageUrl())
                        .append("\n");
            }
        }
        sb.append("\n");

        // Only a masked token is shown on screen; see maskToken.
        sb.append("Token: ").append(maskToken(activeBridgeConfig.getToken())).append("\n");
        sb.append("\n");
        sb.append("Request logs:\n");
        // Three cases: logging turned off, logging on but no server object, or the server's
        // summary of up to LOG_SUMMARY_MAX_ITEMS entries.
        if (!currentSettings.gatewayLogsEnabled()) {
            sb.append("Gateway request logs: disabled");
        } else if (gatewayServer == null) {
            sb.append("Gateway request logs: enabled (server not running)");
        } else {
            sb.append(gatewayServer.getRequestLogsSummary(LOG_SUMMARY_MAX_ITEMS));
        }

        statusView.setText(sb.toString());
    }

    /**
     * Builds the parts in dependency order: config, display controllers, hardware bridge (which
     * takes the structured controller), then the server (which takes the config and the bridge).
     * The port follows the HTTPS switch, so useHttps true with portHttps 8443 binds 8443 and
     * ignores portHttp.
     */
    private void startGateway(AppSettingsRepository.AppSettings settings) {
        activeBridgeConfig = new BridgeConfig(
                settings.host(),
                settings.useHttps() ? settings.portHttps() : settings.portHttp(),
                settings.token(),
                settings.useHttps()
        );

        // The web controller is created in both modes; in structured mode it gets false and an
        // empty URL.
        secondaryDisplayWebController = new SecondaryDisplayWebController(this);
        if (settings.secondScreenWebEnabled()) {
            secondaryDisplayController = null;
            secondaryDisplayWebController.applySettings(true, settings.secondScreenWebUrl());
        } else {
            secondaryDisplayController = new SecondaryDisplayController(this, settings.secondScreenIdleImageUrl());
            secondaryDisplayController.start();
            secondaryDisplayWebController.applySettings(false, "");
        }
        // In web mode this passes a null display controller to the bridge.
        hardwareBridge = new SunmiHardwareBridgeSunmi(this, secondaryDisplayController, settings.usePrinterBuffer());
        hardwareBridge.start();

        // The server also gets the settings repository and the log options, so logging settings
        // take effect only through a restart.
        gatewayServer = new LocalGatewayServer(
                this,
                activeBridgeConfig,
                hardwareBridge,
                settingsRepository,
                settings.gatewayLogsEnabled(),
                settings.gatewayLogsRetentionDays()
        );
        gatewayServer.start();

        Log.i(TAG, "SUNMI gateway started on " + activeBridgeConfig.getHost() + ":" + activeBridgeConfig.getPort());
    }

    /**
     * Stops the server, both display controllers and then the hardware bridge, nulling each, so a
     * second call does nothing.
     */
    private void stopGateway() {
        if (gatewayServer != null) {
            gatewayServer.stop();
            gatewayServer = null;
        }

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

        // Clearing the config makes renderStatus report "Not running" until the next start.
        activeBridgeConfig = null;
    }

    /**
     * currentSettings is replaced only after the old stack stops; the new stack is built from the
     * argument and the redraw shows the new values at once.
     */
    private void restartGateway(AppSettingsRepository.AppSettings settings) {
        stopGateway();
        currentSettings = settings;
        startGateway(settings);
        renderStatus();
    }

    private void installCloseGuard() {
        // Registered as enabled, so every back press goes to the confirmation dialog instead of
        // closing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitConfirmation();
            }
        });
    }

    private void showExitConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle("Close SUNMI HW Bridge?")
                .setMessage("This will stop the local hardware gateway. Continue?")
                .setNegativeButton("Keep Running", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Stop and Exit", (dialog, which) -> finish())
                .show();
    }

    /**
     * Inflates a fresh form on each open, fills it from the running settings and defers validation
     * to the Save handler.
     */
    private void showSettingsDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null, false);

        EditText hostInput = dialogView.findViewById(R.id.settings_host);
        EditText portHttpInput = dialogView.findViewById(R.id.settings_port_http);
        EditText portHttpsInput = dialogView.findViewById(R.id.settings_port_https);
        Switch useHttpsSwitch = dialogView.findViewById(R.id.settings_use_https);
        EditText tokenInput = dialogView.findViewById(R.id.settings_token);
        Switch secondScreenWebSwitch = dialogView.findViewById(R.id.settings_second_screen_enabled);
        EditText secondScreenUrlInput = dialogView.findViewById(R.id.settings_second_screen_url);
        EditText secondScreenIdleImageUrlInput = dialogView.findViewById(R.id.settings_second_screen_idle_image_url);
        Switch gatewayLogsEnabledSwitch = dialogView.findViewById(R.id.settings_gateway_logs_enabled);
        EditText gatewayLogsRetentionDaysInput = dialogView.findViewById(R.id.settings_gateway_logs_retention_days);

        fillSettingsForm(
                currentSettings,
                hostInput,
                portHttpInput,
                portHttpsInput,
                useHttpsSwitch,
                tokenInput,
                secondScreenWebSwitch,
                secondScreenUrlInput,
                secondScreenIdleImageUrlInput,
                gatewayLogsEnabledSwitch,
                gatewayLogsRetentionDaysInput
        );

        // Null listeners here stop the dialog from closing on its own; the real handlers are set
        // once it is shown.
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Bridge Settings")
                .setView(dialogView)
                .setNegativeButton("Cancel", (d, which) -> d.dismiss())
                .setNeutralButton("Reset Defaults", null)
                .setPositiveButton("Save", null)
                .create();

        // Buttons are wired after show so that a failed validation keeps the dialog open.
        DialogInterface.OnShowListener listener = dialog -> {
            Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutral.setOnClickListener(v -> {
                // Reset writes the defaults to storage at once and refills the form, but the
                // running stack is not restarted, and Cancel does not undo the stored reset.
                settingsRepository.resetToDefaults();
                AppSettingsRepository.AppSettings defaults = settingsRepository.getSettings();
                fillSettingsForm(
                        defaults,
                        hostInput,
                        portHttpInput,
                        portHttpsInput,
                        useHttpsSwitch,
                        tokenInput,
                        secondScreenWebSwitch,
                        secondScreenUrlInput,
                        secondScreenIdleImageUrlInput,
                        gatewayLogsEnabledSwitch,
                        gatewayLogsRetentionDaysInput
                );
            });

            Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> {
                AppSettingsRepository.AppSettings newSettings = parseSettingsFromForm(
                        hostInput,
                        portHttpInput,
                        portHttpsInput,
                        useHttpsSwitch,
                        tokenInput,
                        secondScreenWebSwitch,
                        secondScreenUrlInput,
                        secondScreenIdleImageUrlInput,
                        gatewayLogsEnabledSwitch,
                        gatewayLogsRetentionDaysInput
                );
                // Null means a field failed validation and already shows an error, so the dialog
                // stays open for correction.
                if (newSettings == null) {
                    return;
                }

                // Stored before the restart; the restart uses newSettings directly and does not
                // re-read the repository.
                settingsRepository.saveSettings(newSettings);
                restartGateway(newSettings);
                alert.dismiss();
                Toast.makeText(this, "Settings applied", Toast.LENGTH_SHORT).show();
            });
        };
        alert.setOnShowListener(listener);

        alert.show();
    }

    /**
     * Writes each setting into its widget, with numbers as decimal text; shared by the first fill
     * and by Reset Defaults.
     */
    private void fillSettingsForm(
            AppSettingsRepository.AppSettings settings,
            EditText hostInput,
            EditText portHttpInput,
            EditText portHttpsInput,
            Switch useHttpsSwitch,
            EditText tokenInput,
            Switch secondScreenWebSwitch,
            EditText secondScreenUrlInput,
            EditText secondScreenIdleImageUrlInput,
            Switch gatewayLogsEnabledSwitch,
            EditText gatewayLogsRetentionDaysInput
    ) {
        hostInput.setText(settings.host());
        portHttpInput.setText(String.valueOf(settings.portHttp()));
        portHttpsInput.setText(String.valueOf(settings.portHttps()));
        useHttpsSwitch.setChecked(settings.useHttps());
        tokenInput.setText(settings.token());
        secondScreenWebSwitch.setChecked(settings.secondScreenWebEnabled());
        secondScreenUrlInput.setText(settings.secondScreenWebUrl());
        secondScreenIdleImageUrlInput.setText(settings.secondScreenIdleImageUrl());
        gatewayLogsEnabledSwitch.setChecked(settings.gatewayLogsEnabled());
        gatewayLogsRetentionDaysInput.setText(String.valueOf(settings.gatewayLogsRetentionDays()));
    }

    /**
     * Returns null at the first failing check, in the order host, HTTP port, HTTPS port, token,
     * retention days, web URL, so only that one field gets an error. Both ports must be valid even
     * though only one is used.
     */
    private AppSettingsRepository.AppSettings parseSettingsFromForm(
            EditText hostInput,
            EditText portHttpInput,
            EditText portHttpsInput,
            Switch useHttpsSwitch,
            EditText tokenInput,
            Switch secondScreenWebSwitch,
            EditText secondScreenUrlInput,
            EditText secondScreenIdleImageUrlInput,
            Switch gatewayLogsEnabledSwitch,
            EditText gatewayLogsRetentionDaysInput
    ) {
        String host = safeTrim(hostInput.getText().toString());
        String token = safeTrim(tokenInput.getText().toString());
        String secondScreenWebUrl = safeTrim(secondScreenUrlInput.getText().toString());
        String secondScreenIdleImageUrl = safeTrim(secondScreenIdleImageUrlInput.getText().toString());
        boolean gatewayLogsEnabled = gatewayLogsEnabledSwitch.isChecked();

        // Parsed up front; null marks invalid input and is checked below.
        Integer portHttp = parsePort(portHttpInput.getText().toString());
        Integer portHttps = parsePort(portHttpsInput.getText().toString());
        Integer retentionDays = parseRetentionDays(gatewayLogsRetentionDaysInput.getText().toString());

        if (TextUtils.isEmpty(host)) {
            hostInput.setError("Host is required");
            return null;
        }
        if (portHttp == null) {
            portHttpInput.setError("Invalid HTTP port");
            return null;
        }
        if (portHttps == null) {
            portHttpsInput.setError("Invalid HTTPS port");
            return null;
        }
        if (TextUtils.isEmpty(token)) {
            tokenInput.setError("Token is required");
            return null;
        }
        if (retentionDays == null) {
            gatewayLogsRetentionDaysInput.setError("Retention days must be between 1 and 365");
            return null;
        }
        boolean secondScreenWebEnabled = secondScreenWebSwitch.isChecked();
        // The URL is required only in web mode; the idle image URL may be empty.
        if (secondScreenWebEnabled && TextUtils.isEmpty(secondScreenWebUrl)) {
            secondScreenUrlInput.setError("URL is required when web mode is enabled");
            return null;
        }

        // The dialog does not show the printer buffer or the licence state: they keep what is stored.
        AppSettingsRepository.AppSettings stored = settingsRepository.getSettings();
        return new AppSettingsRepository.AppSettings(
                host,
                portHttp,
                portHttps,
                useHttpsSwitch.isChecked(),
                token,
                secondScreenWebEnabled,
                secondScreenWebUrl,
                secondScreenIdleImageUrl,
                gatewayLogsEnabled,
                retentionDays,
                stored.usePrinterBuffer(),
                stored.licenseJwt(),
                stored.licensePublicKeyPem(),
                stored.licenseStatusCode(),
                stored.licenseStatusMessage(),
                stored.licenseExpEpoch(),
                stored.licenseJti(),
                stored.licenseLastCheckMs()
        );
    }

    /**
     * Accepts 1 to 65535 after trimming: " 8080 " gives 8080, while "0", "70000", "" or "abc" give
     * null, the empty case through NumberFormatException.
     */
    private Integer parsePort(String raw) {
        String trimmed = safeTrim(raw);
        try {
            int value = Integer.parseInt(trimmed);
            if (value < 1 || value > 65535) {
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private String safeTrim(String raw) {
        // Null becomes an empty string, so callers can trim and test for emptiness without null
        // checks.
        return raw == null ? "" : raw.trim();
    }

    /**
     * Blank input falls back to the default retention; otherwise 1 to 365 is accepted: "30" gives
     * 30, while "0", "400" or "x" give null.
     */
    private Integer parseRetentionDays(String raw) {
        String trimmed = safeTrim(raw);
        if (trimmed.isEmpty()) {
            return AppSettingsRepository.DEFAULT_LOG_RETENTION_DAYS;
        }
        try {
            int value = Integer.parseInt(trimmed);
            if (value < 1 || value > 365) {
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Null or empty gives "(empty)", up to six characters gives "***", and longer tokens keep
     * three characters at each end, so "abcdefgh" becomes "abc***fgh".
     */
    private String maskToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return "(empty)";
        }
        if (token.length() <= 6) {
            return "***";
        }
        return token.substring(0, 3) + "***" + token.substring(token.length() - 3);
    }
}
