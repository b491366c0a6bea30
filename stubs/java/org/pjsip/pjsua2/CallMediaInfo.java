// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** One negotiated stream of a call. For video, the incoming window and the capture device. */
public class CallMediaInfo {
    private final pjmedia_type type;
    private final int videoIncomingWindowId, videoCapDev;

    CallMediaInfo(pjmedia_type type, int videoIncomingWindowId, int videoCapDev) {
        this.type = type;
        this.videoIncomingWindowId = videoIncomingWindowId;
        this.videoCapDev = videoCapDev;
    }

    public pjmedia_type getType() { return type; }
    public int getVideoIncomingWindowId() { return videoIncomingWindowId; }
    public int getVideoCapDev() { return videoCapDev; }
}
