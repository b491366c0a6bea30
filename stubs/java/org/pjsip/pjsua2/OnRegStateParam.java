// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;
    private final String reason;
    private final SipRxData rdata;

    OnRegStateParam(int code, String reason, String wholeMsg) {
        this.code = pjsip_status_code.swigToEnum(code);
        this.reason = reason;
        this.rdata = new SipRxData(wholeMsg);
    }

    public pjsip_status_code getCode() { return code; }
    public String getReason() { return reason; }
    public SipRxData getRdata() { return rdata; }
}
