/*
 * Shows a web presentation of a given URL on the display picked by SecondaryDisplayResolver, and
 * rebuilds it on every applySettings call. Disabling, an empty URL or a missing secondary display
 * all leave no presentation.
 */
package com.prisatro.sunmibridge.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;

/**
 * Manages the SecondaryWebPresentation lifecycle.
 */
public class SecondaryDisplayWebController {

    private final Context appContext;
    private SecondaryWebPresentation presentation;

    public SecondaryDisplayWebController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void applySettings(boolean enabled, String url) {
        if (!enabled) {
            stop();
            return;
        }
        if (TextUtils.isEmpty(url)) {
            stop();
            return;
        }
        Display targetDisplay = SecondaryDisplayResolver.findSecondaryDisplay(appContext);
        if (targetDisplay == null) {
            stop();
            return;
        }
        // The old presentation is dismissed first, so at most one exists. Even an unchanged URL
        // gets a fresh presentation.
        stop();
        presentation = new SecondaryWebPresentation(appContext, targetDisplay, url);
        presentation.show();
    }

    public void stop() {
        if (presentation == null) {
            return;
        }
        presentation.dismiss();
        presentation = null;
    }
}
