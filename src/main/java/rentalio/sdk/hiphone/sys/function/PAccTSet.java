/*
 * Unregisters SIP accounts held in SipService.PLAccounts and forwards registration to the bound
 * service. With no accountID set, unregist walks every account; with one set, it acts only on
 * accounts whose ID equals it. For each chosen account that is marked registered and whose status
 * text is "OK", it detaches the account's listeners, turns registration off, then polls the
 * account info until the status code is PJSIP_SC_OK, reporting success or failure through
 * onUnRegistListener. Listeners and the filter live on the singleton, so they persist from one
 * call to the next.
 */
package rentalio.sdk.hiphone.sys.function;

import android.support.annotation.Keep;
import android.text.TextUtils;

import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.pjsip_status_code;

import rentalio.sdk.hiphone.SipService;
import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.sys.PLAccount;
import rentalio.sdk.hiphone.utils.L;

/**
 * Singleton. The accountID filter is a field that Do() clears after its run, so a later
 * unregist() or Do() without a filter takes every account.
 */
public class PAccTSet {

    private final String TAG = PAccTSet.class.getSimpleName();

    /**
     * 注册用户回调
     */
    private RentaLioListener.OnRegistListener onRegistListener;
    /**
     * 注销回调
     */
    private RentaLioListener.OnUnRegistListener onUnRegistListener;

    private static PAccTSet instance=null;

    /**
     * Null or empty means all accounts; set by accountID() and cleared by Do().
     */
    private String accountID;

    public static PAccTSet getInstance() {
        if (instance == null) {
            synchronized (PAccTSet.class) {
                if (instance == null) {
                    instance = new PAccTSet();
                }
            }
        }

        return instance;

    }

    /**
     * regist callback
     * @param onRegistListener
     */
    public void setOnRegistListener(RentaLioListener.OnRegistListener onRegistListener) {
        this.onRegistListener = onRegistListener;
    }

    /**
     * unregist callback
     * @param onUnRegistListener
     */
    @Keep
    public PAccTSet setOnUnRegistListener(RentaLioListener.OnUnRegistListener onUnRegistListener) {
        this.onUnRegistListener = onUnRegistListener;
        return this;
    }

    /**
     * regist to server
     */
    @Keep
    public void regist() {
        // Requires the LSdk service connection to have completed, since getsys() is null before
        // that; the current onRegistListener is passed, so set it first.
        LSdk.getInstance().getsys().regist(onRegistListener);
    }

    /**
     * unregist and remove accountID
     */
    @Keep
    public void Do() {
        // Removes each unregistered account from the list, then drops the filter so it does not
        // carry into the next call.
        unregist(true);
        accountID = null;
    }

    /**
     *accountID
     * @param accountID
     */
    @Keep
    public PAccTSet accountID(String accountID) {
        this.accountID = accountID;
        return this;
    }

    /**
     * 注销账号：未指定accountID时注销全部已注册账号，否则只注销指定账号
     */
    public void unregist(boolean isremove) {
        // The list size is read on each pass, so i is decremented after a removal to land on the
        // element that shifted into slot i.
        for (int i=0;i<SipService.PLAccounts.size();i++){
            PLAccount msipAccount= SipService.PLAccounts.get(i);
            if(TextUtils.isEmpty(accountID)){
                try {

                    L.e("unregist:",msipAccount.isHasRegist()+"");
                    if (msipAccount.isHasRegist()) {

                        // Listeners are detached before registration is turned off, so the
                        // account's own callbacks are no longer set during the unregistration
                        // below.
                        msipAccount.SetOnAccountListener(null);
                        msipAccount.addOnRegistListener(null);
                        try {
                            L.e("unregist:","unregist info");
                            // Accounts whose last registration status text is not "OK" are
                            // skipped: no callback fires, and they stay marked registered and stay
                            // in the list.
                            if ("OK".equals(msipAccount.getInfo().getRegStatusText())) {
                                msipAccount.setRegistration(false);
                                // wait until the unregistration has completed; one that ended
                                // without OK is a failure
                                while (true) {
                                    AccountInfo ai = msipAccount.getInfo();
                                    L.e("account_state:", ai.getRegStatus().toString());
                                    // The loop exits on status code PJSIP_SC_OK; otherwise, once
                                    // registration is no longer active, its status text becomes
                                    // the failure message passed to onFail. While neither holds,
                                    // it keeps polling.
                                    if (ai.getRegStatus() == pjsip_status_code.PJSIP_SC_OK) {
                                        break;
                                    }
                                    if (!ai.getRegIsActive()) {
                                        throw new Exception(ai.getRegStatusText());
                                    }
                                }

                              // Only the all-accounts branch announces the unregistration through
                              // BroadcastEventEmitter; the filtered branch reports to
                              // onUnRegistListener alone.
                              BroadcastEventEmitter.getInstance().unRegiste(msipAccount.getAccountId());

                                if (onUnRegistListener != null) {
                                    onUnRegistListener.onSuccess(msipAccount.getAccountId(), msipAccount.getState());
                                }

                                // Marked unregistered and deleted only after success, so a failed
                                // account keeps its registered flag and stays in the list.
                                msipAccount.setHasRegist(false);
                                msipAccount.delete();
                                if(isremove){
                                    SipService.PLAccounts.remove(i);
                                    i--;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (onUnRegistListener != null) {
                                onUnRegistListener.onFail(e.getMessage());
                            }
                        }
                    }

                } catch (Exception e) {
                    // Catches failures outside the inner block, such as from isHasRegist or from
                    // detaching listeners; these are only printed, with no onFail.
                    e.printStackTrace();
                }

            }
            else {
                // Several accounts may share the ID, since PAccSet.readd can add duplicates, and
                // each match is processed.
                if (msipAccount.getAccountId().equals(accountID)) {
                    try {

                        if (msipAccount.isHasRegist()) {
                            msipAccount.SetOnAccountListener(null);
                            msipAccount.addOnRegistListener(null);
                            try {
                                if ("OK".equals(msipAccount.getInfo().getRegStatusText())) {
                                    msipAccount.setRegistration(false);
                                    // wait until the unregistration has completed; one that ended
                                    // without OK is a failure
                                    while (true) {
                                        AccountInfo ai = msipAccount.getInfo();
                                        L.e("account_state:", ai.getRegStatus().toString());
                                        if (ai.getRegStatus() == pjsip_status_code.PJSIP_SC_OK) {
                                            break;
                                        }
                                        if (!ai.getRegIsActive()) {
                                            throw new Exception(ai.getRegStatusText());
                                        }
                                    }


                                    if (onUnRegistListener != null) {
                                        onUnRegistListener.onSuccess(msipAccount.getAccountId(), msipAccount.getState());
                                    }

                                    msipAccount.setHasRegist(false);
                                    msipAccount.delete();
                                    if(isremove){
                                        SipService.PLAccounts.remove(i);
                                        i--;
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                if (onUnRegistListener != null) {
                                    onUnRegistListener.onFail(e.getMessage());
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }



}
