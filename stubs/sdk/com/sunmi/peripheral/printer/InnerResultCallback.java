// Stand-in for the vendor printer SDK's class of the same name (the SDK is served by no registry).
package com.sunmi.peripheral.printer;

/**
 * Outcome of one printer command.
 */
public abstract class InnerResultCallback {

    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
