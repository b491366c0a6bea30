/*
 * Drives the phone SDK's device-facing calls through the test host and checks their effects on
 * Robolectric's Android shadows: audio routing across speaker, receiver, wired and Bluetooth
 * headsets; runtime permission requests; local notifications; log writing and upload; page-script
 * and JSON helpers. Each test sends a command string of the form `name [callbackId, args...]`
 * through `host.call` and reads the answer with `reply(callbackId)`. Registration tests also watch
 * the tests' kamailio log, taking `Kamailio.mark()` before an action and matching REGISTER lines
 * logged after it. The two destroySDK tests end the process, so they intercept `System.exit`
 * through `destroySdk`.
 */
package rentalio.sdk.hiphone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;
import android.webkit.WebView;

import com.HBuilder.integrate.SDK_Runtime;
import com.putiannst.app.moshare.R;
import com.rentalio.desdk.RentaLioPlugin;
import com.rentalio.desdk.SendToJs;
import com.rentalio.desdk.SendToJs5;
import com.rentalio.desdk.util.Permission;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.utils.L;
import rentalio.sdk.hiphone.utils.jsonUtil;
import rentalio.sdk.hiphone.utils.md5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends SipTestBase {

    /**
     * With no headset present, `isEarphoneConnected` answers "1" and the default route is the
     * speaker. Once the wired headset flag is set it answers "2" and the default becomes the
     * receiver. Choosing the receiver also leaves the audio mode at MODE_IN_COMMUNICATION.
     */
    @Test
    public void audioRoutesFollowThePreference() throws Exception {
        host.call("initialize [\"c0\"]");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        host.call("switchAudioDevice [\"c1\",\"speaker\"]");
        assertTrue(audio.isSpeakerphoneOn());
        host.call("switchAudioDevice [\"c2\",\"receiver\"]");
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        host.call("isEarphoneConnected [\"c3\"]");
        assertEquals("1", reply("c3"));
        host.call("changeToDefaultAudioDevice [\"c4\"]");
        assertEquals("speaker", reply("c4"));
        assertTrue(audio.isSpeakerphoneOn());

        audio.setWiredHeadsetOn(true);
        host.call("isEarphoneConnected [\"c5\"]");
        assertEquals("2", reply("c5"));
        host.call("changeToDefaultAudioDevice [\"c6\"]");
        assertEquals("receiver", reply("c6"));
        assertFalse(audio.isSpeakerphoneOn());
        // The test asserts one entry in `blueToothList` even though `hasBlueTooth` is "0".
        host.call("getAllAudioDevice [\"c7\"]");
        JSONObject info = new JSONObject(reply("c7"));
        assertEquals("0", info.getString("hasBlueTooth"));
        assertEquals("receiver", info.getString("currentAudioDevice"));
        assertEquals(1, info.getJSONArray("blueToothList").length());
    }

    /**
     * A connected headset profile device makes `isEarphoneConnected` answer "3". Its name,
     * "Headset1", is then both the default route's reply and the key that `switchAudioDevice`
     * accepts to go back to it. Switching is checked through the SCO and speakerphone flags, which
     * should always be opposite here.
     */
    @Test
    public void aConnectedBluetoothHeadsetIsPreferredAndSwitchedTo() throws Exception {
        host.call("initialize [\"c0\"]");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The BLUETOOTH_CONNECT grant is needed before the SDK can read the paired device's name.
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset1");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        // Marks SCO as usable outside a call, so the SDK has a Bluetooth route it can switch to in
        // this test.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // The SDK closes the headset proxy after each query, and Robolectric's adapter forgets a
        // closed proxy, so the system's headset is handed in again before each query.
        Runnable connect = () -> shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        connect.run();
        host.call("isEarphoneConnected [\"b1\"]");
        assertEquals("3", reply("b1"));
        connect.run();
        host.call("getAllAudioDevice [\"b2\"]");
        JSONObject info = new JSONObject(reply("b2"));
        assertEquals("1", info.getString("hasBlueTooth"));
        assertEquals("Headset1", info.getJSONArray("blueToothList").getString(0));
        connect.run();
        host.call("changeToDefaultAudioDevice [\"b3\"]");
        assertEquals("Headset1", reply("b3"));
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // No `connect.run()` precedes this call, so switching to the speaker has to succeed
        // without a live headset proxy.
        host.call("switchAudioDevice [\"b4\",\"speaker\"]");
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
        connect.run();
        host.call("switchAudioDevice [\"b5\",\"Headset1\"]");
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /**
     * An unknown permission name is answered "0" at once, and no asking fragment is added. Known
     * names, given comma-separated, open a `Permission.Asker` fragment found under
     * `Permission.TAG`, and the reply waits for its result callback.
     */
    @Test
    public void permissionsAreAskedForAndAnswered() throws Exception {
        host.call("setPermission [\"c1\",\"FOO\"]");
        assertEquals("0", reply("c1"));
        assertNull(host.activity.getFragmentManager().findFragmentByTag(Permission.TAG));

        host.call("setPermission [\"c2\",\"MICROPHONE,CAMERA\"]");
        Permission.Asker asker = (Permission.Asker) host.activity.getFragmentManager().findFragmentByTag(Permission.TAG);
        assertNotNull(asker);
        // "MICROPHONE" maps to RECORD_AUDIO. The shadow grants and the callback's result array are
        // made to agree, so the reply reflects a consistent state.
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        shadowOf(host.app).grantPermissions(asked);
        asker.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("1", reply("c2"));

        // Denying CAMERA in the shadow first means the second request cannot see an earlier grant
        // as still standing.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.call("setPermission [\"c3\",\"CAMERA\"]");
        ((Permission.Asker) host.activity.getFragmentManager().findFragmentByTag(Permission.TAG))
                .onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("0", reply("c3"));
    }

    /**
     * Both messages reuse callback id c8. The notifications are expected under ids 1 and 2 in the
     * order they were created.
     */
    @Test
    public void localMessagesAndTheIncomingCallNotificationOpenTheRuntime() throws Exception {
        host.call("createLocalMsg [\"c8\",\"Title\",\"Text\",\"click\",\"3\"]");
        host.call("createLocalMsg [\"c8\",\"Title2\",\"Text2\",\"click2\",\"4\"]");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id = 1; id <= 2; id++) {
            Notification notification = shadowOf(manager).getNotification(id);
            assertEquals(id == 1 ? "Title" : "Title2", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
            // The content intent must open `SDK_Runtime` and carry the click payload as
            // "clickIntent" and the count as "num", both unchanged from the call's arguments.
            Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(SDK_Runtime.class.getName(), opened.getComponent().getClassName());
            assertEquals(id == 1 ? "click" : "click2", opened.getStringExtra("clickIntent"));
            assertEquals(id == 1 ? "3" : "4", opened.getStringExtra("num"));
        }
        assertNotNull(host.app.getDrawable(R.drawable.icon));
    }

    /**
     * Covers the registration state machine. Screen-off unregisters (expires=0) but keeps the
     * account in `SipService.PLAccounts`. An incoming-call resume re-registers with expires=300
     * and posts notification 1. The SDK's own unregister and register broadcasts do the same in
     * turn. During a call, screen-off must not unregister.
     */
    @Test
    public void screenOffUnregistersAndSdkBroadcastsRegisterAgain() throws Exception {
        registerThroughPlugin();
        // The status receiver has to be registered with RECEIVER_NOT_EXPORTED set in its flags.
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof PLStatusReceiver && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        long mark = Kamailio.mark();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=100 proto=udp expires=0 ", 5000));
        assertEquals(1, SipService.PLAccounts.size());
        assertFalse(SipService.PLAccounts.get(0).isHasRegist());

        mark = Kamailio.mark();
        RentaLioPlugin.onResumeComeCall(host.app);
        host.idle();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(1));
        assertTrue(BackService.isComeCall);
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=100 proto=udp expires=300 ", 5000));
        // Waiting for "Connected" before the next mark keeps the following expires=0 line from
        // matching a REGISTER still in flight.
        await("registered on the incoming call", 5000, () -> "Connected".equals(SipService.PLAccounts.get(0).getState()));

        mark = Kamailio.mark();
        host.app.sendBroadcast(new Intent(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_UN_REGIST)));
        host.idle();
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=100 proto=udp expires=0 ", 5000));

        mark = Kamailio.mark();
        host.app.sendBroadcast(new Intent(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_REGIST)));
        host.idle();
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=100 proto=udp expires=300 ", 5000));
        await("registered again", 5000, () -> "Connected".equals(SipService.PLAccounts.get(0).getState()));

        FarEnd far = new FarEnd(domain, "200");
        try {
            host.call("makeOutgoingCall [\"c1\",\"200\",\"" + domain + "\"]");
            // Waiting for the INVITE at the far end makes sure the call exists before the screen
            // turns off.
            far.awaitRequest("INVITE");
            mark = Kamailio.mark();
            host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            host.settle(500);
            // Here a null result is the expected one: for 500 ms no REGISTER with expires=0 may
            // follow the mark.
            assertNull(Kamailio.waitFor(mark, "expires=0 ", 500));
            assertTrue(SipService.PLAccounts.get(0).isHasRegist());
            host.call("hangupAll [\"c2\"]");
        } finally {
            // The far end's SIP stack is stopped even when an assertion fails, so it does not
            // linger into later tests.
            far.close();
        }
    }

    /**
     * Mode "2" tears the stack down: the endpoint is cleared, an unregister reaches kamailio,
     * `SipService` is stopped and `SDK_Runtime` is started again before the process exits.
     */
    @Test
    public void destroySdkTakesTheStackDownAndRelaunchesTheApp() throws Exception {
        registerThroughPlugin();
        long mark = Kamailio.mark();
        destroySdk("2");
        assertNull(CenterService.mEndpoint);
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=100 proto=udp expires=0 ", 5000));
        assertEquals(SipService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SDK_Runtime.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Calling initialize twice must leave a single bound service connection. Mode "1" then unbinds
     * it and starts no activity.
     */
    @Test
    public void destroySdkWithOneEndsWithoutRelaunching() throws Exception {
        host.call("initialize [\"c0\"]");
        host.call("initialize [\"c1\"]");
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        destroySdk("1");
        assertNull(CenterService.mEndpoint);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    /** Calls destroySDK with System.exit intercepted, and checks that the process ends. */
    private void destroySdk(String how) throws Exception {
        // This manager permits everything except exit, which it turns into a SecurityException
        // carrying the status. That lets the test survive `System.exit` and read the exit code.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission permission) { }
            public void checkPermission(java.security.Permission permission, Object context) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The exception reaches this point wrapped in InvocationTargetException. The test then
            // expects its cause message "exit 0".
            host.call("destroySDK [\"c12\",\"" + how + "\"]");
            // This line is reached only when destroySDK returned without trying to exit.
            throw new AssertionError("the process did not end");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            // The default manager is restored even on failure, so later code can exit normally
            // again.
            System.setSecurityManager(null);
        }
        // Exiting alone is not enough here: the test also requires `Process.killProcess` on the
        // current pid before exit.
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void logsAreWrittenLeveledAndUploaded() throws Exception {
        List<String> bodies = new ArrayList<>();
        // A loopback server on an ephemeral port keeps every upload body in order. It answers 200
        // with length -1, which sends no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/up", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            host.call("initialize [\"c0\"]");
            host.call("addLog [\"c10\",\"hello\"]");
            assertEquals("1", reply("c10"));
            // The message is checked in both sinks: logcat must hold "APP UI msg=hello", and the
            // log file under `getFilesDir()` must be non-empty.
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("APP UI msg=hello")));
            File file = new File(host.app.getFilesDir(), "plsdk_tlog.log");
            assertTrue(file.length() > 0);

            // With level 1 the test expects a DEBUG entry under the "PLSoftphoneKit-" tag prefix.
            // `setLogLv` returns the controller, so the writing switch can be chained after it.
            PLController.getInstance().setLogLv(1);
            L.e("LevelTag", "at debug");
            assertTrue(ShadowLog.getLogsForTag("PLSoftphoneKit-LevelTag").stream().anyMatch(l -> l.type == Log.DEBUG));
            PLController.getInstance().setLogLv(4).setLogWrite(false);
            long length = file.length();
            L.e("LevelTag", "not in the file");
            // An unchanged file length shows that nothing was appended while writing was off.
            assertEquals(length, file.length());
            // The stored value "00-00" no longer matches the current one. Turning writing back on
            // must then delete the file, so "a new day" begins a fresh file.
            rentalio.sdk.hiphone.utils.SPUtils.put(host.app, "rentalio_log_yy", "00-00");
            PLController.getInstance().setLogWrite(true);
            assertFalse(file.exists());
            L.e("LevelTag", "a new day");

            // The arguments are a mail address, the upload URL, a module name and an app version.
            // The body is checked as multipart, with the file part and the "module" and
            // "appVersion" form fields.
            host.call("getSDKLogs [\"c9\",\"a@b.c\",\"http://127.0.0.1:" + server.getAddress().getPort() + "/up\",\"mod\",\"1.0\"]");
            assertEquals("1", reply("c9"));
            await("the upload", 10000, () -> !bodies.isEmpty());
            String body = bodies.get(0);
            assertTrue(body.contains("filename=\"plsdk_tlog.log\"") && body.contains("a new day"));
            assertTrue(body.contains("name=\"module\"\r\n\r\nmod\r\n") && body.contains("name=\"appVersion\"\r\n\r\n1.0\r\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageScriptsActionsAndHelpers() throws Exception {
        // `getActions` returns the SDK's broadcast action names as a JSON array of 9 items, with
        // REGISTRATION first and CALL_RECORD_GENERATED last.
        host.call("getActions [\"c11\"]");
        JSONArray actions = new JSONArray(reply("c11"));
        assertEquals(9, actions.length());
        assertEquals(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.REGISTRATION), actions.getString(0));
        assertEquals(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.CALL_RECORD_GENERATED), actions.getString(8));

        WebView webView = new WebView(host.activity);
        // The null argument adds nothing to the URL. The other arguments are joined with commas
        // unquoted, so callers supply their own quotes, as with 'a'.
        SendToJs.ToJs(webView, "fn", null, "1", "'a'");
        assertEquals("javascript:fn(1,'a')", shadowOf(webView).getLastEvaluatedJavascript());
        SendToJs.ToJs(webView, "f2", null);
        assertEquals("javascript:f2()", shadowOf(webView).getLastEvaluatedJavascript());
        SendToJs.ToJs(webView, "f3");
        assertEquals("javascript:f3()", shadowOf(webView).getLastEvaluatedJavascript());
        // `ToJs5` goes through the runtime rather than a WebView. Its argument is quoted and
        // placed under `plus.<plugin>`, which is checked by waiting for the logged evalJS line.
        SendToJs5.ToJs5("fn", "d", "pl");
        awaitLine("evalJS plus.pl.fn('d')");

        // The digest is expected as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.md5("abc"));
        Sample sample = new Sample();
        sample.names = new ArrayList<>(Arrays.asList("a", "b"));
        sample.counts = new HashMap<>();
        sample.counts.put("x", 1);
        sample.when = new Date(1700000000000L);
        sample.inner = new Sample();
        sample.inner.names = new ArrayList<>(Arrays.asList("c"));
        sample.ids = new int[]{1, 2};
        sample.big = 5L;
        sample.ratio = 1.5f;
        // An empty field filter and a null filter must give the same JSON. The round trip must
        // then restore nested objects, collections, arrays and boxed numbers.
        String json = jsonUtil.Instance().objectToJson(sample, new String[0]).toString();
        assertEquals(json, jsonUtil.Instance().objectToJson(sample, null).toString());
        Sample back = jsonUtil.Instance().jsonToObject(Sample.class, json);
        assertEquals(sample.names, back.names);
        assertEquals(sample.counts, back.counts);
        // Dates are compared in whole seconds, so the check still holds if the JSON form keeps no
        // milliseconds.
        assertEquals(sample.when.getTime() / 1000, back.when.getTime() / 1000);
        assertEquals(sample.inner.names, back.inner.names);
        assertArrayEquals(sample.ids, back.ids);
        assertEquals(sample.big, back.big);
        assertEquals(sample.ratio, back.ratio, 0f);
        assertArrayEquals(new Integer[]{1, 2}, jsonUtil.Instance().jsonToObject(Integer[].class, "[1,2]"));
    }

    /**
     * Gives each field kind the JSON helper must handle: a generic list, a generic map, a Date, a
     * nested object of the same type, a primitive array, a boxed Long and a primitive float.
     */
    public static class Sample {
        public List<String> names;
        public Map<String, Integer> counts;
        public Date when;
        public Sample inner;
        public int[] ids;
        public Long big;
        public float ratio;
    }
}
