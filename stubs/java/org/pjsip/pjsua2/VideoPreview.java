// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** The preview of a capture device (a stand-in: no camera), rendered into the window it is given. */
public class VideoPreview {
    private final VideoWindow window = new VideoWindow(VideoWindow.open(VidDevManager.CAPTURE_SIZE));
    private boolean started;

    public VideoPreview(int deviceId) {
    }

    public void start(VideoPreviewOpParam param) throws Exception {
        window.setWindow(param.getWindow());
        started = true;
    }

    public void stop() throws Exception {
        started = false;
    }

    public boolean isStarted() { return started; }

    public VideoWindow getVideoWindow() { return window; }
}
