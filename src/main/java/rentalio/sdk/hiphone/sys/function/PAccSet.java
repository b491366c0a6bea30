/*
 * Builder for one SIP account: chained setters store the fields, and add or readd turn them into a
 * PLAccount appended to the shared static SipService.PLAccounts list, which PAccTSet later walks
 * to unregister. The account ID comes from a hash of five of the fields, and duplicate detection
 * compares only that ID. An UnsatisfiedLinkError from setaccount is logged by add and readd as an
 * uninitialised SDK instead of being thrown. setOnAccountListener attaches only to accounts
 * already in the list at the time of the call.
 */
package rentalio.sdk.hiphone.sys.function;

import android.support.annotation.Keep;

import rentalio.sdk.hiphone.SipService;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.sys.PLAccount;
import rentalio.sdk.hiphone.utils.L;
import rentalio.sdk.hiphone.utils.md5;

public class PAccSet {

    private String username;
    private String password;
    private String domain;
    private String accName;
    private String displayName;
    private boolean istcp;
    private String clientId;
    private String appType;

    private final String TAG = PAccSet.class.getSimpleName();

    /**
     * user account
     * @param username user account
     */

    @Keep
    public PAccSet username(String username){
        this.username=username;
        return this;
    }

    /**
     * user password
     * @param password user password
     */

    @Keep
    public PAccSet password(String password){
        this.password=password;
        return this;
    }

    /**
     * server, optionally as host:port
     * @param domain server
     */

    @Keep
    public PAccSet domain(String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * mark registration information
     * @param accName mark registration information
     */

    @Keep
    public PAccSet accName(String accName){
        this.accName=accName;
        return this;
    }

    /**
     * information source
     * @param displayName information source
     */

    @Keep
    public PAccSet displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    @Keep
    public PAccSet istcp(boolean istcp) {
        this.istcp = istcp;
        return this;
    }

    /**
     * user clientID
     * @param clientId user clientID
     */

    @Keep
    public PAccSet clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @Keep
    public PAccSet appType(String appType) {
        this.appType = appType;
        return this;
    }

    /**
     * 获取用户AccountID
     */

    @Keep
    public String getAccountID() {

        // Concatenates username, password, domain, accName and displayName with no separator, so
        // null fields add the text "null", and clientId, istcp and appType do not affect the ID;
        // for example username "a" with password "bc" gives the same input as username "ab" with
        // password "c".
        StringBuffer stringBuffer=new StringBuffer();
        stringBuffer.append(this.username)
                .append(this.password)
                .append(this.domain)
                .append(this.accName)
                .append(this.displayName);

        return md5.md5(stringBuffer.toString());
    }


    @Keep
    public PAccSet add(){
        try {
            setaccount(false);
        }catch (UnsatisfiedLinkError unsatisfiedLinkError){
            L.e(TAG,"sdk not init");
        }
        return this;
    }

    /**
     * Appends the account even when one with the same ID is already in the list, but only once.
     */
    public PAccSet readd(){
        try {
            setaccount(true);
        }catch (UnsatisfiedLinkError unsatisfiedLinkError){
            L.e(TAG,"sdk not init");
        }
        return this;
    }


    @Keep
    public void setOnAccountListener(RentaLioListener.OnAccountStateListener accountListener){

        // Only accounts present now get the wrapper; accounts added afterwards need another call.
        for(int i = 0; i < SipService.PLAccounts.size(); i++){
            PLAccount account = SipService.PLAccounts.get(i);
            account.addOnRegistListener(new RentaLioListener.OnRegistListener() {
                @Override
                public void Listener(String accountID, String state) {
                    if(accountListener!=null) {
                        accountListener.Listener(accountID, state);
                    }
                }
            });
        }
    }

    /**
     * 组装账号信息并加入到账号集合中
     */
    private void setaccount(boolean isreadd) {

        // 添加该账号到集合里
        PLAccount  mAcc = new PLAccount();



        // A domain of "sip.host:5080" gives host "sip.host" and port 5080, and keeps the whole
        // string as domain; without a colon the domain is also the host and no port is set. domain
        // must be non-null, and a non-numeric part after the colon throws NumberFormatException,
        // which add does not catch.
        if (domain.contains(":")) {
            String[] split=domain.split(":");

            mAcc.setHost(split[0]);
            mAcc.setDomain(domain);
            mAcc.setPort(Long.parseLong(split[1]));
            mAcc.setPassword(password);
            mAcc.setUsername(username);
            mAcc.setRealm(accName);
            mAcc.setDisplayname(displayName);
            mAcc.setTcpTransport(istcp);
            mAcc.setClientid(clientId);
            mAcc.setApptype(appType);
        } else {

            mAcc.setDomain(domain);
            mAcc.setHost(domain);
            mAcc.setPassword(password);
            mAcc.setUsername(username);
            mAcc.setRealm(accName);
            mAcc.setDisplayname(displayName);
            mAcc.setTcpTransport(istcp);
            mAcc.setClientid(clientId);
            mAcc.setApptype(appType);
        }
        mAcc.setAccountId(getAccountID());
        // An account whose ID is already listed is added a second time only by readd.
        if(!ishasAdd(mAcc)){
            SipService.PLAccounts.add(mAcc);
        } else if(isreadd){
            SipService.PLAccounts.add(mAcc);
        }

    }

    /**
     * Compares against the ID set just before the call, so matching follows getAccountID's five
     * fields alone.
     */
    private boolean ishasAdd(PLAccount msipAccount) {
        boolean ishas=false;
        for (int i =0;i< SipService.PLAccounts.size();i++){
            PLAccount account=SipService.PLAccounts.get(i);
            if(msipAccount.getAccountId().equals(account.getAccountId())){
                ishas=true;
                break;
            }
        }
        return ishas;
    }
}
