package com.nordadex.jsbridge;

/**
 * 接收 Web 端通过 JsBridge 发来的调用
 */
public interface IJsCallBack {
    void onJsCall(JsMessageBean jsMessageBean);
}
