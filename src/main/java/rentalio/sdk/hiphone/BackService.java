package rentalio.sdk.hiphone;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rentalio.sdk.hiphone.sys.PLAccount;

/**
 * The service's shared state: the accounts, whether the screen is off, and whether an incoming-call
 * push is being handled.
 */
public abstract class BackService extends Service {
    public static final List<PLAccount> PLAccounts = new CopyOnWriteArrayList<>();
    public static boolean isScreen_off = false;
    public static boolean isComeCall = false;

    /**
     * True when this app's process is in the foreground.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
