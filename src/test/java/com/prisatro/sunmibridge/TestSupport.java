/*
 * Shared helpers for the Robolectric tests. They reset the printer and prepare the device, and
 * they sign and store a licence with an RSA key pair generated on first use. They also restart
 * WorkManager through androidx startup, drain recorded service starts, pick free ports, and
 * rewrite the gateway settings. HTTP calls come back as one "status body" string so tests can
 * match a prefix.
 */
package com.prisatro.sunmibridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.prisatro.sunmibridge.config.AppSettingsRepository;
import com.prisatro.sunmibridge.host.StandInDevice;
import com.prisatro.sunmibridge.security.DeviceFingerprintService;
import com.prisatro.sunmibridge.security.LicenseService;
import com.sunmi.peripheral.printer.StandInPrinterDevice;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/** The test device, a licence signed by the test's own key, gateway settings and HTTP calls. */
public final class TestSupport {

    /**
     * Created on the first storeLicence call and reused afterwards, so every licence in a run is
     * signed by the same key.
     */
    private static KeyPair licenceKeys;

    private TestSupport() {
    }

    public static Application device() throws Exception {
        // Clears what earlier tests left on the shared printer before the device is prepared.
        StandInPrinterDevice.get().reset();
        return StandInDevice.prepare(true);
    }

    /** Signs and stores a licence for this device; dfp null means this device's fingerprint. */
    public static LicenseService.LicenseValidationResult storeLicence(Context context, String dfp,
            long expiresInSeconds, KeyPair verifyWith) throws Exception {
        if (licenceKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            licenceKeys = generator.generateKeyPair();
        }
        // A null dfp uses the fingerprint the app computes for this device, so the licence matches
        // it; any other value binds it to a different fingerprint.
        String fingerprint = dfp != null ? dfp : new DeviceFingerprintService(context).computeFingerprint().fingerprint();
        // The iat claim is set 60 s in the past and exp expiresInSeconds ahead; with the default
        // 3600 the licence is valid for one hour from now.
        long now = System.currentTimeMillis() / 1000L;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Header and payload are base64url without padding, joined by a dot; that ASCII string is
        // exactly what the RS256 signature covers.
        String signed = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"shop-1\",\"dfp\":\"" + fingerprint + "\",\"jti\":\"lic-1\",\"iat\":"
                + (now - 60) + ",\"exp\":" + (now + expiresInSeconds) + "}").getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(licenceKeys.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        String jwt = signed + "." + b64.encodeToString(signature.sign());
        // verifyWith lets a test give a public key other than the signing one, so the signature
        // cannot verify; null uses the signing key itself.
        KeyPair verifier = verifyWith != null ? verifyWith : licenceKeys;
        // The PEM body is the X.509-encoded public key in MIME base64, which breaks lines every 76
        // characters.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(verifier.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        // validateAndPersist both checks and stores the licence, and its result is returned so
        // tests can assert valid() or read the message.
        return new LicenseService(context, new AppSettingsRepository(context)).validateAndPersist(jwt, pem);
    }

    public static LicenseService.LicenseValidationResult storeLicence(Context context) throws Exception {
        // Defaults: this device's fingerprint, one hour of validity, and the signing key as
        // verifier.
        return storeLicence(context, null, 3600, null);
    }

    /** Starts WorkManager as Android would, through its startup provider, on this test's app. */
    public static WorkManager workManager(Application app) throws Exception {
        // WorkManager and androidx startup keep process-wide static instances; clearing the
        // delegate and both fields by reflection lets initialization run again on this test's
        // Application.
        WorkManagerImpl.setDelegate(null);
        java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        instance = AppInitializer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Creating the startup provider runs its initializers as app start would, and that is what
        // creates the WorkManager instance returned below.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        return WorkManager.getInstance(app);
    }

    /** The service starts asked of Android so far, as "action reason" lines. */
    public static java.util.List<String> startedServices(Application app) {
        java.util.List<String> started = new java.util.ArrayList<>();
        // Each getNextStartedService call removes one recorded intent, so this drains the list; a
        // later call sees only starts made since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getAction() + " " + intent.getStringExtra("reason"));
        }
        return started;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed on return so the gateway
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Saves gateway settings on 127.0.0.1 with a free port, keeping the rest as stored. */
    public static int useGateway(Context context, boolean https, boolean logs) throws Exception {
        AppSettingsRepository repository = new AppSettingsRepository(context);
        AppSettingsRepository.AppSettings s = repository.getSettings();
        int port = freePort();
        // Every stored field is copied and only host, one port, the HTTPS flag and the log flag
        // change: with https true the free port becomes portHttps and portHttp keeps its stored
        // value, otherwise the reverse.
        repository.saveSettings(new AppSettingsRepository.AppSettings("127.0.0.1", https ? s.portHttp() : port,
                https ? port : s.portHttps(), https, s.token(), s.secondScreenWebEnabled(), s.secondScreenWebUrl(),
                s.secondScreenIdleImageUrl(), logs, s.gatewayLogsRetentionDays(), s.usePrinterBuffer(),
                s.licenseJwt(), s.licensePublicKeyPem(), s.licenseStatusCode(), s.licenseStatusMessage(),
                s.licenseExpEpoch(), s.licenseJti(), s.licenseLastCheckMs()));
        return port;
    }

    /** Returns "status body". */
    public static String call(HttpURLConnection connection, String method, String header, String token,
            String contentType, byte[] body) throws Exception {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // A null header sends no token at all, which tests use for the missing-token case.
        if (header != null) {
            connection.setRequestProperty(header, token);
        }
        // Only a non-null body sets output mode and a Content-Type; an empty array still sends a
        // Content-Type with no bytes.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // getResponseCode sends the request; for 400 and above getInputStream throws, so the error
        // stream is read, and it can be null when there is no body.
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(read);
        }
        // For example a rejected token gives "401 {\"error\":...}", which tests match by prefix.
        return status + " " + read.toString(StandardCharsets.UTF_8);
    }

    public static String call(int port, String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Uses the default token in X-Bridge-Token; a null json sends no body, while "" sends an
        // empty JSON body.
        return call(connection, method, "X-Bridge-Token", "YOUR_BRIDGE_TOKEN", "application/json",
                json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }
}
