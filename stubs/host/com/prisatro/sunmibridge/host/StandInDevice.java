// Does the device's part under Robolectric for the start commands (and the tests): a second
// display for the customer, an ANDROID_ID and a signing certificate as any device has, the
// stand-in Android keystore, and a main looper that keeps turning. It stores no licence, makes no
// key and changes no app setting.
package com.prisatro.sunmibridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

public final class StandInDevice {

    public static final String ANDROID_ID = "5a3c9e1f0b7d2468";
    private static final String SIGNING_CERT = "stubs/host/com/prisatro/sunmibridge/host/signing-cert.pem";

    private StandInDevice() {
    }

    /** Sets the device up before the app's classes start. */
    public static Application prepare(boolean customerDisplay) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInAndroidKeyStore.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);

        String pem = new String(Files.readAllBytes(Paths.get(SIGNING_CERT)), "US-ASCII")
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s+", "");
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(Base64.getDecoder().decode(pem))});
        PackageInfo packageInfo = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signingInfo = signingInfo;

        if (customerDisplay) {
            ShadowDisplayManager.addDisplay("w800dp-h480dp");
        }
        return app;
    }

    /** Sends the app's log to stdout, as logcat would show it. */
    public static void showLog() {
        ShadowLog.stream = System.out;
    }

    /** Turns the main looper for this long (0 or less: until the process is stopped). */
    public static void run(long seconds, Runnable eachTurn) throws InterruptedException {
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            eachTurn.run();
            Thread.sleep(100);
        }
    }

    /** The -Dstart.seconds=N given on the command line, 0 when absent. */
    public static long seconds() {
        return Long.getLong("start.seconds", 0L);
    }
}
