package rentalio.sdk.hiphone;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import rentalio.sdk.hiphone.ctr.PLAudio;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.utils.L;
import rentalio.sdk.hiphone.utils.PLFileUtils;

/**
 * Holds the SIP stack: SDK_INIT starts it, SDK_DEST takes it down.
 */
public abstract class CenterService extends BackService {
    private static final String TAG = CenterService.class.getSimpleName();
    public static Endpoint mEndpoint;
    private PLStatusReceiver statusReceiver;

    /**
     * Starts the endpoint with a UDP and a TCP transport, sets up the audio routes and the log file,
     * and listens for screen and SDK broadcasts; then tells the listener.
     */
    public void SDK_INIT(RentaLioListener.OnInitSDKListener onInitSDKListener) {
        try {
            if (mEndpoint == null) {
                Endpoint endpoint = new Endpoint();
                endpoint.libCreate();
                endpoint.libInit(new EpConfig());
                endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, new TransportConfig());
                endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, new TransportConfig());
                endpoint.libStart();
                mEndpoint = endpoint;
            }
            PLAudio.getInstance().init(this);
            PLFileUtils.getInstance().Init(this);
            if (statusReceiver == null) {
                statusReceiver = new PLStatusReceiver();
                statusReceiver.registReceiver(this);
            }
        } catch (Exception e) {
            L.e(TAG, "SDK_INIT failed " + e);
            if (onInitSDKListener != null) {
                onInitSDKListener.onFail(String.valueOf(e.getMessage()));
            }
            return;
        }
        L.e(TAG, "SDK_INIT success");
        if (onInitSDKListener != null) {
            onInitSDKListener.onSuccess();
        }
    }

    /**
     * Stops listening and destroys the endpoint, which un-registers its accounts. A second call
     * finds nothing left to do.
     */
    public void SDK_DEST() {
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        if (mEndpoint != null) {
            mEndpoint.libDestroy();
            mEndpoint = null;
        }
    }
}
