/*
 * Hosts a WebView that loads a bundled cashier page and answers the messages that page sends
 * through JsBridgeApi, driving a scale, a cash drawer and a second display. On creation it binds
 * the printer service, which this class uses only to open the drawer. It then sets up and loads
 * the WebView, shows an asset image on the default route's presentation display if one exists, and
 * registers the bridge callback. A "connectScale" message connects ScaleManager, and once that
 * service connects, runnable calls handleScale every second, which pushes net, tare and stability
 * back to the page as "updateWeightNum". Login swaps the second display to a web page and logout
 * swaps it back to the image, while onDestroy stops polling and releases the presentation, scale
 * and printer binding.
 */
package com.nordadex.crmebcollect;

import android.app.Presentation;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.Handler;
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
import com.sunmi.scalelibrary.ScaleManager;
import com.sunmi.scalelibrary.ScaleResult;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NordadexCollectActicity1 extends AppCompatActivity {

    /**
     * The only page the bridge is attached to; the back-key listener also reads its history.
     */
    public WebView webView;

    /**
     * Created with no Looper argument while the activity is built on the main thread, so runnable
     * and handleScale run on the UI thread.
     */
    public Handler handler = new Handler();

    /**
     * Set and cleared only by innerPrinterCallback; it stays null until the asynchronous bind
     * connects, and openCashBox does nothing while it is null.
     */
    public SunmiPrinterService sunmiPrinterService;

    public JsBridgeApi mJsBridgeApi;
    /**
     * The window currently shown on the second display; the login and logout handlers dismiss it
     * before replacing it, and onDestroy dismisses it.
     */
    Presentation presentation;
    /**
     * Non-null from initSumiScaleService until "cancelScale" clears it; every message handler and
     * handleScale checks it before use.
     */
    public ScaleManager scaleManager;
    /**
     * Never reset in this class, so the "not connected" toast from handleScale appears at most
     * once per activity instance.
     */
    private boolean hasShownScaleNotConnectedToast = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a local because the bridge callback captures it later to reload the image on
        // logout.
        AssetManager assets = this.getAssets();

        webView = new WebView(this);

        setContentView(webView);

        // Binding completes asynchronously, so an "openCacheBox" message that arrives before
        // onConnected is ignored.
        this.initSunmiPrinterService(this);

        WebSettings settins = webView.getSettings();
        //不允许跨域
        settins.setAllowUniversalAccessFromFileURLs(false);
        // The bundled page and the bridge both depend on JavaScript, so this must stay enabled.
        settins.setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        settins.setSupportZoom(true);
        settins.setUseWideViewPort(true);
        settins.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持缩放布局
        settins.setDisplayZoomControls(true); // 控制按钮
        settins.setDefaultFontSize(12);
        settins.setDomStorageEnabled(true);
        settins.setDatabaseEnabled(true);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient(){
        });
        // The fragment after '#' picks the cashier route inside the single bundled HTML page.
        webView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index");

        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // The route is read only once here and captured by the bridge callback; login and logout
        // reuse it but re-query its presentation display each time.
        MediaRouter.RouteInfo presentationRoute = mediaRouter.getDefaultRoute();
        if (presentationRoute != null) {
            // getPresentationDisplay returns null when no second screen is attached, so nothing is
            // shown in that case.
            Display presentationDisplay =  presentationRoute.getPresentationDisplay();
            if(presentationDisplay !=null){
                presentation =
                        new MyPresentation(this, presentationDisplay);
                ImageView iv = new ImageView(this);
                // try-with-resources closes the asset stream even if decoding fails; on
                // IOException the presentation is built but never shown.
                try (InputStream open = assets.open("gx.jpeg")) {
                    iv.setImageBitmap(BitmapFactory.decodeStream(open));
                    presentation.setContentView(iv);
                    presentation.show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("aaa", "即将进入onJscall");

        // Each message is matched against every method name by separate ifs, so an unmatched name
        // does nothing; an early return leaves the whole callback, skipping the checks that
        // follow.
        mJsBridgeApi = new JsBridgeApi(webView, new IJsCallBack() {

            @Override
            public void onJsCall(JsMessageBean jsMessageBean) {
                Log.v("onJsCall",JsonUtil.toJsonString(jsMessageBean));
                Log.d("aaa", "即将进入onJscall");

                if (jsMessageBean.method.equals("connectScale")) {
                    initSumiScaleService(NordadexCollectActicity1.this);
                }

                if (jsMessageBean.method.equals("cancelScale")) {
                    if (scaleManager == null) {
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"电子秤未连接，请先连接电子秤" , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Polling is stopped and the field cleared after disconnecting, so later ticks
                    // and handlers treat the scale as absent.
                    scaleManager.disconnectService();
                    handler.removeCallbacks(runnable);
                    scaleManager = null;
                    Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"电子秤断开连接成功" , Toast.LENGTH_SHORT).show();
                }

                if (jsMessageBean.method.equals("getProductWeightOver")) {
                    Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"取消获取重量" , Toast.LENGTH_SHORT).show();
                    if (scaleManager == null) {
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"电子秤未连接，请先连接电子秤" , Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // Removing callbacks first stops the next tick from requesting data again,
                        // and zero then re-zeroes the scale. The scale stays connected, but
                        // polling resumes only when onServiceConnected runs again.
                        handler.removeCallbacks(runnable);
                        scaleManager.cancelGetData();
                        scaleManager.zero();
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"如需继续称重，请选择商品" , Toast.LENGTH_SHORT).show();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"取消获取重量失败" , Toast.LENGTH_SHORT).show();
                    }
                }
                if (jsMessageBean.method.equals("resetZero")) {
                    if (scaleManager == null) {
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"电子秤未连接，请先连接电子秤" , Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        scaleManager.zero();
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"手动清零成功" , Toast.LENGTH_SHORT).show();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"手动清零失败" , Toast.LENGTH_SHORT).show();
                    }
                }
                // The message name the page sends is "openCacheBox"; this mapping to openCashBox
                // must keep matching it.
                if (jsMessageBean.method.equals("openCacheBox")) {
                    openCashBox();
                }
                if (jsMessageBean.method.equals("collectLoginSuccess")) {
                    Log.d("aaa", "捕获到事件login");
                    // The display is queried again because a second screen may have been attached
                    // or removed since onCreate; if the route was null at startup, login shows
                    // nothing.
                    Display display = presentationRoute != null ? presentationRoute.getPresentationDisplay() : null;
                    if (display != null) {
                        if (presentation != null) presentation.dismiss();
                        presentation = new MyPresentation(NordadexCollectActicity1.this, display);
                        // A separate WebView for the second display; no bridge channel is opened
                        // on it, so its page cannot send messages to this callback.
                        WebView auxView = new WebView(NordadexCollectActicity1.this);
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
                // Rebuilds the same image presentation that onCreate shows, replacing any web page
                // left on the second screen.
                if (jsMessageBean.method.equals("collectLogout")) {
                    if (presentationRoute != null) {
                        Display presentationDisplay =  presentationRoute.getPresentationDisplay();
                        if(presentationDisplay !=null){
                            if (presentation != null) presentation.dismiss();
                            presentation =
                                    new MyPresentation(NordadexCollectActicity1.this, presentationDisplay);
                            ImageView iv = new ImageView(NordadexCollectActicity1.this);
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
        mJsBridgeApi.openJsBridgeChannel(webView);

        // This is a static switch, so it applies to every WebView in the process, auxView
        // included.
        WebView.setWebContentsDebuggingEnabled(true);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only on key-down when the page has history; for example, on the
                // start route canGoBack is false, so false is returned and the activity gets the
                // key.
                if(keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN || !webView.canGoBack()){
                    return false;
                }
                webView.goBack();
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除之前设置的Handler
        handler.removeCallbacks(runnable);
        if (presentation != null) presentation.dismiss();
        // Null when no scale was ever connected or after "cancelScale" has cleared it.
        if (scaleManager != null) scaleManager.disconnectService();
        try {
            // Unbinds with the same callback instance that was given to bindService.
            InnerPrinterManager.getInstance().unBindService(this, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early with a toast when no ScaleManager instance exists, leaving scaleManager
     * unchanged. Otherwise it stores the instance and starts an asynchronous connection, and
     * weighing begins only in onServiceConnected.
     */
    public void initSumiScaleService(Context context) {

        ScaleManager instance = ScaleManager.getInstance(context);
        if (instance == null) {
            Toast.makeText(getApplicationContext(),"电子秤服务不可用" , Toast.LENGTH_SHORT).show();
            return;
        }
        scaleManager = ScaleManager.getInstance(context);
        scaleManager.connectService(new ScaleManager.ScaleServiceConnection() {
            @Override
            public void onServiceConnected() {
                try {
                    Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"连接电子秤成功" , Toast.LENGTH_SHORT).show();
                    Log.d("aaa", "绑定电子秤成功");
                    Log.d("aaa", "获取重量被捕获");
                    Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"开始称重" , Toast.LENGTH_SHORT).show();
                    if (scaleManager != null) {
                        // Removing before posting keeps a repeated connection from starting a
                        // second one-second loop alongside the first.
                        handler.removeCallbacks(runnable);
                        handler.post(runnable);
                    } else {
                        // Reached when "cancelScale" cleared the field before the connection
                        // finished, so polling is not started.
                        Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"当前收银台未连接电子秤" , Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"连接电子秤失败" , Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onServiceDisconnect() {
                Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"断开连接" , Toast.LENGTH_SHORT).show();
                Log.d("aaa", "断开电子秤成功");
            }
        });
    }

    /**
     * Calls handleScale and then reposts itself 1000 ms later, even when the scale is absent, so
     * it keeps ticking until handler.removeCallbacks(runnable) is called.
     */
    public Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            handleScale();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Each call requests one reading. The result is moved to the UI thread before the JSON is
     * built and sent, so the bridge is only touched there. For example, net 1250, tare 0 and a
     * stable reading produce {"net":1250,"tare":0,"isStable":true} for "updateWeightNum".
     */
    public void handleScale()
    {
        if (scaleManager != null) {
            try {
                scaleManager.getData(new ScaleResult() {
                    @Override
                    public void getResult(int net, int tare, boolean isStable) {
                        runOnUiThread(() -> {
                            JSONObject weightValue = new JSONObject();
                            try {
                                weightValue.put("net", net);
                                weightValue.put("tare", tare);
                                weightValue.put("isStable", isStable);
                            } catch (JSONException e) {
                                Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"获取重量异常:" + e , Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            // 将JSONObject对象转换为字符串
                            String str = weightValue.toString();
                            if (mJsBridgeApi != null) {
                                mJsBridgeApi.sendMessageToJS("updateWeightNum", str);
                            }
                        });
                    }
                    // Only the weight result is used; price and status callbacks are left empty.
                    @Override
                    public void getPrice(int i, int i1, int i2, String s, String s1, boolean b,boolean b1) { }
                    @Override
                    public void getStatus(boolean b, boolean b1, boolean b2,boolean b3) {
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("ScaleError", "获取称重结果异常", e);
            }
        } else {
            // Polling runs every second, so this flag limits the toast to the first tick that
            // finds no scale.
            if (!hasShownScaleNotConnectedToast) {
                Toast.makeText(NordadexCollectActicity1.this.getApplicationContext(),"电子秤未连接" , Toast.LENGTH_SHORT).show();
                hasShownScaleNotConnectedToast = true;
            }
        }

    }

    /**
     * -------------------------------------------钱箱相关初始化-----------------------------
     */
    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        // Fills and clears sunmiPrinterService as the printer binding connects and drops.
        @Override
        public void onConnected(SunmiPrinterService printerService) {
            sunmiPrinterService = printerService;
        }

        @Override
        public void onDisconnected() {
            sunmiPrinterService = null;
        }
    };

    /**
     * 初始化钱箱服务.
     */
    public void initSunmiPrinterService(Context context) {
        // A false return means the binding could not start; a toast is shown and the service field
        // stays null. An exception is only printed.
        try {
            boolean ret = InnerPrinterManager.getInstance().bindService(context,
                    innerPrinterCallback);
            if (!ret) {
                Toast.makeText(this, "初始化钱箱服务失败", Toast.LENGTH_LONG).show();
                // 钱箱服务不正常
            }
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }

    }


    /**
     * Does nothing while the printer service is unbound. A RemoteException from openDrawer is
     * shown as a long toast and not rethrown.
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
