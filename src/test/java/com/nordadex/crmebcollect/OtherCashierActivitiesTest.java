package com.nordadex.crmebcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherCashierActivitiesTest {

    private static Activity start(Class<? extends Activity> type) {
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
            AppTestSupport.pageCalls(start(type), "openCacheBox");
            assertEquals(type.getSimpleName(), ++opened, AppTestSupport.drawerOpenings());
        }
    }

    @Test
    public void scaleConnectsInOneAndThree() throws Exception {
        for (Class<? extends Activity> type : new Class[] {NordadexCollectActicity1.class, NordadexCollectActicity3.class}) {
            ShadowToast.reset();
            AppTestSupport.pageCalls(start(type), "connectScale");
            assertTrue(type.getSimpleName(), ShadowToast.showedToast("连接电子秤成功"));
        }
    }
}
