/*
 * Stand-in for the device's scale SDK (com.sunmi.scalelibrary): what a reading hands the app.
 * Only getResult is called by the stand-in; the app overrides all three.
 */
package com.sunmi.scalelibrary;

public abstract class ScaleResult {
    public abstract void getResult(int net, int tare, boolean isStable);

    public abstract void getStatus(boolean b, boolean b1, boolean b2, boolean b3);

    public abstract void getPrice(int i, int i1, int i2, String s, String s1, boolean b, boolean b1);
}
