// Stand-in for the DCloud 5+ runtime's part of a run (a host program, not rebuilt here): it opens
// SDK_Runtime, gives the plug-in a webview that prints what it is handed, binds the app's service
// the way Android does, calls the plug-in's methods by name, and prints each callback and each
// broadcast of the actions that getActions lists. It runs inside Robolectric, Android's host.
package io.dcloud.host;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.HBuilder.integrate.SDK_Runtime;
import com.rentalio.desdk.RentaLioPlugin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;
import rentalio.sdk.hiphone.SipService;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SDK_Runtime activity = Robolectric.buildActivity(SDK_Runtime.class).setup().get();
    public final RentaLioPlugin plugin = new RentaLioPlugin();
    public final SipService service = Robolectric.buildService(SipService.class).create().get();
    /** Every line printed, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream out;
    public final IWebview webview = webview(script -> print("evalJS " + script));

    public Host(PrintStream out) {
        this.out = out;
        SDK.webviews.clear();
        SDK.webviews.add(webview);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), service.onBind(null));
        plugin.onStart(activity, null, new String[0]);
        final List<String> actions = new ArrayList<>();
        plugin.getActions(webview(script -> {
            try {
                JSONArray list = new JSONArray(message(script));
                for (int i = 0; i < list.length(); i++) actions.add(list.optString(i));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }), new JSONArray().put("actions"));
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TreeMap<String, Object> extras = new TreeMap<>();
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) extras.put(key, intent.getExtras().get(key));
                }
                print("broadcast " + intent.getAction() + " " + extras);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    /** A webview of the activity that hands each script it is to evaluate to evalJS. */
    private IWebview webview(Consumer<String> evalJS) {
        return new IWebview() {
            public Activity getActivity() { return activity; }
            public Context getContext() { return activity; }
            public void evalJS(String script) { evalJS.accept(script); }
        };
    }

    /** The message of a callback script, plus.bridge.callbackFromNative("id",{...,"message":...}). */
    public static String message(String script) throws org.json.JSONException {
        return new JSONObject(script.substring(script.indexOf(",{") + 1, script.lastIndexOf(')'))).getString("message");
    }

    public void print(String line) {
        lines.add(line);
        out.println(line);
        out.flush();
    }

    /** One bridge call as the page makes it: methodName ["callbackId", args...]. */
    public void call(String line) throws Exception {
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String method = space < 0 ? trimmed : trimmed.substring(0, space);
        JSONArray args = space < 0 ? new JSONArray() : new JSONArray(trimmed.substring(space + 1));
        plugin.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(plugin, webview, args);
        idle();
    }

    /** Runs what is posted to the main thread: service connections, broadcasts, handlers. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread for this long, so answers from the network are delivered. */
    public void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
