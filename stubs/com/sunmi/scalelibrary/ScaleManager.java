/*
 * Stand-in for the device's scale SDK (com.sunmi.scalelibrary), which no registry serves, for an
 * electronic scale that this machine lacks. Only the members the app calls, plus setLoad: the goods
 * that a person puts on the pan. Every reading comes from that load and the zero point.
 */
package com.sunmi.scalelibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class ScaleManager {
    private static ScaleManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScaleServiceConnection connection;
    private ScaleResult listener;
    private int load;
    private int zeroPoint;
    private int lastLoad;

    private ScaleManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One scale for the application. */
    public static synchronized ScaleManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new ScaleManager(context.getApplicationContext());
        }
        return instance;
    }

    public void connectService(ScaleServiceConnection serviceConnection) {
        connection = serviceConnection;
        mainHandler.post(serviceConnection::onServiceConnected);
    }

    public void disconnectService() {
        ScaleServiceConnection serviceConnection = connection;
        connection = null;
        listener = null;
        if (serviceConnection != null) {
            mainHandler.post(serviceConnection::onServiceDisconnect);
        }
    }

    /** Hands the result a reading now and at each change of the load, until cancelGetData. */
    public void getData(ScaleResult result) throws RemoteException {
        if (connection == null) {
            return;
        }
        listener = result;
        report();
    }

    public void cancelGetData() throws RemoteException {
        listener = null;
    }

    /** Makes the current load the zero point. */
    public void zero() throws RemoteException {
        zeroPoint = load;
    }

    /** The goods on the pan, in grams. */
    public void setLoad(int grams) {
        load = grams;
        report();
    }

    private void report() {
        if (listener != null) {
            // No tare is taken; a reading is stable when the load has not changed since the last one
            listener.getResult(load - zeroPoint, 0, load == lastLoad);
            lastLoad = load;
        }
    }

    public interface ScaleServiceConnection {
        void onServiceConnected();

        void onServiceDisconnect();
    }
}
