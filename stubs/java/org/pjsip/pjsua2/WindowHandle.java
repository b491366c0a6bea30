// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** The platform window (an Android Surface) that a video window renders into. */
public class WindowHandle {
    private Object window;

    public void setWindow(Object window) { this.window = window; }
    public Object getWindow() { return window; }
}
