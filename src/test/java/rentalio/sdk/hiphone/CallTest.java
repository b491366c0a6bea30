/*
 * Robolectric tests that drive calls end to end against FarEnd SIP peers, after registering
 * account 100 through registerThroughPlugin. Most steps go through host.call with a command name
 * and a JSON argument array whose first item is a callback id. They then wait for log lines,
 * broadcasts or replies. The tests cover outgoing calls with DTMF, mute and hang-up; incoming
 * calls with ring, busy and accept; video preview and windows; number-to-URI rules; and rejection.
 */
package rentalio.sdk.hiphone;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.sip.message.Request;

import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.sys.PLAccount;
import rentalio.sdk.hiphone.sys.PLCall;
import rentalio.sdk.hiphone.sys.function.PVidSet;
import org.pjsip.pjsua2.pjmedia_orient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends SipTestBase {
    /**
     * The action string that call-state broadcasts carry.
     */
    private static final String CALL_STATE = BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.CALL_STATE);
    /**
     * Every FarEnd made during a test, closed afterwards so peers from one test do not linger into
     * the next.
     */
    private final List<FarEnd> farEnds = new ArrayList<>();

    private FarEnd farEnd(String user) throws Exception {
        FarEnd far = new FarEnd(domain, user);
        farEnds.add(far);
        return far;
    }

    @After
    public void closeFarEnds() {
        for (FarEnd far : farEnds) far.close();
    }

    private PLCall onlyCall() throws Exception {
        // Waits up to 10 s for exactly one call on the first account, because listing happens
        // asynchronously after the INVITE.
        await("a listed call", 10000, () -> SipService.PLAccounts.get(0).getCalls().size() == 1);
        return SipService.PLAccounts.get(0).getCalls().get(0);
    }

    private static String content(Request request) {
        return new String(request.getRawContent());
    }

    @Test
    public void outgoingCallConnectsSendsDtmfAndHangsUp() throws Exception {
        registerThroughPlugin();
        FarEnd far = farEnd("200");
        host.call("makeOutgoingCall [\"c1\",\"200\",\"" + domain + "\"]");
        awaitLine(callback("c1", "1"));
        Request invite = far.awaitRequest(Request.INVITE);
        assertTrue(invite.getHeader("From").toString().contains("sip:100@"));
        // An audio-only call: the offer must have an audio line and no video line.
        assertTrue(content(invite).contains("m=audio") && !content(invite).contains("m=video"));
        // Read after the call is listed, so this is the SIP Call-ID that the broadcasts carry.
        String id = onlyCall().getmCallid();
        awaitLine("broadcast " + BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.OUTGOING_CALL), "callId=" + id);

        far.answer(false);
        awaitLine("broadcast " + CALL_STATE, "callId=" + id, "callState=PLCallStatusConnected");
        far.awaitRequest(Request.ACK);

        host.call("sendDTMF [\"c7\",\"" + id + "\",\"12#\"]");
        // One INFO per digit, so three for "12#".
        await("three INFOs", 10000, () -> far.requests.stream().filter(r -> r.getMethod().equals(Request.INFO)).count() == 3);
        StringBuilder digits = new StringBuilder();
        for (Request r : far.requests) {
            if (r.getMethod().equals(Request.INFO)) {
                assertEquals("application/dtmf-relay", r.getHeader("Content-Type").toString().split(":")[1].trim());
                // Each INFO body starts with a Signal= line. Stripping the prefix and joining the
                // digits in arrival order must rebuild the sequence.
                digits.append(content(r).split("\r\n")[0].substring("Signal=".length()));
            }
        }
        assertEquals("12#", digits.toString());

        host.call("muteCall [\"c8\",\"" + id + "\"]");
        // Mute goes through the device AudioManager, so its shadowed microphone state is what
        // changes.
        assertTrue(((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());

        // Sleeping just over a second lets duration reach the lower bound of 1. The upper bound of
        // 10 catches runaway values.
        Thread.sleep(1100);
        host.call("getAllAudioDevice [\"c9\",\"" + id + "\"]");
        long duration = new JSONObject(reply("c9")).getLong("duration");
        assertTrue("duration " + duration, duration >= 1 && duration < 10);

        host.call("hangupByUuid [\"c3\",\"" + id + "\"]");
        far.awaitRequest(Request.BYE);
        awaitLine("broadcast " + CALL_STATE, "callId=" + id, "callState=PLCallStatusDisconnected");
        assertTrue(SipService.PLAccounts.get(0).getCalls().isEmpty());

        int invites = (int) far.requests.stream().filter(r -> r.getMethod().equals(Request.INVITE)).count();
        // An empty number still gets callback 1, but no new INVITE reaches the far end within 500
        // ms.
        host.call("makeOutgoingCall [\"c2\",\"\",\"" + domain + "\"]");
        awaitLine(callback("c2", "1"));
        host.settle(500);
        assertEquals(invites, far.requests.stream().filter(r -> r.getMethod().equals(Request.INVITE)).count());
    }

    @Test
    public void incomingCallRingsIsAcceptedAndASecondCallerIsBusy() throws Exception {
        registerThroughPlugin();
        // Turns the ring on so the incoming call vibrates.
        PLController.getInstance().isOpenRing(true);
        FarEnd caller = farEnd("200"), second = farEnd("201");
        caller.call("100", false);
        caller.awaitResponse(Request.INVITE, 180);
        PLCall call = onlyCall();
        String id = call.getmCallid();
        awaitLine("broadcast " + BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.INCOMING_CALL),
                "callId=" + id, "displayName=Far 200", "remoteUri=\"Far 200\" <sip:200@", "ringType=localRingtone", "isVideo=false");
        android.os.Vibrator vibrator = (android.os.Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(org.robolectric.Shadows.shadowOf(vibrator).isVibrating());

        // Adds a second account, 101, so the next caller reaches it while account 100 already has
        // a call.
        host.call("addAccount [\"c10\",\"101\",\"pw\",\"" + domain + "\",\"\",\"\"]");
        host.call("registerAllAccount [\"c11\"]");
        await("account 101", 10000, () -> "Connected".equals(SipService.PLAccounts.get(1).getState()));
        second.call("101", false);
        // With a call already up on another account, the new one is refused with 486 and never
        // listed.
        second.awaitResponse(Request.INVITE, 486);
        assertTrue(SipService.PLAccounts.get(1).getCalls().isEmpty());
        assertEquals(1, SipService.PLAccounts.get(0).getCalls().size());

        // accepted on a device without Bluetooth
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.call("acceptIncomingCall [\"c5\",\"" + id + "\"]");
        // The 200 OK offers audio because isvid was never set on this call.
        assertTrue(new String(caller.awaitResponse(Request.INVITE, 200).getRawContent()).contains("m=audio"));
        awaitLine(callback("c5", "{\"otherNumber\":\"Far 200\",\"callStatus\":\"PLCallStatusConnected\",\"uuid\":\"" + id + "\"}"));
        // The connected state and a positive connect time wait on the far end's ACK, hence polling
        // here rather than asserting at once.
        await("the ACK", 5000, () -> "PLCallStatusConnected".equals(call.getCCallState()) && call.getConnectTimestamp() > 0);
        // Accepting stops the ring, so vibration has ended.
        assertFalse(org.robolectric.Shadows.shadowOf(vibrator).isVibrating());

        // hangupAll sends a BYE for the accepted call and empties the account's list.
        host.call("hangupAll [\"c4\"]");
        caller.awaitRequest(Request.BYE);
        assertTrue(SipService.PLAccounts.get(0).getCalls().isEmpty());
    }

    @Test
    public void appCodeVideoCallShowsPreviewAndIncomingVideo() throws Exception {
        registerThroughPlugin();
        FarEnd far = farEnd("200");
        String accountId = SipService.PLAccounts.get(0).getAccountId();
        List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Builds the call through the app-facing builder, with a listener that records "account
        // state" strings.
        PLController.getInstance().Call((account, state) -> states.add(account + " " + state.get("callState")))
                .IsVid(true).AccountId(accountId).Number("200").makeCall();
        // IsVid(true) puts a video line in the offer.
        assertTrue(content(far.awaitRequest(Request.INVITE)).contains("m=video"));
        PLCall call = onlyCall();
        String id = call.getmCallid();
        android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
        PVidSet vid = PLController.getInstance().Vid();
        vid.setCall(id, accountId);
        // Requested before the answer, so the preview start is deferred until video media is up.
        vid.PreviewStart(surface);

        far.answer(true);
        await("connected", 10000, () -> states.contains(accountId + " PLCallStatusConnected"));
        // The deferred listener runs from onCallMediaState and starts the preview.
        await("the deferred preview to start", 5000, () -> call.getVidPrev() != null && call.getVidPrev().isStarted());
        List<Long> sizes = new ArrayList<>();
        vid.PreviewSize((w, h) -> { sizes.add(w); sizes.add(h); });
        vid.InVideoSize((w, h) -> { sizes.add(w); sizes.add(h); });
        // The preview size comes first, then the incoming size, in call order: 640x480 then
        // 320x240.
        assertEquals(java.util.Arrays.asList(640L, 480L, 320L, 240L), sizes);
        // true attaches the surface to the incoming window; false detaches it, leaving null.
        vid.SurfaceInVideo(surface, true);
        assertEquals(surface, call.getVidWin().getWindow().getHandle().getWindow());
        vid.SurfaceInVideo(surface, false);
        assertEquals(null, call.getVidWin().getWindow().getHandle().getWindow());
        vid.PreviewStop();
        assertFalse(call.getVidPrev().isStarted());
        // After onConfigurationChanged(2), the capture orientation read back must be 90 degrees.
        vid.onConfigurationChanged(2);
        assertEquals(pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG, CenterService.mEndpoint.vidDevManager().getCaptureOrient(-1));

        long before = PLController.getInstance().Call().getCallTime(id);
        Thread.sleep(300);
        // Call time follows wall time: 300 ms later it must be at least 250 ms more, which leaves
        // slack for timers.
        assertTrue(PLController.getInstance().Call().getCallTime(id) >= before + 250);
        PLController.getInstance().Call().handUpCall(id);
        far.awaitRequest(Request.BYE);
    }

    @Test
    public void numberToUriFollowsTheRealm() throws Exception {
        registerThroughPlugin();
        PLAccount account = SipService.PLAccounts.get(0);
        // A number in angle brackets gives null from both overloads.
        assertNull(account.addOutgoingCall("<200>", host.app, 1, null));
        assertNull(account.addOutgoingCall("<200>", host.app));
        // With realm "100", a bare number 200 becomes sip:200@100.
        assertTrue(account.addOutgoingCall("200", host.app).getInfo().getRemoteUri().contains("sip:200@100"));
        host.service.handUpCallAll();
        await("the call gone", 5000, () -> account.getCalls().isEmpty());
        // Realm "*" drops the host part entirely, giving sip:201 with no @.
        account.setRealm("*");
        String starUri = account.addOutgoingCall("201", host.app).getInfo().getRemoteUri();
        assertTrue(starUri, starUri.contains("sip:201") && !starUri.contains("@"));
        host.service.handUpCallAll();
        await("the call gone", 5000, () -> account.getCalls().isEmpty());
        account.setRealm("100");
        // A full SIP URI is used as given, whatever the realm.
        assertTrue(account.addOutgoingCall("sip:202@elsewhere", host.app).getInfo().getRemoteUri().contains("sip:202@elsewhere"));
    }

    @Test
    public void rejectedCallGetsAFinalRefusal() throws Exception {
        registerThroughPlugin();
        FarEnd caller = farEnd("200");
        caller.call("100", false);
        String id = onlyCall().getmCallid();
        host.call("rejectIncomingCall [\"c6\",\"" + id + "\"]");
        // Rejecting an incoming call answers its INVITE with 603.
        caller.awaitResponse(Request.INVITE, 603);
        PLAccount account = SipService.PLAccounts.get(0);
        // The call leaves the list asynchronously, once the disconnected state is reported.
        await("the call gone", 5000, () -> account.getCalls().isEmpty());
    }
}
