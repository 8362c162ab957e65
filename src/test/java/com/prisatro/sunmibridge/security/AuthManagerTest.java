/*
 * Exercises AuthManager's login, session, lockout and password-change rules on a fresh device with
 * the default credentials written. Each call returns an AuthResult, read through success() and
 * message().
 */
package com.prisatro.sunmibridge.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisatro.sunmibridge.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private AuthManager auth;

    @Before
    public void defaults() throws Exception {
        auth = new AuthManager(TestSupport.device());
        // The default credentials must be written before any authenticate call.
        auth.initializeDefaultsIfNeeded();
    }

    @Test
    public void defaultCredentialsOpenTheSession() {
        assertFalse(auth.isSessionAuthenticated());
        // The username is trimmed, so " admin " matches.
        assertTrue(auth.authenticate(" admin ", "admin123").success());
        assertTrue(auth.isSessionAuthenticated());
        auth.clearSession();
        assertFalse(auth.isSessionAuthenticated());
    }

    @Test
    public void theFifthFailureLocksEvenTheRightPassword() {
        // An unknown user gets the same message as a wrong password.
        assertEquals("Invalid username or password.", auth.authenticate("root", "admin123").message());
        for (int i = 0; i < 3; i++) {
            assertFalse(auth.authenticate("admin", "wrong").success());
        }
        // Three failures do not lock the account yet, so the right password still succeeds.
        assertTrue(auth.authenticate("admin", "admin123").success());
        for (int i = 0; i < 5; i++) {
            auth.authenticate("admin", "wrong");
        }
        // After five failures in a row even the right password is refused. The lock lasts about
        // sixty seconds, and the pattern accepts 59 or 60 because time passes between locking and
        // reading the message.
        AuthManager.AuthResult locked = auth.authenticate("admin", "admin123");
        assertFalse(locked.success());
        assertTrue(locked.message(), locked.message().matches("Access temporarily locked\\. Try again in (59|60)s\\."));
    }

    @Test
    public void passwordChangeRules() {
        // Each of the three failing calls breaks exactly one rule: the minimum length of 8, the
        // confirmation match, or the current password.
        assertEquals("New password must contain at least 8 characters.", auth.changePassword("admin123", "short", "short").message());
        assertEquals("New password and confirmation do not match.", auth.changePassword("admin123", "longer-one", "longer-two").message());
        assertEquals("Current password is incorrect.", auth.changePassword("nope", "longer-one", "longer-one").message());
        assertTrue(auth.changePassword("admin123", "longer-one", "longer-one").success());
        assertFalse(auth.authenticate("admin", "admin123").success());
        assertTrue(auth.authenticate("admin", "longer-one").success());
        // Running the initialisation again keeps the changed password instead of restoring the
        // default.
        auth.initializeDefaultsIfNeeded();
        assertTrue(auth.authenticate("admin", "longer-one").success());
    }
}
