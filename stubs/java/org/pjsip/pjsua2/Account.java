// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP account: registers its contact at the registrar (through its proxy), answers digest
 * challenges, refreshes the registration, and receives incoming calls. The callbacks do nothing
 * until a subclass overrides them.
 */
public class Account {
    private AccountConfig config;
    private boolean regActive;
    private int regStatus;
    private String regStatusText = "";
    private long answers;
    private String regCallId;
    private final String fromTag = Long.toHexString(System.nanoTime());
    private long cseq;
    private Timer refresh;

    public void create(AccountConfig config) throws Exception {
        if (Endpoint.instance == null) throw new Exception("the endpoint is not created");
        this.config = config;
        regCallId = Endpoint.instance.provider.getNewCallId().getCallId();
        Endpoint.instance.accounts.add(this);
        if (!config.getRegConfig().getRegistrarUri().isEmpty()) setRegistration(true);
    }

    public void modify(AccountConfig config) throws Exception {
        this.config = config;
        if (!config.getRegConfig().getRegistrarUri().isEmpty()) setRegistration(true);
    }

    public synchronized AccountInfo getInfo() {
        return new AccountInfo(regActive, regStatus, regStatusText);
    }

    /** Registers; or un-registers and returns once the registrar has answered (or timed out). */
    public void setRegistration(boolean renew) throws Exception {
        long before;
        synchronized (this) {
            before = answers;
        }
        register(renew ? config.getRegConfig().getTimeoutSec() : 0);
        // Un-registering blocks the caller until an answer arrives or 40 s pass. PJSIP's
        // setRegistration instead returns at once and reports the outcome only through onRegState.
        if (!renew) {
            synchronized (this) {
                long end = System.currentTimeMillis() + 40000;
                while (answers == before && System.currentTimeMillis() < end) {
                    wait(100);
                }
            }
        }
    }

    /** Leaves the endpoint, un-registering in the background if still registered. */
    public void delete() {
        Endpoint ep = Endpoint.instance;
        if (ep != null) ep.accounts.remove(this);
        boolean active;
        synchronized (this) {
            active = regActive;
            regActive = false;
            if (refresh != null) refresh.cancel();
        }
        if (active && ep != null) {
            try {
                ep.send(registerRequest(ep, 0), (response, tsx) -> { });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onRegStarted(OnRegStartedParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    AccountConfig config() {
        return config;
    }

    String user() {
        try {
            return ((SipURI) Endpoint.instance.addresses.createURI(config.getIdUri())).getUser();
        } catch (Exception e) {
            return "";
        }
    }

    private void register(long expires) {
        onRegStarted(new OnRegStartedParam());
        Endpoint ep = Endpoint.instance;
        try {
            ep.send(registerRequest(ep, expires), (response, tsx) -> onRegAnswer(response, tsx, expires, 0));
        } catch (Exception e) {
            finish(Response.SERVICE_UNAVAILABLE, "Transport error: " + e.getMessage(), "", 0);
        }
    }

    private Request registerRequest(Endpoint ep, long expires) throws Exception {
        Request request;
        synchronized (this) {
            request = newRequest(Request.REGISTER, config.getRegConfig().getRegistrarUri(), config.getIdUri(),
                    regCallId, ++cseq, fromTag);
        }
        request.addHeader(ep.headers.createExpiresHeader((int) expires));
        return request;
    }

    private void onRegAnswer(Response response, ClientTransaction tsx, long expires, int tries) {
        if (response == null) {
            finish(Response.REQUEST_TIMEOUT, "Request Timeout", "", 0);
            return;
        }
        int code = response.getStatusCode();
        if (code < 200) return;
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && tries == 0) {
            try {
                ClientTransaction next = Endpoint.instance.authenticate(response, tsx, config.getSipConfig().getAuthCreds());
                synchronized (this) {
                    cseq = ((CSeqHeader) next.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                }
                next.setApplicationData((Endpoint.Tsx) (r, t) -> onRegAnswer(r, t, expires, 1));
                next.sendRequest();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long granted = expires;
        ExpiresHeader header = response.getExpires();
        if (header != null) granted = Math.min(granted, header.getExpires());
        for (java.util.ListIterator<?> it = response.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
            int e = ((ContactHeader) it.next()).getExpires();
            if (e >= 0) granted = Math.min(granted, e);
        }
        finish(code, response.getReasonPhrase(), response.toString(), code / 100 == 2 ? granted : 0);
    }

    /** Records the final answer, tells the account, then wakes an un-registration waiting for it. */
    private void finish(int code, String reason, String message, long granted) {
        synchronized (this) {
            regStatus = code;
            regStatusText = reason;
            regActive = granted > 0;
            if (refresh != null) refresh.cancel();
            refresh = null;
            if (regActive) {
                refresh = new Timer(true);
                refresh.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        register(config.getRegConfig().getTimeoutSec());
                    }
                }, Math.max(1, granted * 3 / 4) * 1000);
            }
        }
        onRegState(new OnRegStateParam(code, reason, message));
        synchronized (this) {
            answers++;
            notifyAll();
        }
    }

    /** A request from this account: its identity in From, its proxies as routes, its contact. */
    Request newRequest(String method, String uri, String to, String callId, long seq, String tag) throws Exception {
        Endpoint ep = Endpoint.instance;
        AddressFactory af = ep.addresses;
        HeaderFactory hf = ep.headers;
        String transport = transport();
        Request request = ep.messages.createRequest(af.createURI(uri), method, hf.createCallIdHeader(callId),
                hf.createCSeqHeader(seq, method), hf.createFromHeader(af.createAddress(config.getIdUri()), tag),
                hf.createToHeader(af.createAddress(to), null),
                Collections.singletonList(hf.createViaHeader(ep.host, ep.port, transport, null)),
                hf.createMaxForwardsHeader(70));
        for (String proxy : config.getSipConfig().getProxies()) {
            request.addHeader(hf.createRouteHeader(af.createAddress(proxy.contains(";lr") ? proxy : proxy + ";lr")));
        }
        request.addHeader(hf.createContactHeader(contact()));
        return request;
    }

    Address contact() throws Exception {
        Endpoint ep = Endpoint.instance;
        String user = user();
        String params = config.getSipConfig().getContactUriParams();
        return ep.addresses.createAddress("<sip:" + (user.isEmpty() ? "" : user + "@") + ep.host + ":" + ep.port
                + ("tcp".equals(transport()) ? ";transport=tcp" : "")
                + (params == null ? "" : params) + ">");
    }

    /** The transport of the first proxy, else of the registrar: tcp or udp. */
    String transport() throws Exception {
        StringVector proxies = config.getSipConfig().getProxies();
        String next = proxies.isEmpty() ? config.getRegConfig().getRegistrarUri() : proxies.get(0);
        if (next.isEmpty()) return "udp";
        String param = ((SipURI) Endpoint.instance.addresses.createURI(next)).getTransportParam();
        return param == null ? "udp" : param.toLowerCase();
    }
}
