/*
 * Broadcasts JavaScript to every webview the runtime reports, so native code can call functions on
 * plus.<pluginName> in each page. Every ToJs5 overload builds a script string and hands it to
 * evalJSAll, which runs it in each webview in list order.
 */
package com.rentalio.desdk;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendToJs5 {

    public static void ToJs5(String fucName) {
        evalJSAll(fucName);
    }

    public static void ToJs5(String funcName, String data, String pluginName) {
        // The data is wrapped in single quotes as it is. For example, funcName "onEvent", data "x"
        // and pluginName "p" give plus.p.onEvent('x').
        String paramJs = "plus."+pluginName+"."+funcName+"('"+data+"')";
        evalJSAll(paramJs);
    }


    public static void ToJs5(String funcName, JSONObject jsonObject, String pluginName, String eventName) {
        String paramJs = "plus."+pluginName+"."+funcName+"("+jsonObject+")";
        // Runs the call now and also registers it to run again when the event fires. eventName is
        // inserted as it is, so it must already be a JavaScript expression, such as a quoted name.
        String paramJsBk = "document.addEventListener("+eventName+",function(){plus."+pluginName+"."+funcName+"("+jsonObject+")},false);";
        evalJSAll(paramJs);
        evalJSAll(paramJsBk);
    }

    private static void evalJSAll(String paramJs) {
        ArrayList<IWebview> webViewList = SDK.obtainAllIWebview();
        if(webViewList == null) {
            Log.e("SendToJs", "webview list is null...");
        } else {
            for(final IWebview wb : webViewList) {
                wb.evalJS(paramJs);
            }
        }
    }

}
