// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

/**
 * A call of an account: an outgoing INVITE (makeCall), or an incoming one handed over by its call
 * id. SDP is offered and answered for audio and video; the media itself is a stand-in (no RTP),
 * and DTMF goes as SIP INFO (application/dtmf-relay). The callbacks do nothing until a subclass
 * overrides them.
 */
public class Call {
    private static final Pattern MEDIA = Pattern.compile("(?m)^m=(\\w+) (\\d+) (\\S+) ([^\\r\\n]*)");
    private static final Pattern FRAMESIZE = Pattern.compile("a=framesize:\\d+ (\\d+)-(\\d+)");
    private final Account account;
    private final String tag = Long.toHexString(System.nanoTime());
    private volatile pjsip_inv_state state = PJSIP_INV_STATE_NULL;
    private int lastStatus;
    private String callId, remoteUri, localSdp, remoteSdp;
    private Request invite;
    private ServerTransaction inviteSt;
    private ClientTransaction inviteCt;
    private Dialog dialog;
    private long connectedAt, endedAt;
    private CallSetting setting = new CallSetting(true);
    private final CallMediaInfoVector media = new CallMediaInfoVector();
    private final ArrayDeque<String> dtmf = new ArrayDeque<>();
    private boolean dtmfBusy;

    public Call(Account account) {
        this(account, -1);
    }

    public Call(Account account, int callId) {
        this.account = account;
        Endpoint ep = Endpoint.instance;
        RequestEvent in = ep == null ? null : ep.incoming.remove(callId);
        if (in != null) {
            invite = in.getRequest();
            inviteSt = in.getServerTransaction();
            dialog = in.getDialog();
            this.callId = Endpoint.callId(invite);
            remoteUri = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().toString();
            remoteSdp = body(invite);
            state = PJSIP_INV_STATE_INCOMING;
            ep.calls.put(this.callId, this);
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        Endpoint ep = Endpoint.instance;
        if (ep == null) throw new Exception("the endpoint is not created");
        setting = prm.getOpt();
        callId = ep.provider.getNewCallId().getCallId();
        invite = account.newRequest(Request.INVITE, dstUri, dstUri, callId, 1, tag);
        localSdp = offer(setting.getAudioCount() > 0, setting.getVideoCount() > 0);
        invite.setContent(localSdp, ep.headers.createContentTypeHeader("application", "sdp"));
        remoteUri = ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress().toString();
        ep.calls.put(callId, this);
        inviteCt = ep.provider.getNewClientTransaction(invite);
        inviteCt.setApplicationData((Endpoint.Tsx) this::onInviteAnswer);
        dialog = inviteCt.getDialog();
        state = PJSIP_INV_STATE_CALLING;
        try {
            inviteCt.sendRequest();
        } catch (Exception e) {
            end(Response.SERVICE_UNAVAILABLE);
            throw e;
        }
        onCallState(new OnCallStateParam());
    }

    /** Answers an incoming call: provisional (180), accept (200 with the SDP answer) or refuse. */
    public void answer(CallOpParam prm) throws Exception {
        if (inviteSt == null || state == PJSIP_INV_STATE_DISCONNECTED) throw new Exception("no incoming call to answer");
        int code = prm.getStatusCode().swigValue() == 0 ? Response.OK : prm.getStatusCode().swigValue();
        Endpoint ep = Endpoint.instance;
        Response response = ep.messages.createResponse(code, invite);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
        response.addHeader(ep.headers.createContactHeader(account.contact()));
        if (code / 100 == 2) {
            setting = prm.getOpt();
            localSdp = answerSdp(remoteSdp, setting);
            response.setContent(localSdp, ep.headers.createContentTypeHeader("application", "sdp"));
        }
        inviteSt.sendResponse(response);
        lastStatus = code;
        if (code >= 300) {
            end(code);
        } else {
            state = code < 200 ? PJSIP_INV_STATE_EARLY : PJSIP_INV_STATE_CONNECTING;
            onCallState(new OnCallStateParam());
        }
    }

    /** Refuses an unanswered incoming call (603 unless a code is given), cancels an unanswered outgoing one, else sends BYE. */
    public void hangup(CallOpParam prm) throws Exception {
        pjsip_inv_state now = state;
        int code = prm.getStatusCode().swigValue();
        if (now == PJSIP_INV_STATE_DISCONNECTED || now == PJSIP_INV_STATE_NULL) return;
        if (inviteSt != null && (now == PJSIP_INV_STATE_INCOMING || now == PJSIP_INV_STATE_EARLY)) {
            CallOpParam refuse = new CallOpParam();
            refuse.setStatusCode(pjsip_status_code.swigToEnum(code >= 300 ? code : Response.DECLINE));
            answer(refuse);
            return;
        }
        Endpoint ep = Endpoint.instance;
        if (inviteCt != null && (now == PJSIP_INV_STATE_CALLING || now == PJSIP_INV_STATE_EARLY)) {
            end(Response.REQUEST_TERMINATED);
            ep.send(inviteCt.createCancel(), (r, t) -> { });
            return;
        }
        end(Response.OK);
        ep.send(dialog.createRequest(Request.BYE), dialog, null);
    }

    /** Sends the digits one after another, each as a SIP INFO once the one before is answered. */
    public void dialDtmf(String digits) throws Exception {
        if (state != PJSIP_INV_STATE_CONFIRMED) throw new Exception("the call is not confirmed");
        synchronized (dtmf) {
            for (char c : digits.toCharArray()) dtmf.add(String.valueOf(c));
            if (dtmfBusy) return;
            dtmfBusy = true;
        }
        nextDtmf();
    }

    private void nextDtmf() {
        String digit;
        synchronized (dtmf) {
            digit = dtmf.poll();
            dtmfBusy = digit != null;
        }
        if (digit == null) return;
        try {
            Request info = dialog.createRequest(Request.INFO);
            // Each digit goes out as a SIP INFO with a fixed Duration of 160. PJSIP's own dialDtmf
            // sends digits as RFC 2833 events inside the RTP stream instead, which cannot happen
            // here because no RTP is opened.
            info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                    Endpoint.instance.headers.createContentTypeHeader("application", "dtmf-relay"));
            Endpoint.instance.send(info, dialog, (r, t) -> {
                if (r == null || r.getStatusCode() >= 200) nextDtmf();
            });
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (dtmf) {
                dtmf.clear();
                dtmfBusy = false;
            }
        }
    }

    public CallInfo getInfo() throws Exception {
        long duration = connectedAt == 0 ? 0 : (endedAt != 0 ? endedAt : System.currentTimeMillis()) - connectedAt;
        return new CallInfo(callId, remoteUri, state, lastStatus, duration, count(remoteSdp, "video"), media);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private void onInviteAnswer(Response response, ClientTransaction ct) {
        int code = response == null ? Response.REQUEST_TIMEOUT : response.getStatusCode();
        try {
            if (code < 200) {
                if (code > 100 && state == PJSIP_INV_STATE_CALLING) {
                    lastStatus = code;
                    state = PJSIP_INV_STATE_EARLY;
                    onCallState(new OnCallStateParam());
                }
            } else if (code / 100 == 2) {
                dialog = ct.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                if (state == PJSIP_INV_STATE_DISCONNECTED) {
                    Endpoint.instance.send(dialog.createRequest(Request.BYE), dialog, null);
                    return;
                }
                remoteSdp = body(response);
                remoteUri = ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().toString();
                lastStatus = code;
                confirmed();
            } else if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && ct == inviteCt && inviteCt.getRequest().getHeader("Authorization") == null
                    && inviteCt.getRequest().getHeader("Proxy-Authorization") == null) {
                inviteCt = Endpoint.instance.authenticate(response, ct, account.config().getSipConfig().getAuthCreds());
                inviteCt.setApplicationData((Endpoint.Tsx) this::onInviteAnswer);
                dialog = inviteCt.getDialog();
                inviteCt.sendRequest();
            } else if (state != PJSIP_INV_STATE_DISCONNECTED) {
                end(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            end(code);
        }
    }

    /** A request inside this call: ACK confirms it, BYE or CANCEL end it, the rest are answered 200. */
    void onRequest(RequestEvent event) {
        Endpoint ep = Endpoint.instance;
        String method = event.getRequest().getMethod();
        try {
            if (Request.ACK.equals(method)) {
                if (state == PJSIP_INV_STATE_CONNECTING) confirmed();
            } else if (Request.BYE.equals(method)) {
                ep.reply(event, Response.OK);
                end(Response.OK);
            } else if (Request.CANCEL.equals(method)) {
                ep.reply(event, Response.OK);
                if (state != PJSIP_INV_STATE_DISCONNECTED && lastStatus < 200) {
                    Response terminated = ep.messages.createResponse(Response.REQUEST_TERMINATED, invite);
                    ((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(tag);
                    inviteSt.sendResponse(terminated);
                    end(Response.REQUEST_TERMINATED);
                }
            } else if (Request.INVITE.equals(method) && localSdp != null) {
                ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction()
                        : ep.provider.getNewServerTransaction(event.getRequest());
                Response ok = ep.messages.createResponse(Response.OK, event.getRequest());
                ok.addHeader(ep.headers.createContactHeader(account.contact()));
                ok.setContent(localSdp, ep.headers.createContentTypeHeader("application", "sdp"));
                st.sendResponse(ok);
            } else {
                ep.reply(event, Response.OK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmed() {
        connectedAt = System.currentTimeMillis();
        state = PJSIP_INV_STATE_CONFIRMED;
        onCallState(new OnCallStateParam());
        media.clear();
        if (count(localSdp, "audio") > 0 && count(remoteSdp, "audio") > 0) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, -1, -1));
        }
        if (count(localSdp, "video") > 0 && count(remoteSdp, "video") > 0) {
            Matcher size = FRAMESIZE.matcher(remoteSdp.substring(remoteSdp.indexOf("m=video")));
            MediaSize incoming = size.find() ? new MediaSize(Long.parseLong(size.group(1)), Long.parseLong(size.group(2)))
                    : new MediaSize(0, 0);
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_VIDEO, VideoWindow.open(incoming),
                    account.config().getVideoConfig().getDefaultCaptureDevice()));
        }
        onCallMediaState(new OnCallMediaStateParam());
    }

    private void end(int code) {
        synchronized (this) {
            if (state == PJSIP_INV_STATE_DISCONNECTED) return;
            state = PJSIP_INV_STATE_DISCONNECTED;
        }
        lastStatus = code;
        endedAt = System.currentTimeMillis();
        if (callId != null && Endpoint.instance != null) Endpoint.instance.calls.remove(callId);
        onCallState(new OnCallStateParam());
    }

    private static String body(Message message) {
        byte[] raw = message.getRawContent();
        return raw == null ? null : new String(raw);
    }

    /** How many streams of this type the SDP has with a port, so not refused. */
    static int count(String sdp, String type) {
        int n = 0;
        if (sdp != null) {
            Matcher m = MEDIA.matcher(sdp);
            while (m.find()) {
                if (m.group(1).equals(type) && !"0".equals(m.group(2))) n++;
            }
        }
        return n;
    }

    private String offer(boolean audio, boolean video) {
        StringBuilder sdp = session();
        if (audio) sdp.append(line("audio", "0 8 101"));
        if (video) sdp.append(line("video", "96"));
        return sdp.toString();
    }

    /** One answer line for each offered stream, in order: accepted while the setting has room, else port 0. */
    private String answerSdp(String offered, CallSetting setting) {
        StringBuilder sdp = session();
        long audio = setting.getAudioCount(), video = setting.getVideoCount();
        Matcher m = MEDIA.matcher(offered == null ? "" : offered);
        while (m.find()) {
            String type = m.group(1);
            boolean take = !"0".equals(m.group(2)) && ("audio".equals(type) ? audio-- > 0 : "video".equals(type) && video-- > 0);
            sdp.append(take ? line(type, m.group(4)) : "m=" + type + " 0 " + m.group(3) + " " + m.group(4) + "\r\n");
        }
        return sdp.toString();
    }

    private StringBuilder session() {
        String host = Endpoint.instance.host;
        long version = System.currentTimeMillis() / 1000;
        return new StringBuilder("v=0\r\no=- " + version + " " + version + " IN IP4 " + host + "\r\ns=pjmedia\r\nc=IN IP4 "
                + host + "\r\nt=0 0\r\n");
    }

    /** A stream of the stand-in media: its formats, and for video the capture device's frame size. */
    private static String line(String type, String formats) {
        boolean video = "video".equals(type);
        String first = formats.split(" ")[0];
        // Ports 4000 and 4002 are written into every SDP, but no socket is bound to them. PJSIP,
        // by contrast, opens a real RTP transport for each stream and advertises that transport's
        // port.
        return "m=" + type + " " + (video ? 4002 : 4000) + " RTP/AVP " + formats + "\r\n"
                + (video ? "a=rtpmap:" + first + " H264/90000\r\na=framesize:" + first + " "
                + VidDevManager.CAPTURE_SIZE.getW() + "-" + VidDevManager.CAPTURE_SIZE.getH() + "\r\n" : "")
                + "a=sendrecv\r\n";
    }
}
