/*
 * Four callback interfaces, each with one method that hands over a pjsua2 video preview and video
 * window pair. They are marked @Keep so code shrinkers leave their names intact for outside
 * implementers.
 */
package rentalio.sdk.hiphone.i;

import android.support.annotation.Keep;

import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;

@Keep
public interface PLVideoListener {
    @Keep
    public interface onInVideoSizeListener {
        void Video(VideoPreview preview, VideoWindow vidwin);
    }

    @Keep
    public interface onVideoSizeListener {
        void Video(VideoPreview preview, VideoWindow vidwin);
    }
    @Keep
    public interface onVideoPreviewListener {
        void Video(VideoPreview preview, VideoWindow vidwin);
    }
    @Keep
    public interface onVideoVidwinListener {
        void Video(VideoPreview preview, VideoWindow vidwin);
    }
}
