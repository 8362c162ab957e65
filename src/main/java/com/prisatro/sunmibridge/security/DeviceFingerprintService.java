/*
 * Builds an identifier for this app on this device by hashing the package name, the ANDROID_ID and
 * the SHA-256 of the app's signing certificate into one SHA-256 hex string. computeFingerprint
 * gathers the three parts, rejects any empty one with its own error code, and returns both the
 * hash and the readable payload behind it. Failures never throw out of it: the helpers return
 * empty strings, and the outer catch turns any other exception into an error result.
 */
package com.prisatro.sunmibridge.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class DeviceFingerprintService {

    /**
     * Prefixed to the payload, so changing it changes every fingerprint produced.
     */
    public static final String VERSION_TAG = "v1";

    private final Context appContext;

    public DeviceFingerprintService(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public FingerprintResult computeFingerprint() {
        try {
            String packageName = safe(appContext.getPackageName());
            // All three values are read before any is checked. A blank ANDROID_ID becomes empty
            // after trimming and is reported as missing.
            String androidId = safe(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            String signSha256 = safe(resolveSigningCertSha256(appContext, packageName));

            if (packageName.isEmpty()) {
                return FingerprintResult.error("FINGERPRINT_PACKAGE_EMPTY", "Package name is empty.");
            }
            if (androidId.isEmpty()) {
                return FingerprintResult.error("FINGERPRINT_ANDROID_ID_EMPTY", "ANDROID_ID is empty.");
            }
            if (signSha256.isEmpty()) {
                return FingerprintResult.error("FINGERPRINT_SIGN_CERT_EMPTY", "App signing certificate hash is empty.");
            }

            // Canonical payload: version|package|androidId|signingCertSha256
            String canonical = VERSION_TAG + "|" + packageName + "|" + androidId + "|" + signSha256;
            // sha256Hex yields 64 lowercase hex characters, or an empty string when MessageDigest
            // fails.
            String fingerprintSha256 = sha256Hex(canonical.getBytes(StandardCharsets.UTF_8));
            if (fingerprintSha256.isEmpty()) {
                return FingerprintResult.error("FINGERPRINT_HASH_FAILED", "Unable to hash canonical fingerprint payload.");
            }
            return FingerprintResult.ok(fingerprintSha256, canonical);
        } catch (Exception ex) {
            return FingerprintResult.error("FINGERPRINT_EXCEPTION", "Fingerprint error: " + safe(ex.getMessage()));
        }
    }

    /**
     * On API 28 and later, it takes the current APK signers when there are several and the
     * certificate history otherwise. Older versions read the legacy signatures array. Only the
     * first entry is hashed, and any missing data or exception gives an empty string.
     */
    private String resolveSigningCertSha256(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return "";
                signatures = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return "";
            }
            return sha256Hex(signatures[0].toByteArray());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Each byte is formatted as two lowercase hex digits under Locale.ROOT, so the output doesn't
     * depend on the device locale. A 32-byte digest becomes 64 characters.
     */
    private String sha256Hex(byte[] payload) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(payload);
            StringBuilder hex = new StringBuilder(hashed.length * 2);
            for (byte b : hashed) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * On success the error fields are empty, and on error the fingerprint and payload are empty,
     * so callers must check success before reading the others.
     */
    public record FingerprintResult(boolean success, String fingerprint, String canonical, String errorCode,
            String errorMessage) {

        public static FingerprintResult ok(String fingerprint, String canonical) {
            return new FingerprintResult(true, safeStatic(fingerprint), safeStatic(canonical), "", "");
        }

        public static FingerprintResult error(String code, String message) {
            return new FingerprintResult(false, "", "", safeStatic(code), safeStatic(message));
        }

        private static String safeStatic(String value) {
            return value == null ? "" : value;
        }
    }
}
