/*
 * Combines the seven result fields with a multiplier of 31, in the order valid, expiry, code,
 * message, jti, subject, fingerprint; LicenseValidationResult.hashCode uses this.
 */
package com.prisatro.sunmibridge.security;

import java.util.Objects;

public final class LicenseValidationResultHash {
    public static int hash(boolean valid, long expEpochSeconds, Object code, Object message, Object jti, Object subject, Object deviceFingerprint) {
        return ((((((Boolean.hashCode(valid) * 31 + Long.hashCode(expEpochSeconds)) * 31 + Objects.hashCode(code)) * 31 + Objects.hashCode(message)) * 31 + Objects.hashCode(jti)) * 31 + Objects.hashCode(subject)) * 31 + Objects.hashCode(deviceFingerprint));
    }
}
