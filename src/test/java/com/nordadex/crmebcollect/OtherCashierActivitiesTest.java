/*
 * Runs shared checks against the three numbered cashier activities, and against WebViewActivity
 * for the back key. Each must load the cashier page, open the drawer when the page asks, and step
 * back only for the back key. Variants 1 and 3 must stop scale readings when the page says so and
 * must report the scale as unconnected after cancelScale. Each of the three must keep exactly one
 * customer window through a login and logout, and must close it when destroyed.
 */
package com.nordadex.crmebcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.sunmi.scalelibrary.ScaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtherCashierActivitiesTest {

    private static Activity start(Class<? extends Activity> type) {
        // setup and an idle run create to resume and posted work, and the loaded URL is checked so
        // every test starts on the cashier page.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index",
                shadowOf(AppTestSupport.contentWebView(activity)).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void eachOpensTheCashBoxForThePage() throws Exception {
        int opened = 0;
        for (Class<? extends Activity> type : new Class[] {
                NordadexCollectActicity1.class, NordadexCollectActicity2.class, NordadexCollectActicity3.class}) {
            Activity activity = start(type);
            AppTestSupport.pageCalls(activity, "openCacheBox");
            // Drawer log lines pile up across the loop because the log is not cleared between
            // activities, so the expected count rises 1, 2, 3.
            assertEquals(type.getSimpleName(), ++opened, AppTestSupport.drawerOpenings());
            assertFalse("page script reads no other origin",
                    AppTestSupport.contentWebView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        }
    }

    @Test
    public void eachStepsBackOnlyForTheBackKey() throws Exception {
        // WebViewActivity is included because it keeps the same back key behavior as the three
        // cashier activities.
        for (Class<? extends Activity> type : new Class[] {NordadexCollectActicity1.class,
                NordadexCollectActicity2.class, NordadexCollectActicity3.class, WebViewActivity.class}) {
            AppTestSupport.checkBackKey(AppTestSupport.contentWebView(start(type)));
        }
    }

    @Test
    public void scaleInOneAndThreeStopsWhenThePageSaysSo() throws Exception {
        // Only variants 1 and 3 are driven through the scale here.
        for (Class<? extends Activity> type : new Class[] {NordadexCollectActicity1.class, NordadexCollectActicity3.class}) {
            ShadowToast.reset();
            Activity activity = start(type);
            WebView webView = AppTestSupport.contentWebView(activity);
            AppTestSupport.pageCalls(activity, "connectScale");
            assertTrue(type.getSimpleName(), ShadowToast.showedToast("连接电子秤成功"));
            AppTestSupport.pageCalls(activity, "getProductWeightOver");
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            // After getProductWeightOver, a new load of 300 and two seconds of idling must leave
            // the last script unchanged.
            ScaleManager.getInstance(activity).setLoad(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(type.getSimpleName(), last, shadowOf(webView).getLastEvaluatedJavascript());
            AppTestSupport.pageCalls(activity, "cancelScale");
            // After cancelScale, zeroing must report the scale as not connected.
            AppTestSupport.pageCalls(activity, "resetZero");
            assertEquals(type.getSimpleName(), "电子秤未连接，请先连接电子秤", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void customerDisplayKeepsOneWindowUntilDestroyed() throws Exception {
        AppTestSupport.attachPresentationDisplay();
        for (Class<? extends Activity> type : new Class[] {
                NordadexCollectActicity1.class, NordadexCollectActicity2.class, NordadexCollectActicity3.class}) {
            // The presentation display is attached once and shared by all three activities.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            AppTestSupport.pageCalls(controller.get(), "collectLoginSuccess");
            AppTestSupport.pageCalls(controller.get(), "collectLogout");
            // Login then logout must swap the presentation's content rather than add a second
            // window.
            assertEquals(type.getSimpleName(), 1, showingDialogs());
            controller.pause().stop().destroy();
            // Destroying the activity must dismiss its presentation, leaving none showing.
            assertEquals(type.getSimpleName(), 0, showingDialogs());
        }
    }

    private static long showingDialogs() {
        // The shown-dialog list keeps dismissed dialogs, including those of earlier activities, so
        // only dialogs still showing are counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }
}
