/*
 * Checks a signed license token (three dot-separated base64url parts with an RSA SHA-256
 * signature) against an RSA public key and this device's fingerprint, and can save the outcome to
 * app settings. validateStoredLicense reads the token and key already stored in
 * AppSettingsRepository. validateAndPersist first cleans up pasted token and key text and always
 * saves the outcome. Both feed validateToken, which runs its checks in a fixed order and returns
 * an invalid result with a code at the first failure. persistState stores the token, key, result
 * code, message, expiry, jti and the check time.
 */
package com.prisatro.sunmibridge.security;

import android.content.Context;

import com.prisatro.sunmibridge.config.AppSettingsRepository;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class LicenseService {

    /**
     * Immutable outcome of a check; the invalid factory always sets expiry 0 and empty jti,
     * subject and fingerprint, so only valid results carry claim data.
     */
    public static final class LicenseValidationResult {
        private final boolean valid;
        private final String code;
        private final String message;
        private final long expEpochSeconds;
        private final String jti;
        private final String subject;
        private final String deviceFingerprint;

        public LicenseValidationResult(
            boolean valid,
            String code,
            String message,
            long expEpochSeconds,
            String jti,
            String subject,
            String deviceFingerprint
        ) {
            this.valid = valid;
            this.code = code;
            this.message = message;
            this.expEpochSeconds = expEpochSeconds;
            this.jti = jti;
            this.subject = subject;
            this.deviceFingerprint = deviceFingerprint;
        }

        public boolean valid() {
            return valid;
        }

        public String code() {
            return code;
        }

        public String message() {
            return message;
        }

        public long expEpochSeconds() {
            return expEpochSeconds;
        }

        public String jti() {
            return jti;
        }

        public String subject() {
            return subject;
        }

        public String deviceFingerprint() {
            return deviceFingerprint;
        }

        /**
         * Compares all seven fields, using Objects.equals for the strings so null fields compare
         * equal to each other.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LicenseValidationResult)) {
                return false;
            }
            LicenseValidationResult other = (LicenseValidationResult) o;
            return valid == other.valid
                && expEpochSeconds == other.expEpochSeconds
                && Objects.equals(code, other.code)
                && Objects.equals(message, other.message)
                && Objects.equals(jti, other.jti)
                && Objects.equals(subject, other.subject)
                && Objects.equals(deviceFingerprint, other.deviceFingerprint);
        }

        /**
         * Hashes the same seven fields that equals compares, so equal results always produce equal
         * hash codes.
         */
        @Override
        public int hashCode() {
            return LicenseValidationResultHash.hash(valid, expEpochSeconds, code, message, jti, subject, deviceFingerprint);
        }

        // Record-style textual form: Name[field=value, ...]
        @Override
        public String toString() {
            return "LicenseValidationResult[valid=" + valid
                + ", code=" + code
                + ", message=" + message
                + ", expEpochSeconds=" + expEpochSeconds
                + ", jti=" + jti
                + ", subject=" + subject
                + ", deviceFingerprint=" + deviceFingerprint
                + "]";
        }

        /**
         * A negative expiry is clamped to 0 and null strings become "", so results built here
         * never hold null.
         */
        public static LicenseValidationResult valid(
            long expEpochSeconds,
            String jti,
            String subject,
            String deviceFingerprint
        ) {
            return new LicenseValidationResult(
                true,
                "LICENSE_VALID",
                "License is valid.",
                Math.max(0L, expEpochSeconds),
                safeStatic(jti),
                safeStatic(subject),
                safeStatic(deviceFingerprint)
            );
        }

        /**
         * Null code or message becomes "", and the claim fields are fixed empty values.
         */
        public static LicenseValidationResult invalid(String code, String message) {
            return new LicenseValidationResult(
                false,
                safeStatic(code),
                safeStatic(message),
                0L,
                "",
                "",
                ""
            );
        }

        private static String safeStatic(String value) {
            return value == null ? "" : value;
        }
    }

    private final AppSettingsRepository settingsRepository;
    /**
     * Built from the Context in the constructor and asked for a fresh fingerprint on each token
     * check that gets past the claim checks.
     */
    private final DeviceFingerprintService fingerprintService;

    public LicenseService(Context context, AppSettingsRepository settingsRepository) {
        this.settingsRepository = settingsRepository;
        this.fingerprintService = new DeviceFingerprintService(context);
    }

    /**
     * Checks the stored license without writing anything back.
     */
    public LicenseValidationResult validateStoredLicense() {
        return validateStoredLicense(false);
    }

    /**
     * Token and key are trimmed, and null becomes "". When persistState is true, the result is
     * saved even if it is invalid.
     */
    public LicenseValidationResult validateStoredLicense(boolean persistState) {
        String token = safe(settingsRepository.getSettings().licenseJwt());
        String pem = safe(settingsRepository.getSettings().licensePublicKeyPem());

        LicenseValidationResult result = validateToken(token, pem);
        if (persistState) {
            persistState(token, pem, result);
        }
        return result;
    }

    /**
     * Saves the normalized token and key, not the raw input, and saves failures too, so a bad
     * paste replaces the stored license.
     */
    public LicenseValidationResult validateAndPersist(String token, String publicKeyPem) {
        String normalizedToken = normalizeJwtToken(token);
        String normalizedPem = normalizePublicKeyPem(publicKeyPem);
        LicenseValidationResult result = validateToken(normalizedToken, normalizedPem);
        persistState(normalizedToken, normalizedPem, result);
        return result;
    }

    /**
     * The order is deliberate: the signature is verified before the payload is parsed as JSON, and
     * the fingerprint is computed only after the required claims are present.
     */
    private LicenseValidationResult validateToken(String token, String publicKeyPem) {
        if (token.isEmpty()) {
            return LicenseValidationResult.invalid("LICENSE_EMPTY", "No license token configured.");
        }
        if (publicKeyPem.isEmpty()) {
            return LicenseValidationResult.invalid("LICENSE_PUBLIC_KEY_MISSING", "No public key configured.");
        }

        // String.split drops trailing empty strings, so "a.b." yields 2 parts and is rejected as
        // malformed, while "a..c" yields 3 parts with an empty middle.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return LicenseValidationResult.invalid("LICENSE_MALFORMED", "JWT must contain header.payload.signature.");
        }

        // A null return marks bad base64url, while an empty part decodes to an empty array and is
        // not caught here.
        byte[] headerBytes = decodeBase64Url(parts[0]);
        byte[] payloadBytes = decodeBase64Url(parts[1]);
        byte[] signatureBytes = decodeBase64Url(parts[2]);
        if (headerBytes == null || payloadBytes == null || signatureBytes == null) {
            return LicenseValidationResult.invalid("LICENSE_MALFORMED", "Invalid base64url in JWT.");
        }

        // The signature covers the original base64url text of the header and payload, not their
        // decoded bytes. The header is never read, so the algorithm is always SHA256withRSA.
        boolean signatureOk = verifyRs256Signature(parts[0], parts[1], signatureBytes, publicKeyPem);
        if (!signatureOk) {
            return LicenseValidationResult.invalid("LICENSE_INVALID_SIGNATURE", "JWT signature is invalid.");
        }

        JSONObject payload;
        try {
            payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return LicenseValidationResult.invalid("LICENSE_INVALID_CLAIMS", "JWT payload is not valid JSON.");
        }

        // Missing claims default to "", and trimming makes a whitespace-only sub or dfp count as
        // missing.
        String sub = safe(payload.optString("sub", ""));
        String dfp = safe(payload.optString("dfp", ""));
        String jti = safe(payload.optString("jti", ""));

        if (sub.isEmpty()) {
            return LicenseValidationResult.invalid("LICENSE_SUB_MISSING", "JWT claim 'sub' is required.");
        }
        if (dfp.isEmpty()) {
            return LicenseValidationResult.invalid("LICENSE_DFP_MISSING", "JWT claim 'dfp' is required.");
        }

        // parseEpochSeconds returns null for a claim that is absent, JSON null, not convertible to
        // a long, zero or negative. A null nbf simply means there is no start bound.
        Long iat = parseEpochSeconds(payload, "iat", true);
        Long exp = parseEpochSeconds(payload, "exp", true);
        Long nbf = parseEpochSeconds(payload, "nbf", false);
        if (iat == null) {
            return LicenseValidationResult.invalid("LICENSE_IAT_MISSING", "JWT claim 'iat' is required.");
        }
        if (exp == null) {
            return LicenseValidationResult.invalid("LICENSE_EXP_MISSING", "JWT claim 'exp' is required.");
        }

        DeviceFingerprintService.FingerprintResult fpResult = fingerprintService.computeFingerprint();
        if (!fpResult.success()) {
            return LicenseValidationResult.invalid(
                "LICENSE_FINGERPRINT_ERROR",
                "Unable to calculate device fingerprint: " + fpResult.errorMessage()
            );
        }
        // Exact, case-sensitive match after trimming both sides.
        if (!dfp.equals(safe(fpResult.fingerprint()))) {
            return LicenseValidationResult.invalid("LICENSE_DEVICE_MISMATCH", "License token is not valid for this device.");
        }

        // Milliseconds are truncated to whole seconds: 1700000123456 becomes 1700000123. A check
        // at exactly nbf passes, but a check at exactly exp already counts as expired.
        long nowEpoch = System.currentTimeMillis() / 1000L;
        if (nbf != null && nowEpoch < nbf) {
            return LicenseValidationResult.invalid("LICENSE_NOT_YET_VALID", "License is not active yet (nbf).");
        }
        if (nowEpoch >= exp) {
            return LicenseValidationResult.invalid("LICENSE_EXPIRED", "License token has expired.");
        }

        // The subject comes from the token, but the fingerprint comes from the service's own
        // result.
        return LicenseValidationResult.valid(exp, jti, sub, fpResult.fingerprint());
    }

    /**
     * The check time is stored in milliseconds, while expiry stays in epoch seconds.
     */
    private void persistState(String token, String publicKeyPem, LicenseValidationResult result) {
        settingsRepository.saveLicenseState(
            token,
            publicKeyPem,
            safe(result.code()),
            safe(result.message()),
            Math.max(0L, result.expEpochSeconds()),
            safe(result.jti()),
            System.currentTimeMillis()
        );
    }

    /**
     * getLong may throw for a value it cannot convert; the exception is turned into null like
     * every other rejected case.
     */
    private Long parseEpochSeconds(JSONObject payload, String claim, boolean required) {
        if (!payload.has(claim) || payload.isNull(claim)) {
            return null;
        }
        try {
            long value = payload.getLong(claim);
            return value > 0 ? Long.valueOf(value) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception, including a public key that cannot be parsed, results in false, so a broken
     * key is reported as LICENSE_INVALID_SIGNATURE.
     */
    private boolean verifyRs256Signature(
        String headerB64,
        String payloadB64,
        byte[] signatureBytes,
        String publicKeyPem
    ) {
        try {
            PublicKey publicKey = parsePublicKey(publicKeyPem);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // base64url text is pure ASCII, so US_ASCII gives exactly the bytes the signer signed.
            signature.update((headerB64 + "." + payloadB64).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(signatureBytes);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the PUBLIC KEY armor lines and all whitespace, then decodes the rest with the
     * standard (not URL) Base64 alphabet as X.509 key bytes. Decoding or key errors propagate to
     * the caller.
     */
    private PublicKey parsePublicKey(String pem) throws Exception {
        if (pem == null || pem.trim().isEmpty()) {
            throw new IllegalStateException("Public key is empty.");
        }
        String normalized = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s+", "");
        byte[] decoded = Base64.getDecoder().decode(normalized);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * The URL decoder accepts unpadded input; characters outside its alphabet, such as '+' or '/',
     * make it throw, which becomes null.
     */
    private byte[] decodeBase64Url(String value) {
        try {
            return Base64.getUrlDecoder().decode(value);
        } catch (Exception e) {
            return null;
        }
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Removes blank lines and lines starting with "-- START" or "-- END" (case-insensitive), then
     * joins the rest with no separator, so a wrapped token is rebuilt. For example, "--
     * start\nabc.\ndef.ghi\n-- end" becomes "abc.def.ghi".
     */
    private String normalizeJwtToken(String rawToken) {
        if (rawToken == null || rawToken.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] lines = rawToken.replace("\r", "").split("\n");
        for (String line : lines) {
            String item = safe(line);
            if (item.isEmpty()) {
                continue;
            }
            String upper = item.toUpperCase(Locale.ROOT);
            if (upper.startsWith("-- START") || upper.startsWith("-- END")) {
                continue;
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Uses the same line filter but keeps a newline between the remaining lines, so PEM armor
     * lines survive for parsePublicKey to strip.
     */
    private String normalizePublicKeyPem(String rawPem) {
        if (rawPem == null || rawPem.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] lines = rawPem.replace("\r", "").split("\n");
        for (String line : lines) {
            String item = safe(line);
            if (item.isEmpty()) {
                continue;
            }
            String upper = item.toUpperCase(Locale.ROOT);
            if (upper.startsWith("-- START") || upper.startsWith("-- END")) {
                continue;
            }
            sb.append(item).append("\n");
        }
        return sb.toString().trim();
    }
}
