package com.nordadex.jsbridge;

/**
 * Web 端发来的一条消息：调用的方法名及其数据（JSON 文本）
 */
public class JsMessageBean {
    public String method;
    public String data;
}
