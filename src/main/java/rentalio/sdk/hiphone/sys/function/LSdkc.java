/*
 * Entry point for SDK setup: each init first prepares the broadcast emitter with the context and
 * then starts LSdk; the listener variant stores the listener before init, so it is present when
 * the service connects.
 */
package rentalio.sdk.hiphone.sys.function;

import android.content.Context;
import android.support.annotation.Keep;

import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.sys.PLSysConfig;

public class LSdkc {



    public void init(Context activity) {
        BroadcastEventEmitter.getInstance().init(activity);
        LSdk.getInstance().init(activity);
    }


    public void init(Context activity,RentaLioListener.OnInitSDKListener onInitSDKListener){
        BroadcastEventEmitter.getInstance().init(activity);
        LSdk.getInstance().addOnInitSDKListener(onInitSDKListener).init(activity);
    }

    @Keep
    public LSdkc setDebug(boolean DEBUG){
        PLSysConfig.isDebug=DEBUG;
        return this;
    }


}
