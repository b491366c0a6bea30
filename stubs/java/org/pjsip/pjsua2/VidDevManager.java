// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Video devices are a stand-in (no camera): the capture device has a fixed size and keeps its orientation. */
public class VidDevManager {
    static final MediaSize CAPTURE_SIZE = new MediaSize(640, 480);
    private final Map<Integer, pjmedia_orient> orients = new ConcurrentHashMap<>();

    public void setCaptureOrient(int devId, pjmedia_orient orient, boolean keep) {
        orients.put(devId, orient);
    }

    public pjmedia_orient getCaptureOrient(int devId) {
        return orients.getOrDefault(devId, pjmedia_orient.PJMEDIA_ORIENT_NATURAL);
    }
}
