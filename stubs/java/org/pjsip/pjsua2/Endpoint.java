// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP endpoint: one JAIN-SIP stack with a UDP and a TCP listening point on the loopback
 * address (this device's network in a run). Requests and answers go to the account or call they
 * belong to. Media is a stand-in: SDP is offered and answered, no RTP flows.
 */
public class Endpoint implements SipListener {
    /** What a client transaction's answer (or its timeout, as null) is handed to. */
    interface Tsx {
        void on(Response response, ClientTransaction tsx);
    }

    private static final AtomicInteger STACKS = new AtomicInteger();
    static volatile Endpoint instance;

    AddressFactory addresses;
    HeaderFactory headers;
    MessageFactory messages;
    SipProvider provider;
    String host;
    int port;
    private SipStack stack;
    private final VidDevManager vidDevManager = new VidDevManager();
    final List<Account> accounts = new CopyOnWriteArrayList<>();
    /** Calls by SIP Call-ID, for the requests that come inside them. */
    final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Incoming INVITEs handed to onIncomingCall, by call id, until a Call takes them. */
    final Map<Integer, RequestEvent> incoming = new ConcurrentHashMap<>();
    private final AtomicInteger callIds = new AtomicInteger();

    public void libCreate() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        Properties props = new Properties();
        props.setProperty("javax.sip.STACK_NAME", "pjsua2-" + STACKS.incrementAndGet());
        props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = factory.createSipStack(props);
        host = InetAddress.getLoopbackAddress().getHostAddress();
        instance = this;
    }

    public void libInit(EpConfig config) {
    }

    /** Listens on the configured port, else on one port that is free for both UDP and TCP. */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        int p = config.getPort() != 0 ? (int) config.getPort() : port != 0 ? port : freePort();
        String transport = type == pjsip_transport_type_e.PJSIP_TRANSPORT_TCP ? ListeningPoint.TCP : ListeningPoint.UDP;
        ListeningPoint lp = stack.createListeningPoint(host, p, transport);
        if (provider == null) {
            provider = stack.createSipProvider(lp);
            provider.addSipListener(this);
        } else {
            provider.addListeningPoint(lp);
        }
        port = p;
        return type.ordinal();
    }

    private static int freePort() throws Exception {
        for (int i = 0; ; i++) {
            try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
                return tcp.getLocalPort();
            } catch (java.net.SocketException e) {
                if (i == 20) throw e;
            }
        }
    }

    public void libStart() throws Exception {
        stack.start();
    }

    /** Un-registers every registered account (waiting for the answers), then stops the stack. */
    public void libDestroy() {
        for (Account account : accounts) {
            try {
                if (account.getInfo().getRegIsActive()) account.setRegistration(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            account.delete();
        }
        if (stack != null) {
            stack.stop();
        }
        if (instance == this) {
            instance = null;
        }
    }

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }

    int nextCallId() {
        return callIds.incrementAndGet();
    }

    ClientTransaction send(Request request, Tsx tsx) throws Exception {
        return send(request, null, tsx);
    }

    /** Sends the request, inside the dialog when one is given; its answer goes to tsx. */
    ClientTransaction send(Request request, javax.sip.Dialog dialog, Tsx tsx) throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(request);
        ct.setApplicationData(tsx);
        if (dialog == null) ct.sendRequest();
        else dialog.sendRequest(ct);
        return ct;
    }

    /** The challenged request again, with the answer of the credentials for the realm (or "*"). */
    ClientTransaction authenticate(Response challenge, ClientTransaction tsx, AuthCredInfoVector creds) throws Exception {
        AccountManager manager = (challenged, realm) -> {
            for (AuthCredInfo cred : creds) {
                if ("*".equals(cred.getRealm()) || cred.getRealm().equals(realm)) {
                    return new UserCredentials() {
                        public String getUserName() { return cred.getUsername(); }
                        public String getPassword() { return cred.getData(); }
                        public String getSipDomain() { return realm; }
                    };
                }
            }
            return null;
        };
        return ((SipStackExt) stack).getAuthenticationHelper(manager, headers).handleChallenge(challenge, tsx, provider, 5);
    }

    static String callId(javax.sip.message.Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    void reply(RequestEvent event, int code) {
        try {
            ServerTransaction st = event.getServerTransaction();
            if (st == null) st = provider.getNewServerTransaction(event.getRequest());
            st.sendResponse(messages.createResponse(code, event.getRequest()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        Call call = calls.get(callId(request));
        if (call != null) {
            call.onRequest(event);
        } else if (Request.INVITE.equals(method)) {
            onInvite(event);
        } else if (!Request.ACK.equals(method)) {
            reply(event, Request.CANCEL.equals(method) || Request.BYE.equals(method)
                    ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.OK);
        }
    }

    /** A new INVITE goes to the account whose user it is for, as an incoming call id. */
    private void onInvite(RequestEvent event) {
        try {
            ServerTransaction st = provider.getNewServerTransaction(event.getRequest());
            st.sendResponse(messages.createResponse(Response.TRYING, event.getRequest()));
            String user = ((SipURI) event.getRequest().getRequestURI()).getUser();
            Account target = accounts.isEmpty() ? null : accounts.get(0);
            for (Account account : accounts) {
                if (account.user().equals(user)) {
                    target = account;
                    break;
                }
            }
            if (target == null) {
                st.sendResponse(messages.createResponse(Response.NOT_FOUND, event.getRequest()));
                return;
            }
            int id = nextCallId();
            incoming.put(id, new RequestEvent(event.getSource(), st, st.getDialog(), event.getRequest()));
            target.onIncomingCall(new OnIncomingCallParam(id, event.getRequest().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        if (ct != null && ct.getApplicationData() instanceof Tsx) {
            ((Tsx) ct.getApplicationData()).on(event.getResponse(), ct);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        if (!event.isServerTransaction() && ct != null && ct.getApplicationData() instanceof Tsx) {
            ((Tsx) ct.getApplicationData()).on(null, ct);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
