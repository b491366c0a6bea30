/*
 * Call control facade: the listener constructor registers a call listener on the bound SipService,
 * builder setters collect the video flag, local account and number for makeCall, and the other
 * methods pass a call ID straight to the service. Every call through getsys() needs LSdk's service
 * connection to be established.
 */
package rentalio.sdk.hiphone.sys.function;

import android.support.annotation.Keep;
import android.text.TextUtils;

import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.utils.L;

public class PCallSet {


    /**
     * Voice only by default.
     */
    private boolean isvid = false;

    public RentaLioListener.OnCallListener onCallListener;

    private String callID;

    private String accountID;

    private  String number;

    public PCallSet() {

    }

    public PCallSet(RentaLioListener.OnCallListener onCallListener) {
        this.onCallListener=onCallListener;
        // Registration happens in the constructor, so the service must already be connected when
        // the object is built.
        LSdk.getInstance().getsys().setOnCallListener(onCallListener);


    }


    /**
     * 语音/视频通话
     * @param isvid 默认只语音
     */

    @Keep
    public PCallSet IsVid(boolean isvid) {
        this.isvid = isvid;
        return this;
    }

    /**
     * 发起通话的本地账号
     * @param accountID
     */

    @Keep
    public PCallSet AccountId(String accountID) {
        this.accountID = accountID;
        return this;
    }

    @Keep
    public long getCallTime(String callId){
        return LSdk.getInstance().getsys().getCalltime(callId);
    }


    /**
     * 呼叫的电话号码
     * @param number
     */

    @Keep
    public PCallSet Number(String number){
        this.number=number;
        return this;
    }

    /**
     * 打电话
     */
    @Keep
    public void makeCall(){

        // An empty or null number logs and places no call; accountID is passed as set, including
        // null.
        if (TextUtils.isEmpty(number)) {
            L.e("makeCall","pls enter number");
        } else {
            LSdk.getInstance().getsys().makeCall(accountID,number, isvid);
        }
    }


    @Keep
    public void acceptCall(String callID) {

            LSdk.getInstance().getsys().acceptcall(callID);

    }

    @Keep
    public void unAcceptCall(String callID) {

            LSdk.getInstance().getsys().unacceptcall(callID);
    }

    @Keep
    public void handUpCall(String callId){
        LSdk.getInstance().getsys().handUpCall(callId);

    }

    @Keep
    public void handUpAllCall(){
        LSdk.getInstance().getsys().handUpCallAll();

    }




}
