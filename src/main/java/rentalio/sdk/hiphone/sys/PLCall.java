/*
 * Wraps a pjsua2 call for one PLAccount and tracks its remote party, ring type, state name and
 * video objects. An incoming call reads its Call-ID in the constructor. An outgoing call reads it
 * in makeCall, or failing that at the first state callback. Callbacks for a call not yet listed
 * through add are ignored. onCallMediaState captures the video preview and incoming window, then
 * fires each waiting video listener once.
 */
package rentalio.sdk.hiphone.sys;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import rentalio.sdk.hiphone.ctr.PLAudio;
import rentalio.sdk.hiphone.ctr.PLRing;
import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.PLVideoListener;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.utils.L;

/**
 * A call of a PLAccount. While listed on its account it is found by getmCallid(), the SIP Call-ID
 * ("" until an outgoing call is dialled). Each state change is broadcast and told to the call
 * listener; an ended call stops the ring and leaves its account.
 */
public class PLCall extends Call {
    private final String TAG = PLCall.class.getSimpleName();
    private final PLAccount account;
    private final Context context;
    /**
     * Starts as "" rather than null, so isEmpty checks and id lookups never meet null.
     */
    private String mCallid = "";
    private String ringType;
    private String remoteUri;
    private String displayname;
    /**
     * Holds one of the names from stateName, updated on every listed onCallState; it is null
     * before the first.
     */
    private String cCallState;
    /**
     * Decides whether acceptIncomingCall answers with video. It is only ever set through setIsvid.
     */
    private boolean isvid;
    private boolean isUp;
    private boolean isOutgoing;
    /**
     * Becomes true only after answer has returned without throwing.
     */
    private boolean isAccept;
    private RentaLioListener.OnCallListener onCallListener;
    private VideoPreview vidPrev;
    private VideoWindow vidWin;
    /**
     * These three listeners fire once: onCallMediaState calls each when video is up and then
     * clears it.
     */
    private PLVideoListener.onVideoPreviewListener onVideoPreviewListener;
    private PLVideoListener.onInVideoSizeListener onInVideoSizeListener;
    private PLVideoListener.onVideoVidwinListener onVideoVidwinListener;

    /**
     * An outgoing call, dialled later with makeCall.
     */
    public PLCall(PLAccount account, Context context) {
        // The Call-ID does not exist until the call is dialled, so mCallid stays "" here.
        super(account);
        this.account = account;
        this.context = context;
    }

    /**
     * The incoming call with this id.
     */
    public PLCall(PLAccount account, int callId, Context context) {
        super(account, callId);
        this.account = account;
        this.context = context;
        // If getInfo fails, the id stays "" and the first onCallState on the listed call fills it.
        try {
            mCallid = getInfo().getCallIdString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists this call on its account.
     */
    public PLCall add() {
        // Until this runs, onCallState returns at once, so state changes before listing are
        // neither broadcast nor passed to the listener.
        account.getCalls().add(this);
        return this;
    }

    @Override
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        super.makeCall(dstUri, prm);
        // Reached only if super.makeCall did not throw. A failed dial propagates the exception and
        // leaves the id "".
        mCallid = getInfo().getCallIdString();
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // This also skips calls already removed on disconnect, so callbacks arriving after
        // DISCONNECTED do nothing.
        if (!account.getCalls().contains(this)) {
            return;
        }
        CallInfo info;
        try {
            info = getInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Fills the id for a call whose constructor or makeCall could not read it.
        if (mCallid.isEmpty()) {
            mCallid = info.getCallIdString();
        }
        pjsip_inv_state state = info.getState();
        setCCallState(stateName(state));
        // A URI given earlier through setRemoteUri is kept; only a missing one is taken from the
        // call info.
        if (remoteUri == null) {
            remoteUri = info.getRemoteUri();
        }
        L.e(TAG, "onCallState " + mCallid + " " + cCallState + " " + info.getLastStatusCode().swigValue());
        BroadcastEventEmitter.getInstance().callState(account.getAccountId(), remoteUri, displayname, cCallState, ringType, mCallid);
        if (onCallListener != null) {
            Map<String, Object> callState = new HashMap<>();
            callState.put("callId", mCallid);
            callState.put("callState", cCallState);
            callState.put("remoteUri", remoteUri);
            callState.put("displayName", displayname);
            callState.put("ringType", ringType);
            callState.put("isVideo", isvid);
            // The last SIP status code as an integer, for example 486 after a busy refusal or 603
            // after a decline.
            callState.put("statusCode", info.getLastStatusCode().swigValue());
            onCallListener.onCallState(account.getAccountId(), callState);
        }
        // Confirmed also stops the ring, so an answer made outside acceptIncomingCall still
        // silences it.
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            PLRing.getInstance().stop();
        }
        // Once removed, any later callback for this call returns at the listing check above.
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            account.getCalls().remove(this);
        }
    }

    /**
     * The PLCallStatus name of a call state.
     */
    public static String stateName(pjsip_inv_state state) {
        // Any other state, such as PJSIP_INV_STATE_NULL, maps to PLCallStatusNull.
        switch (state) {
            case PJSIP_INV_STATE_CALLING:
                return "PLCallStatusCalling";
            case PJSIP_INV_STATE_INCOMING:
                return "PLCallStatusIncoming";
            case PJSIP_INV_STATE_EARLY:
                return "PLCallStatusEarly";
            case PJSIP_INV_STATE_CONNECTING:
                return "PLCallStatusConnecting";
            case PJSIP_INV_STATE_CONFIRMED:
                return "PLCallStatusConnected";
            case PJSIP_INV_STATE_DISCONNECTED:
                return "PLCallStatusDisconnected";
            default:
                return "PLCallStatusNull";
        }
    }

    /**
     * Once video media is up, takes its preview and incoming window and runs the deferred video
     * listeners once.
     */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            // If there are several video media, the last one found is the one kept.
            for (CallMediaInfo media : getInfo().getMedia()) {
                if (media.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO) {
                    vidWin = new VideoWindow(media.getVideoIncomingWindowId());
                    vidPrev = new VideoPreview(media.getVideoCapDev());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Until both objects exist the listeners stay pending and wait for a later media callback.
        // A listener set before video is up runs when it arrives.
        if (vidPrev == null || vidWin == null) {
            return;
        }
        if (onVideoPreviewListener != null) {
            onVideoPreviewListener.Video(vidPrev, vidWin);
            onVideoPreviewListener = null;
        }
        if (onInVideoSizeListener != null) {
            onInVideoSizeListener.Video(vidPrev, vidWin);
            onInVideoSizeListener = null;
        }
        if (onVideoVidwinListener != null) {
            onVideoVidwinListener.Video(vidPrev, vidWin);
            onVideoVidwinListener = null;
        }
    }

    /**
     * Answers 200 with audio, and video when this is a video call; the ring stops.
     */
    public void acceptIncomingCall() throws Exception {
        // CallOpParam(true) starts from the default call settings, so only the video count needs
        // changing on its options.
        CallOpParam prm = new CallOpParam(true);
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        // A video call gets 1 video stream, any other call gets 0.
        prm.getOpt().setVideoCount(isvid ? 1 : 0);
        answer(prm);
        isAccept = true;
        // Runs only if answer did not throw, so a failed answer leaves the ring going and isAccept
        // false.
        PLRing.getInstance().stop();
        PLAudio.getInstance().initCall();
    }

    public void declineIncomingCall() {
        refuse(pjsip_status_code.PJSIP_SC_DECLINE);
    }

    public void sendBusyHereToIncomingCall() {
        refuse(pjsip_status_code.PJSIP_SC_BUSY_HERE);
    }

    /**
     * Hanging up an unanswered incoming call with a code sends that code as the final response,
     * 603 or 486 here. A failure is printed and swallowed, so callers get no signal.
     */
    private void refuse(pjsip_status_code code) {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(code);
        try {
            hangup(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any error is printed and swallowed, so callers learn the outcome only from later state
     * callbacks.
     */
    public void hangUp() {
        try {
            hangup(new CallOpParam());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMute(boolean mute) {
        // Goes through the shared PLAudio rather than this call's own media.
        PLAudio.getInstance().setMicrophoneMute(mute);
    }

    /**
     * How long the call has been connected, in milliseconds.
     */
    public long getConnectTimestamp() {
        try {
            CallInfo info = getInfo();
            // Joins seconds and milliseconds, so 12 s and 345 ms give 12345. Returns 0 if the info
            // cannot be read.
            return info.getConnectDuration().getSec() * 1000 + info.getConnectDuration().getMsec();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getmCallid() {
        return mCallid;
    }

    public PLAccount getAccount() {
        return account;
    }

    public boolean isAccept() {
        return isAccept;
    }

    public void setonCallListener(RentaLioListener.OnCallListener onCallListener) {
        this.onCallListener = onCallListener;
    }

    public String getRingType() {
        return ringType;
    }

    public void setRingType(String ringType) {
        this.ringType = ringType;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getCCallState() {
        return cCallState;
    }

    public void setCCallState(String cCallState) {
        this.cCallState = cCallState;
    }

    public void setIsvid(boolean isvid) {
        this.isvid = isvid;
    }

    public void setUp(boolean isUp) {
        this.isUp = isUp;
    }

    public void setOutgoing(boolean isOutgoing) {
        this.isOutgoing = isOutgoing;
    }

    public VideoPreview getVidPrev() {
        return vidPrev;
    }

    public VideoWindow getVidWin() {
        return vidWin;
    }

    public void setonVideoPreviewListener(PLVideoListener.onVideoPreviewListener listener) {
        this.onVideoPreviewListener = listener;
    }

    public void setonInVideoSizeListener(PLVideoListener.onInVideoSizeListener listener) {
        this.onInVideoSizeListener = listener;
    }

    public void setonVideoVidwinListener(PLVideoListener.onVideoVidwinListener listener) {
        this.onVideoVidwinListener = listener;
    }
}
