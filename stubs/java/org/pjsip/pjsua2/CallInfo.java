// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** A snapshot of a call: its ids, parties, state, last answer, connected time and negotiated media. */
public class CallInfo {
    private final int id;
    private final String callIdString, localUri, remoteUri, lastReason;
    private final pjsip_inv_state state;
    private final pjsip_status_code lastStatusCode;
    private final TimeVal connectDuration;
    private final long remVideoCount;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(int id, String callIdString, String localUri, String remoteUri, pjsip_inv_state state, int lastStatus,
             String lastReason, long connectMillis, long remVideoCount, CallMediaInfoVector media) {
        this.id = id;
        this.callIdString = callIdString;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.state = state;
        this.lastStatusCode = pjsip_status_code.swigToEnum(lastStatus);
        this.lastReason = lastReason;
        this.connectDuration = new TimeVal(connectMillis);
        this.remVideoCount = remVideoCount;
        this.media.addAll(media);
    }

    public int getId() { return id; }
    public String getCallIdString() { return callIdString; }
    public String getLocalUri() { return localUri; }
    public String getRemoteUri() { return remoteUri; }
    public pjsip_inv_state getState() { return state; }
    public pjsip_status_code getLastStatusCode() { return lastStatusCode; }
    public String getLastReason() { return lastReason; }
    public TimeVal getConnectDuration() { return connectDuration; }
    public long getRemVideoCount() { return remVideoCount; }
    public CallMediaInfoVector getMedia() { return media; }
}
