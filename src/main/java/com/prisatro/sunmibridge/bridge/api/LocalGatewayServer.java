/*
 * Runs a local HTTP or HTTPS server that exposes hardware-bridge operations as JSON endpoints.
 * LocalGatewayServer owns the lifecycle: start() builds a GatewayHttpServer, optionally switches
 * it to TLS with a key pair kept in the Android keystore, and stop() shuts it down. Each request
 * goes through serve(), which reads the raw body, answers CORS preflight, checks the bridge token,
 * checks the stored license for device-changing routes, then dispatches to the hardware bridge.
 * Non-preflight responses are JSON, and every response, including errors and caught exceptions, is
 * recorded in the shared request log store.
 */
package com.prisatro.sunmibridge.bridge.api;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prisatro.sunmibridge.bridge.BridgeConfig;
import com.prisatro.sunmibridge.bridge.model.CashDrawerOpenRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayIdleRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.ErrorResponse;
import com.prisatro.sunmibridge.bridge.model.Message;
import com.prisatro.sunmibridge.bridge.model.PrintRequest;
import com.prisatro.sunmibridge.bridge.model.RuntimeConfigUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.SingleValueResponse;
import com.prisatro.sunmibridge.bridge.service.SunmiHardwareBridge;
import com.prisatro.sunmibridge.config.AppSettingsRepository;
import com.prisatro.sunmibridge.security.LicenseService;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.security.auth.x500.X500Principal;

public class LocalGatewayServer {

  private static final String TAG = "LocalGatewayServer";

  private static final int TLS_KEY_SIZE = 2048;
  private static final int TLS_CERT_VALIDITY_YEARS = 20;
  /**
   * Passed to NanoHTTPD as the socket read timeout in milliseconds, so a blocked read on a client
   * connection waits at most 1.5 s.
   */
  private static final int SOCKET_READ_TIMEOUT = 1500;
  /**
   * ensureTlsKeyPair only checks whether this alias exists, so changing it makes the next HTTPS
   * start generate a fresh key pair under the new alias.
   */
  private static final String TLS_KEY_ALIAS = "sunmi_hw_bridge_tls_key_v2";
  private static final String TLS_KEYSTORE_PROVIDER = "AndroidKeyStore";
  /**
   * Moving notBefore one day into the past keeps the certificate valid for clients whose clock
   * runs up to a day behind the device.
   */
  private static final int TLS_CERT_BACKDATE_DAYS = 1;
  private static final String TLS_CERT_SUBJECT = "CN=SUNMI HW Bridge,O=Example Vendor,C=ES";
  /**
   * Handed to makeSecure, so the server socket negotiates TLS 1.2 only.
   */
  private static final String[] TLS_ENABLED_PROTOCOLS = {"TLSv1.2"};
  // Room for an 8 MiB customer image sent as base64 inside a display update.
  private static final int MAX_REQUEST_BODY_BYTES = 16 * 1024 * 1024;

  private final BridgeConfig config;
  private final SunmiHardwareBridge hardwareBridge;
  private final Gson gson;
  /**
   * Created once here and shared with every GatewayHttpServer this instance starts, so log entries
   * survive stop() and start() cycles and getRequestLogsSummary can read them without a running
   * server.
   */
  private final GatewayRequestLogStore requestLogStore;
  private final LicenseService licenseService;

  /**
   * Non-null only while a server is running; written only inside the synchronized start() and
   * stop().
   */
  private GatewayHttpServer server;

  public LocalGatewayServer(
          Context context,
          BridgeConfig config,
          SunmiHardwareBridge hardwareBridge,
          AppSettingsRepository settingsRepository,
          boolean requestLogsEnabled,
          int requestLogsRetentionDays
  ) {
    this.config = config;
    this.hardwareBridge = hardwareBridge;
    this.gson = new Gson();
    this.requestLogStore = new GatewayRequestLogStore(requestLogsEnabled, requestLogsRetentionDays);
    this.licenseService = new LicenseService(context, settingsRepository);
  }

  public synchronized void start() {
    // Calling start() again is a no-op while a server runs. stop(), or a start that failed, leaves
    // the field empty, so a later start() is possible.
    if (server != null) return;
    GatewayHttpServer starting = new GatewayHttpServer(
            config,
            hardwareBridge,
            gson,
            requestLogStore,
            licenseService
    );
    // A TLS setup failure throws IllegalStateException here, before the field is assigned, so the
    // server stays unset and start() can be retried.
    if (config.isHttpsEnabled()) {
      SSLServerSocketFactory sslServerSocketFactory = createTlsSocketFactory();
      starting.makeSecure(sslServerSocketFactory, TLS_ENABLED_PROTOCOLS);
    }
    try {
      // The false argument makes NanoHTTPD use non-daemon threads.
      starting.start(SOCKET_READ_TIMEOUT, false);
    } catch (IOException ex) {
      throw new IllegalStateException("Unable to start local gateway server", ex);
    }
    // Assigned only after a successful start, so a failed bind never leaves a half-started server
    // in the field.
    server = starting;
  }

  public synchronized void stop() {
    if (server == null) return;
    server.stop();
    // Clearing the field is what lets a later start() build a new server, since start() returns
    // early while it is set.
    server = null;
  }

  /**
   * Not synchronized; it reads the log store, which outlives any server.
   */
  public String getRequestLogsSummary(int maxItems) {
    return requestLogStore.summary(maxItems);
  }

  private SSLServerSocketFactory createTlsSocketFactory() {
    try {
      // The key pair must exist before the keystore is loaded, otherwise the key manager has no
      // entry to serve.
      ensureTlsKeyPair();
      KeyStore keyStore = KeyStore.getInstance(TLS_KEYSTORE_PROVIDER);
      // The Android keystore takes no stream or password, hence load(null).
      keyStore.load(null);

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The null password matches the Android keystore, whose private keys stay inside the
      // keystore.
      kmf.init(keyStore, null);

      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      // Null trust managers make the context fall back to the platform defaults; only the key
      // managers matter for presenting the server certificate.
      sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
      return sslContext.getServerSocketFactory();
    } catch (Exception ex) {
      throw new IllegalStateException("Unable to initialize HTTPS TLS context", ex);
    }
  }

  // Creates a self-signed RSA key pair in the Android keystore once; later starts reuse it.
  private void ensureTlsKeyPair() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(TLS_KEYSTORE_PROVIDER);
    keyStore.load(null);
    // Early return keeps one stable certificate across restarts, so clients that trusted it once
    // keep trusting it.
    if (keyStore.containsAlias(TLS_KEY_ALIAS)) return;

    Calendar notBefore = Calendar.getInstance();
    // For example, a key generated now is valid from now minus 1 day until now plus 20 years.
    notBefore.add(Calendar.DAY_OF_YEAR, -TLS_CERT_BACKDATE_DAYS);
    Calendar notAfter = Calendar.getInstance();
    notAfter.add(Calendar.YEAR, TLS_CERT_VALIDITY_YEARS);

    KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, TLS_KEYSTORE_PROVIDER);
    // Allowing both signing and decryption, with PKCS#1 and PSS signature padding and PKCS#1
    // encryption padding, lets the TLS stack use the key for handshake signatures as well as RSA
    // key exchange.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            TLS_KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT
    )
            .setKeySize(TLS_KEY_SIZE)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setCertificateSubject(new X500Principal(TLS_CERT_SUBJECT))
            .setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
            .setCertificateNotBefore(notBefore.getTime())
            .setCertificateNotAfter(notAfter.getTime())
            .build();
    kpg.initialize(spec);
    kpg.generateKeyPair();
    Log.i(TAG, "Generated self-signed TLS certificate in AndroidKeyStore alias=" + TLS_KEY_ALIAS);
  }

  private static class GatewayHttpServer extends NanoHTTPD {

    private final BridgeConfig config;
    private final SunmiHardwareBridge hardwareBridge;
    private final Gson gson;
    private final GatewayRequestLogStore requestLogStore;
    private final LicenseService licenseService;

    GatewayHttpServer(
            BridgeConfig config,
            SunmiHardwareBridge hardwareBridge,
            Gson gson,
            GatewayRequestLogStore requestLogStore,
            LicenseService licenseService
    ) {
      // Host and port are read once at construction; a changed config takes effect only after
      // stop() and start() build a new server.
      super(config.getHost(), config.getPort());
      this.config = config;
      this.hardwareBridge = hardwareBridge;
      this.gson = gson;
      this.requestLogStore = requestLogStore;
      this.licenseService = licenseService;
    }

    @Override
    public Response serve(IHTTPSession session) {
      long startedAt = System.currentTimeMillis();
      LoggedResponse loggedResponse;
      Method method = session.getMethod();
      String uri = session.getUri();
      // The body is read before any check, so it is consumed from the stream and logged even for
      // rejected or failing requests.
      String requestBody = readRawBody(session);

      try {
        // OPTIONS is answered without a token because browser preflight requests carry no custom
        // headers.
        if (Method.OPTIONS.equals(method)) {
          loggedResponse = preflight();
        } else if (!isAuthorized(session)) {
          loggedResponse = error(Response.Status.UNAUTHORIZED, "AUTH_INVALID_TOKEN", "Unauthorized", "Invalid bridge token");
        } else if (isProtectedRoute(method, uri) && !isLicenseValid()) {
          // The license is validated a second time here only to obtain the code and message for
          // the 403 description.
          LicenseService.LicenseValidationResult validation = licenseService.validateStoredLicense(false);
          loggedResponse = error(
                  Response.Status.FORBIDDEN,
                  "LICENSE_INVALID",
                  "License invalid",
                  validation.code() + ": " + validation.message()
          );
        } else {
          loggedResponse = dispatchAuthorizedRequest(method, uri, requestBody);
        }
      } catch (Throwable throwable) {
        Log.e(TAG, "Unhandled gateway error: method=" + (method == null ? "" : method.name()) + ", uri=" + uri, throwable);
        loggedResponse = error(Response.Status.INTERNAL_ERROR, "INTERNAL_ERROR", "Internal Server Error", throwable.getMessage());
      }

      // Clamped so that a backwards clock adjustment during the request cannot log a negative
      // duration.
      long durationMs = Math.max(0L, System.currentTimeMillis() - startedAt);
      requestLogStore.add(
              method != null ? method.name() : "",
              uri,
              loggedResponse.response().getStatus().getRequestStatus(),
              durationMs,
              requestBody,
              loggedResponse.payloadSummary()
      );
      return loggedResponse.response();
    }

    /**
     * Matches the exact method and path. A known path with the wrong method, for example GET on
     * the print route, falls through to 404 rather than 405.
     */
    private LoggedResponse dispatchAuthorizedRequest(Method method, String uri, String requestBody) {
      if (Method.GET.equals(method) && "/api/hw/status".equals(uri)) {
        // The status route is a GET, so isProtectedRoute lets it through even when the license is
        // invalid.
        return ok(new SingleValueResponse<>(hardwareBridge.getStatus()));
      }
      if (Method.POST.equals(method) && "/api/hw/printer/print".equals(uri)) {
        return handleRequestWithBody(requestBody, PrintRequest.class, hardwareBridge::print);
      }
      if (Method.POST.equals(method) && "/api/hw/printer/test".equals(uri)) {
        return ok(new SingleValueResponse<>(hardwareBridge.testPrint()));
      }
      if (Method.POST.equals(method) && "/api/hw/display/update".equals(uri)) {
        return handleRequestWithBody(requestBody, DisplayUpdateRequest.class, hardwareBridge::updateDisplay);
      }
      if (Method.POST.equals(method) && "/api/hw/display/idle".equals(uri)) {
        return handleRequestWithBody(requestBody, DisplayIdleRequest.class, hardwareBridge::idleDisplay);
      }
      if (Method.POST.equals(method) && "/api/hw/cashdrawer/open".equals(uri)) {
        return handleRequestWithBody(requestBody, CashDrawerOpenRequest.class, hardwareBridge::openCashDrawer);
      }
      if (Method.POST.equals(method) && "/api/hw/config/update".equals(uri)) {
        return handleRequestWithBody(requestBody, RuntimeConfigUpdateRequest.class, hardwareBridge::updateRuntimeConfig);
      }
      return error(Response.Status.NOT_FOUND, "ROUTE_NOT_FOUND", "Not Found", "Unknown route");
    }

    private boolean isLicenseValid() {
      LicenseService.LicenseValidationResult validation = licenseService.validateStoredLicense(false);
      return validation.valid();
    }

    /**
     * This list must mirror the POST routes in dispatchAuthorizedRequest; a new POST route not
     * added here skips the license check.
     */
    private boolean isProtectedRoute(Method method, String uri) {
      if (!Method.POST.equals(method) || uri == null) return false;
      return "/api/hw/printer/print".equals(uri)
              || "/api/hw/printer/test".equals(uri)
              || "/api/hw/display/update".equals(uri)
              || "/api/hw/display/idle".equals(uri)
              || "/api/hw/cashdrawer/open".equals(uri)
              || "/api/hw/config/update".equals(uri);
    }

    /**
     * Handler exceptions are not caught here; they reach serve() and become 500 responses.
     */
    private <T> LoggedResponse handleRequestWithBody(
            String requestBody,
            Class<T> bodyClass,
            RequestBodyHandler<T> handler
    ) {
      T payload = parseBody(requestBody, bodyClass);
      // A null payload covers an empty body, malformed JSON and the JSON literal null, all
      // answered with 400.
      if (payload == null) {
        return error(Response.Status.BAD_REQUEST, "INVALID_PAYLOAD", "Bad Request", "Invalid JSON payload");
      }
      return ok(new SingleValueResponse<>(handler.handle(payload)));
    }

    private boolean isAuthorized(IHTTPSession session) {
      String token = readHeader(session, "x-bridge-token");
      // The token can arrive in the x-bridge-token header, or as the whole trimmed Authorization
      // value; no scheme prefix is stripped, so the header must hold the bare token.
      if (config.getToken().equals(token)) return true;

      String auth = readHeader(session, "authorization");
      if (auth == null) return false;

      String normalized = auth.trim();
      return config.getToken().equals(normalized);
    }

    private String readHeader(IHTTPSession session, String headerName) {
      if (session == null || headerName == null) return null;
      Map<String, String> headers = session.getHeaders();
      if (headers == null) return null;

      String value = headers.get(headerName);
      if (value != null) return value;
      // NanoHTTPD stores header names in lowercase, so the lowercase retry only matters when a
      // caller passes a mixed-case name.
      return headers.get(headerName.toLowerCase(Locale.ROOT));
    }

    // Reads the body directly using Content-Length; falls back to NanoHTTPD's parser on failure.
    private String readRawBody(IHTTPSession session) {
      Method method = session.getMethod();
      // Only body-carrying methods are read; GET and OPTIONS always log an empty body.
      if (!Method.POST.equals(method)
              && !Method.PUT.equals(method)
              && !Method.PATCH.equals(method)
              && !Method.DELETE.equals(method)) {
        return "";
      }

      try {
        String contentLengthRaw = readHeader(session, "content-length");
        int contentLength = parseContentLength(contentLengthRaw);
        // A missing, non-numeric or negative Content-Length, or one above MAX_REQUEST_BODY_BYTES,
        // yields an empty body without trying the fallback parser. The fallback runs only when
        // reading throws.
        if (contentLength <= 0 || contentLength > MAX_REQUEST_BODY_BYTES) return "";

        InputStream inputStream = session.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For example, a Content-Length of 100 uses a 100-byte buffer, while 20000 uses 8192 bytes
        // and reads 8192, 8192 and 3616.
        byte[] chunk = new byte[Math.min(contentLength, 8192)];
        int offset = 0;
        while (offset < contentLength) {
          int read = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - offset));
          // If the stream ends before Content-Length bytes arrive, the bytes read so far are kept
          // as the body.
          if (read < 0) break;
          body.write(chunk, 0, read);
          offset += read;
        }
        if (offset <= 0) return "";

        Charset charset = resolveRequestCharset(session);
        return new String(body.toByteArray(), charset);
      } catch (Exception ex) {
        return readRawBodyFallback(session);
      }
    }

    /**
     * NanoHTTPD's parseBody puts a non-form body under the postData key; any parse failure yields
     * an empty body.
     */
    private String readRawBodyFallback(IHTTPSession session) {
      Map<String, String> files = new HashMap<>();
      try {
        session.parseBody(files);
      } catch (Exception ignored) {
        return "";
      }
      String postData = files.get("postData");
      return postData != null ? postData : "";
    }

    private int parseContentLength(String value) {
      if (value == null) return 0;
      try {
        // Negative values clamp to 0, and text that is not a number, or a number beyond the int
        // range, yields 0, which readRawBody treats as no body.
        return Math.max(0, Integer.parseInt(value.trim()));
      } catch (NumberFormatException ignored) {
        return 0;
      }
    }

    /**
     * For example, application/json; charset="ISO-8859-1" has its quotes removed and decodes as
     * ISO-8859-1. The first charset parameter wins, and a missing or unknown name falls back to
     * UTF-8.
     */
    private Charset resolveRequestCharset(IHTTPSession session) {
      String contentType = readHeader(session, "content-type");
      if (contentType == null) return StandardCharsets.UTF_8;

      String[] parts = contentType.split(";");
      for (String part : parts) {
        String trimmed = part == null ? "" : part.trim();
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) continue;
        String charsetName = trimmed.substring("charset=".length()).trim();
        if (charsetName.startsWith("\"") && charsetName.endsWith("\"") && charsetName.length() > 1) {
          charsetName = charsetName.substring(1, charsetName.length() - 1);
        }
        try {
          return Charset.forName(charsetName);
        } catch (Exception ignored) {
          return StandardCharsets.UTF_8;
        }
      }
      return StandardCharsets.UTF_8;
    }

    private <T> T parseBody(String postData, Class<T> bodyClass) {
      if (postData == null || postData.trim().isEmpty()) return null;
      try {
        return gson.fromJson(postData, bodyClass);
      } catch (JsonSyntaxException ex) {
        return null;
      }
    }

    private LoggedResponse ok(Object payload) {
      return json(Response.Status.OK, payload);
    }

    private LoggedResponse error(Response.Status status, String code, String title, String description) {
      return json(status, new ErrorResponse(new Message(code, title, description)));
    }

    private LoggedResponse json(Response.Status status, Object payload) {
      String json = gson.toJson(payload);
      // The serialized JSON is kept next to the response so the log records exactly the payload
      // that was sent.
      Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", json);
      // no-store keeps clients and proxies from caching hardware status or results.
      response.addHeader("Cache-Control", "no-store");
      addCorsHeaders(response);
      return new LoggedResponse(response, json);
    }

    private LoggedResponse preflight() {
      // Preflight answers need no body; only the status and the CORS headers matter to the
      // browser.
      Response response = newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", "");
      response.addHeader("Cache-Control", "no-store");
      addCorsHeaders(response);
      return new LoggedResponse(response, "");
    }

    private void addCorsHeaders(Response response) {
      // Any origin may call the bridge; the token header is what gates access, so it has to be
      // listed in Allow-Headers below for browser clients.
      response.addHeader("Access-Control-Allow-Origin", "*");
      response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
      response.addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type, X-Bridge-Token");
      // 86400 seconds lets a browser reuse a preflight result for one day.
      response.addHeader("Access-Control-Max-Age", "86400");
      // Answers the private network access preflight that browsers send when a page calls a
      // local-network address.
      response.addHeader("Access-Control-Allow-Private-Network", "true");
    }

    /**
     * Implemented by hardware-bridge method references; the returned object is wrapped in a
     * SingleValueResponse by handleRequestWithBody.
     */
    private interface RequestBodyHandler<T> {
      Object handle(T payload);
    }

  }

  /**
   * Pairs the response with its serialized payload, since the body cannot easily be read back from
   * a NanoHTTPD response for logging.
   */
  private record LoggedResponse(NanoHTTPD.Response response, String payloadSummary) {
    }
}
