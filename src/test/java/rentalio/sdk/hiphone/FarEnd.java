/*
 * Plays the other party of a test call with a JAIN SIP user agent listening on a loopback UDP
 * port. The constructor registers the user at the given kamailio domain and returns only after a
 * 200 to that REGISTER. Every request and response is kept in thread-safe lists, and
 * `awaitRequest` and `awaitResponse` poll those lists. Incoming INVITEs are held until `answer` is
 * called, and 2xx answers to its own INVITE are ACKed from the listener. The same `dialog` field
 * serves `bye` whichever side started the call.
 */
package rentalio.sdk.hiphone;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.*;
import javax.sip.address.AddressFactory;
import javax.sip.header.*;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** The far party of a test call: a SIP user agent on loopback, registered at the tests' kamailio. */
public class FarEnd implements SipListener {
    /**
     * `user` is both the registered name and the local part of the From and Contact URIs.
     */
    public final String user;
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<Response> responses = new CopyOnWriteArrayList<>();
    private final String domain;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory af;
    private final HeaderFactory hf;
    private final MessageFactory mf;
    public final int port;
    /** The status it answers to requests other than INVITE and ACK. */
    public volatile int answer = 200;
    /**
     * Holds the last INVITE's server transaction. `answer` needs it, so `answer` must follow
     * `awaitRequest("INVITE")`.
     */
    private ServerTransaction invite;
    private ClientTransaction outgoing;
    private Dialog dialog;

    public FarEnd(String domain, String user) throws Exception {
        this.domain = domain;
        this.user = user;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        af = factory.createAddressFactory();
        hf = factory.createHeaderFactory();
        mf = factory.createMessageFactory();
        Properties props = new Properties();
        // The name is unique per user and moment, so several far ends can run in one JVM without
        // clashing stacks.
        props.setProperty("javax.sip.STACK_NAME", "far-" + user + "-" + System.nanoTime());
        stack = factory.createSipStack(props);
        // A free port is found by briefly opening a TCP socket on port 0. That number is then used
        // for the UDP listening point.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
        stack.start();
        Request register = request(Request.REGISTER, "sip:" + domain, "sip:" + user + "@" + domain);
        register.addHeader(hf.createExpiresHeader(300));
        provider.getNewClientTransaction(register).sendRequest();
        // Throws AssertionError when kamailio does not accept the registration within 10 s, so a
        // failed far end never reaches a test.
        awaitResponse(Request.REGISTER, 200);
    }

    /**
     * Builds an out-of-dialog request with CSeq 1, a From tag unique to this moment and a To
     * without a tag. The loose-route header sends it through kamailio whatever the request URI,
     * and the Contact points back at this agent's loopback port.
     */
    private Request request(String method, String uri, String to) throws Exception {
        Request r = mf.createRequest(af.createURI(uri), method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
                hf.createFromHeader(af.createAddress("\"Far " + user + "\" <sip:" + user + "@" + domain + ">"), "f" + System.nanoTime()),
                hf.createToHeader(af.createAddress(to), null),
                Collections.singletonList(hf.createViaHeader("127.0.0.1", port, "udp", null)), hf.createMaxForwardsHeader(70));
        r.addHeader(hf.createRouteHeader(af.createAddress("<sip:" + domain + ";lr>")));
        r.addHeader(hf.createContactHeader(af.createAddress("<sip:" + user + "@127.0.0.1:" + port + ">")));
        return r;
    }

    /**
     * A minimal SDP with audio on port 5000. Video adds a stream on port 5002 with dynamic payload
     * type 96 and a framesize attribute.
     */
    static String sdp(boolean video) {
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 5000 RTP/AVP 0\r\n"
                + (video ? "m=video 5002 RTP/AVP 96\r\na=framesize:96 320-240\r\n" : "");
    }

    /** Calls a user through kamailio, offering audio (and video). */
    public void call(String to, boolean video) throws Exception {
        Request r = request(Request.INVITE, "sip:" + to + "@" + domain, "sip:" + to + "@" + domain);
        r.setContent(sdp(video), hf.createContentTypeHeader("application", "sdp"));
        outgoing = provider.getNewClientTransaction(r);
        // The dialog is taken from the client transaction before sending, so it exists once
        // responses arrive.
        dialog = outgoing.getDialog();
        outgoing.sendRequest();
    }

    /** Answers the INVITE received: 180 Ringing, then 200 OK with an SDP answer. */
    public void answer(boolean video) throws Exception {
        for (int code : new int[]{180, 200}) {
            Response r = mf.createResponse(code, invite.getRequest());
            ((ToHeader) r.getHeader(ToHeader.NAME)).setTag("t" + port);
            r.addHeader(hf.createContactHeader(af.createAddress("<sip:" + user + "@127.0.0.1:" + port + ">")));
            if (code == 200) r.setContent(sdp(video), hf.createContentTypeHeader("application", "sdp"));
            invite.sendResponse(r);
        }
    }

    public void bye() throws Exception {
        dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
    }

    public void close() {
        stack.stop();
    }

    public Request awaitRequest(String method) throws Exception {
        return await(requests, method, 0);
    }

    public Response awaitResponse(String method, int code) throws Exception {
        return await(responses, method, code);
    }

    /**
     * Polls the list every 20 ms for up to 10 s and returns the first message whose CSeq method
     * matches. A code of 0 matches any message; the cast to Response happens only when a code is
     * given, which keeps request lists usable. When nothing matches it fails with the list's
     * contents.
     */
    private static <T extends javax.sip.message.Message> T await(List<T> list, String method, int code) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (T m : list) {
                if (((CSeqHeader) m.getHeader(CSeqHeader.NAME)).getMethod().equals(method)
                        && (code == 0 || ((Response) m).getStatusCode() == code)) return m;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + method + " " + (code == 0 ? "" : code) + " came: " + list);
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request r = event.getRequest();
        requests.add(r);
        try {
            if (Request.INVITE.equals(r.getMethod())) {
                invite = provider.getNewServerTransaction(r);
                dialog = invite.getDialog();
            } else if (!Request.ACK.equals(r.getMethod())) {
                // Requests outside a transaction arrive without one, so one is created before
                // answering.
                ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction() : provider.getNewServerTransaction(r);
                st.sendResponse(mf.createResponse(answer, r));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response r = event.getResponse();
        responses.add(r);
        try {
            CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
            // Only 2xx answers to INVITE need an ACK from the user agent. It reuses the INVITE's
            // CSeq number, as SIP requires.
            if (Request.INVITE.equals(cseq.getMethod()) && r.getStatusCode() / 100 == 2) {
                dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processTimeout(TimeoutEvent event) { }
    public void processIOException(IOExceptionEvent event) { }
    public void processTransactionTerminated(TransactionTerminatedEvent event) { }
    public void processDialogTerminated(DialogTerminatedEvent event) { }
}
