/*
 * Stores the bridge's settings in one private SharedPreferences file and reads them back as an
 * immutable AppSettings record. getSettings fills each absent key with a default. saveSettings
 * writes every record field in one edit, while saveLicenseState updates only the license keys and
 * leaves the network and display settings as they are. The bridge service flag sits outside the
 * record and has its own getter and setter, so saveSettings never changes it. Every write uses
 * apply, which updates the in-memory values at once and writes to disk in the background.
 */
package com.prisatro.sunmibridge.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettingsRepository {

    /**
     * Name of the preferences file. Changing it leaves every value saved under the old name
     * unread.
     */
    private static final String PREFS_NAME = "sunmi_hw_bridge_settings";

    /**
     * These key strings identify each stored value. Renaming one makes its saved value
     * unreachable, and getSettings then returns the default instead.
     */
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT_HTTP = "port_http";
    private static final String KEY_PORT_HTTPS = "port_https";
    private static final String KEY_USE_HTTPS = "use_https";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_BRIDGE_SERVICE_ENABLED = "bridge_service_enabled";
    private static final String KEY_SECOND_SCREEN_WEB_ENABLED = "second_screen_web_enabled";
    private static final String KEY_SECOND_SCREEN_WEB_URL = "second_screen_web_url";
    private static final String KEY_SECOND_SCREEN_IDLE_IMAGE_URL = "second_screen_idle_image_url";
    private static final String KEY_GATEWAY_LOGS_ENABLED = "gateway_logs_enabled";
    private static final String KEY_GATEWAY_LOGS_RETENTION_DAYS = "gateway_logs_retention_days";
    private static final String KEY_USE_PRINTER_BUFFER = "use_printer_buffer";
    private static final String KEY_LICENSE_JWT = "license_jwt";
    private static final String KEY_LICENSE_PUBLIC_KEY_PEM = "license_public_key_pem";
    private static final String KEY_LICENSE_STATUS_CODE = "license_status_code";
    private static final String KEY_LICENSE_STATUS_MESSAGE = "license_status_message";
    private static final String KEY_LICENSE_EXP_EPOCH = "license_exp_epoch";
    private static final String KEY_LICENSE_JTI = "license_jti";
    private static final String KEY_LICENSE_LAST_CHECK_MS = "license_last_check_ms";

    /**
     * Defaults apply only when a key is absent. A stored value, even an odd port, is returned as
     * it is.
     */
    private static final int DEFAULT_PORT_HTTP = 8090;
    private static final int DEFAULT_PORT_HTTPS = 8443;
    public static final int DEFAULT_LOG_RETENTION_DAYS = 7;
    /**
     * Returned as the token until a token has been saved.
     */
    private static final String DEFAULT_TOKEN = "YOUR_BRIDGE_TOKEN";

    /**
     * Bound to the application context, so holding this repository does not retain an Activity.
     */
    private final SharedPreferences prefs;

    /**
     * Snapshot of all stored settings except the bridge service flag. Its field order must match
     * the constructor call in getSettings, because several adjacent fields share a type and a swap
     * would still compile.
     */
    public record AppSettings(
            String host,
            int portHttp,
            int portHttps,
            boolean useHttps,
            String token,
            boolean secondScreenWebEnabled,
            String secondScreenWebUrl,
            String secondScreenIdleImageUrl,
            boolean gatewayLogsEnabled,
            int gatewayLogsRetentionDays,
            boolean usePrinterBuffer,
            String licenseJwt,
            String licensePublicKeyPem,
            String licenseStatusCode,
            String licenseStatusMessage,
            long licenseExpEpoch,
            String licenseJti,
            long licenseLastCheckMs
    ) {
    }

    public AppSettingsRepository(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public AppSettings getSettings() {
        String host = prefs.getString(KEY_HOST, "0.0.0.0");
        int portHttp = prefs.getInt(KEY_PORT_HTTP, DEFAULT_PORT_HTTP);
        int portHttps = prefs.getInt(KEY_PORT_HTTPS, DEFAULT_PORT_HTTPS);
        boolean useHttps = prefs.getBoolean(KEY_USE_HTTPS, false);
        String token = prefs.getString(KEY_TOKEN, DEFAULT_TOKEN);
        boolean secondScreenWebEnabled = prefs.getBoolean(KEY_SECOND_SCREEN_WEB_ENABLED, false);
        String secondScreenWebUrl = prefs.getString(KEY_SECOND_SCREEN_WEB_URL, "");
        String secondScreenIdleImageUrl = prefs.getString(KEY_SECOND_SCREEN_IDLE_IMAGE_URL, "");
        boolean gatewayLogsEnabled = prefs.getBoolean(KEY_GATEWAY_LOGS_ENABLED, false);
        int gatewayLogsRetentionDays = prefs.getInt(KEY_GATEWAY_LOGS_RETENTION_DAYS, DEFAULT_LOG_RETENTION_DAYS);
        // Printer buffering is the only boolean in the record that defaults to true.
        boolean usePrinterBuffer = prefs.getBoolean(KEY_USE_PRINTER_BUFFER, true);
        String licenseJwt = prefs.getString(KEY_LICENSE_JWT, "");
        String licensePublicKeyPem = prefs.getString(KEY_LICENSE_PUBLIC_KEY_PEM, "");
        String licenseStatusCode = prefs.getString(KEY_LICENSE_STATUS_CODE, "");
        String licenseStatusMessage = prefs.getString(KEY_LICENSE_STATUS_MESSAGE, "");
        // Both longs default to 0 when they have never been stored.
        long licenseExpEpoch = prefs.getLong(KEY_LICENSE_EXP_EPOCH, 0L);
        String licenseJti = prefs.getString(KEY_LICENSE_JTI, "");
        long licenseLastCheckMs = prefs.getLong(KEY_LICENSE_LAST_CHECK_MS, 0L);

        return new AppSettings(
                host,
                portHttp,
                portHttps,
                useHttps,
                token,
                secondScreenWebEnabled,
                secondScreenWebUrl,
                secondScreenIdleImageUrl,
                gatewayLogsEnabled,
                gatewayLogsRetentionDays,
                usePrinterBuffer,
                licenseJwt,
                licensePublicKeyPem,
                licenseStatusCode,
                licenseStatusMessage,
                licenseExpEpoch,
                licenseJti,
                licenseLastCheckMs
        );
    }

    /**
     * Defaults to true, so the service counts as enabled on a fresh install and after
     * resetToDefaults.
     */
    public boolean isBridgeServiceEnabled() {
        return prefs.getBoolean(KEY_BRIDGE_SERVICE_ENABLED, true);
    }

    public void setBridgeServiceEnabled(boolean enabled) {
        prefs.edit()
                .putBoolean(KEY_BRIDGE_SERVICE_ENABLED, enabled)
                .apply();
    }

    /**
     * Writes every field of the record, so a caller changing one value should start from
     * getSettings and copy the rest. Strings go in unchanged, and for SharedPreferences a null
     * string removes the key, so the next read returns its default.
     */
    public void saveSettings(AppSettings settings) {
        prefs.edit()
                .putString(KEY_HOST, settings.host())
                .putInt(KEY_PORT_HTTP, settings.portHttp())
                .putInt(KEY_PORT_HTTPS, settings.portHttps())
                .putBoolean(KEY_USE_HTTPS, settings.useHttps())
                .putString(KEY_TOKEN, settings.token())
                .putBoolean(KEY_SECOND_SCREEN_WEB_ENABLED, settings.secondScreenWebEnabled())
                .putString(KEY_SECOND_SCREEN_WEB_URL, settings.secondScreenWebUrl())
                .putString(KEY_SECOND_SCREEN_IDLE_IMAGE_URL, settings.secondScreenIdleImageUrl())
                .putBoolean(KEY_GATEWAY_LOGS_ENABLED, settings.gatewayLogsEnabled())
                .putInt(KEY_GATEWAY_LOGS_RETENTION_DAYS, settings.gatewayLogsRetentionDays())
                .putBoolean(KEY_USE_PRINTER_BUFFER, settings.usePrinterBuffer())
                .putString(KEY_LICENSE_JWT, settings.licenseJwt())
                .putString(KEY_LICENSE_PUBLIC_KEY_PEM, settings.licensePublicKeyPem())
                .putString(KEY_LICENSE_STATUS_CODE, settings.licenseStatusCode())
                .putString(KEY_LICENSE_STATUS_MESSAGE, settings.licenseStatusMessage())
                .putLong(KEY_LICENSE_EXP_EPOCH, settings.licenseExpEpoch())
                .putString(KEY_LICENSE_JTI, settings.licenseJti())
                .putLong(KEY_LICENSE_LAST_CHECK_MS, settings.licenseLastCheckMs())
                .apply();
    }

    /**
     * Clears every key in the file, including the license state and the bridge service flag, so
     * each later read returns its default.
     */
    public void resetToDefaults() {
        prefs.edit().clear().apply();
    }

    /**
     * Updates only the license keys in one edit and leaves all other settings untouched.
     */
    public void saveLicenseState(
            String jwt,
            String publicKeyPem,
            String statusCode,
            String statusMessage,
            long expEpoch,
            String jti,
            long lastCheckMs
    ) {
        // Null strings become "" and both times are clamped to at least 0, so a read returns the
        // same kind of value an absent key would; for example, expEpoch -5 is stored as 0.
        prefs.edit()
                .putString(KEY_LICENSE_JWT, safe(jwt))
                .putString(KEY_LICENSE_PUBLIC_KEY_PEM, safe(publicKeyPem))
                .putString(KEY_LICENSE_STATUS_CODE, safe(statusCode))
                .putString(KEY_LICENSE_STATUS_MESSAGE, safe(statusMessage))
                .putLong(KEY_LICENSE_EXP_EPOCH, Math.max(0L, expEpoch))
                .putString(KEY_LICENSE_JTI, safe(jti))
                .putLong(KEY_LICENSE_LAST_CHECK_MS, Math.max(0L, lastCheckMs))
                .apply();
    }

    /**
     * Unlike the stub's helper, this one does not trim, so license text such as a PEM keeps its
     * whitespace.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
