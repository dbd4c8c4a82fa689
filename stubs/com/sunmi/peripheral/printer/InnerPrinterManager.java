/*
 * Stand-in for the device's printer service SDK (com.sunmi.peripheral.printer), which no registry
 * serves, for a printer and cash drawer that this machine lacks. Only the members the app calls.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();
    private final Set<InnerPrinterCallback> bound = new HashSet<>();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** Binds the printer service; the callback gets it on the main thread, as a real binding does. */
    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        bound.add(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bound.contains(callback)) callback.onConnected(new SunmiPrinterService());
        });
        return true;
    }

    /** Unbinds the printer service; as with a real unbinding, the callback is told nothing more. */
    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        bound.remove(callback);
    }
}
