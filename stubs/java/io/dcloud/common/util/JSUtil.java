// Stand-in for the DCloud 5+ runtime's callback helper (a host program, not rebuilt here):
// it hands the page its answer by evaluating a script in the webview.
package io.dcloud.common.util;

import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.evalJS("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ",{\"status\":" + status
                + ",\"message\":" + JSONObject.quote(message) + ",\"keepCallback\":" + keepCallback + "});");
    }
}
