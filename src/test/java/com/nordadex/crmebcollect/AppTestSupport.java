package com.nordadex.crmebcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordadex.jsbridge.JsBridgeApi;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Plays the host and the page for the tests. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The host's second screen, created before the activity starts. */
    static void attachPresentationDisplay() {
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        displayManager.createVirtualDisplay("customer", 800, 480, 160, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
    }

    static WebView contentWebView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the page's JavaScript does: post a message through the object the bridge put on the WebView. */
    static void pageCalls(Activity activity, String method) throws Exception {
        JsBridgeApi.Channel channel = (JsBridgeApi.Channel)
                shadowOf(contentWebView(activity)).getJavascriptInterface(JsBridgeApi.CHANNEL_NAME);
        channel.postMessage("{\"method\":\"" + method + "\",\"data\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A key as the host hands it to the view's key listener (Robolectric's WebView
     * passes no key event on); true when the view took it.
     */
    static boolean key(View view, int keyCode, int action) throws Exception {
        Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
        getListenerInfo.setAccessible(true);
        Object listenerInfo = getListenerInfo.invoke(view);
        Field onKeyListener = listenerInfo.getClass().getDeclaredField("mOnKeyListener");
        onKeyListener.setAccessible(true);
        return ((View.OnKeyListener) onKeyListener.get(listenerInfo)).onKey(view, keyCode,
                new KeyEvent(action, keyCode));
    }

    /** Typing stays in the page; one back press, down and up, steps back one page. */
    static void checkBackKey(WebView webView) throws Exception {
        shadowOf(webView).pushEntryToHistory("#/cashier/cashier/index");
        shadowOf(webView).pushEntryToHistory("#/cashier/payment");
        shadowOf(webView).pushEntryToHistory("#/cashier/paid");
        assertFalse("typing stays in the page", key(webView, KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN));
        assertTrue(key(webView, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
        key(webView, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        assertEquals("one page a press", "#/cashier/payment", webView.getUrl());
        assertTrue(key(webView, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
        assertFalse("at the first page the key is the activity's",
                key(webView, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
    }

    static int drawerOpenings() {
        return ShadowLog.getLogsForTag(SunmiPrinterService.TAG).size();
    }

    /** The view the latest presentation shows, or null when none is showing. */
    static View presentationContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof Presentation) || !dialog.isShowing()) {
            return null;
        }
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
