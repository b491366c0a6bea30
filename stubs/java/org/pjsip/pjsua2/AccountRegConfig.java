// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private final long timeoutSec = 300;

    public void setRegistrarUri(String uri) { registrarUri = uri; }
    public String getRegistrarUri() { return registrarUri; }
    public long getTimeoutSec() { return timeoutSec; }
}
