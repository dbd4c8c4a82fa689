/*
 * Carries messages both ways between a page and native code. openJsBridgeChannel puts a Channel on
 * the WebView under CHANNEL_NAME; the page posts JSON text holding a method and data, which
 * Channel parses into a JsMessageBean and hands to the callback on the main thread.
 * sendMessageToJS calls the page's receiver function with both strings quoted. The channel is
 * added to the view passed in, while sendMessageToJS evaluates on the view given to the
 * constructor.
 */
package com.nordadex.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web 端与本地之间的信道。
 * Web 端调用 window.NordadexJsBridge.postMessage('{"method":"…","data":…}')；
 * 本地调用 sendMessageToJS(method, data)，Web 端的 window.onNativeMessage(method, data) 收到。
 */
public class JsBridgeApi {
    public static final String CHANNEL_NAME = "NordadexJsBridge";
    public static final String JS_RECEIVER = "window.onNativeMessage";

    private final WebView webView;
    private final IJsCallBack callBack;
    /**
     * JavascriptInterface methods run on a WebView thread, not the main one, so calls to the
     * callback are posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridgeApi(WebView webView, IJsCallBack callBack) {
        this.webView = webView;
        this.callBack = callBack;
    }

    public void openJsBridgeChannel(WebView webView) {
        webView.addJavascriptInterface(new Channel(), CHANNEL_NAME);
    }

    public void sendMessageToJS(String method, String data) {
        // JSONObject.quote makes each argument a double-quoted literal with quotes, backslashes,
        // control characters and "</" escaped. For example, data {"net":5} becomes
        // window.onNativeMessage("updateWeightNum","{\"net\":5}"), and the page receives the data
        // as a string.
        webView.evaluateJavascript(JS_RECEIVER + "(" + JSONObject.quote(method) + ","
                + JSONObject.quote(data) + ")", null);
    }

    public class Channel {
        @JavascriptInterface
        public void postMessage(String message) {
            final JsMessageBean bean = new JsMessageBean();
            try {
                JSONObject json = new JSONObject(message);
                // A missing method throws, so such a message is dropped. optString gives "" when
                // data is absent and gives a nested object as its JSON text.
                bean.method = json.getString("method");
                bean.data = json.optString("data");
            } catch (JSONException e) {
                Log.e("JsBridgeApi", "bad message: " + message, e);
                return;
            }
            // The bean is complete before it is posted, and a message that failed to parse never
            // reaches the callback.
            mainHandler.post(() -> callBack.onJsCall(bean));
        }
    }
}
