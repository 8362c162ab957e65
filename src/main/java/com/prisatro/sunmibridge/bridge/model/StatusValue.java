/*
 * Immutable status snapshot serialized with the keys status, model, device, printer, display and
 * cashdrawer. The three booleans always appear in the JSON, while null strings are dropped under
 * Gson's default of skipping nulls.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class StatusValue {
    @SerializedName("status")
    private final String status;
    @SerializedName("model")
    private final String model;
    @SerializedName("device")
    private final String device;
    @SerializedName("printer")
    private final boolean printer;
    @SerializedName("display")
    private final boolean display;
    @SerializedName("cashdrawer")
    private final boolean cashdrawer;

    /**
     * Stores each argument as given, with no validation or defaulting.
     */
    public StatusValue(String status, String model, String device, boolean printer, boolean display, boolean cashdrawer) {
        this.status = status;
        this.model = model;
        this.device = device;
        this.printer = printer;
        this.display = display;
        this.cashdrawer = cashdrawer;
    }
}
