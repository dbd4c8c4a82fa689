/*
 * Stand-in for the device's printer service SDK (com.sunmi.peripheral.printer): the bound printer
 * service, of which the app uses the cash drawer. The drawer is this machine's log.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;
import android.util.Log;

public class SunmiPrinterService {
    public static final String TAG = "SunmiCashDrawer";

    /** Opens the cash drawer; the callback (unused by the app, which passes null) is not called. */
    public void openDrawer(Object callback) throws RemoteException {
        Log.i(TAG, "cash drawer opened");
    }
}
