// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** -1 is the default capture device, as in PJSIP. */
public class AccountVideoConfig {
    private final int defaultCaptureDevice = -1;

    public int getDefaultCaptureDevice() { return defaultCaptureDevice; }
}
