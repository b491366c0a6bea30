/*
 * Turns SDK events into Android broadcasts. Each public method builds an Intent whose action is a
 * fixed prefix plus the enum constant's name, puts the event's values on it as extras, and sends
 * it through the stored application context. Until init has run, send drops every event without
 * queuing it. Inbound actions get a separate ".sip." prefix, so they can never equal an outbound
 * one.
 */
package rentalio.sdk.hiphone.evnt;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import rentalio.sdk.hiphone.i.RentaLioListener;

/**
 * Sends the SDK's events as Android broadcasts, one action each, with their values as extras.
 * init must have given a Context first.
 */
public class BroadcastEventEmitter {
    /**
     * The constant's name is the tail of the action string, so renaming a constant changes what
     * receivers must match.
     */
    public enum BroadcastAction {
        REGISTRATION, INCOMING_CALL, CALL_STATE, OUTGOING_CALL, STACK_STATUS, CODEC_PRIORITIES,
        CODEC_PRIORITIES_SET_STATUS, UN_REGISTRATION, CALL_RECORD_GENERATED
    }

    /** Actions the SDK listens for (PLStatusReceiver). */
    public enum SipBroadcastAction {
        PJPL_SDK_TO_REGIST, PJPL_SDK_TO_UN_REGIST, PJPL_SDK_TO_COMECALL_REGIST
    }

    /**
     * Created lazily by getInstance under a double-checked lock on the class.
     */
    private static BroadcastEventEmitter instance;
    private Context context;

    public static BroadcastEventEmitter getInstance() {
        if (instance == null) {
            synchronized (BroadcastEventEmitter.class) {
                if (instance == null) {
                    instance = new BroadcastEventEmitter();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so a short-lived activity or service passed in is not
        // held.
        this.context = context.getApplicationContext();
    }

    public static String getAction(BroadcastAction action) {
        // For example, REGISTRATION gives "rentalio.sdk.hiphone.REGISTRATION".
        return "rentalio.sdk.hiphone." + action.name();
    }

    public static String getSipAction(SipBroadcastAction action) {
        return "rentalio.sdk.hiphone.sip." + action.name();
    }

    private void send(Intent intent) {
        // context stays null until init, and events raised before then are lost.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private static Intent intent(BroadcastAction action) {
        return new Intent(getAction(action));
    }

    public void registrationState(String accountId, String state) {
        send(intent(BroadcastAction.REGISTRATION).putExtra("accountId", accountId).putExtra("state", state));
    }

    public void unRegiste(String accountId) {
        send(intent(BroadcastAction.UN_REGISTRATION).putExtra("accountId", accountId));
    }

    public void incomingCall(String accountId, String callId, String displayName, String remoteUri, String ringType, boolean isVideo) {
        send(intent(BroadcastAction.INCOMING_CALL).putExtra("accountId", accountId).putExtra("callId", callId)
                .putExtra("displayName", displayName).putExtra("remoteUri", remoteUri).putExtra("ringType", ringType)
                .putExtra("isVideo", isVideo));
    }

    public void outgoingCall(String accountId, String callId, String number, boolean isVideo) {
        send(intent(BroadcastAction.OUTGOING_CALL).putExtra("accountId", accountId).putExtra("callId", callId)
                .putExtra("number", number).putExtra("isVideo", isVideo));
    }

    public void callState(String accountId, String remoteUri, String displayName, String state, String ringType, String callId) {
        send(intent(BroadcastAction.CALL_STATE).putExtra("accountId", accountId).putExtra("remoteUri", remoteUri)
                .putExtra("displayName", displayName).putExtra("callState", state).putExtra("ringType", ringType)
                .putExtra("callId", callId));
    }

    /** An account's registration state, asked for by getAccountState. */
    public void accountState(String state) {
        // This reuses the REGISTRATION action but sets no accountId extra, so receivers of that
        // action read accountId as null for these.
        send(intent(BroadcastAction.REGISTRATION).putExtra("state", state));
    }

    /** A call's connected time in milliseconds. */
    public void getCallTime(long time) {
        send(intent(BroadcastAction.CALL_RECORD_GENERATED).putExtra("callTime", time));
    }

    /** The audio route and devices; also handed to onAudioInfo2 as a map when it is given. */
    public void onAudioInfo(String current, boolean hasBluetooth, String bluetoothName, boolean wiredHeadset,
                            RentaLioListener.onAudioInfo2 onAudioInfo2) {
        // The booleans are turned into strings so that one String map can feed both the broadcast
        // extras and onAudioInfo2.
        Map<String, String> info = new HashMap<>();
        info.put("currentAudioDevice", current);
        info.put("hasBlueTooth", String.valueOf(hasBluetooth));
        info.put("blueToothName", bluetoothName);
        info.put("wiredHeadset", String.valueOf(wiredHeadset));
        // Each extra's name equals its map key, so receivers of STACK_STATUS and onAudioInfo2 see
        // the same names.
        Intent intent = intent(BroadcastAction.STACK_STATUS);
        for (Map.Entry<String, String> entry : info.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        send(intent);
        if (onAudioInfo2 != null) {
            onAudioInfo2.info(info);
        }
    }
}
