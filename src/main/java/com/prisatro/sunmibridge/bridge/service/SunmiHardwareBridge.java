/*
 * Defines the operations a hardware backend offers: a status snapshot, printing and a test print
 * that return a print result, and display, idle display, cash drawer and runtime config commands
 * that each return a Message. start and stop have empty default bodies, so an implementation need
 * not override them.
 */
package com.prisatro.sunmibridge.bridge.service;

import com.prisatro.sunmibridge.bridge.model.CashDrawerOpenRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayIdleRequest;
import com.prisatro.sunmibridge.bridge.model.DisplayUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.Message;
import com.prisatro.sunmibridge.bridge.model.PrintRequest;
import com.prisatro.sunmibridge.bridge.model.PrintResultValue;
import com.prisatro.sunmibridge.bridge.model.RuntimeConfigUpdateRequest;
import com.prisatro.sunmibridge.bridge.model.StatusValue;

/**
 * Abstraction over the Sunmi hardware (printer, customer display, cash drawer).
 */
public interface SunmiHardwareBridge {

    default void start() {
        // optional
    }

    default void stop() {
        // optional
    }

    StatusValue getStatus();

    PrintResultValue print(PrintRequest request);

    PrintResultValue testPrint();

    Message updateDisplay(DisplayUpdateRequest request);

    Message idleDisplay(DisplayIdleRequest request);

    Message openCashDrawer(CashDrawerOpenRequest request);

    Message updateRuntimeConfig(RuntimeConfigUpdateRequest request);
}
