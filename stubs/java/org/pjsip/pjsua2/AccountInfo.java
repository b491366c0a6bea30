// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** A snapshot of an account's registration: the last final answer's code and reason. */
public class AccountInfo {
    private final boolean regIsActive;
    private final pjsip_status_code regStatus;
    private final String regStatusText;

    AccountInfo(boolean regIsActive, int regStatus, String regStatusText) {
        this.regIsActive = regIsActive;
        this.regStatus = pjsip_status_code.swigToEnum(regStatus);
        this.regStatusText = regStatusText;
    }

    public boolean getRegIsActive() { return regIsActive; }
    public pjsip_status_code getRegStatus() { return regStatus; }
    public String getRegStatusText() { return regStatusText; }
}
