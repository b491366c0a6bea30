// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A window that shows video (a stand-in renderer: nothing is drawn). Its size is the one the call
 * negotiated for the stream, or the capture size for a preview.
 */
public class VideoWindow {
    private static final Map<Integer, MediaSize> SIZES = new ConcurrentHashMap<>();
    private static int nextId = 0;
    private final int id;
    private VideoWindowHandle window;

    public VideoWindow(int winId) { id = winId; }

    static synchronized int open(MediaSize size) {
        SIZES.put(++nextId, size);
        return nextId;
    }

    public VideoWindowInfo getInfo() throws Exception {
        MediaSize size = SIZES.get(id);
        if (size == null) throw new Exception("no video window " + id);
        return new VideoWindowInfo(size);
    }

    public void setWindow(VideoWindowHandle window) throws Exception {
        getInfo();
        this.window = window;
    }

    public VideoWindowHandle getWindow() { return window; }
}
