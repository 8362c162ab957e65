// Stand-in for the vendor printer SDK's class of the same name (the SDK is served by no registry).
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {

    public InnerPrinterException(String message) {
        super(message);
    }
}
