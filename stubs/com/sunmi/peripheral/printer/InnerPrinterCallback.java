/*
 * Stand-in for the device's printer service SDK (com.sunmi.peripheral.printer): what the app is told
 * when the printer service is bound or lost.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
