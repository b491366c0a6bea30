// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** Digest credentials: realm "*" answers any realm. dataType 0 means data is the plain password. */
public class AuthCredInfo {
    private final String scheme, realm, username, data;
    private final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    public String getScheme() { return scheme; }
    public String getRealm() { return realm; }
    public String getUsername() { return username; }
    public int getDataType() { return dataType; }
    public String getData() { return data; }
}
