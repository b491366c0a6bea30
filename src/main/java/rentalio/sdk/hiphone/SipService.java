/*
 * Runs an Android bound service that drives SIP calling through the pjsua2 stack on behalf of
 * client code. The regist method installs the incoming-call listener on each account in PLAccounts
 * and registers accounts that need it; later incoming calls enter through that listener.
 * Call-control methods look a call up by scanning every account's call list for a matching call
 * id, then act on the matching PLCall. Most results go to an optional caller-supplied listener and
 * also to the BroadcastEventEmitter singleton.
 */
package rentalio.sdk.hiphone;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.List;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.pjsip_status_code;

import rentalio.sdk.hiphone.ctr.PLAudio;
import rentalio.sdk.hiphone.ctr.PLRing;
import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.sys.PLAccount;
import rentalio.sdk.hiphone.sys.PLCall;
import rentalio.sdk.hiphone.utils.CallerInfoUtil;
import rentalio.sdk.hiphone.utils.L;

/**
 * The support Keep annotation stops code shrinking from removing or renaming this class.
 */
@Keep
public class SipService extends CenterService {
    /**
     * Each incoming PLCall and each outgoing video call receives this listener when it is created,
     * so replacing it later does not reach calls that already exist.
     */
    public RentaLioListener.OnCallListener onCallListener;
    /**
     * Only acceptcall reads this, after it reports a connected call.
     */
    private RentaLioListener.CallStates callStates;
    /**
     * The regist method installs this listener on every account. It allows one call at a time
     * across all accounts: a new call rings if none exist and is refused as busy otherwise.
     */
    private PLAccount.OnPlAccountListener onPlAccountListener = new PLAccount.OnPlAccountListener() {
        @Override
        public void onIncomingCall(OnIncomingCallParam prm, PLAccount account) {
            L.e(TAG, "oncomingcall start");
            boolean isvid = false;
            // Calls that arrive while the account state is anything but "Connected" are only
            // logged, and no call object is built for them.
            String state = account.getState();
            if (state.equals("Connected")) {
                // The count covers BackService.PLAccounts, so a call on any account makes the
                // phone busy. For example, one active call on another account gives size 1, which
                // takes the busy branch.
                int size = 0;
                for (PLAccount csipAccount : BackService.PLAccounts) {
                    List<PLCall> calls = csipAccount.getCalls();
                    size += calls.size();
                }
                if (size < 1) {
                    final PLCall call = new PLCall(account, prm.getCallId(), SipService.this).add();
                    call.setonCallListener(onCallListener);
                    // This ring type string is later passed to the broadcast and to state reports
                    // for the call.
                    call.setRingType("localRingtone");
                    // The local ringtone starts before the call details are read, so it plays even
                    // if reading them fails.
                    final PLRing plRing = PLRing.getInstance();
                    plRing.init(SipService.this);
                    plRing.start();
                    // A failure here is only printed, and the call goes on with whatever remote
                    // URI and display name were already set. The call counts as video when the
                    // remote side offers at least one video stream.
                    try {
                        CallInfo info = call.getInfo();
                        call.setRemoteUri(info.getRemoteUri());
                        CallerInfoUtil contactInfo = new CallerInfoUtil(info);
                        call.setDisplayname(contactInfo.getDisplayName());
                        if (info.getRemVideoCount() > 0) isvid = true;
                        call.setIsvid(isvid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The call is marked as set up only if the broadcast returns without
                        // throwing.
                        BroadcastEventEmitter.getInstance().incomingCall(account.getAccountId(), call.getmCallid(), call.getDisplayname(), call.getRemoteUri(), call.getRingType(), isvid);
                        L.e(TAG, "BroadcastEventEmitter oninconmingcall end");
                        call.setUp(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Answering with the 180 Ringing status code tells the caller the phone is
                    // ringing without accepting the call; acceptcall does the real accept later.
                    CallOpParam callOpParam = new CallOpParam();
                    callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                    try {
                        call.answer(callOpParam);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BackService.isComeCall = false;
                } else {
                    // This call object is not added with add(), so it never appears in any
                    // account's call list. Its remote URI and display name are read first, then it
                    // is rejected through sendBusyHereToIncomingCall.
                    final PLCall call = new PLCall(account, prm.getCallId(), SipService.this);
                    try {
                        CallInfo info = call.getInfo();
                        call.setRemoteUri(info.getRemoteUri());
                        CallerInfoUtil contactInfo = new CallerInfoUtil(info);
                        call.setDisplayname(contactInfo.getDisplayName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    call.sendBusyHereToIncomingCall();
                }
            } else {
                L.e(TAG, "account initing");
            }
        }
    };
    /**
     * The listener above is initialized before this field, but it only reads TAG when a call
     * arrives, which is after construction has finished.
     */
    private String TAG = SipService.class.getSimpleName();
    private MyLogWriter logWriter;


    public SipService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new SipBinder();
    }

    public void addOnInitSDKListener(RentaLioListener.OnInitSDKListener onInitSDKListener) {
    }


    public void setOnCallListener(RentaLioListener.OnCallListener onCallListener) {
        this.onCallListener = onCallListener;
    }

    @Deprecated
    public void setCallStates(RentaLioListener.CallStates callStates) {
        this.callStates = callStates;
    }








    /**
     * For each account, the method adds the registration listener when one is given, installs the
     * incoming-call listener and enables setCanTowRegist. It then calls create when the account
     * has never registered or its state is "Offline". Exceptions are caught per account, so one
     * failing account does not stop the others.
     */
    public void regist(RentaLioListener.OnRegistListener onRegistListener) {
        for (int i = 0; i < PLAccounts.size(); i++) {
            PLAccount msipAccount = PLAccounts.get(i);
            try {

                if (onRegistListener != null)
                    msipAccount.addOnRegistListener(onRegistListener);
                msipAccount.SetOnAccountListener(onPlAccountListener);
                msipAccount.setCanTowRegist(true);
                if (!msipAccount.isHasRegist()) {
                    msipAccount.create();
                } else {
                    if (msipAccount.getState().equals("Offline"))
                        msipAccount.create();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * @param isvid 是否视频通话
     */
    public void makeCall(String accountID, String number, boolean isvid) {
        // With an empty or null accountID, the first account that is registered and "Connected" is
        // used. Otherwise the account must match the id and be "Connected". For example, id "a2"
        // whose state is "Connecting" leaves msipAccount null.
        PLAccount msipAccount = null;
        if (TextUtils.isEmpty(accountID)) {
            for (int i = 0; i < PLAccounts.size(); i++) {
                PLAccount csipAccount = PLAccounts.get(i);
                if (csipAccount.isHasRegist() && csipAccount.getState().equals("Connected")) {
                    msipAccount = csipAccount;
                    break;
                }
            }
        } else {
            for (int i = 0; i < PLAccounts.size(); i++) {
                PLAccount csipAccount = PLAccounts.get(i);
                if (csipAccount.getAccountId().equals(accountID) && csipAccount.getState().equals("Connected")) {
                    msipAccount = csipAccount;
                    break;
                }
            }
        }
        // When no account qualifies, the method only logs; no callback or broadcast tells the
        // caller that the call was not placed.
        if (msipAccount == null) {
            L.e(TAG, "Acount not regist or account state is not Connected");
        } else {
            // Only the video path passes the value 1 and the call listener; the audio overload
            // receives just the number and this service.
            if (isvid) {
                msipAccount.addOutgoingCall(number, this, 1, onCallListener);
            } else {
                msipAccount.addOutgoingCall(number, this);
            }
        }
    }


    /**
     * 返回某一通电话的接通时间戳
     */

    public void getCalltime(String callId, RentaLioListener.callTime callTime) {
        // Every call whose id matches is reported to both the broadcast and the optional callback.
        // With no match, nothing is reported at all, not even 0.
        long i = 0;
        for (PLAccount csipAccount : PLAccounts) {
            List<PLCall> calls = csipAccount.getCalls();
            for (PLCall pjCall : calls) {
                String mCallid = pjCall.getmCallid();
                if (mCallid.equals(callId)) {
                    i = pjCall.getConnectTimestamp();
                    BroadcastEventEmitter.getInstance().getCallTime(i);
                    if (callTime != null)
                        callTime.onTime(i);

                }
            }
        }
    }

    /**
     * The method returns 0 when no call matches; if several calls match, the timestamp of the last
     * one scanned wins.
     */
    public long getCalltime(String callId) {
        long i = 0;
        for (PLAccount csipAccount : PLAccounts) {
            List<PLCall> calls = csipAccount.getCalls();
            for (PLCall pjCall : calls) {
                String mCallid = pjCall.getmCallid();
                if (mCallid.equals(callId)) {
                    i = pjCall.getConnectTimestamp();

                }
            }
        }
        return i;
    }

    /**
     * 获取当前音频设备信息
     */
    public void getAudioInfo(final RentaLioListener.onAudioInfo onAudioInfo, final RentaLioListener.onAudioInfo2 onAudioInfo2) {
        // When Bluetooth is on, the device list arrives through a callback, and the result may be
        // reported after this method returns. Each of the three branches reports the current audio
        // info, a Bluetooth flag, a device name and the wired headset state. These go to
        // onAudioInfo if present and to the broadcast, which is given onAudioInfo2.
        if (PLAudio.getInstance().isBlueOn()) {
            PLAudio.getInstance().getBlues(new PLAudio.BlueInfoListener() {
                @Override
                public void Blues(List<BluetoothDevice> bluetoothDevices) {
                    // A null or empty device list is reported the same way as Bluetooth being off:
                    // flag false and name null.
                    if (bluetoothDevices == null || bluetoothDevices.size() == 0) {
                        L.e(TAG, "PJPL_SDK_CALL_GET_AUDIO-1--" + PLAudio.getInstance().audioInfo.getCurrentInfo());
                        if (onAudioInfo != null)
                            onAudioInfo.info(PLAudio.getInstance().audioInfo.getCurrentInfo(), false, null, PLAudio.getInstance().isWiredHeadOn());
                        BroadcastEventEmitter.getInstance().onAudioInfo(PLAudio.getInstance().audioInfo.getCurrentInfo(), false, null, PLAudio.getInstance().isWiredHeadOn(), onAudioInfo2);
                    } else {
                        // When several devices are returned, only the first device's name is
                        // reported.
                        BluetoothDevice bluetoothDevice = bluetoothDevices.get(0);
                        String name = bluetoothDevice.getName();
                        L.e(TAG, "PJPL_SDK_CALL_GET_AUDIO-2--" + PLAudio.getInstance().audioInfo.getCurrentInfo());
                        if (onAudioInfo != null)
                            onAudioInfo.info(PLAudio.getInstance().audioInfo.getCurrentInfo(), true, name, PLAudio.getInstance().isWiredHeadOn());
                        BroadcastEventEmitter.getInstance().onAudioInfo(PLAudio.getInstance().audioInfo.getCurrentInfo(), true, name, PLAudio.getInstance().isWiredHeadOn(), onAudioInfo2);

                    }

                }
            });
        } else {
            L.e(TAG, "PJPL_SDK_CALL_GET_AUDIO-3--" + PLAudio.getInstance().audioInfo.getCurrentInfo());
            if (onAudioInfo != null)
                onAudioInfo.info(PLAudio.getInstance().audioInfo.getCurrentInfo(), false, null, PLAudio.getInstance().isWiredHeadOn());
            BroadcastEventEmitter.getInstance().onAudioInfo(PLAudio.getInstance().audioInfo.getCurrentInfo(), false, null, PLAudio.getInstance().isWiredHeadOn(), onAudioInfo2);

        }


    }

    /**
     * 获取账号注册状态
     */
    @Deprecated
    public void getAccountState(String accountId, RentaLioListener.AccountState accountState) {
        // Each account with a matching id reports its state; an unknown id produces no report.
        for (PLAccount csipAccount : PLAccounts) {
            String id = csipAccount.getAccountId();
            if (id.equals(accountId)) {
                if (accountState != null)
                    accountState.State(csipAccount.getState());
                BroadcastEventEmitter.getInstance().accountState(csipAccount.getState());
            }
        }
    }

    /**
     * 发送 DTMF 按键音
     */

    public void  sendDtmf(String callId,String tone){
        // The break below leaves only the inner loop, so the accounts that follow are still
        // scanned. A failure in dialDtmf is printed and not reported to the caller.
        for (PLAccount csipAccount : PLAccounts) {
            List<PLCall> calls = csipAccount.getCalls();
            for (PLCall pjCall : calls) {
                String mCallid = pjCall.getmCallid();
                if (mCallid.equals(callId)) {
                    try {
                        pjCall.dialDtmf(tone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }


    /**
     * 设置麦克风静音
     */
    public void setMicrophoneMute(String callId) {
        // An empty or null id does nothing. This method can only mute the call; it never unmutes
        // it.
        if (!TextUtils.isEmpty(callId)) {
            for (PLAccount csipAccount : PLAccounts) {
                List<PLCall> calls = csipAccount.getCalls();
                for (PLCall pjCall : calls) {
                    String mCallid = pjCall.getmCallid();
                    if (mCallid.equals(callId)) {
                        pjCall.setMute(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 接受来电
     */
    public void acceptcall(String callId) {
        for (PLAccount csipAccount : PLAccounts) {
            List<PLCall> calls = csipAccount.getCalls();
            for (PLCall pjCall : calls) {
                String mCallid = pjCall.getmCallid();
                if (mCallid.equals(callId)) {
                    // A call that was already accepted is skipped, so a repeated accept sends no
                    // second state report.
                    if (!pjCall.isAccept()) {
                        try {
                            pjCall.acceptIncomingCall();
                            // The state string is set right after the accept and before the call
                            // info is read. If reading the info throws, the state stays connected,
                            // but neither the broadcast nor callStates is told.
                            pjCall.setCCallState("PLCallStatusConnected");
                            CallerInfoUtil contactInfo = new CallerInfoUtil(pjCall.getInfo());
                            BroadcastEventEmitter.getInstance().callState(pjCall.getAccount().getAccountId(), pjCall.getInfo().getRemoteUri(), contactInfo.getDisplayName(), pjCall.getCCallState(), pjCall.getRingType(), pjCall.getmCallid());
                            if (callStates != null) {
                                callStates.OnState(pjCall.getAccount().getAccountId(), pjCall.getmCallid(), pjCall.getCCallState(), contactInfo.getDisplayName(), pjCall.getInfo().getRemoteUri(), pjCall.getRingType());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 拒绝来电
     */
    public void unacceptcall(String callId) {
        // An unknown call id is silently ignored; here declineIncomingCall is the only action
        // taken.
        for (PLAccount csipAccount : PLAccounts) {
            List<PLCall> calls = csipAccount.getCalls();
            for (PLCall pjCall : calls) {
                String mCallid = pjCall.getmCallid();
                if (mCallid.equals(callId)) {
                    pjCall.declineIncomingCall();
                    break;
                }
            }
        }
    }

    /**
     * 挂断电话
     */
    public void handUpCall(String callId) {
        // The break stops the search only within the current account's calls. An unmatched id does
        // nothing.
        for (PLAccount csipAccount : PLAccounts) {
            List<PLCall> calls = csipAccount.getCalls();
            for (PLCall pjCall : calls) {
                String mCallid = pjCall.getmCallid();
                if (mCallid.equals(callId)) {
                    pjCall.hangUp();
                    break;
                }
            }
        }
    }

    /**
     * The method hangs up each call in every account's list without any id check.
     */
    public void handUpCallAll() {
        for (PLAccount csipAccount : PLAccounts) {
            List<PLCall> calls = csipAccount.getCalls();
            for (PLCall pjCall : calls) {
                pjCall.hangUp();

            }
        }
    }

    // 服务销毁时销毁 SDK
    @Override
    public void onDestroy() {
        // SDK_DEST runs before super.onDestroy, so the SIP stack is torn down while the service is
        // still alive.
        SDK_DEST();
        super.onDestroy();
    }


    /**
     * Clients that bind to this service cast the returned IBinder to this class and call
     * getService to reach the running instance.
     */
    public class SipBinder extends Binder {
        public SipService getService() {
            return SipService.this;
        }
    }


    /**
     * Sends each pjsua2 log entry's message to standard output.
     */
    class MyLogWriter extends LogWriter {
        @Override
        public void write(LogEntry entry) {
            System.out.println(entry.getMsg());
        }
    }

}
