/*
 * Shows the cashier page from the app's assets in a WebView that fills the window, with JavaScript
 * and DOM storage enabled and no JavaScript interface added, so the page has no channel to native
 * code here. A key listener sends the back key to the page's history first and leaves every other
 * key, and a back press at the first page, to the page and the activity.
 */
package com.nordadex.crmebcollect;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 本地测试：只显示本地收银页面，不连接设备，也不开启 JsBridge
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code and set as the whole content, so it is the only child of the
        // content frame, where the tests look for it.
        webView = new WebView(this);
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Without a WebViewClient, route and link loads would be offered to other apps; this one
        // keeps them in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index");
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of back is taken, and only while history exists. Up events,
                // other keys and back at the first page return false. From history index, payment,
                // paid, one press returns to payment.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }
}
