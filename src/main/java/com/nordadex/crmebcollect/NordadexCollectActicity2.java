/*
 * Hosts a WebView that loads the bundled cashier page and handles three bridge messages from it:
 * opening the cash drawer, showing a web page on the second display after login, and restoring an
 * asset image there on logout. At creation it binds the printer service, used here only for the
 * drawer. It then sets up and loads the WebView, shows the image on the default route's
 * presentation display if one exists, and opens the bridge channel. Alerts raised by the page are
 * echoed as a toast before default handling, and onDestroy dismisses the presentation and unbinds
 * the printer.
 */
package com.nordadex.crmebcollect;

import android.app.Presentation;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nordadex.jsbridge.IJsCallBack;
import com.nordadex.jsbridge.JsBridgeApi;
import com.nordadex.jsbridge.JsMessageBean;
import com.nordadex.jsbridge.JsonUtil;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.IOException;
import java.io.InputStream;

public class NordadexCollectActicity2 extends AppCompatActivity {


        /**
         * The only page the bridge listens to; the back-key listener also uses its history.
         */
        private WebView webView;

        /**
         * Null until innerPrinterCallback.onConnected runs and again after onDisconnected;
         * openCashBox checks it before use.
         */
        private SunmiPrinterService sunmiPrinterService;

        private JsBridgeApi mJsBridgeApi;

        /**
         * The second-screen window; login and logout dismiss it before creating a replacement.
         */
        private Presentation presentation;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            AssetManager assets = this.getAssets();

            webView = new WebView(this);
            setContentView(webView);

            // The bind result is not checked here; if binding never connects, sunmiPrinterService
            // stays null and drawer requests are ignored.
            this.initSunmiPrinterService(this);

            WebSettings settins = webView.getSettings();

            // Pages loaded from file URLs cannot read content from other origins, even though the
            // page itself is a file asset.
            settins.setAllowUniversalAccessFromFileURLs(false);
            settins.setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            settins.setSupportZoom(true);
            settins.setUseWideViewPort(true);
            settins.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settins.setDisplayZoomControls(true); // 控制按钮
            settins.setDefaultFontSize(12);
            settins.setDomStorageEnabled(true);
            settins.setDatabaseEnabled(true);

            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Shows the alert's source and text as a toast, then lets the default handler
                    // show the dialog.
                    Toast.makeText(NordadexCollectActicity2.this.getApplicationContext(),"url:" + url +"| message:" + message , Toast.LENGTH_SHORT).show();
                    return super.onJsAlert(view, url, message, result);
                }

            });
            // Any WebViewClient keeps link navigation inside this WebView.
            webView.setWebViewClient(new WebViewClient(){
            });
            webView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index");


            MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
            // Read once and captured by the bridge callback; its presentation display is
            // re-queried on login and logout.
            MediaRouter.RouteInfo presentationRoute = mediaRouter.getDefaultRoute();
            if (presentationRoute != null) {
                Display presentationDisplay =  presentationRoute.getPresentationDisplay();
                if(presentationDisplay !=null){
                    presentation =
                            new MyPresentation(this, presentationDisplay);
                    ImageView iv = new ImageView(this);
                    // The stream is closed even if decoding fails; on IOException the presentation
                    // stays unshown.
                    try (InputStream open = assets.open("gx.jpeg")) {
                        iv.setImageBitmap(BitmapFactory.decodeStream(open));
                        presentation.setContentView(iv);
                        presentation.show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Separate ifs test the message's method name; names other than the three below are
            // ignored.
            mJsBridgeApi = new JsBridgeApi(webView, new IJsCallBack() {

                @Override
                public void onJsCall(JsMessageBean jsMessageBean) {
                    Log.v("onJsCall",JsonUtil.toJsonString(jsMessageBean));

                    // The page sends "openCacheBox", and this maps it to openCashBox.
                    if (jsMessageBean.method.equals("openCacheBox")) {
                        openCashBox();
                    }
                    if (jsMessageBean.method.equals("collectLoginSuccess")) {
                        // If no second screen is attached now, or the route was null at startup,
                        // login changes nothing.
                        Display display = presentationRoute != null ? presentationRoute.getPresentationDisplay() : null; // 获取第二个显示设备
                        if (display != null) {
                            if (presentation != null) presentation.dismiss();
                            presentation = new MyPresentation(NordadexCollectActicity2.this, display);
                            // This WebView gets no bridge channel, so the second-screen page
                            // cannot call back into this activity.
                            WebView auxView = new WebView(NordadexCollectActicity2.this);
                            WebSettings auxSettings = auxView.getSettings();
                            auxSettings.setJavaScriptEnabled(true);
                            presentation.setContentView(auxView);
                            auxSettings.setSupportZoom(true);
                            auxSettings.setUseWideViewPort(true);
                            auxSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                            auxSettings.setDisplayZoomControls(true);
                            auxSettings.setDomStorageEnabled(true);
                            auxSettings.setDatabaseEnabled(true);
                            auxView.setWebChromeClient(new WebChromeClient());
                            auxView.setWebViewClient(new WebViewClient());
                            auxView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/auxScreen/index"); // 加载副屏页面
                            presentation.show();
                        }
                    }
                    // Puts back the same image presentation that onCreate shows.
                    if (jsMessageBean.method.equals("collectLogout")) {
                        if (presentationRoute != null) {
                            Display presentationDisplay =  presentationRoute.getPresentationDisplay();
                            if(presentationDisplay !=null){
                                if (presentation != null) presentation.dismiss();
                                presentation =
                                        new MyPresentation(NordadexCollectActicity2.this, presentationDisplay);
                                ImageView iv = new ImageView(NordadexCollectActicity2.this);
                                try (InputStream open = assets.open("gx.jpeg")) {
                                    iv.setImageBitmap(BitmapFactory.decodeStream(open));
                                    presentation.setContentView(iv);
                                    presentation.show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            // Opened on the main WebView only, after the callback above is registered.
            mJsBridgeApi.openJsBridgeChannel(webView);

            // Static, so it affects every WebView in the process, the second-screen one included.
            WebView.setWebContentsDebuggingEnabled(true);

            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Consumes Back only on key-down with history; otherwise returns false and the
                    // activity handles the key.
                    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()){
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Null when no presentation display was ever found.
            if (presentation != null) presentation.dismiss();
            try {
                // Must pass the same callback instance that was given to bindService.
                InnerPrinterManager.getInstance().unBindService(this, innerPrinterCallback);
            } catch (InnerPrinterException e) {
                e.printStackTrace();
            }
        }

        /**
         * -------------------------------------------钱箱相关初始化-----------------------------
         */
        private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
            // Stores the service so openCashBox can reach the drawer.
            @Override
            protected void onConnected(SunmiPrinterService printerService) {
                sunmiPrinterService = printerService;
            }

            @Override
            protected void onDisconnected() {
                sunmiPrinterService = null;
            }
        };

        /**
         * 初始化钱箱服务.
         */
        public void initSunmiPrinterService(Context context) {
            try {
                // Connects asynchronously; the service arrives later through innerPrinterCallback,
                // and exceptions are only printed.
                InnerPrinterManager.getInstance().bindService(context,
                        innerPrinterCallback);
            } catch (InnerPrinterException e) {
                e.printStackTrace();
            }

        }


        /**
         * Silently returns while unbound; a RemoteException from openDrawer is shown as a long
         * toast.
         */
        public void openCashBox() {
            if (sunmiPrinterService != null) {
                try {
                    sunmiPrinterService.openDrawer(null);
                } catch (RemoteException e) {
                    Toast.makeText(this, "Exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        /**
         * -------------------------------------------钱箱相关初始化----------结束-------------------
         */
    }
