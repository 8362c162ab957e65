/*
 * Keeps one username and a salted PBKDF2 password hash in private shared preferences, checks login
 * attempts against them, and tracks a persisted session flag. initializeDefaultsIfNeeded has to
 * run first, because authenticate and changePassword both return an error while the username, hash
 * or salt is missing. authenticate and registerFailedAttempt share a failure counter and a lock
 * deadline, so the fifth consecutive failure blocks logins for a minute. A successful login sets
 * the session flag, and clearSession or initialization turns it off again. Every stored or
 * supplied string passes through safe, so null becomes empty and surrounding whitespace is
 * ignored.
 */
package com.prisatro.sunmibridge.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AuthManager {

    private static final String PREFS_NAME = "sunmi_hw_bridge_auth";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD_HASH = "password_hash";
    private static final String KEY_PASSWORD_SALT = "password_salt";
    private static final String KEY_SESSION_AUTHENTICATED = "session_authenticated";
    private static final String KEY_FAILED_ATTEMPTS = "failed_attempts";
    private static final String KEY_LOCK_UNTIL_MS = "lock_until_ms";

    /**
     * Username and password mismatches both count toward this limit, and the fifth failure in a
     * row starts the lock.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    private static final long LOCK_WINDOW_MS = 60_000L;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    /**
     * hashPassword always uses the current iteration count and key length, so changing either one
     * makes every stored hash stop matching.
     */
    private static final int PBKDF2_ITERATIONS = 120_000;

    /**
     * Used only when no complete credential set is stored, and the password is kept only as its
     * hash.
     */
    private static final String DEFAULT_USERNAME = "admin";
    private static final String DEFAULT_PASSWORD = "admin123";

    private final SharedPreferences prefs;

    /**
     * Preferences are opened from the application context, so this object never holds on to an
     * activity.
     */
    public AuthManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Seeds credentials only when the username, hash or salt is empty. A complete set is left
     * untouched, so calling this on every start keeps a password that was changed.
     */
    public void initializeDefaultsIfNeeded() {
        String username = safe(prefs.getString(KEY_USERNAME, ""));
        String hash = safe(prefs.getString(KEY_PASSWORD_HASH, ""));
        String saltB64 = safe(prefs.getString(KEY_PASSWORD_SALT, ""));
        if (!username.isEmpty() && !hash.isEmpty() && !saltB64.isEmpty()) {
            return;
        }

        byte[] salt = randomBytes(SALT_BYTES);
        String saltEncoded = encodeBase64(salt);
        String defaultHash = hashPassword(DEFAULT_PASSWORD, salt);

        // One editor writes all six keys together, which also clears the session, the counter and
        // the lock. apply saves them asynchronously.
        prefs.edit()
                .putString(KEY_USERNAME, DEFAULT_USERNAME)
                .putString(KEY_PASSWORD_HASH, defaultHash)
                .putString(KEY_PASSWORD_SALT, saltEncoded)
                .putBoolean(KEY_SESSION_AUTHENTICATED, false)
                .putInt(KEY_FAILED_ATTEMPTS, 0)
                .putLong(KEY_LOCK_UNTIL_MS, 0L)
                .apply();
    }

    /**
     * The lock is checked first, so a locked account refuses even correct credentials and does no
     * hashing. A wrong username and a wrong password give the same message.
     */
    public AuthResult authenticate(String username, String password) {
        long now = System.currentTimeMillis();
        long lockUntil = prefs.getLong(KEY_LOCK_UNTIL_MS, 0L);
        // Example: with lockUntil 2500 ms ahead, (2500 + 999) / 1000 gives 3 s, and the max keeps
        // the value at 1 s or more.
        if (lockUntil > now) {
            // Remaining lock time in whole seconds, rounded up
            long remaining = Math.max(1L, (lockUntil - now + 999L) / 1000L);
            return AuthResult.error("Access temporarily locked. Try again in " + remaining + "s.");
        }

        String storedUsername = safe(prefs.getString(KEY_USERNAME, ""));
        String storedHash = safe(prefs.getString(KEY_PASSWORD_HASH, ""));
        String saltB64 = safe(prefs.getString(KEY_PASSWORD_SALT, ""));
        // A malformed salt decodes to an empty array, and the next check reports that as
        // uninitialized credentials.
        byte[] salt = decodeBase64(saltB64);
        if (salt.length == 0 || storedHash.isEmpty() || storedUsername.isEmpty()) {
            return AuthResult.error("Credentials are not initialized.");
        }

        if (!storedUsername.equals(safe(username))) {
            registerFailedAttempt(now);
            return AuthResult.error("Invalid username or password.");
        }

        // hashPassword returns an empty string if it fails, and that can't equal the non-empty
        // stored hash, so a failed hash is rejected.
        String passwordHash = hashPassword(safe(password), salt);
        if (!constantTimeEquals(storedHash, passwordHash)) {
            registerFailedAttempt(now);
            return AuthResult.error("Invalid username or password.");
        }

        // A success also resets the failure counter and any lock deadline that has expired.
        prefs.edit()
                .putBoolean(KEY_SESSION_AUTHENTICATED, true)
                .putInt(KEY_FAILED_ATTEMPTS, 0)
                .putLong(KEY_LOCK_UNTIL_MS, 0L)
                .apply();
        return AuthResult.ok();
    }

    /**
     * Checks the new password before reading storage, then checks the current password against the
     * stored hash. The lock and the failure counter are not consulted, and a wrong current
     * password is not counted as a failure.
     */
    public AuthResult changePassword(String currentPassword, String newPassword, String confirmPassword) {
        // Length is measured after trimming, so a 7-character value padded with spaces fails. The
        // trimmed form is also what gets hashed.
        if (TextUtils.isEmpty(newPassword) || safe(newPassword).length() < 8) {
            return AuthResult.error("New password must contain at least 8 characters.");
        }
        if (!safe(newPassword).equals(safe(confirmPassword))) {
            return AuthResult.error("New password and confirmation do not match.");
        }

        String storedHash = safe(prefs.getString(KEY_PASSWORD_HASH, ""));
        String saltB64 = safe(prefs.getString(KEY_PASSWORD_SALT, ""));
        byte[] salt = decodeBase64(saltB64);
        if (storedHash.isEmpty() || salt.length == 0) {
            return AuthResult.error("Current credentials are invalid.");
        }

        String currentHash = hashPassword(safe(currentPassword), salt);
        if (!constantTimeEquals(storedHash, currentHash)) {
            return AuthResult.error("Current password is incorrect.");
        }

        // Each change gets a fresh salt, and the hash and salt are written in one edit so they
        // stay paired. The username and session flag are left as they are.
        byte[] newSalt = randomBytes(SALT_BYTES);
        String encodedSalt = encodeBase64(newSalt);
        String newHash = hashPassword(safe(newPassword), newSalt);

        prefs.edit()
                .putString(KEY_PASSWORD_HASH, newHash)
                .putString(KEY_PASSWORD_SALT, encodedSalt)
                .apply();
        return AuthResult.ok();
    }

    /**
     * Falls back to the default username when none is stored.
     */
    public String getUsername() {
        return safe(prefs.getString(KEY_USERNAME, DEFAULT_USERNAME));
    }

    public boolean isSessionAuthenticated() {
        return prefs.getBoolean(KEY_SESSION_AUTHENTICATED, false);
    }

    public void clearSession() {
        prefs.edit().putBoolean(KEY_SESSION_AUTHENTICATED, false).apply();
    }

    /**
     * Example: with 4 stored failures this call makes 5, so it resets the counter to 0 and sets
     * the lock to now + 60000 ms. Below 5 it stores the new count and clears the lock.
     */
    private void registerFailedAttempt(long now) {
        int failed = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        if (failed >= MAX_FAILED_ATTEMPTS) {
            editor.putInt(KEY_FAILED_ATTEMPTS, 0);
            editor.putLong(KEY_LOCK_UNTIL_MS, now + LOCK_WINDOW_MS);
        } else {
            editor.putInt(KEY_FAILED_ATTEMPTS, failed);
            editor.putLong(KEY_LOCK_UNTIL_MS, 0L);
        }
        editor.apply();
    }

    /**
     * Derives a 256-bit PBKDF2 key from the password and salt and returns it Base64-encoded, or an
     * empty string on any exception. If HMAC-SHA256 is unavailable it uses HMAC-SHA1, and because
     * the algorithm is not stored with the hash, a hash made under one won't verify under the
     * other.
     */
    private String hashPassword(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_BITS);
            SecretKeyFactory factory;
            try {
                factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            } catch (Exception ignored) {
                factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            }
            byte[] encoded = factory.generateSecret(spec).getEncoded();
            return encodeBase64(encoded);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * ORs together the XOR of each pair of chars, so the loop visits every position wherever the
     * first difference is. Only null or unequal lengths return early.
     */
    private boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Returns an empty array for malformed input, which callers treat as missing credentials.
     */
    private byte[] decodeBase64(String value) {
        try {
            return Base64.getDecoder().decode(value);
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    /**
     * Turns null into an empty string and trims the rest, so whitespace around usernames and
     * passwords is ignored everywhere.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * ok carries an empty message, and error puts a generic message in place of null.
     */
    public record AuthResult(boolean success, String message) {

        public static AuthResult ok() {
            return new AuthResult(true, "");
        }

        public static AuthResult error(String message) {
            return new AuthResult(false, message == null ? "Authentication failed." : message);
        }
    }
}
