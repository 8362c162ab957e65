package com.prisatro.sunmibridge.bridge;

/**
 * Where the local gateway listens, the token it accepts, and whether it serves HTTPS.
 */
public class BridgeConfig {

    private final String host;
    private final int port;
    private final String token;
    private final boolean httpsEnabled;

    public BridgeConfig(String host, int port, String token, boolean httpsEnabled) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.httpsEnabled = httpsEnabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }
}
