/*
 * Callback interfaces for the SDK's outside users: init result, account registration state,
 * unregister result, size, destroy and call state. The account state values passed as plain
 * strings include "Connected", "Invalid" and "Disconnecting", which PLAccount sets. The interfaces
 * marked @Deprecated are older single-purpose callbacks whose data overlaps the newer ones. @Keep
 * keeps every name intact under shrinking.
 */
package rentalio.sdk.hiphone.i;

import android.support.annotation.Keep;

import java.util.Map;

@Keep
public interface RentaLioListener {

    @Keep
    public interface OnInitSDKListener {
        void onSuccess();
        void onFail(String reason);
    }
    @Keep
    public interface OnAccountStateListener {
        /**
         * accountId is the id the SDK assigned to the account, and state is one of the plain state
         * strings the account keeps.
         */
        void Listener(String accountId, String state);
    }
    @Keep
    public interface OnRegistListener {
        /**
         * PLAccount calls this after every registration response, not only the first one.
         */
        void Listener(String accountId, String state);
    }
    @Keep
    public interface OnUnRegistListener {
        void onSuccess(String accountId, String state);
        void onFail(String reason);
    }
    @Keep
    public interface OnSizeListener {
        void Listener(long width, long height);
    }
    @Keep
    public interface OnDestroyListener {
        void Destroy();
    }
    /**
     * 呼叫状态
     */
    @Keep
    public interface OnCallListener {
        /**
         * callState is an untyped map, so its keys and value types are set by the code that fills
         * it.
         */
        void onCallState(String accountId, Map<String,Object> callState);
    }

    @Deprecated
    @Keep
    public interface AccountState {
        void State(String state);
    }
    @Deprecated
    @Keep
    public interface CallState {
        void OnState(String state);
    }

    @Deprecated
    @Keep
    public interface onAudioInfo {
        void info(String current, boolean hasBluetooth, String bluetoothName, boolean wiredHeadset);
    }
    @Deprecated
    @Keep
    public interface onAudioInfo2 {
        void info(Map<String, String> info);
    }

    @Deprecated
    @Keep
    public interface CallStates {
        /**
         * Carries in one flat call what OnCallListener now packs into a map.
         */
        void OnState(String accountId, String callId, String state, String displayName, String remoteUri, String ringType);
    }
    @Deprecated
    @Keep
    public interface callTime {
        void onTime(long time);
    }
}
