/*
 * Checks LicenseService and DeviceFingerprintService on a Robolectric device. A licence that
 * TestSupport.storeLicence signs for this device validates, and its status is saved in
 * AppSettingsRepository. Each way a licence can fail returns its own code. The fingerprint is the
 * SHA-256 of a canonical string whose fields are separated by "|".
 */
package com.prisatro.sunmibridge.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.prisatro.sunmibridge.TestSupport;
import com.prisatro.sunmibridge.config.AppSettingsRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class LicenseServiceTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = TestSupport.device();
    }

    private String stored() {
        // A new service is built on every call, so the stored licence is validated again against
        // the current device settings.
        return new LicenseService(app, new AppSettingsRepository(app)).validateStoredLicense().code();
    }

    @Test
    public void aLicenceSignedForThisDeviceIsValidAndPersisted() throws Exception {
        LicenseService.LicenseValidationResult result = TestSupport.storeLicence(app);
        assertTrue(result.message(), result.valid());
        assertEquals("shop-1", result.subject());
        assertEquals("LICENSE_VALID", stored());
        assertEquals("LICENSE_VALID", new AppSettingsRepository(app).getSettings().licenseStatusCode());
    }

    @Test
    public void eachWayALicenceFailsHasItsCode() throws Exception {
        // No licence has been stored yet.
        assertEquals("LICENSE_EMPTY", stored());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A licence signed with a freshly generated RSA key pair fails the signature check.
        assertEquals("LICENSE_INVALID_SIGNATURE", TestSupport.storeLicence(app, null, 3600, generator.generateKeyPair()).code());
        // A licence bound to another device id gets its own code. A zero lifetime counts as
        // expired, and validateStoredLicense then returns that status as well.
        assertEquals("LICENSE_DEVICE_MISMATCH", TestSupport.storeLicence(app, "0123abcd", 3600, null).code());
        assertEquals("LICENSE_EXPIRED", TestSupport.storeLicence(app, null, 0, null).code());
        assertEquals("LICENSE_EXPIRED", stored());

        assertTrue(TestSupport.storeLicence(app).valid());
        // Changing ANDROID_ID after a valid licence was stored turns it into a device mismatch, so
        // the device binding is checked on every validation.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertEquals("LICENSE_DEVICE_MISMATCH", stored());
    }

    @Test
    public void theFingerprintHashesPackageAndroidIdAndSigningCertificate() throws Exception {
        DeviceFingerprintService.FingerprintResult result = new DeviceFingerprintService(app).computeFingerprint();
        assertTrue(result.success());
        String[] parts = result.canonical().split("\\|");
        assertEquals("v1", parts[0]);
        assertEquals("com.prisatro.sunmibridge", parts[1]);
        // The fourth field is a 64-character value.
        assertEquals(64, parts[3].length());
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        // The fingerprint must be the lowercase hex SHA-256 of the canonical string's UTF-8 bytes,
        // zero-padded to 64 digits.
        assertEquals(String.format("%064x", new java.math.BigInteger(1, sha.digest(result.canonical().getBytes("UTF-8")))),
                result.fingerprint());

        // An empty ANDROID_ID makes the fingerprint fail with its own error code.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("FINGERPRINT_ANDROID_ID_EMPTY", new DeviceFingerprintService(app).computeFingerprint().errorCode());
    }
}
