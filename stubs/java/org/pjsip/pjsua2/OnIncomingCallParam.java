// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;
    private final SipRxData rdata;

    OnIncomingCallParam(int callId, String wholeMsg) {
        this.callId = callId;
        this.rdata = new SipRxData(wholeMsg);
    }

    public int getCallId() { return callId; }
    public SipRxData getRdata() { return rdata; }
}
