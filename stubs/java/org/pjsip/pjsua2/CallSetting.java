// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** Media counts of a call; with default values one audio and one video stream, as in PJSIP. */
public class CallSetting {
    private long audioCount, videoCount;

    public CallSetting() { this(false); }

    public CallSetting(boolean useDefaultValues) {
        if (useDefaultValues) {
            audioCount = 1;
            videoCount = 1;
        }
    }

    public void setAudioCount(long n) { audioCount = n; }
    public long getAudioCount() { return audioCount; }
    public void setVideoCount(long n) { videoCount = n; }
    public long getVideoCount() { return videoCount; }
}
