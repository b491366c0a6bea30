/*
 * Binds one shared object to a single SIP call and drives that call's pjsua2 video: the local
 * camera preview, the incoming video window, size queries and capture orientation. setCall must
 * run first, because it finds the account and call by id in SipService's account list. The video
 * methods return without doing anything while no call matched. Each video method reads the call's
 * current VideoPreview and VideoWindow and acts at once if both exist. Otherwise it hands the same
 * action to the call as a listener, to run when the call supplies them. PreviewSize and
 * PreviewStart share state: a size request made before the preview starts is parked and answered
 * right after PreviewStart starts the preview.
 */
package rentalio.sdk.hiphone.sys.function;

import android.support.annotation.Keep;
import android.view.Surface;

import java.util.List;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.MediaSize;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.VideoWindowInfo;
import org.pjsip.pjsua2.pjmedia_orient;

import rentalio.sdk.hiphone.SipService;
import rentalio.sdk.hiphone.i.PLVideoListener;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.sys.PLAccount;
import rentalio.sdk.hiphone.sys.PLCall;
import rentalio.sdk.hiphone.utils.L;

public class PVidSet {
    private static PVidSet instance=null;

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static PVidSet getInstance() {
        if (instance == null) {
            synchronized (PVidSet.class) {
                if (instance == null) {
                    instance = new PVidSet();
                }
            }
        }
        return instance;
    }

    private final String TAG = PVidSet.class.getSimpleName();
    /**
     * vidPrev and vidWin are cached here by PreviewSize, InVideoSize and PreviewStart, while
     * PreviewStop and SurfaceInVideo use local copies.
     */
    private VideoPreview vidPrev;
    private VideoWindow vidWin;
    private PLCall msipCall = null;
    private PLAccount msipAccount=null;
    private String callID;
    private String accountID;


    @Keep
    public void setCall(String callID, String accountID) {
        // The cached preview, window, account and call are cleared first, so the methods below
        // return early until a matching call is found. Ids are matched with equals and the first
        // match wins.
        this.callID = callID;
        this.accountID = accountID;
        vidWin = null;
        vidPrev = null;
        msipAccount=null;
        msipCall=null;
        for (int i = 0; i < SipService.PLAccounts.size(); i++) {
            PLAccount sipAccount = SipService.PLAccounts.get(i);
            if (sipAccount.getAccountId().equals(accountID)) {
                msipAccount = sipAccount;
                break;
            }
        }
        // When the account is missing, calls are not searched, so msipCall stays null.
        if(msipAccount!=null){
            List<PLCall> calls = msipAccount.getCalls();
            for (int i = 0; i < calls.size(); i++) {
                PLCall sipCall = calls.get(i);
                if (sipCall.getmCallid().equals(callID)) {
                    msipCall = sipCall;
                    break;
                }
            }
            if(msipCall==null){
                L.d(TAG,"call not found");
            }
        }else {
            L.d(TAG,"account not found");
        }
    }


    @Keep
    public void PreviewStop() {
        //停止视频预览
        if(msipCall==null){
            return;
        }
        VideoPreview vidPrev= msipCall.getVidPrev();
        VideoWindow vidWin=msipCall.getVidWin();

        // Stops the preview at once when the call already has both objects; otherwise the stop is
        // handed to the call's preview callback, to run when they become available.
        if (vidPrev != null && vidWin != null
               ) {
            try {
                vidPrev.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            msipCall.setonVideoPreviewListener(new PLVideoListener.onVideoPreviewListener() {
                @Override
                public void Video(VideoPreview vidPrev, VideoWindow vidWin) {
                    try {
                        vidPrev.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Pending size request from PreviewSize, kept here rather than given to the call. Only
     * PreviewStart runs it, then clears it, so it fires at most once. A second PreviewSize before
     * the start overwrites the first request.
     */
    private PLVideoListener.onVideoSizeListener onVideoSizeListener=null;

    /**
     * 获取视频预览大小
     *
     * @param onSizeListener -  返回宽，高
     */
    @Keep
    public void PreviewSize(final RentaLioListener.OnSizeListener onSizeListener) {
        if(msipCall==null){
            return;
        }

        vidPrev= msipCall.getVidPrev();//预视频
        vidWin=msipCall.getVidWin();//视频窗

        // Besides both objects existing, this also needs a preview to have been started. The size
        // is then read from the preview's own window, not from the incoming window vidWin.
        if(vidPrev != null && vidWin != null
                && isStartPre
                ){
            VideoWindow videoWindow = vidPrev.getVideoWindow();
            try {
                VideoWindowInfo videoWindowInfo = videoWindow.getInfo();
                MediaSize size = videoWindowInfo.getSize();
                long h = size.getH();
                long w = size.getW();
                if (onSizeListener != null) {
                    onSizeListener.Listener(w,h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            // Nothing is sent to the callback yet; the size is reported from PreviewStart once the
            // preview starts.
            onVideoSizeListener=new PLVideoListener.onVideoSizeListener() {
                @Override
                public void Video(VideoPreview vidPrev, VideoWindow vidWin) {
                    VideoWindow videoWindow = vidPrev.getVideoWindow();
                    try {
                        VideoWindowInfo videoWindowInfo = videoWindow.getInfo();
                        MediaSize size = videoWindowInfo.getSize();
                        long h = size.getH();
                        long w = size.getW();
                        if (onSizeListener != null) {
                            onSizeListener.Listener(w,h);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }


    }

    /**
     * 获取视频来电大小
     *
     * @param onSizeListener -  返回宽，高
     */
    @Keep
    public void InVideoSize(final RentaLioListener.OnSizeListener onSizeListener) {
        if(msipCall==null){
            return;
        }
        vidPrev= msipCall.getVidPrev();
        vidWin=msipCall.getVidWin();
        // Unlike PreviewSize, no preview start is needed here, because the size is taken from the
        // incoming video window.
        if(vidPrev != null && vidWin != null
               ){
            try {
                VideoWindowInfo videoWindowInfo = vidWin.getInfo();
                MediaSize size = videoWindowInfo.getSize();
                long h = size.getH();
                long w = size.getW();
                if (onSizeListener != null) {
                    onSizeListener.Listener(w,h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // Deferred case: the size is reported through the call's in-video-size callback when
            // the call delivers the window.
            msipCall.setonInVideoSizeListener(new PLVideoListener.onInVideoSizeListener() {
                @Override
                public void Video(VideoPreview vidPrev, VideoWindow vidWin) {

                    try {
                        VideoWindowInfo videoWindowInfo = vidWin.getInfo();
                        MediaSize size = videoWindowInfo.getSize();
                        long h = size.getH();
                        long w = size.getW();
                        if (onSizeListener != null) {
                            onSizeListener.Listener(w,h);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Marks that PreviewStart has started a preview, which PreviewSize requires before it reads
     * the size directly. On the immediate path it is set only if start returns; on the deferred
     * path it is set even when start throws, because that start has its own catch.
     */
    private boolean isStartPre=false;

    @Keep
    public void PreviewStart(final Surface surface) {

        if(msipCall==null){
            return;
        }
        vidPrev= msipCall.getVidPrev();
        vidWin=msipCall.getVidWin();
        if(vidPrev != null && vidWin != null
               ){
            L.e(TAG,"PreviewStart ");

            // Wraps the Android Surface in a pjsua2 window handle and passes it in the preview
            // parameters, so the preview renders onto that surface.
            VideoWindowHandle vidWH = new VideoWindowHandle();
            vidWH.getHandle().setWindow(surface);
            VideoPreviewOpParam vidPrevParam = new VideoPreviewOpParam();
            vidPrevParam.setWindow(vidWH);
            try {
                vidPrev.start(vidPrevParam);//视频预览

                isStartPre=true;

                // Answers a size request that PreviewSize parked before the preview existed, then
                // drops it so it is not answered twice.
                if(onVideoSizeListener!=null) {
                    onVideoSizeListener.Video(vidPrev, vidWin);
                    onVideoSizeListener = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            // Deferred case: the same start, handle setup and pending-size answer run when the
            // call supplies the preview and window.
            msipCall.setonVideoPreviewListener(new PLVideoListener.onVideoPreviewListener() {
                @Override
                public void Video(VideoPreview vidPrev, VideoWindow vidWin) {
                    L.e(TAG,"PreviewStart call");
                    try {

                            L.e(TAG,"start param1");
                            try {
                                VideoWindowHandle vidWH = new VideoWindowHandle();
                                vidWH.getHandle().setWindow(surface);
                                VideoPreviewOpParam vidPrevParam = new VideoPreviewOpParam();
                                vidPrevParam.setWindow(vidWH);
                                L.e(TAG,"start param");
                                vidPrev.start(vidPrevParam);//视频预览
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        isStartPre=true;

                        if(onVideoSizeListener!=null) {
                            onVideoSizeListener.Video(vidPrev, vidWin);
                            onVideoSizeListener = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    @Keep
    public void SurfaceInVideo(final Surface surface, final boolean isShow) {
        L.e("SurfaceInVideo",""+isShow);
        if(msipCall==null){
            return;
        }
        VideoPreview vidPrev= msipCall.getVidPrev();
        VideoWindow vidWin=msipCall.getVidWin();

        if(vidPrev != null && vidWin != null
                ){
            L.e(TAG,"SurfaceInVideo "+isShow);
            VideoWindowHandle vidWH = new VideoWindowHandle();
            // With isShow false, the handle carries a null window, so the incoming video is no
            // longer bound to the given surface.
            if(isShow) {
                vidWH.getHandle().setWindow(surface);
            }else {
                vidWH.getHandle().setWindow(null);
            }
            try {
                vidWin.setWindow(vidWH);//视频来电
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // Deferred case: the window is bound through the call's window callback once the call
            // supplies it.
            msipCall.setonVideoVidwinListener(new PLVideoListener.onVideoVidwinListener() {
                @Override
                public void Video(VideoPreview vidPrev, VideoWindow vidWin) {
                    L.e(TAG,"SurfaceInVideo call"+isShow);
                    VideoWindowHandle vidWH = new VideoWindowHandle();
                    if(isShow) {
                        vidWH.getHandle().setWindow(surface);
                    }else {
                        vidWH.getHandle().setWindow(null);
                    }
                    try {
                        vidWin.setWindow(vidWH);//视频来电
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @Keep
    public void onConfigurationChanged(int orientation) {
        pjmedia_orient pjmediaOrient;

        // Maps the caller's orientation code to a pjmedia rotation, for example 2 gives 90 degrees
        // and 0 gives 270 degrees. Any value outside 0 to 3 gives UNKNOWN, which is still applied.
        switch (orientation){
            case 1:
                pjmediaOrient= pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
                break;
            case 2:
                pjmediaOrient= pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG; //90
                break;
            case 3:
                pjmediaOrient= pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG; //180
                break;
            case 0:
                pjmediaOrient= pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG; //270
                break;
            default:
                pjmediaOrient= pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;
                break;

        }

        System.out.println("Device orientation changed: " + orientation);
        L.e("Device orientation changed:", "" + orientation);

        // Uses the account resolved by setCall, so the last setCall must have found an account
        // before this is called.
        AccountConfig accountConfig = msipAccount.getAccountConfig();

        // The rotation goes to the account's default capture device through the endpoint's video
        // device manager.
        int cap_dev = accountConfig.getVideoConfig().getDefaultCaptureDevice();
        try {
            SipService.mEndpoint.vidDevManager().setCaptureOrient(cap_dev, pjmediaOrient, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
