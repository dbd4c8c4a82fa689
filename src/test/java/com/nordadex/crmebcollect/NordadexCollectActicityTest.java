/*
 * Robolectric tests of the bridged cashier activity, driven the way a user and the page would. The
 * activity is started from the main screen's button, and page calls go through the bridge channel.
 * Goods are placed with ScaleManager.setLoad, and the main looper is advanced so posted work runs.
 * The tests cover the cash drawer, alerts shown as toasts, the back key, scale readings, zeroing,
 * stopping and disconnecting. They also check that the customer display follows the login flag
 * kept in shared preferences, including for a newly created activity.
 */
package com.nordadex.crmebcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sunmi.scalelibrary.ScaleManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NordadexCollectActicityTest {
    private static final String CASHIER = "file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index";
    private static final String AUX_SCREEN = "file:///android_asset/pro_collect/cashier.html#/cashier/auxScreen/index";
    private static final String NOT_CONNECTED = "电子秤未连接，请先连接电子秤";

    /** Started from the start screen's money collect button, as a user does. */
    private NordadexCollectActicity startFromMainScreen() {
        // Clicking the real button captures the exact intent the main screen sends.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nordadex_money_collect).performClick();
        NordadexCollectActicity activity = Robolectric.buildActivity(NordadexCollectActicity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs callbacks posted to the main looper during start-up before the test drives the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static JSONObject lastWeight(WebView webView) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')' and wraps it in brackets to parse
        // both quoted arguments as a JSON array. For example,
        // window.onNativeMessage("updateWeightNum","{\"net\":1250,...}") gives the method and the
        // data text.
        JSONArray args = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
        assertEquals("updateWeightNum", args.getString(0));
        return new JSONObject(args.getString(1));
    }

    @Test
    public void cashierPageLoadsWithBridgeAlertAndBack() throws Exception {
        NordadexCollectActicity activity = startFromMainScreen();
        WebView webView = AppTestSupport.contentWebView(activity);
        assertEquals(CASHIER, shadowOf(webView).getLastLoadedUrl());

        AppTestSupport.pageCalls(activity, "openCacheBox");
        assertEquals(1, AppTestSupport.drawerOpenings());

        // onJsAlert is called directly with a null result; the toast must end with the alert's
        // message.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, CASHIER, "找零 5 元", null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("| message:找零 5 元"));

        AppTestSupport.checkBackKey(webView);
        assertFalse("page script reads no other origin", webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void scaleDrivenByThePage() throws Exception {
        NordadexCollectActicity activity = startFromMainScreen();
        WebView webView = AppTestSupport.contentWebView(activity);
        ScaleManager scale = ScaleManager.getInstance(activity);
        // The load is set before connecting, so the first reading pushed on connect shows 1250.
        scale.setLoad(1250);

        AppTestSupport.pageCalls(activity, "connectScale");
        assertTrue(ShadowToast.showedToast("连接电子秤成功"));
        assertTrue(ShadowToast.showedToast("开始称重"));
        JSONObject weight = lastWeight(webView);
        assertEquals(1250, weight.getInt("net"));
        // The scale takes no tare, so tare is always 0 here.
        assertEquals(0, weight.getInt("tare"));
        assertTrue(weight.has("isStable"));

        scale.setLoad(800);
        // setLoad reports at once. The one-second idle runs whatever the activity posted, after
        // which the page must have net 800.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(800, lastWeight(webView).getInt("net"));

        // Zeroing makes the current load of 800 the zero point, so the next reading is 800 − 800 =
        // 0.
        AppTestSupport.pageCalls(activity, "resetZero");
        assertEquals("手动清零成功", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, lastWeight(webView).getInt("net"));

        scale.setLoad(1300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A load of 1300 against the zero point of 800 gives net 500.
        assertEquals(500, lastWeight(webView).getInt("net"));
        AppTestSupport.pageCalls(activity, "getProductWeightOver");
        assertTrue(ShadowToast.showedToast("取消获取重量"));
        assertEquals("如需继续称重，请选择商品", ShadowToast.getTextOfLatestToast());
        // The last script is saved so the test can show that a later load change and three seconds
        // of idling push nothing more to the page.
        String beforeChange = shadowOf(webView).getLastEvaluatedJavascript();
        scale.setLoad(1400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("reading stopped", beforeChange, shadowOf(webView).getLastEvaluatedJavascript());

        AppTestSupport.pageCalls(activity, "connectScale"); // the next product
        // Reconnecting keeps the zero point: 1400 − 800 = 100.
        assertEquals(100, lastWeight(webView).getInt("net"));
        AppTestSupport.pageCalls(activity, "cancelScale");
        assertTrue(ShadowToast.showedToast("电子秤断开连接成功"));
        // After disconnecting, no reading runnable is left pending on the activity's handler.
        assertFalse("reading stopped", activity.handler.hasCallbacks(activity.runnable));
        AppTestSupport.pageCalls(activity, "resetZero");
        assertEquals(NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scaleCallsBeforeConnectAskToConnect() throws Exception {
        NordadexCollectActicity activity = startFromMainScreen();
        for (String method : new String[] {"cancelScale", "getProductWeightOver", "resetZero"}) {
            // Toasts are cleared each round, so each assertion sees only the toast from this call.
            ShadowToast.reset();
            AppTestSupport.pageCalls(activity, method);
            assertEquals(method, NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void customerDisplayFollowsLoginAcrossRestart() throws Exception {
        AppTestSupport.attachPresentationDisplay();
        NordadexCollectActicity activity = startFromMainScreen();
        ImageView welcome = (ImageView) AppTestSupport.presentationContent();
        // Before login, the presentation shows an image with a bitmap.
        assertNotNull(((BitmapDrawable) welcome.getDrawable()).getBitmap());

        AppTestSupport.pageCalls(activity, "collectLoginSuccess");
        assertEquals(AUX_SCREEN, shadowOf((WebView) AppTestSupport.presentationContent()).getLastLoadedUrl());
        // Login switches the presentation to a WebView on the auxiliary screen and stores
        // is_logged_in as true.
        assertTrue(activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("is_logged_in", false));

        // A new activity that is only created already shows the auxiliary screen, so the login
        // state is read from preferences during create.
        ActivityController<NordadexCollectActicity> restarted =
                Robolectric.buildActivity(NordadexCollectActicity.class).create();
        assertEquals(AUX_SCREEN, shadowOf((WebView) AppTestSupport.presentationContent()).getLastLoadedUrl());
        restarted.start().resume();

        AppTestSupport.pageCalls(restarted.get(), "collectLogout");
        assertTrue(AppTestSupport.presentationContent() instanceof ImageView);
        // The read defaults to true, so the test passes only if logout actually writes false.
        assertTrue(!restarted.get().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getBoolean("is_logged_in", true));
    }
}
