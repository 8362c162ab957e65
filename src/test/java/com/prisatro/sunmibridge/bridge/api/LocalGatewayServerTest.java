/*
 * Exercises the local gateway end to end over real HTTP on 127.0.0.1. Before each test
 * MainActivity starts it from stored settings on a free port, with request logs on and a valid
 * licence. Each test calls a route with TestSupport.call and then checks the answer and the
 * printer state StandInPrinterDevice records (paper log, LCD text, drawer openings) or the stored
 * runtime config. Two tests build a LocalGatewayServer directly on another port to reach the error
 * and busy-port paths, and one relaunches the activity in HTTPS mode and trusts the certificate it
 * finds in AndroidKeyStore.
 */
package com.prisatro.sunmibridge.bridge.api;

import static com.prisatro.sunmibridge.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.prisatro.sunmibridge.MainActivity;
import com.prisatro.sunmibridge.TestSupport;
import com.prisatro.sunmibridge.bridge.BridgeConfig;
import com.prisatro.sunmibridge.bridge.model.StatusValue;
import com.prisatro.sunmibridge.bridge.service.SunmiHardwareBridgeStub;
import com.prisatro.sunmibridge.config.AppSettingsRepository;
import com.prisatro.sunmibridge.config.RuntimeConfigStore;
import com.sunmi.peripheral.printer.StandInPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The gateway as MainActivity starts it, over real HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LocalGatewayServerTest {

    private Application app;
    private ActivityController<MainActivity> activity;
    private int port;
    /**
     * Same printer object the gateway drives; TestSupport.device resets it in startGateway, so
     * each test starts from an empty paper log.
     */
    private final StandInPrinterDevice printer = StandInPrinterDevice.get();

    @Before
    public void startGateway() throws Exception {
        app = TestSupport.device();
        // The licence goes in before the activity starts, because POST routes refuse requests
        // without a valid one.
        TestSupport.storeLicence(app);
        // Logs are on here so requestLogsShowOnTheStatusScreen has entries to find.
        port = TestSupport.useGateway(app, false, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopGateway() {
        activity.pause().stop().destroy();
    }

    @Test
    public void statusAnswersWithTheTokenInEitherHeader() throws Exception {
        assertTrue(call(port, "GET", "/api/hw/status", null).startsWith("200 {\"value\":{\"status\":\"ok\""));
        String url = "http://127.0.0.1:" + port + "/api/hw/status";
        // Authorization carries the raw token, and the spaces around it are trimmed before the
        // comparison.
        assertTrue(call((HttpURLConnection) new URL(url).openConnection(), "GET", "Authorization",
                " YOUR_BRIDGE_TOKEN ", null, null).startsWith("200 "));
        // A Bearer prefix is not stripped, so the value no longer matches and the answer is 401
        // AUTH_INVALID_TOKEN.
        assertTrue(call((HttpURLConnection) new URL(url).openConnection(), "GET", "Authorization",
                "Bearer YOUR_BRIDGE_TOKEN", null, null).startsWith("401 {\"error\":{\"code\":\"AUTH_INVALID_TOKEN\""));
        assertTrue(call((HttpURLConnection) new URL(url).openConnection(), "GET", null, null, null, null)
                .startsWith("401 "));
    }

    @Test
    public void printJobLandsOnPaperAndKeepsThePaperWidth() throws Exception {
        // Each line is printed followed by a newline and the job ends with a cut.
        String answer = call(port, "POST", "/api/hw/printer/print",
                "{\"job_id\":\"j1\",\"paper_width_mm\":58,\"content\":{\"lines\":[\"Coffee 2.50\",\"Total 2.50\"]}}");
        assertTrue(answer, answer.startsWith("200 {\"value\":{\"successful\":true,\"job_id\":\"j1\""));
        assertTrue(printer.paperLog(), printer.paperLog().startsWith("Coffee 2.50\nTotal 2.50\n"));
        assertTrue(printer.paperLog().contains("cut"));
        // The job's paper_width_mm is written to RuntimeConfigStore.
        assertEquals(58, new RuntimeConfigStore(app).getPaperWidthMm());

        // printer/test succeeds with an empty body, whereas printer/print answers 400 to one.
        assertTrue(call(port, "POST", "/api/hw/printer/test", "").contains("\"successful\":true"));
        assertTrue(printer.paperLog().contains("Printer test OK"));
    }

    @Test
    public void bodyIsReadInItsDeclaredCharset() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/api/hw/printer/print").openConnection();
        // The body is Latin-1, and the charset parameter is quoted in the Content-Type header.
        byte[] latin1 = "{\"job_id\":\"j2\",\"cut\":false,\"content\":{\"lines\":[\"Caf\u00e9 cr\u00e8me\"]}}"
                .getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(call(connection, "POST", "X-Bridge-Token", "YOUR_BRIDGE_TOKEN",
                "application/json; charset=\"ISO-8859-1\"", latin1).startsWith("200 "));
        // The exact paper text shows the body was decoded as the declared charset with its quotes
        // removed; cut false leaves no cut entry in the log.
        assertEquals("Caf\u00e9 cr\u00e8me\n", printer.paperLog());
    }

    @Test
    public void displayUpdateShowsTheAmountOnTheVfdAndIdleResetsIt() throws Exception {
        // The VFD is on and the secondary display off in this payload, so the LCD is the only
        // output checked.
        String answer = call(port, "POST", "/api/hw/display/update", "{\"state\":\"payment\",\"vfd_enabled\":true,"
                + "\"secondary_display_enabled\":false,\"total\":12.5,\"items\":[{\"name\":\"Tea\",\"qty\":5,\"price\":2.5}]}");
        assertTrue(answer, answer.startsWith("200 {\"value\":{\"code\":\"OK\",\"title\":\"Display updated\""));
        // The total 12.5 is shown with two decimals as 12.50, and the idle route then resets it to
        // 0.00.
        assertEquals("12.50", printer.lcdText());
        assertTrue(call(port, "POST", "/api/hw/display/idle", "{\"session_id\":\"s1\"}").contains("\"code\":\"OK\""));
        assertEquals("0.00", printer.lcdText());
    }

    @Test
    public void cashDrawerOpensAndConfigUpdates() throws Exception {
        // The job_id is echoed as the body of the OK message, and the drawer counter rises by
        // exactly one.
        assertTrue(call(port, "POST", "/api/hw/cashdrawer/open", "{\"job_id\":\"d1\"}")
                .contains("\"code\":\"OK\",\"title\":\"Cashdrawer open command sent\",\"body\":\"d1\""));
        assertEquals(1, printer.drawerOpenings());
        String answer = call(port, "POST", "/api/hw/config/update", "{\"paper_width_mm\":112,\"vfd_enabled\":true}");
        assertTrue(answer, answer.contains("paper_width_mm\\u003d112"));
        assertTrue(new RuntimeConfigStore(app).isVfdEnabled());
    }

    @Test
    public void routingErrorsAndPreflight() throws Exception {
        // Malformed JSON and an empty body both answer 400.
        assertTrue(call(port, "POST", "/api/hw/printer/print", "{not json").startsWith("400 {\"error\":{\"code\":\"INVALID_PAYLOAD\""));
        assertTrue(call(port, "POST", "/api/hw/printer/print", "").startsWith("400 "));
        // The path is matched exactly, so a trailing slash gives 404 ROUTE_NOT_FOUND.
        assertTrue(call(port, "GET", "/api/hw/status/", null).startsWith("404 {\"error\":{\"code\":\"ROUTE_NOT_FOUND\""));
        HttpURLConnection preflight = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/api/hw/printer/print").openConnection();
        // The preflight OPTIONS request carries no token and still answers 200 with the CORS
        // headers.
        assertTrue(call(preflight, "OPTIONS", null, null, null, null).startsWith("200 "));
        assertEquals("*", preflight.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("Authorization, Content-Type, X-Bridge-Token", preflight.getHeaderField("Access-Control-Allow-Headers"));
    }

    @Test
    public void requestLogsShowOnTheStatusScreen() throws Exception {
        call(port, "GET", "/api/hw/status", null);
        String summary = activity.get().<android.widget.TextView>findViewById(
                com.prisatro.sunmibridge.R.id.bridge_status).getText().toString();
        // The status screen does not show the entry until its 2 s refresh has run on the main
        // looper.
        assertFalse(summary.contains("GET /api/hw/status | 200"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        summary = activity.get().<android.widget.TextView>findViewById(
                com.prisatro.sunmibridge.R.id.bridge_status).getText().toString();
        // After the looper advances 2 s, the logged call and the count of one appear.
        assertTrue(summary, summary.contains("GET /api/hw/status | 200"));
        assertTrue(summary.contains("Showing: 1 of 1"));
    }

    @Test
    public void imagePrintsInStripsAtThePaperWidth() throws Exception {
        // A 100x110 black image is scaled to the 576-dot width, so its height becomes 110 × 5.76 =
        // 633.6, about 634 rows.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(100, 110, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLACK);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String answer = call(port, "POST", "/api/hw/printer/print", "{\"job_id\":\"i1\",\"cut\":false,\"content\":{\"image_base64\":\""
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}}");
        assertTrue(answer, answer.contains("\"successful\":true"));
        // Those 634 rows print as three strips of 192 (576 rows) plus a last strip of 58; cut is
        // false, so only bitmaps appear.
        assertEquals("[bitmap 576x192]\n[bitmap 576x192]\n[bitmap 576x192]\n[bitmap 576x58]\n", printer.paperLog());
    }

    @Test
    public void postRoutesNeedAValidLicence() throws Exception {
        // Blanking the stored licence state makes the gateway's licence check fail with
        // LICENSE_EMPTY.
        new AppSettingsRepository(app).saveLicenseState("", "", "", "", 0, "", 0);
        assertTrue(call(port, "POST", "/api/hw/cashdrawer/open", "{}")
                .startsWith("403 {\"error\":{\"code\":\"LICENSE_INVALID\",\"title\":\"License invalid\",\"body\":\"LICENSE_EMPTY: "));
        // The 403 is returned before the drawer is touched, and GET status still answers 200
        // without a licence.
        assertEquals(0, printer.drawerOpenings());
        assertTrue(call(port, "GET", "/api/hw/status", null).startsWith("200 "));
    }

    @Test
    public void aThrownErrorAnswers500() throws Exception {
        int otherPort = TestSupport.freePort();
        // Built directly with its own port and token so it runs beside the activity's gateway,
        // with a stub whose getStatus throws.
        LocalGatewayServer server = new LocalGatewayServer(app, new BridgeConfig("127.0.0.1", otherPort, "t0ken", false),
                new SunmiHardwareBridgeStub() {
                    @Override
                    public StatusValue getStatus() {
                        throw new IllegalStateException("status exploded");
                    }
                }, new AppSettingsRepository(app), false, 7);
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + otherPort
                    + "/api/hw/status").openConnection();
            // The thrown exception becomes a 500 INTERNAL_ERROR whose body is the exception
            // message.
            assertEquals("500 {\"error\":{\"code\":\"INTERNAL_ERROR\",\"title\":\"Internal Server Error\",\"body\":\"status exploded\"}}",
                    call(connection, "GET", "X-Bridge-Token", "t0ken", null, null));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void aStartThatFailedOnABusyPortCanBeRetried() throws Exception {
        int otherPort = TestSupport.freePort();
        LocalGatewayServer server = new LocalGatewayServer(app, new BridgeConfig("127.0.0.1", otherPort, "t0ken", false),
                new SunmiHardwareBridgeStub(), new AppSettingsRepository(app), false, 7);
        // A ServerSocket holds the port, so start must throw IllegalStateException with this fixed
        // message.
        try (ServerSocket busy = new ServerSocket(otherPort, 50, InetAddress.getByName("127.0.0.1"))) {
            server.start();
            fail("started on a busy port");
        } catch (IllegalStateException expected) {
            assertEquals("Unable to start local gateway server", expected.getMessage());
        }
        // The busy socket is closed by now, and the same server object starts cleanly, so a failed
        // start can be retried.
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + otherPort
                    + "/api/hw/status").openConnection();
            assertTrue(call(connection, "GET", "X-Bridge-Token", "t0ken", null, null).startsWith("200 "));
        } finally {
            server.stop();
        }
    }

    @Test
    public void httpsModeServesOverTlsWithTheSelfSignedCertificate() throws Exception {
        // The running activity is destroyed and a new one launched, so the gateway starts again
        // from the HTTPS settings on a new free port.
        activity.pause().stop().destroy();
        port = TestSupport.useGateway(app, true, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup();

        KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
        androidKeyStore.load(null);
        // The gateway's self-signed certificate is read from AndroidKeyStore under this alias, and
        // its subject is checked.
        X509Certificate certificate = (X509Certificate) androidKeyStore.getCertificate("sunmi_hw_bridge_tls_key_v2");
        assertEquals("CN=SUNMI HW Bridge,O=Example Vendor,C=ES", certificate.getSubjectX500Principal().getName());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null);
        // A trust store holding only that certificate lets the TLS handshake succeed without any
        // system trust anchor.
        trusted.setCertificateEntry("bridge", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);

        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port
                + "/api/hw/status").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        // The hostname verifier accepts any host, so the call checks only that the certificate is
        // trusted and the route answers.
        connection.setHostnameVerifier((host, session) -> true);
        assertTrue(call(connection, "GET", "X-Bridge-Token", "YOUR_BRIDGE_TOKEN", null, null).startsWith("200 {\"value\""));
    }
}
