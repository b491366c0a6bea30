// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** A snapshot of a call: its ids, parties, state, last answer, connected time and negotiated media. */
public class CallInfo {
    private final String callIdString, remoteUri;
    private final pjsip_inv_state state;
    private final pjsip_status_code lastStatusCode;
    private final TimeVal connectDuration;
    private final long remVideoCount;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(String callIdString, String remoteUri, pjsip_inv_state state, int lastStatus, long connectMillis, long remVideoCount, CallMediaInfoVector media) {
        this.callIdString = callIdString;
        this.remoteUri = remoteUri;
        this.state = state;
        this.lastStatusCode = pjsip_status_code.swigToEnum(lastStatus);
        this.connectDuration = new TimeVal(connectMillis);
        this.remVideoCount = remVideoCount;
        this.media.addAll(media);
    }

    public String getCallIdString() { return callIdString; }
    public String getRemoteUri() { return remoteUri; }
    public pjsip_inv_state getState() { return state; }
    public pjsip_status_code getLastStatusCode() { return lastStatusCode; }
    public TimeVal getConnectDuration() { return connectDuration; }
    public long getRemVideoCount() { return remVideoCount; }
    public CallMediaInfoVector getMedia() { return media; }
}
