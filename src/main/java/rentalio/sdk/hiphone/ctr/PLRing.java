/*
 * Rings and vibrates for an incoming call through one shared instance. init captures the default
 * ringtone URI and the vibrator service. start, when the ring setting is on, loops the vibration
 * and plays the ringtone, and stop cancels both. start and stop are synchronized on the instance,
 * so they never interleave.
 */
package rentalio.sdk.hiphone.ctr;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import rentalio.sdk.hiphone.sys.PLSysConfig;
import rentalio.sdk.hiphone.utils.L;

public class PLRing {
    private Ringtone mRingTone;
    private Uri mRingtoneUri;
    private Vibrator mVibrator;
    /**
     * 0 ms delay, 1000 ms on, 1000 ms off. start passes repeat index 0, so the pattern loops from
     * its start until stop calls cancel.
     */
    private static final long[] VIBRATOR_PATTERN = { 0, 1000, 1000 };
    private Context context;
    private String TAG = PLRing.class.getSimpleName();
    private static PLRing instance;
    public static PLRing getInstance() {
        if (instance == null) {
            synchronized (PLRing.class) {
                if (instance == null) {
                    instance = new PLRing();
                }
            }
        }
        return instance;
    }

    public void init(Context context){
        this.context=context;
        if(context!=null){
            // The URI and vibrator come from the first non-null context only; later init calls
            // just replace context.
            if(mRingtoneUri==null){
                mRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            }
            if(mVibrator==null){
                mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
        }
    }
    public synchronized void start() {
        // Does nothing while PLSysConfig.isOpenRing is false or before init. stop only needs init,
        // so a ring started before the setting was switched off still stops.
        if (mVibrator != null && PLSysConfig.isOpenRing) {
            mVibrator.vibrate(VIBRATOR_PATTERN, 0);
            try {
                if(mRingTone==null) {
                    // Built on the first start and reused, so a default ringtone changed in system
                    // settings after that is not picked up.
                    mRingTone = RingtoneManager.getRingtone(context, mRingtoneUri);
                }
                if(!mRingTone.isPlaying()) {
                    mRingTone.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
                L.e(TAG,"Error while trying to play ringtone!");
            }
        }

    }

    public synchronized void stop() {
        if (mVibrator != null) {
            mVibrator.cancel();
            if (mRingTone != null) {
                try {
                    if (mRingTone.isPlaying()) {
                        mRingTone.stop();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

}
