// Stand-in for the DCloud 5+ host app's activity (a host program, not rebuilt here): it hosts the
// runtime and is the app's launcher; notifications open it.
package com.HBuilder.integrate;

import android.app.Activity;

public class SDK_Runtime extends Activity {
}
