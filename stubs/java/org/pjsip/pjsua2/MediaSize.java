// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

public class MediaSize {
    private final long w, h;

    MediaSize(long w, long h) {
        this.w = w;
        this.h = h;
    }

    public long getW() { return w; }
    public long getH() { return h; }
}
