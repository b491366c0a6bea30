/*
 * Wraps a pjsua2 Account for a single SIP login. It keeps the credentials and server address in
 * fields and turns them into an AccountConfig once, in create(). Registration progress is kept as
 * a plain string state: onRegStarted sets "Connecting", and onRegState maps the response code and
 * reports the result. Outgoing calls go through addOutgoingCall, which lets only one PLCall sit in
 * the calls list. Incoming calls are passed on to the OnPlAccountListener without being answered
 * here.
 */
package rentalio.sdk.hiphone.sys;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AccountSipConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pj_qos_type;
import org.pjsip.pjsua2.pjsip_status_code;

import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.utils.CallerInfoUtil;
import rentalio.sdk.hiphone.utils.L;

public class PLAccount extends Account {
    private String TAG = PLAccount.class.getSimpleName();

    private String username;//用户名
    private String password;//密码
    private String realm;//域
    private String host;//主机地址
    private String displayname;
    private String domain;

    private String clientid;
    private String apptype;

    /**
     * Default SIP port, used in both the registrar and proxy URIs unless setPort is called before
     * create().
     */
    private long port = 5060;
    private AccountConfig accountConfig;
    /**
     * Shared by the one-call limit in addOutgoingCall and by removeCall and isHascall. It can be
     * swapped out through setCalls.
     */
    public List<PLCall> calls = new CopyOnWriteArrayList<>();


    /**
     * Set true by onRegStarted, and nothing in this class sets it back to false.
     */
    private boolean IsonRegStarted;
    /**
     * Set true only on a 200 response, and never reset here.
     */
    private boolean IsonRegState;

    private boolean tcpTransport = false;
    /**
     * Set true at the start of create(), so it stays true even if the pjsua create call then
     * throws.
     */
    private boolean hasRegist = false;

    private String accountId;
    private String state;
    /**
     * While true, the next onRegState also broadcasts through BroadcastEventEmitter, then clears
     * this flag. Set it back to true to broadcast the following result again.
     */
    private boolean isfristRegist = true;
    private boolean isCanTowRegist = false;

    /**
     * Auth scheme for AuthCredInfo. Combined with data type 0 there, pjsip reads the password as
     * plain text.
     */
    private String authenticationType = "digest";
    public RentaLioListener.OnRegistListener onRegistListener;
    public OnPlAccountListener onPlAccountListener;

    public boolean isIsfristRegist() {
        return isfristRegist;
    }

    public void setIsfristRegist(boolean isfristRegist) {
        this.isfristRegist = isfristRegist;
    }

    public boolean isCanTowRegist() {
        return isCanTowRegist;
    }

    public void setCanTowRegist(boolean canTowRegist) {
        isCanTowRegist = canTowRegist;
    }

    public PLAccount() {
        // Starts in "Offline", so getState() has a value before any registration callback.
        setState("Offline");
    }

    @Keep
    public interface OnPlAccountListener {
        void onIncomingCall(OnIncomingCallParam prm, PLAccount account);
    }

    @Keep
    public void SetOnAccountListener(OnPlAccountListener onPlAccountListener) {
        this.onPlAccountListener = onPlAccountListener;
    }


    @Keep
    public void addOnRegistListener(RentaLioListener.OnRegistListener onRegistListener) {
        this.onRegistListener = onRegistListener;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        L.e(TAG, "onIncomingCall");

        if (onPlAccountListener != null) {
            onPlAccountListener.onIncomingCall(prm, this);
        }
    }


    @Override
    public void onRegState(OnRegStateParam prm) {
        // The info is read only for logging. The catch lets the state mapping below run even if
        // getInfo fails.
        try {
            AccountInfo accountInfo = getInfo();
            boolean regIsActive = accountInfo.getRegIsActive();
            L.e(TAG, "regIsActive" + regIsActive);
        } catch (Exception e) {
            e.printStackTrace();
        }

        pjsip_status_code code = prm.getCode();
        String reason = prm.getReason();
        String wholeMsg = prm.getRdata().getWholeMsg();
        L.e(TAG, "wholeMsg" + wholeMsg);

        L.e(TAG, "onRegState" + reason);
        L.e(TAG, "code" + code.toString());
        L.e(TAG, "code" + code.swigValue());
        // Only these codes are told apart. For example, 408 becomes "Invalid", 200 becomes
        // "Connected", and 401 or 503 fall to "Disconnecting".
        switch (code.swigValue()) {
            case 403:
                setState("Invalid");
                break;
            case 404:
                setState("Invalid");
                break;
            case 408:
                setState("Invalid");
                break;
            case 200:
                setIsonRegState(true);
                setState("Connected");
                break;
            default:
                setState("Disconnecting");
                break;
        }

        // The listener hears every registration result, including refreshes.
        if (onRegistListener != null) {
            onRegistListener.Listener(getAccountId(), getState());
        }

        if (isfristRegist) {
            BroadcastEventEmitter.getInstance().registrationState(getAccountId(), getState());
            isfristRegist = false;
        }
    }

    /**
     * 添加并发起一个呼叫
     *
     * @param numberToDial 电话号码
     * @return 返回PLCall对象
     */
    public PLCall addOutgoingCall(String numberToDial, Context context, int videoCount, RentaLioListener.OnCallListener onCallListener) {
        // A null result means either that a call is already listed or that dialing failed.
        PLCall call = null;
        CallOpParam prm;
        // An account holds at most one call. A second attempt returns null without dialing. The
        // new call is listed before makeCall runs, and leaves the list again if makeCall fails.
        if (calls.size() < 1) {
            call = new PLCall(this, context);
            // The call listener is attached before the call is dialed.
            call.setonCallListener(onCallListener);
            calls.add(call);
            call.setOutgoing(true);
            prm = new CallOpParam();
            CallSetting opt = prm.getOpt();
            // videoCount goes straight to pjsua as the number of video streams, and audio is
            // always one stream.
            opt.setVideoCount(videoCount);
            opt.setAudioCount(1);
            // Marked as video even when videoCount is 0.
            call.setIsvid(true);
        } else {
            return null;
        }
        try {
            if (numberToDial.startsWith("sip:")) {
                L.e(TAG, "makeCall sip start");
                call.makeCall(numberToDial, prm);
                L.e(TAG, "makeCall sip end");
            } else {
                if (("*".equals(getRealm()))) {
                    L.e(TAG, "makeCall getRealm start");
                    call.makeCall("sip:" + numberToDial , prm);
                    L.e(TAG, "makeCall getRealm end");
                } else {
                    L.e(TAG, "makeCall sip @ start");
                    call.makeCall("sip:" + numberToDial + "@" + getRealm(), prm);
                    L.e(TAG, "makeCall sip @ end");
                }
            }
            // A failure here leaves the call in place. Only the remote URI and display name stay
            // unset.
            try {
                CallInfo info = call.getInfo();
                call.setRemoteUri(info.getRemoteUri());

                CallerInfoUtil callerInfoUtil = new CallerInfoUtil(info);
                String displayName = callerInfoUtil.getDisplayName();
                call.setDisplayname(displayName);

            } catch (Exception e) {
                e.printStackTrace();
            }
            String callid = call.getmCallid();
            // The last argument, true, flags a video call. The audio-only overload passes false.
            BroadcastEventEmitter.getInstance().outgoingCall(getAccountId(), callid, numberToDial, true);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, "Error while making outgoing call");
            calls.remove(call);
            call = null;
        }
        return call;
    }

    public PLCall addOutgoingCall(String numberToDial, Context context) {

        // Audio-only twin of the method above. It sets video count 0, attaches no call listener,
        // leaves the video flag untouched and broadcasts false.
        PLCall call = null;
        CallOpParam prm;
        if (calls.size() < 1) {
            call = new PLCall(this, context);
            calls.add(call);
            call.setOutgoing(true);
            prm = new CallOpParam();
            CallSetting opt = prm.getOpt();
            opt.setVideoCount(0);
            opt.setAudioCount(1);
        } else {
            return null;
        }
        try {
            if (numberToDial.startsWith("sip:")) {
                L.e(TAG, "makeCall sip start");
                call.makeCall(numberToDial, prm);
                L.e(TAG, "makeCall sip end");
            } else {
                if (("*".equals(getRealm()))) {
                    L.e(TAG, "makeCall getRealm start");
                    call.makeCall("sip:" + numberToDial , prm);
                    L.e(TAG, "makeCall getRealm end");
                } else {
                    L.e(TAG, "makeCall sip @ start");
                    call.makeCall("sip:" + numberToDial + "@" + getRealm(), prm);
                    L.e(TAG, "makeCall sip @ end");
                }
            }
            try {
                CallInfo info = call.getInfo();
                call.setRemoteUri(info.getRemoteUri());

                CallerInfoUtil callerInfoUtil = new CallerInfoUtil(info);
                String displayName = callerInfoUtil.getDisplayName();
                call.setDisplayname(displayName);

            } catch (Exception e) {
                e.printStackTrace();
            }
            String callid = call.getmCallid();
            BroadcastEventEmitter.getInstance().outgoingCall(getAccountId(), callid, numberToDial, false);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, "Error while making outgoing call");
            calls.remove(call);
            call = null;
        }
        return call;
    }

    @Override
    public void onRegStarted(OnRegStartedParam prm) {
        // The base handler runs first, then the state becomes "Connecting" until onRegState
        // overrides it.
        super.onRegStarted(prm);
        setIsonRegStarted(true);
        setState("Connecting");
    }

    public PLAccount create() throws Exception {

        Log.e("onReceive", "create");
        setHasRegist(true);
        accountConfig = new AccountConfig();

        // Marks media packets with the voice QoS type.
        accountConfig.getMediaConfig().getTransportConfig().setQosType(pj_qos_type.PJ_QOS_TYPE_VOICE);

        accountConfig.setIdUri(getIdUri());
        AccountRegConfig regConfig = accountConfig.getRegConfig();
        regConfig.setRegistrarUri(getRegistrarUri(getHost(), getPort()));

        AccountSipConfig sipConfig = accountConfig.getSipConfig();
        // Push-related contact parameters are added only when a clientid is set.
        if (!TextUtils.isEmpty(getOffLineInfo())) {
            sipConfig.setContactUriParams(getOffLineInfo());
        }
        AuthCredInfo cred = new AuthCredInfo(authenticationType, getRealm(), getUsername(), 0, getPassword());
        AuthCredInfoVector authCreds = sipConfig.getAuthCreds();
        authCreds.add(cred);
        StringVector proxies = sipConfig.getProxies();
        proxies.add(getProxyUri(getHost(), getPort(), isTcpTransport()));

        // This is the pjsua2 Account.create(AccountConfig) overload, not a call back into this
        // method.
        create(accountConfig);
        return this;
    }


    public void modify() throws Exception {
        // Resubmits the config stored by create(). Setters called after create() do not change
        // that config, so new values reach pjsua only through edits to getAccountConfig().
        Log.e("onReceive", "modify");
        modify(accountConfig);
    }

    public void removeCall(String rcallid) {
        // Removes each listed call whose id equals rcallid. The listed call's id is the receiver
        // of equals.
        List<PLCall> calls1 = getCalls();
        for (int i = 0; i < calls1.size(); i++) {
            PLCall call1 = calls1.get(i);
            if (call1.getmCallid().equals(rcallid)) {
                calls1.remove(call1);
            }
        }
    }

    public boolean isHascall(String rcallid) {
        // Scans the whole list and returns true if any call id matches. An empty list gives false.
        boolean is = false;
        List<PLCall> calls1 = getCalls();
        for (int i = 0; i < calls1.size(); i++) {
            PLCall call1 = calls1.get(i);
            if (call1.getmCallid().equals(rcallid)) {
                is = true;
            }
        }
        return is;
    }


    /**
     * 得到Sip的ID
     *
     * @return Sip的ID
     */
    public String getIdUri() {
        if (("*".equals(realm))) {
            return "sip:" + username;
        }
        return "sip:" + username + "@" + realm;
    }

    /**
     * 得到注册的URI字符串
     *
     * @return 注册URI字符串
     */
    public String getRegistrarUri(String host, long port) {
        // 注册的字符串前面有个sip,如:sip:xxxxx.com
        return "sip:" + host + ":" + port;
    }

    /**
     * 得到联系人URI的附加参数(离线推送信息)
     *
     * @return 参数字符串,clientid为空时返回null
     */
    public String getOffLineInfo() {

        // With clientid "abc" and apptype "x" the result is
        // ";cmd=login;apptype=x;deviceType=android;voipToken=abc". The leading semicolon lets it
        // be appended to the contact URI, and a null apptype is appended as the text "null".
        if (TextUtils.isEmpty(getClientid()))
            return null;
        StringBuffer stringBuffer = new StringBuffer()
                .append(";")
                .append("cmd=login")
                .append(";")
                .append("apptype=").append(getApptype())
                .append(";")
                .append("deviceType=").append("android")
                .append(";")
                .append("voipToken").append("=").append(getClientid());
        return stringBuffer.toString();
    }

    public String getProxyUri(String host, long port, boolean tcpTransport) {
        StringBuilder sbProxy = new StringBuilder();
        sbProxy.append("sip:").append(host).append(":").append(port);
        if (tcpTransport) {
            sbProxy.append(";transport=tcp");
        }
        return sbProxy.toString();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isTcpTransport() {
        return tcpTransport;
    }

    public void setTcpTransport(boolean tcpTransport) {
        this.tcpTransport = tcpTransport;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public List<PLCall> getCalls() {
        return calls;
    }

    public void setCalls(List<PLCall> calls) {
        // The one-call limit and the call lookups all act on whichever list is set here.
        this.calls = calls;
    }


    public boolean isIsonRegStarted() {
        return IsonRegStarted;
    }

    public void setIsonRegStarted(boolean isonRegStarted) {
        IsonRegStarted = isonRegStarted;
    }

    public boolean isIsonRegState() {
        return IsonRegState;
    }

    public void setIsonRegState(boolean isonRegState) {
        IsonRegState = isonRegState;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        // Plain strings are used. This class sets "Offline", "Connecting", "Connected", "Invalid"
        // and "Disconnecting".
        this.state = state;
    }

    public boolean isHasRegist() {
        return hasRegist;
    }

    public void setHasRegist(boolean hasRegist) {
        this.hasRegist = hasRegist;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public AccountConfig getAccountConfig() {
        // Returns null until create() has run.
        return accountConfig;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getApptype() {
        return apptype;
    }

    public void setApptype(String apptype) {
        this.apptype = apptype;
    }
}
