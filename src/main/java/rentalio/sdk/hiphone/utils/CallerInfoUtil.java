package rentalio.sdk.hiphone.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.CallInfo;

/**
 * Who the remote party of a call is, from its URI such as "Alice" <sip:200@host>.
 */
public class CallerInfoUtil {
    private static final Pattern NAME = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<");
    private static final Pattern USER = Pattern.compile("sips?:([^@;>]+)@");
    private final String remoteUri;

    public CallerInfoUtil(CallInfo info) {
        remoteUri = info.getRemoteUri() == null ? "" : info.getRemoteUri();
    }

    /**
     * The display name, else the user part of the URI, else "".
     */
    public String getDisplayName() {
        Matcher name = NAME.matcher(remoteUri);
        if (name.find() && !name.group(1).isEmpty()) {
            return name.group(1);
        }
        Matcher user = USER.matcher(remoteUri);
        return user.find() ? user.group(1) : "";
    }
}
