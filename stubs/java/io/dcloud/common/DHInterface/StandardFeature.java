// Stand-in for the DCloud 5+ runtime's plug-in base class (a host program, not rebuilt here).
// The runtime calls each public (IWebview, JSONArray) method of a feature by name.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {
    public void onStart(Context context, Bundle savedInstanceState, String[] runtimeArgs) {
    }
}
