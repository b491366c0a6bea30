/*
 * Owns the app's connection to SipService: init starts and binds the service, and once the binder
 * arrives it keeps the service instance and runs its SDK_INIT with the stored init listener. That
 * listener has to be set before the connection completes, which is why addOnInitSDKListener
 * returns this, so it can be chained ahead of init. getsys hands the bound service to the other
 * function classes and returns null until the first connection. onDestroy reverses the setup: it
 * tears down the SDK inside the service, unbinds, stops the service, then notifies the destroy
 * listener.
 */
package rentalio.sdk.hiphone.sys.function;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Keep;

import rentalio.sdk.hiphone.SipService;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.utils.L;

public class LSdk {


    private static LSdk instance = null;

    /**
     * 初始化SDK UI回调，SDK 初始化结束回调
     */
    private RentaLioListener.OnInitSDKListener onInitSDKListener;

    /**
     * SDK注销回调
     */
    private RentaLioListener.OnDestroyListener onDestroyListener;

    /**
     * Context used for both binding and unbinding; unbind relies on it still being the context
     * that made the current binding.
     */
    private Context activity;

    /**
     * The binding made by init, undone by the next init or by onDestroy.
     */
    private ServiceConnection conn;

    private final String TAG = LSdk.class.getSimpleName();

    /**
     * sipService 实例
     */
    private SipService sipService=null;


    public static LSdk getInstance() {
        if (instance == null) {
            synchronized (LSdk.class) {
                if (instance == null) {
                    instance = new LSdk();
                }
            }
        }
        return instance;

    }

    public void init(Context context){
        // Runs before activity is replaced, so an earlier binding is released through the context
        // that created it; a null context still drops the old binding but makes no new one.
        unbind();
        this.activity = context;
        if (null != activity) {
            Intent intent = new Intent(activity, SipService.class);
            // Starting the service before binding keeps it running after the binding ends, until
            // onDestroy() unbinds and calls stopService.
            activity.startService(intent);
            conn = new ServiceConnection() {
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                    SipService.SipBinder binder = (SipService.SipBinder) iBinder;
                    sipService = binder.getService();

                    L.d(TAG, "onServiceConnected");
                    // Runs on each connection, so SDK_INIT receives whatever init listener is set
                    // at that moment.
                    start();


                }

                public void onServiceDisconnected(ComponentName componentName) {

                }
            };
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }


    }

    @Keep
    public LSdk addOnInitSDKListener(RentaLioListener.OnInitSDKListener onInitSDKListener) {
        this.onInitSDKListener = onInitSDKListener;
        return this;
    }

    private void start(){
        if(sipService!=null){
            sipService.SDK_INIT(onInitSDKListener);
        }
    }

    private void unbind(){
        if (conn != null) {
            activity.unbindService(conn);
            conn = null;
        }
    }

    public SipService getsys(){
        return sipService;
    }

    public void setOnDestroyListener(RentaLioListener.OnDestroyListener onDestroyListener){
        this.onDestroyListener = onDestroyListener;
    }

    /**
     * Tears down the SDK inside the service first, then unbinds and stops the service, and notifies
     * the destroy listener last.
     */
    public void onDestroy(){

        if(sipService!=null){
            sipService.SDK_DEST();
        }
        unbind();
        if(activity!=null){
            activity.stopService(new Intent(activity,SipService.class));
        }

        if (onDestroyListener != null) {
            onDestroyListener.Destroy();
        }
    }

}
