/*
 * Robolectric tests of JsBridgeApi on a bare WebView. A message posted from a thread other than
 * the main one must reach the callback on the main thread, and text that is not JSON must be
 * dropped. Outgoing data with awkward characters must come back unchanged after parsing the
 * evaluated script.
 */
package com.nordadex.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeApiTest {
    /**
     * Holds double quotes, a backslash, a newline, a single quote and a closing script tag, so any
     * unescaped character would break the literal.
     */
    private static final String AWKWARD = "{\"name\":\"苹果 \\\"红富士\\\"\",\"path\":\"C:\\\\x\"}\n'</script>";

    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());
    private final List<JsMessageBean> received = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    /**
     * The callback records each message and the thread it ran on.
     */
    private final JsBridgeApi api = new JsBridgeApi(webView, message -> {
        received.add(message);
        threads.add(Thread.currentThread());
    });

    @Test
    public void pageMessageReachesCallbackOnMainThread() throws Exception {
        api.openJsBridgeChannel(webView);
        JsBridgeApi.Channel channel = (JsBridgeApi.Channel) shadowOf(webView).getJavascriptInterface(JsBridgeApi.CHANNEL_NAME);
        String message = new JSONObject().put("method", "connectScale")
                .put("data", new JSONObject().put("goods", "苹果")).toString();

        // The posts come from a separate thread, as in a WebView. join waits for both, and idle
        // then runs the posted callbacks.
        Thread pageThread = new Thread(() -> {
            channel.postMessage(message);
            channel.postMessage("not json");
        });
        pageThread.start();
        pageThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        // Only one message arrives, because "not json" is dropped.
        assertEquals(1, received.size());
        assertEquals("connectScale", received.get(0).method);
        // The nested data object arrives as JSON text.
        assertEquals("苹果", new JSONObject(received.get(0).data).getString("goods"));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertEquals("connectScale", new JSONObject(JsonUtil.toJsonString(received.get(0))).getString("method"));
    }

    @Test
    public void messageToPageKeepsItsData() throws Exception {
        api.sendMessageToJS("updateWeightNum", AWKWARD);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertEquals(JsBridgeApi.JS_RECEIVER + "(", js.substring(0, js.indexOf('(') + 1));
        // The receiver prefix and the final ')' are cut off. Quoted literals are also valid JSON
        // strings, so the bracketed pair parses as an array.
        JSONArray args = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
        assertEquals("updateWeightNum", args.getString(0));
        assertEquals(AWKWARD, args.getString(1));
        // No result callback is registered for the evaluation.
        assertNull(shadowOf(webView).getLastEvaluatedJavascriptCallback());
    }
}
