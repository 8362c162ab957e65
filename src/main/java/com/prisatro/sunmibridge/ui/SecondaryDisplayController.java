/*
 * Owns a single customer-display presentation on a secondary screen and lets callers on any thread
 * drive it. Public methods keep their inputs in volatile fields and post the real work to the main
 * looper, where the presentation is created, shown, updated and dismissed. Because one Handler
 * runs posts in order, work posted after start runs after the creation step. Customer images are
 * handed to the image store on one background thread, and its stored file URL is then posted to
 * the presentation. A lock and a flag stop start from posting creation twice.
 */
package com.prisatro.sunmibridge.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.RuntimeConfigUpdateRequest;
import com.prisatro.sunmibridge.config.RuntimeConfigStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SecondaryDisplayController {

    private static final String TAG = "SecondaryDisplayCtl";

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object startLock = new Object();
    /**
     * A single thread runs image syncs one at a time, in submission order.
     */
    private final ExecutorService imageSyncExecutor = Executors.newSingleThreadExecutor();
    private final CustomerIdleImageStore imageStore;
    private final RuntimeConfigStore runtimeConfigStore;

    /**
     * Assigned only inside main-thread posts. It is volatile so isShowing checks from other
     * threads see the latest instance.
     */
    private volatile SecondaryCustomerPresentation presentation;
    private volatile String idleImageUrl;
    private volatile String secondaryLayoutMode;
    private volatile int secondaryFontPx;
    /**
     * True from the moment the creation runnable is posted until it has run. Calls in between
     * return true without posting again.
     */
    private volatile boolean startPosted;

    public SecondaryDisplayController(Context context, String idleImageUrl) {
        this.appContext = context.getApplicationContext();
        this.imageStore = new CustomerIdleImageStore(appContext);
        this.runtimeConfigStore = new RuntimeConfigStore(appContext);
        this.secondaryLayoutMode = runtimeConfigStore.getSecondaryLayoutMode();
        this.secondaryFontPx = runtimeConfigStore.getSecondaryFontPx();
        String persisted = imageStore.getStoredFileUrl();
        String configured = idleImageUrl == null ? "" : idleImageUrl.trim();
        // A previously stored image file takes precedence. The passed URL, trimmed, is used only
        // when the store returns an empty string.
        this.idleImageUrl = persisted.isEmpty() ? configured : persisted;
    }

    public boolean start() {
        // Lock-free fast path when a presentation is already showing.
        SecondaryCustomerPresentation current = presentation;
        if (current != null && current.isShowing()) {
            return true;
        }
        synchronized (startLock) {
            // Both checks are repeated under the lock because another thread may have posted or
            // shown a presentation meanwhile.
            if (startPosted) {
                return true;
            }
            current = presentation;
            if (current != null && current.isShowing()) {
                return true;
            }
            Display targetDisplay = SecondaryDisplayResolver.findSecondaryDisplay(appContext);
            if (targetDisplay == null) {
                // False only when no secondary display is found. Otherwise the method returns true
                // before anything is shown.
                return false;
            }
            startPosted = true;
            mainHandler.post(() -> {
                try {
                    // An already showing presentation is kept. Any leftover one that is not
                    // showing is dismissed before it is replaced.
                    if (presentation != null && presentation.isShowing()) {
                        return;
                    }
                    stopInternal();
                    presentation = new SecondaryCustomerPresentation(
                            appContext,
                            targetDisplay,
                            idleImageUrl,
                            secondaryLayoutMode,
                            secondaryFontPx
                    );
                    presentation.show();
                } catch (RuntimeException ex) {
                    // A failed show dismisses the partial presentation. The finally block clears
                    // the flag so a later start can try again.
                    Log.e(TAG, "Unable to show secondary presentation", ex);
                    stopInternal();
                } finally {
                    startPosted = false;
                }
            });
            return true;
        }
    }

    public void stop() {
        // Queued and running image syncs are interrupted. Dismissal is posted so it runs on the
        // main thread after work already queued.
        imageSyncExecutor.shutdownNow();
        mainHandler.post(this::stopInternal);
    }

    public boolean isAvailable() {
        SecondaryCustomerPresentation current = presentation;
        // Stays false while creation is only posted, so ensureStarted falls through to start,
        // which then returns true.
        return current != null && current.isShowing();
    }

    public boolean update(DisplayUpdateRequest request) {
        if (!ensureStarted()) {
            return false;
        }
        // When the request turns the secondary display off, only the idle screen is shown for its
        // session and no image sync starts.
        if (request != null && !request.isSecondaryDisplayEnabled()) {
            mainHandler.post(() -> {
                if (presentation != null) {
                    presentation.renderIdle(request.getSessionId());
                }
            });
            return true;
        }
        // A null request skips the sync but is still posted, and the presentation treats null as
        // clearing its content.
        if (request != null) {
            syncCustomerImageAsync(request.getCustomerImageUrl(), request.getCustomerImageBase64());
        }
        mainHandler.post(() -> {
            if (presentation != null) {
                presentation.render(request);
            }
        });
        return true;
    }

    public void applyRuntimeConfig(RuntimeConfigUpdateRequest request) {
        if (request == null) {
            return;
        }
        if (request.hasSecondaryLayoutMode()) {
            // Raw values are stored here and normalised inside the presentation. No presentation
            // is started, so without one these values take effect at the next creation.
            secondaryLayoutMode = request.getSecondaryLayoutMode();
        }
        if (request.hasSecondaryFontPx()) {
            secondaryFontPx = request.getSecondaryFontPx();
        }
        syncCustomerImageAsync(request.getCustomerImageUrl(), request.getCustomerImageBase64());
        // The lambda reads the fields when it runs, so several quick calls all apply the latest
        // values.
        mainHandler.post(() -> {
            if (presentation != null) {
                presentation.applyRuntimeConfig(secondaryLayoutMode, secondaryFontPx);
            }
        });
    }

    public boolean idle(String sessionId) {
        if (!ensureStarted()) {
            return false;
        }
        mainHandler.post(() -> {
            if (presentation != null) {
                presentation.renderIdle(sessionId);
            }
        });
        return true;
    }

    private boolean ensureStarted() {
        if (isAvailable()) {
            return true;
        }
        return start();
    }

    private void syncCustomerImageAsync(String sourceUrl, String sourceBase64) {
        if ((sourceBase64 == null || sourceBase64.trim().isEmpty())
                && (sourceUrl == null || sourceUrl.trim().isEmpty())) {
            return;
        }
        imageSyncExecutor.execute(() -> {
            try {
                boolean updated = false;
                // Base64 is tried first. The URL is used only when base64 is blank or did not
                // report an update.
                if (sourceBase64 != null && !sourceBase64.trim().isEmpty()) {
                    updated = imageStore.updateFromBase64IfNeeded(sourceBase64);
                }
                if (!updated && sourceUrl != null && !sourceUrl.trim().isEmpty()) {
                    updated = imageStore.updateFromRemoteIfNeeded(sourceUrl);
                }
                if (!updated) {
                    return;
                }
                String localFileUrl = imageStore.getStoredFileUrl();
                if (localFileUrl.isEmpty()) {
                    return;
                }
                // Stored so a presentation created later starts with this image.
                idleImageUrl = localFileUrl;
                mainHandler.post(() -> {
                    if (presentation != null) {
                        presentation.setConfiguredIdleImage(idleImageUrl);
                    }
                });
            } catch (Exception ex) {
                // Any failure is only logged, and the current idle image stays.
                Log.w(TAG, "Unable to sync customer image", ex);
            }
        });
    }

    private void stopInternal() {
        // Reached only from main-thread posts, so it cannot race with creation.
        if (presentation == null) {
            return;
        }
        presentation.dismiss();
        presentation = null;
    }
}
