/*
 * Robolectric tests of the launcher screen. The manifest's launch intent must name MainActivity.
 * Its buttons carry their labels and start the bridged cashier activity and the local test
 * activity. The cash box button opens the drawer once. The customer presentation appears only when
 * a presentation display exists.
 */
package com.nordadex.crmebcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity is reached through the package's launch intent, so the test fails if the
     * manifest names another launcher. setup runs create, start and resume.
     */
    private MainActivity launch() throws ClassNotFoundException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nordadex.crmebcollect");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void startScreenOpensTheCashierScreens() throws Exception {
        MainActivity activity = launch();
        assertEquals("开启钱箱", ((Button) activity.findViewById(R.id.nordadex_cashopen)).getText().toString());
        assertEquals("收银", ((Button) activity.findViewById(R.id.nordadex_money_collect)).getText().toString());
        Button localTest = activity.findViewById(R.id.nordadex_money_collect_local_test);
        assertEquals("收银（本地测试）", localTest.getText().toString());

        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // local test start.
        activity.findViewById(R.id.nordadex_money_collect).performClick();
        assertEquals(NordadexCollectActicity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        localTest.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The local activity is built from the intent the click actually sent. Its WebView must
        // load the cashier URL with JavaScript on, and it must have no interface under the
        // bridge's channel name.
        WebViewActivity local = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = AppTestSupport.contentWebView(local);
        assertEquals("file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNull("no bridge on the local test screen",
                shadowOf(webView).getJavascriptInterface(com.nordadex.jsbridge.JsBridgeApi.CHANNEL_NAME));
    }

    @Test
    public void cashBoxButtonOpensTheDrawer() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.nordadex_cashopen).performClick();
        assertEquals("你点击了开启钱箱", ShadowToast.getTextOfLatestToast());
        // Drawer openings are counted as log lines under the drawer tag, so one click must produce
        // exactly one.
        assertEquals(1, AppTestSupport.drawerOpenings());
    }

    @Test
    public void customerDisplayShowsPresentationPage() throws Exception {
        // The presentation display has to exist before launch, because the activity looks for it
        // while it starts.
        AppTestSupport.attachPresentationDisplay();
        launch();
        WebView shown = (WebView) AppTestSupport.presentationContent();
        assertEquals("file:///android_asset/presentation.html", shadowOf(shown).getLastLoadedUrl());
    }

    @Test
    public void noCustomerDisplayWithoutPresentationDisplay() throws Exception {
        launch();
        // With no presentation display, no Presentation dialog is showing, so this is null.
        assertNull(AppTestSupport.presentationContent());
    }
}
