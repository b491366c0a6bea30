// Stand-in for the DCloud 5+ runtime's SDK entry (a host program, not rebuilt here): the webviews
// that the host holds. The host runner adds the one it gives the plug-in.
package io.dcloud.feature.internal.sdk;

import java.util.ArrayList;

import io.dcloud.common.DHInterface.IWebview;

public class SDK {
    public static final ArrayList<IWebview> webviews = new ArrayList<>();

    public static ArrayList<IWebview> obtainAllIWebview() {
        return new ArrayList<>(webviews);
    }
}
