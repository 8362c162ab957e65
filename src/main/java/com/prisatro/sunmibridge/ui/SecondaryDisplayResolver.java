/*
 * Picks the display for the customer screen. It prefers the first display the system lists in its
 * presentation category, then a non-default display flagged for presentations, then any
 * non-default display. It returns null when none exists.
 */
package com.prisatro.sunmibridge.ui;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

final class SecondaryDisplayResolver {

    private SecondaryDisplayResolver() {}

    static Display findSecondaryDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager)
                context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return null;
        }

        Display[] presentationDisplays = displayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION
        );
        if (presentationDisplays != null && presentationDisplays.length > 0) {
            return presentationDisplays[0];
        }

        Display[] allDisplays = displayManager.getDisplays();
        if (allDisplays == null || allDisplays.length == 0) {
            return null;
        }

        for (Display display : allDisplays) {
            if (display == null) {
                continue;
            }
            // The default display is skipped in both loops, so the primary screen is never
            // returned.
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
                continue;
            }
            if ((display.getFlags() & Display.FLAG_PRESENTATION) != 0) {
                return display;
            }
        }

        // Fallback: a second display without the presentation flag is still chosen.
        for (Display display : allDisplays) {
            if (display == null) {
                continue;
            }
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return display;
            }
        }

        return null;
    }
}
