/*
 * Runs a cashier screen as a bundled HTML page in a full-screen WebView and links that page to
 * point-of-sale hardware through a JsBridgeApi channel. Messages from the page can start or stop a
 * scale loop, zero the scale, open the cash drawer, or record login and logout. The login flag is
 * kept in shared preferences and decides what the presentation display of the default media route
 * shows: a second WebView or a welcome image. Once the scale connects, a Runnable on the
 * main-thread handler asks for a reading every second and sends each result back to the page.
 * Scale, printer and presentation resources are released in onDestroy.
 */
package com.nordadex.crmebcollect;

import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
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

public class NordadexCollectActicity extends AppCompatActivity {

    private WebView webView;
    /**
     * Set and cleared only by innerPrinterCallback. It stays null until the asynchronous bind
     * reports a connection, so openCashBox does nothing before then.
     */
    private SunmiPrinterService sunmiPrinterService;
    /**
     * Non-null only from a successful connectScale request until cancelScale. handleScale and the
     * bridge handlers check it for null before any scale call.
     */
    public ScaleManager scaleManager;
    private JsBridgeApi mJsBridgeApi;

    /**
     * Holds at most one presentation on the secondary display. Both show methods dismiss the
     * previous one before building a new one, and onDestroy dismisses it.
     */
    private Presentation currentPresentation;

    /**
     * Mirrors the is_logged_in preference. It is restored at creation and written on each
     * collectLoginSuccess or collectLogout message.
     */
    private boolean isLoggedIn = false; // 记录用户是否已登录，重启后状态保持

    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper,
     * and the polling runnable and its toasts run there.
     */
    public Handler handler = new Handler();

    /**
     * Set after the first not-connected toast and never cleared in this class. That toast
     * therefore appears at most once per activity instance, even though polling keeps running
     * every second.
     */
    private boolean hasShownScaleNotConnectedToast = false;

    /**
     * Polls the scale once per run and reposts itself one second later. Only removeCallbacks ends
     * the loop.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                handleScale();
            } catch (Exception e) {
                Log.e("ScaleError", "Error in runnable", e);
            } finally {
                // Rescheduling in finally keeps the loop alive even when handleScale throws, such
                // as the RuntimeException it raises on a RemoteException.
                handler.postDelayed(this, 1000); // 重新调度定时任务
            }
        }
    };

    /**
     * Receives the printer service once the bind started in initSunmiPrinterService completes, and
     * drops it when the connection is lost.
     */
    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService sunmiPrinterService) {
            NordadexCollectActicity.this.sunmiPrinterService = sunmiPrinterService;
        }

        @Override
        protected void onDisconnected() {
            NordadexCollectActicity.this.sunmiPrinterService = null;
        }
    };
    /**
     * 监听媒体投屏状态
     */
    private MediaRouter.SimpleCallback mediaRouterCallback =
            new MediaRouter.SimpleCallback() {
                // Fires when the default route's presentation display appears, disappears or
                // changes, and redraws the secondary screen for the current login state. It is
                // registered only between onStart and onStop.
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router,
                                                              MediaRouter.RouteInfo route) {
                    if (isLoggedIn) { // 如果登录了
                        showCustomerDisplay();
                    } else {
                        showWelcomeImage(); // 否则显示欢迎图片
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. The activity's context is already attached, so preferences
        // are available and the flag is ready before any display is drawn.
        isLoggedIn = loadLoginState(); // 恢复登录状态
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        // Binding starts here but completes asynchronously, so sunmiPrinterService remains null
        // until the callback fires.
        initSunmiPrinterService(this);
        WebSettings webSettings = webView.getSettings();
        // 本地页面的脚本不可读取其他来源与本地文件
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置可以被显示的屏幕控制
        webSettings.setDisplayZoomControls(true);
        // 设置默认字体大小
        webSettings.setDefaultFontSize(12);
        webSettings.setDomStorageEnabled(true);
        // 开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);
        // Shows the alert as a toast with its source URL, then still runs the default handling
        // from super.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                        "url:" + url + "| message:" + message,
                        Toast.LENGTH_SHORT).show();
                return super.onJsAlert(view, url, message, result);
            }
        });
        // An empty client keeps page navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
        });
        // The fragment after the hash selects the cashier route inside the bundled page; the
        // secondary display loads the auxScreen route of the same file.
        webView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/cashier/index");
        // 根据登录状态显示内容
        if (isLoggedIn) {
            // On first launch onResume runs right after onCreate, so this presentation is built
            // and then rebuilt.
            showCustomerDisplay();
        } else {
            showWelcomeImage();
        }

        // 创建 JsBridgeApi 对象，并绑定到一个信道
        mJsBridgeApi = new JsBridgeApi(webView, new IJsCallBack() {
            // Each message is checked against every method name in turn. Only the not-connected
            // branches return early and skip the checks that follow.
            @Override
            public void onJsCall(JsMessageBean jsBridgeMessage) {
                Log.v("onJsCall", JsonUtil.toJsonString(jsBridgeMessage));
                // 处理 Web 端发过来的 JS 调用本地能力的请求
                if (jsBridgeMessage.method.equals("connectScale")) {
                    // Connects again on every request, and polling starts only once the service
                    // reports a connection.
                    initSumiScaleService(NordadexCollectActicity.this);
                }
                if (jsBridgeMessage.method.equals("cancelScale")) {
                   if(null == scaleManager)
                   {
                       Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                               "电子秤未连接，请先连接电子秤", Toast.LENGTH_SHORT).show();

                       return;
                   }
                        // Disconnects and removes the polling loop before clearing the field, so
                        // any later scale command reports that the scale is not connected.
                        scaleManager.disconnectService();
                        handler.removeCallbacks(runnable);
                        scaleManager = null;
                        Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "电子秤断开连接成功", Toast.LENGTH_SHORT).show();

                }
                // Stops the polling loop and any pending read, then zeroes the scale. The first
                // toast comes before the null check, so it shows even with no scale connected.
                // Polling resumes only after a new connectScale connects.
                if (jsBridgeMessage.method.equals("getProductWeightOver")) {
                Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "取消获取重量", Toast.LENGTH_SHORT).show();
                    if(null == scaleManager)
                    {
                        Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "电子秤未连接，请先连接电子秤", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        handler.removeCallbacks(runnable);
                        scaleManager.cancelGetData();
                        scaleManager.zero();
                        Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "如需继续称重，请选择商品", Toast.LENGTH_SHORT).show();

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "取消获取重量失败", Toast.LENGTH_SHORT).show();
                    }
            }
                // Zeroes the scale without touching the polling loop. A RemoteException is
                // reported by toast instead of propagating.
                if (jsBridgeMessage.method.equals("resetZero")) {
                    if(null == scaleManager)
                    {
                        Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "电子秤未连接，请先连接电子秤", Toast.LENGTH_SHORT).show();
                        return;
                    }
                   try {
                       scaleManager.zero();
                       Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                               "手动清零成功", Toast.LENGTH_SHORT).show();
                   }
                    catch (RemoteException e) {
                        e.printStackTrace();
                        Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "手动清零失败", Toast.LENGTH_SHORT).show();
                    }

                }
                // The page must send the method name spelled exactly as it is here.
                if(jsBridgeMessage.method.equals("openCacheBox")) {
                    openCashBox();
                }
                // Updates the flag, the stored preference and the secondary display together, so a
                // restart restores the same screen.
                if (jsBridgeMessage.method.equals("collectLoginSuccess")) {
                    isLoggedIn = true;
                    saveLoginState(true); // 保存登录状态
                    showCustomerDisplay();
                }
                if (jsBridgeMessage.method.equals("collectLogout")) {
                    isLoggedIn = false;
                    saveLoginState(false); // 保存登出状态
                    showWelcomeImage();
                }
            }
        });
        mJsBridgeApi.openJsBridgeChannel(webView);
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // The back key steps back through page history, on key down only. Returning false
                // when there is no history lets the activity handle back as usual, so it can
                // close.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }

                return false;
            }
        });
    }
    // 保存登录状态
    private void saveLoginState(boolean loggedIn) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // apply writes asynchronously; the current run reads the in-memory isLoggedIn field, not
        // the preference.
        sharedPreferences.edit().putBoolean("is_logged_in", loggedIn).apply();
    }

    // 读取登录状态
    private boolean loadLoginState() {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // Defaults to false, so a fresh install starts on the welcome image.
        return sharedPreferences.getBoolean("is_logged_in", false);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the secondary screen each time the activity returns to the foreground.
        if (isLoggedIn) {
            showCustomerDisplay();
        } else {
            showWelcomeImage();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the runnable ends the one-second loop, which would otherwise keep reposting and
        // holding a reference to this activity after destruction.
        handler.removeCallbacks(runnable);
        if (currentPresentation != null) {
            currentPresentation.dismiss();
            currentPresentation = null;
        }
        if (scaleManager != null) scaleManager.disconnectService();
        try {
            // Unbinds the same callback object that initSunmiPrinterService bound.
            InnerPrinterManager.getInstance().unBindService(this, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化电子秤服务
     * @param context 上下文
     */
    public void initSumiScaleService(Context context) {
        // If no scale manager is available, the method returns and leaves scaleManager unchanged,
        // so any earlier connection stays in place.
        if (ScaleManager.getInstance(context) == null) {
            Toast.makeText(getApplicationContext(), "电子秤服务不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        scaleManager = ScaleManager.getInstance(context);
        // The polling loop starts only inside onServiceConnected, once the service can be used.
        scaleManager.connectService(new ScaleManager.ScaleServiceConnection() {
            @Override
            public void onServiceConnected() {
                try {
                    Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                            "连接电子秤成功", Toast.LENGTH_SHORT).show();
                    // 获取重量
                    Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                            "开始称重", Toast.LENGTH_SHORT).show();
                    if (null != scaleManager) {
                        // Removing before posting keeps a single polling chain. Without it, a
                        // second connectScale would start another loop and double the read rate.
                        handler.removeCallbacks(runnable);
                        handler.post(runnable);
                    } else {
                        Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                                "当前收银台未连接电子秤", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                            "连接电子秤失败", Toast.LENGTH_SHORT).show();
                }
            }
            // Only shows a toast; scaleManager and the polling loop stay as they are.
            @Override
            public void onServiceDisconnect() {
                Toast.makeText(NordadexCollectActicity.this.getApplicationContext(),
                        "断开连接", Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void handleScale() {
        // Each call issues one read request with a new ScaleResult. When scaleManager is null the
        // loop keeps running and only shows the toast once.
        if (null != scaleManager) {
            try {
                scaleManager.getData(new ScaleResult() {
                    @Override
                    public void getResult(final int net, final int tare, final boolean isStable) {
                        // Posting to the UI thread keeps the bridge call on the main thread,
                        // whatever thread delivers the result.
                        NordadexCollectActicity.this.runOnUiThread(() -> {
                            try {
                                JSONObject weightResult = new JSONObject();
                                // net 净重，tare 皮重，isStable 当前重量是否稳定
                                weightResult.put("net", net);
                                weightResult.put("tare", tare);
                                weightResult.put("isStable", isStable);
                                // For net 1250, tare 50 and a stable reading, the page receives
                                // updateWeightNum with {"net":1250,"tare":50,"isStable":true}.
                                String jsonResult = weightResult.toString();
                                if (mJsBridgeApi != null) {
                                    mJsBridgeApi.sendMessageToJS("updateWeightNum", jsonResult);
                                } else {
                                    Log.e("ScaleError", "mJsBridgeApi is null!");
                                }
                            } catch (JSONException e) {
                                Log.e("ScaleError", "JSON parsing failed", e);
                            }
                        });
                    }
                    // The interface requires status and price callbacks, but they are ignored;
                    // only the weight is forwarded.
                    @Override
                    public void getStatus(boolean b, boolean b1, boolean b2, boolean b3) {
                    }
                    @Override
                    public void getPrice(int i, int i1, int i2, String s, String s1, boolean b, boolean b1) {
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                // The runnable catches this exception, logs it and still schedules the next poll.
                throw new RuntimeException("获取称重结果异常");
            }
        } else {
            if (!hasShownScaleNotConnectedToast) {
                Toast.makeText(getApplicationContext(), "电子秤未连接", Toast.LENGTH_SHORT).show();
                hasShownScaleNotConnectedToast = true;
            }
        }
    }
    /**
     * 初始化收银机钱箱服务
     * @param context 上下文
     */
    public void initSunmiPrinterService(Context context) {
        try {
            // When bindService returns false, only a long toast is shown; an InnerPrinterException
            // is only logged.
            boolean ret = InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback);
            if (!ret) {
                Toast.makeText(this,"初始化钱箱服务失败",Toast.LENGTH_LONG).show();
            }
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开钱箱
     */
    public void openCashBox() {
        // Returns silently while the printer service is not connected, so an openCacheBox message
        // then has no visible effect.
        if (sunmiPrinterService == null) return;
        try {
            // openDrawer is called with a null callback, so no result is reported back to the
            // page.
            sunmiPrinterService.openDrawer(null);
        } catch (RemoteException e) {
            Toast.makeText(this, "Exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    private void showWelcomeImage() {
        // Dismissing first keeps only one presentation on the secondary display at a time.
        if (currentPresentation != null) {
            currentPresentation.dismiss();
            currentPresentation = null;
        }

        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Only the default route's presentation display is used. If it has none, nothing is shown
        // and the earlier presentation stays dismissed.
        MediaRouter.RouteInfo activeRoute = mediaRouter.getDefaultRoute();

        if (activeRoute != null) {
            Display display = activeRoute.getPresentationDisplay();
            if (display != null) {
                // The presentation is stored before the image loads. If the asset cannot be
                // opened, it stays stored but is never shown, and the next show call dismisses it.
                currentPresentation = new MyPresentation(this, display);

                ImageView imageView = new ImageView(this);
                // try-with-resources closes the asset stream after decoding.
                try (InputStream inputStream = getAssets().open("gx.jpeg")) {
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

    private void showCustomerDisplay() {
        if (currentPresentation != null) {
            currentPresentation.dismiss();
            currentPresentation = null;
        }

        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo activeRoute = mediaRouter.getDefaultRoute();

        if (activeRoute != null) {
            Display display = activeRoute.getPresentationDisplay();
            if (display != null) {
                currentPresentation = new MyPresentation(this, display);
                // Builds a fresh WebView each time, which discards the previous one and its page
                // state. No JsBridgeApi is attached to it here.
                WebView customerWebView = new WebView(this);
                //以下是设置网页自适应屏幕大小的代码
                WebSettings webSettings = customerWebView.getSettings( );
                webSettings.setJavaScriptEnabled(true);
                currentPresentation.setContentView(customerWebView);
                customerWebView.getSettings().setSupportZoom(true);
                customerWebView.getSettings().setUseWideViewPort(true);
                customerWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                // 设置可以被显示的屏幕控制
                customerWebView.getSettings().setDisplayZoomControls(true);
                customerWebView.getSettings().setDomStorageEnabled(true);
                // 开启 database storage API 功能
                customerWebView.getSettings().setDatabaseEnabled(true);

                customerWebView.setWebChromeClient(new WebChromeClient());
                customerWebView.setWebViewClient(new WebViewClient());
                // Loads the auxScreen route of the same bundled page that the main WebView uses.
                customerWebView.loadUrl("file:///android_asset/pro_collect/cashier.html#/cashier/auxScreen/index");
                currentPresentation.show();
            }
        }
    }

    // 将监听器注册到 MediaRouter 中
    @Override
    protected void onStart() {
        super.onStart();
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Listening only while started means display changes made while stopped are not seen;
        // onResume redraws the screen instead.
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mediaRouterCallback);
    }

    // 将监听器从 MediaRouter 中注销
    @Override
    protected void onStop() {
        super.onStop();
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Matches the registration made in onStart.
        mediaRouter.removeCallback(mediaRouterCallback);
    }
}
