// Stand-in for the DCloud 5+ runtime's bundled logger (a host program, not rebuilt here).
package com.nostra13.dcloudimageloader.utils;

import android.util.Log;

public class L {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
