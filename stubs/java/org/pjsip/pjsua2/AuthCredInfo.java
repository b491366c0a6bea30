// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** Digest credentials: realm "*" answers any realm. dataType 0 means data is the plain password. */
public class AuthCredInfo {
    private final String realm, username, data;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.realm = realm;
        this.username = username;
        this.data = data;
    }

    public String getRealm() { return realm; }
    public String getUsername() { return username; }
    public String getData() { return data; }
}
