// Stand-in for the DCloud 5+ runtime's webview interface (a host program, not rebuilt here):
// the members the plug-in calls. The host runner in stubs/host gives the plug-in one.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    void evalJS(String script);
}
