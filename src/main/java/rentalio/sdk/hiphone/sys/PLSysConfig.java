package rentalio.sdk.hiphone.sys;

/**
 * SDK-wide switches. The log file is written unless setLogWrite(false); the ring and automatic
 * re-registration are on until turned off; L.e logs at error level (4) until setLogLv.
 */
public class PLSysConfig {
    public static boolean isDebug = false;
    public static boolean isWrite = true;
    public static int lv = 4;
    public static boolean isOpenRing = true;
    public static boolean IS_AUTO_REGIST = true;
}
