/*
 * Runs the cashier web app from bundled assets in a full-screen WebView and links it through a
 * JsBridgeApi to hardware: the inner printer service for the cash drawer and a ScaleManager for
 * weighing. Page messages arrive in onJsCall and are dispatched by method name. They can connect
 * or disconnect the scale, stop or zero weighing, open the drawer, or swap the second-screen
 * content between a static image and a second WebView page. Once the scale connects, runnable
 * polls handleScale once a second on the main handler and pushes each reading back to the page as
 * an updateWeightNum message. currentPresentation holds the single presentation on the second
 * screen; it is dismissed before each replacement and in onDestroy, which also stops polling,
 * disconnects the scale and unbinds the printer.
 */
package com.nordadex.crmebcollect;

import android.app.Presentation;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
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

public class NordadexCollectActicity3 extends AppCompatActivity {

    /**
     * Main WebView holding the cashier page; the bridge channel is opened on it and the Back key
     * listener navigates its history.
     */
    private WebView webView;

    /**
     * Presentation currently on the secondary display, replaced on login and logout messages and
     * dismissed in onDestroy; stays null when no presentation display was found.
     */
    private Presentation currentPresentation;


    private boolean isLoggedIn = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a local so the bridge callback below can reopen gx.jpeg when the page logs out.
        AssetManager assetManager = getAssets();
        webView = new WebView(this);
        setContentView(webView);
        initSunmiPrinterService(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);//让JavaScript脚本生效
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);//让WebView自动加载图片；
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);//让WebView支持缩放
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDefaultFontSize(12);
        webSettings.setDomStorageEnabled(true); // 使用localStorage,必须设置这个属性！！！
        webSettings.setDatabaseEnabled(true); // 开启本地DB数据库
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(getApplicationContext(), "url:" + url + "| message:" + message, Toast.LENGTH_SHORT).show();
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
        });

        // The fragment after # picks the cashier route inside the single-page app; the second
        // screen later loads the same file with the auxScreen fragment.
        webView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index");
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // route is read once here and captured by the bridge callback, which asks it for a
        // presentation display again on each login or logout message.
        MediaRouter.RouteInfo route = mediaRouter.getDefaultRoute();
        if (route != null) {
            Display bestDisplay = route.getPresentationDisplay();
            if (bestDisplay != null) {
                currentPresentation = new MyPresentation(this, bestDisplay);
                ImageView imageView = new ImageView(this);
                // Before login the second screen shows a static image. If gx.jpeg cannot be
                // opened, the presentation is stored but never shown; try-with-resources closes
                // the stream either way.
                try (InputStream inputStream = assetManager.open("gx.jpeg")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    imageView.setImageBitmap(bitmap);
                    currentPresentation.setContentView(imageView);
                    currentPresentation.show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mJsBridgeApi = new JsBridgeApi(webView, new IJsCallBack() {
            @Override
            public void onJsCall(JsMessageBean jsMessageBean) {
                Log.v("onJsCall", JsonUtil.toJsonString(jsMessageBean));
                // connectScale only starts the connection; weighing begins later, when
                // onServiceConnected posts the polling runnable.
                if (jsMessageBean.method.equals("connectScale")) {
                    initSumiScaleService(NordadexCollectActicity3.this);
                }
                if (jsMessageBean.method.equals("cancelScale")) {
                    if (scaleManager == null) {
                        Toast.makeText(getApplicationContext(), "电子秤未连接，请先连接电子秤", Toast.LENGTH_SHORT).show();
                    } else {
                        // Disconnects, stops the one-second poll and clears scaleManager, so later
                        // scale messages from the page see the scale as not connected.
                        scaleManager.disconnectService();
                        handler.removeCallbacks(runnable);
                        scaleManager = null;
                        Toast.makeText(getApplicationContext(), "电子秤断开连接成功", Toast.LENGTH_SHORT).show();
                    }

                }
                if (jsMessageBean.method.equals("getProductWeightOver")) {
                    Toast.makeText(getApplicationContext(), "取消获取重量", Toast.LENGTH_SHORT).show();
                    if (scaleManager == null) {
                        Toast.makeText(getApplicationContext(), "电子秤未连接，请先连接电子秤", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Polling stops first so no further readings reach the page, then the
                            // pending read is cancelled and the scale zeroed. The connection stays
                            // open, and the only place that posts the runnable again is
                            // onServiceConnected.
                            handler.removeCallbacks(runnable);
                            scaleManager.cancelGetData();
                            scaleManager.zero();
                            Toast.makeText(getApplicationContext(), "如需继续称重，请选择商品", Toast.LENGTH_SHORT).show();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "取消获取重量失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                if (jsMessageBean.method.equals("resetZero")) {
                    if (scaleManager == null) {
                        Toast.makeText(getApplicationContext(), "电子秤未连接，请先连接电子秤", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Zeroes the scale without touching the polling loop, so readings keep
                            // flowing to the page.
                            scaleManager.zero();
                            Toast.makeText(getApplicationContext(), "手动清零成功", Toast.LENGTH_SHORT).show();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "手动清零失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                if (jsMessageBean.method.equals("openCacheBox")) {
                    // Does nothing while the printer service has not connected; see openCashBox.
                    openCashBox();
                }
                if (jsMessageBean.method.equals("collectLoginSuccess")) {
                    // The display is looked up at message time rather than reused from onCreate;
                    // route itself is null when there was no default route at creation.
                    Display display = route == null ? null : route.getPresentationDisplay();
                    // 没有副屏时不创建演示
                    if (display == null) {
                        return;
                    }
                    // Dismissing first keeps a single presentation on the second screen; the
                    // replacement shows the auxScreen route of the same cashier app.
                    if (currentPresentation != null) currentPresentation.dismiss();
                    currentPresentation = new MyPresentation(NordadexCollectActicity3.this, display);
                    // This local WebView shadows the field, so the main page's WebView is left as
                    // it is.
                    WebView webView = new WebView(NordadexCollectActicity3.this);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    currentPresentation.setContentView(webView);
                    webSettings.setSupportZoom(true);//让WebView支持缩放
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    webSettings.setDisplayZoomControls(true);
                    webSettings.setDomStorageEnabled(true); // 使用localStorage,必须设置这个属性！！！
                    webSettings.setDatabaseEnabled(true); // 开启本地DB数据库
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new WebViewClient());
                    webView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/auxScreen/index");
                    currentPresentation.show();
                }
                if (jsMessageBean.method.equals("collectLogout")) {
                    Display display = route == null ? null : route.getPresentationDisplay();
                    // 没有副屏时不创建演示
                    if (display == null) {
                        return;
                    }
                    if (currentPresentation != null) currentPresentation.dismiss();
                    // Logout reverses login: the second screen goes back to the gx.jpeg image
                    // shown at start-up.
                    currentPresentation = new MyPresentation(NordadexCollectActicity3.this, display);
                    ImageView imageView = new ImageView(NordadexCollectActicity3.this);
                    try (InputStream inputStream = assetManager.open("gx.jpeg")) {
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        imageView.setImageBitmap(bitmap);
                        currentPresentation.setContentView(imageView);
                        currentPresentation.show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mJsBridgeApi.openJsBridgeChannel(webView);
        // Static setting, so it applies to every WebView in the app, including the one placed on
        // the second display.
        webView.setWebContentsDebuggingEnabled(true);
        webView.setOnKeyListener(new View.OnKeyListener() { // webview can go back
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Back is consumed, and only while there is history. On
                // the first page false is returned, so the activity handles Back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }


    public void onDestroy() {
        super.onDestroy();

        // Removing the runnable stops it from reposting itself after the activity is gone; the
        // call is harmless when polling never started.
        handler.removeCallbacks(runnable);
        if (currentPresentation != null) currentPresentation.dismiss();
        // scaleManager is null if the scale was never connected or was released by the cancelScale
        // message.
        if (scaleManager != null) scaleManager.disconnectService();
        try {
            InnerPrinterManager.getInstance().unBindService(this, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by initSumiScaleService and cleared by cancelScale; handleScale and the bridge branches
     * test it to decide whether a scale is available.
     */
    public ScaleManager scaleManager;
    /**
     * Created during construction on the main thread, so runnable, and the toasts it triggers, run
     * on the main looper.
     */
    public Handler handler = new Handler();

    public void initSumiScaleService(Context context) {
        // A null instance means the scale service is unavailable; the method then returns and
        // scaleManager keeps its previous value.
        if (ScaleManager.getInstance(context) == null) {
            Toast.makeText(getApplicationContext(), "电子秤服务不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        scaleManager = ScaleManager.getInstance(context);
        scaleManager.connectService(new ScaleManager.ScaleServiceConnection() {

            @Override
            public void onServiceConnected() {
                try {
                    //连接成功处理
                    Toast.makeText(getApplicationContext(), "连接电子秤成功", Toast.LENGTH_SHORT).show();
                    Log.d("aaa", "绑定电子秤成功");
                    Log.d("aaa", "获取重量被捕获");
                    Toast.makeText(getApplicationContext(), "开始称重", Toast.LENGTH_SHORT).show();
                    // 获取重量回调
                    if (scaleManager != null) {
                        // Removing before posting keeps a single polling chain even if
                        // onServiceConnected fires more than once; two chains would double the
                        // rate of getData calls.
                        handler.removeCallbacks(runnable);
                        handler.post(runnable); // 启动定时任务
                    } else {
                        // Reached when scaleManager was cleared, for example by cancelScale,
                        // between connectService and this callback.
                        Toast.makeText(getApplicationContext(), "当前收银台未连接电子秤", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    //连接失败处理
                    Toast.makeText(getApplicationContext(), "连接电子秤失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onServiceDisconnect() {
                //断开连接后处理
                Toast.makeText(getApplicationContext(), "断开连接", Toast.LENGTH_SHORT).show();
                Log.d("aaa", "断开电子秤成功");
            }
        });
    }

    /**
     * Self-rescheduling task: each run reads the scale once and posts itself again 1000 ms later.
     * Readings therefore arrive about once a second until handler.removeCallbacks(runnable) is
     * called.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handleScale();
            handler.postDelayed(this, 1000); // 重复执行任务，每秒执行一次
        }
    };
    /**
     * Once set it stays true, so the not-connected toast from handleScale appears at most once per
     * activity instance.
     */
    private boolean hasShownScaleNotConnectedToast = false;

    public void handleScale() {
        if (scaleManager != null) {
            try {
                // The reading is delivered through the ScaleResult callback. Only getResult is
                // used; getStatus and getPrice are left empty.
                scaleManager.getData(new ScaleResult() {
                    @Override
                    public void getResult(int net, int tare, boolean isStable) {
                        // The bridge and toasts are used from the UI thread: runOnUiThread runs
                        // the block at once when already there and otherwise posts it.
                        runOnUiThread(() -> {
                            // Example: net 1250, tare 0 and stable give
                            // {"net":1250,"tare":0,"isStable":true}, sent as the updateWeightNum
                            // payload. If a put fails, the partly filled object is still sent.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("net", net);
                                jsonObject.put("tare", tare);
                                jsonObject.put("isStable", isStable);
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "获取重量异常:" + e, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            String jsonString = jsonObject.toString();
                            if (mJsBridgeApi != null) {
                                mJsBridgeApi.sendMessageToJS("updateWeightNum", jsonString);
                            }
                        });
                    }

                    @Override
                    public void getStatus(boolean b, boolean b1, boolean b2, boolean b3) {
                    }

                    @Override
                    public void getPrice(int i, int i1, int i2, String s, String s1, boolean b, boolean b1) {
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("ScaleError", "获取称重结果异常", e);
            }
        } else {
            // 直接在主线程触发Toast
            if (!hasShownScaleNotConnectedToast) {
                Toast.makeText(getApplicationContext(), "电子秤未连接", Toast.LENGTH_SHORT).show();
                hasShownScaleNotConnectedToast = true;
            }
        }
    }


    /**
     * 钱柜处理类
     */
    private SunmiPrinterService sunmiPrinterService;
    /**
     * Assigned in onCreate; handleScale uses it to push weight readings to the page.
     */
    private JsBridgeApi mJsBridgeApi;

    /**
     * The connection itself arrives later through innerPrinterCallback. A false result from
     * bindService is reported by a toast; an InnerPrinterException is only logged.
     */
    public void initSunmiPrinterService(Context context) {
        try {
            boolean ret = InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback);
            if (!ret) {
                Toast.makeText(this, "初始化钱箱服务失败", Toast.LENGTH_LONG).show();
            }
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field initializer runs at construction, before onCreate binds with it; onDestroy passes
     * the same instance to unBindService.
     */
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
        // Reading the field once into a local means a concurrent onDisconnected cannot null it
        // between the check and openDrawer. While unbound, the call does nothing.
        SunmiPrinterService service = this.sunmiPrinterService;
        if (service == null) return;
        try {
            service.openDrawer(null);
        } catch (RemoteException e) {
            Toast.makeText(this, "Exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same image setup as onCreate and the logout branch, but it clears currentPresentation first,
     * so the field ends up null when no presentation display exists.
     */
    private void showWelcomeImage() {
        // 如果已经有演示时，关闭现有的演示
        if (currentPresentation != null) {
            currentPresentation.dismiss();
            currentPresentation = null;
        }

        // 创建并显示欢迎图片的演示
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo route = mediaRouter.getDefaultRoute();
        if (route != null) {
            Display bestDisplay = route.getPresentationDisplay();
            if (bestDisplay != null) {
                currentPresentation = new MyPresentation(this, bestDisplay);
                ImageView imageView = new ImageView(this);
                AssetManager assetManager = getAssets();
                try (InputStream inputStream = assetManager.open("gx.jpeg")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    imageView.setImageBitmap(bitmap);
                    currentPresentation.setContentView(imageView);
                    currentPresentation.show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the auxScreen WebView like the login branch, but takes the display from a fresh
     * default route instead of the one captured in onCreate.
     */
    private void showCustomerDisplay() {
        // 如果已经有演示时，关闭现有的演示
        if (currentPresentation != null) {
            currentPresentation.dismiss();
            currentPresentation = null;
        }

        // 创建并显示客户演示
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo route = mediaRouter.getDefaultRoute();
        if (route != null) {
            Display bestDisplay = route.getPresentationDisplay();
            if (bestDisplay != null) {
                currentPresentation = new MyPresentation(this, bestDisplay);
                WebView webView = new WebView(this);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                currentPresentation.setContentView(webView);

                // 设置 WebView 的配置并加载页面
                webSettings.setSupportZoom(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webSettings.setDisplayZoomControls(true);
                webSettings.setDomStorageEnabled(true); // 使用localStorage,必须设置这个属性！！！
                webSettings.setDatabaseEnabled(true); // 开启本地DB数据库
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/auxScreen/index");

                currentPresentation.show();
            }
        }
    }
}
