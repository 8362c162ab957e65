// Stand-in for the vendor printer SDK's class of the same name (the SDK is served by no registry).
package com.sunmi.peripheral.printer;

/**
 * Told by InnerPrinterManager when the printer service connects and disconnects.
 */
public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
