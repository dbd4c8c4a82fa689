/*
 * Serves as the launcher screen. On creation it binds the inner printer service and wires three
 * buttons: one opens the cash drawer, the other two start WebViewActivity and
 * NordadexCollectActicity. When the default media route exposes a presentation display, it also
 * shows a bundled HTML page on that second screen. The printer binding completes asynchronously:
 * innerPrinterCallback stores the connected SunmiPrinterService in a field that openCashBox reads,
 * so the drawer can only open once that connection has arrived. onDestroy undoes both setups by
 * dismissing the presentation and unbinding with the same callback instance.
 */
package com.nordadex.crmebcollect;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private Presentation presentation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binding starts before any click can arrive. innerPrinterCallback is declared further
        // down, but its field initializer already ran at construction, so the callback passed here
        // is not null.
        initSunmiPrinterService(this);
        findViewById(R.id.nordadex_cashopen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "你点击了开启钱箱", Toast.LENGTH_LONG).show();
                openCashBox();
            }
        });
        findViewById(R.id.nordadex_money_collect_local_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.nordadex_money_collect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NordadexCollectActicity.class);
                startActivity(intent);
            }
        });
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Only the default route is consulted. Without a route or a presentation display, no
        // second-screen content is created and presentation stays null.
        MediaRouter.RouteInfo route = mediaRouter.getDefaultRoute();
        if (route != null) {
            Display bestDisplay = route.getPresentationDisplay();
            if (bestDisplay != null) {
                presentation = new MyPresentation(this, bestDisplay);
                webView = new WebView(this);
                // The WebView is created with this activity as its context but set as the
                // presentation's content, so it renders on the second display.
                presentation.setContentView(webView);

                // 设置 WebView 的配置并加载页面
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("file:///android_asset/presentation.html");

                presentation.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presentation is null when no second display was found in onCreate.
        if (presentation != null) presentation.dismiss();
        try {
            // Passes the same callback instance that initSunmiPrinterService bound with.
            InnerPrinterManager.getInstance().unBindService(this, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * 钱柜处理类
     */
    private SunmiPrinterService sunmiPrinterService;

    public void initSunmiPrinterService(Context context) {
        try {
            // A false result means the binding could not be started and is reported by a toast; an
            // InnerPrinterException is only logged.
            boolean ret = InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback);
            if (!ret) {
                Toast.makeText(this, "初始化钱箱服务失败", Toast.LENGTH_LONG).show();
            }
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            sunmiPrinterService = service;
        }

        @Override
        protected void onDisconnected() {
            sunmiPrinterService = null;
        }
    };

    public void openCashBox() {
        // Copying the field into a local means an onDisconnected that nulls the field after the
        // check cannot turn the call below into a null dereference. Before onConnected has run,
        // the method does nothing.
        SunmiPrinterService service = this.sunmiPrinterService;
        if (service == null) return;
        try {
            service.openDrawer(null);
        } catch (RemoteException e) {
            Toast.makeText(this, "Exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
