// Stand-in for the vendor printer SDK's class of the same name (the SDK is served by no registry).
package com.sunmi.peripheral.printer;

/**
 * Outcome of one customer LCD/VFD command.
 */
public abstract class InnerLcdCallback {

    public abstract void onRunResult(boolean isSuccess);
}
