package com.rentalio.desdk;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Runs scripts in a plain WebView. evaluateJavascript exists only from KitKat on, so older
 * versions just log.
 */
public class SendToJs {
    /**
     * 在webview中执行JS
     * @param webView h5的webview
     * @param action 为空时不执行
     * @param Callback 回调
     */
    public static void ToJs(WebView webView, String action, ValueCallback Callback) {
        // A null or empty action returns without touching the WebView.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:").append(action).append("(");
        sb.append(")");
        String script = sb.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, Callback);
        } else {
            Log.e("SendToJs","current android under 4.4 , is not support");
        }
    }

    /**
     * 在webview中执行JS
     * @param webView h5的webview
     * @param action 为空时不执行
     */
    public static void ToJs(WebView webView, String action) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:").append(action).append("(");
        sb.append(")");
        String script = sb.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The script's result is discarded.
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            Log.e("SendToJs","current android under 4.4 , is not support");
        }
    }

    /**
     * 在webview中执行JS
     * @param webView h5的webview
     * @param action 为空时不执行
     * @param param 参数
     * @param Callback 回调
     */
    public static void ToJs(WebView webView, String action, ValueCallback Callback, String... param) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:").append(action).append("(");
        // Parameters are inserted verbatim and are not quoted, so each must already be a JS
        // literal. For example, action "fn" with "1" and "'a'" gives "javascript:fn(1,'a')".
        for (String s : param) {
            sb.append(s).append(",");
        }
        // Drops the trailing comma. With no parameters the result is "javascript:fn()".
        if (param.length > 0){
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        String script = sb.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, Callback);
        } else {
            Log.e("SendToJs","current android under 4.4 , is not support");
        }
    }

}
