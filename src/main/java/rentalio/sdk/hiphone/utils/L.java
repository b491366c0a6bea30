/*
 * Logging helpers that write to Android logcat when PLSysConfig.isDebug is set and append to the
 * log file through PLFileUtils when PLSysConfig.isWrite is set, each flag checked separately. Only
 * e rewrites tag and message and picks the logcat level from PLSysConfig.lv.
 */
package rentalio.sdk.hiphone.utils;

import android.util.Log;

import rentalio.sdk.hiphone.sys.PLSysConfig;

public class L {

    /**
     * 写日志，级别由 PLSysConfig.lv 决定
     */
    public static void e(String TAG, String info) {
        if (PLSysConfig.isDebug) {
            // Puts a line break after every colon, so "a:b" becomes "a:\nb".
            if (info.contains(":")) {
                info = info.replace(":", ":\n");
            }

            // Tags shorter than four characters are replaced by the prefix alone; "PVidSet"
            // becomes "PLSoftphoneKit-PVidSet".
            if (TAG.length() < 4) {
                TAG = "PLSoftphoneKit";
            } else {
                TAG = "PLSoftphoneKit" + "-" + TAG;
            }
            // Values 1 to 4 select d, i, v and e; any other value prints nothing to logcat, but
            // the file write below still runs.
            switch (PLSysConfig.lv) {
                case 1:
                    Log.d(TAG, info);
                    break;
                case 2:
                    Log.i(TAG, info);
                    break;
                case 3:
                    Log.v(TAG, info);
                    break;
                case 4:
                    Log.e(TAG, info);
                    break;
                default:
                    break;
            }

        }
        // Gets the rewritten tag and message only when isDebug was true, since the rewriting
        // happens inside that branch.
        if (PLSysConfig.isWrite) {
            PLFileUtils.getInstance().writeLogFile("TAG:" + TAG + "---info:" + info);//本地保存
        }
    }

    /**
     * 写信息日志
     */
    public static void i(String TAG, String info) {
        if (PLSysConfig.isDebug) {
            Log.i(TAG, info);
        }
        if (PLSysConfig.isWrite) {
            PLFileUtils.getInstance().writeLogFile("TAG:" + TAG + "---info:" + info);
        }
    }

    /**
     * 写调试日志
     */
    public static void d(String TAG, String info) {
        if (PLSysConfig.isDebug) {
            Log.d(TAG, info);
        }
        if (PLSysConfig.isWrite) {
            PLFileUtils.getInstance().writeLogFile("TAG:" + TAG + "---info:" + info);
        }
    }

    /**
     * 写详细信息日志
     */
    public static void v(String TAG, String info) {
        if (PLSysConfig.isDebug) {
            Log.v(TAG, info);
        }
        if (PLSysConfig.isWrite) {
            PLFileUtils.getInstance().writeLogFile("TAG:" + TAG + "---info:" + info);
        }
    }

}
