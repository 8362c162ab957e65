// The launcher start (README): runs MainActivity as the device's launcher would, on the stand-in
// device, and keeps the main looper turning and the gateway serving until stopped. Not a test:
// surefire runs it only when asked by name (-Dtest=LauncherStart).
package com.prisatro.sunmibridge.host;

import android.widget.TextView;

import com.prisatro.sunmibridge.MainActivity;
import com.prisatro.sunmibridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void launch() throws Exception {
        StandInDevice.prepare(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = controller.get().findViewById(R.id.bridge_status);
        String[] shown = {""};
        StandInDevice.run(StandInDevice.seconds(), () -> {
            String text = status.getText().toString();
            if (!text.equals(shown[0])) {
                shown[0] = text;
                System.out.println("=== status screen ===\n" + text + "\n=====================");
            }
        });
        controller.pause().stop().destroy();
    }
}
