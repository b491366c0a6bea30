// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode = pjsip_status_code.swigToEnum(0);
    private final CallSetting opt;

    public CallOpParam() { this(false); }

    public CallOpParam(boolean useDefaultCallSetting) { opt = new CallSetting(useDefaultCallSetting); }

    public void setStatusCode(pjsip_status_code code) { statusCode = code; }
    public pjsip_status_code getStatusCode() { return statusCode; }
    public CallSetting getOpt() { return opt; }
}
