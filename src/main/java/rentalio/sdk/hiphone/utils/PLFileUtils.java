/*
 * Appends timestamped lines to one log file in the app's private files directory and clears that
 * file when the day changes. Init must run with a Context before writeLogFile, which drops every
 * message until then. Init compares today's month-day with the one saved through SPUtils, deletes
 * the file on a change and saves the new value.
 */
package rentalio.sdk.hiphone.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PLFileUtils {
    /**
     * Shared instance, created lazily by getInstance and holding the Context that Init sets.
     */
    public static PLFileUtils plFileUtils;
    private Context context;
    public static PLFileUtils getInstance() {
        if (plFileUtils == null) {
            synchronized (PLFileUtils.class) {
                if (plFileUtils == null) {
                    plFileUtils = new PLFileUtils();
                }
            }
        }
        return plFileUtils;
    }

    /*
        日期变化时删除文本log。
     */
    public  void Init(Context context){
        this.context=context;
        Date d = new Date();
        SimpleDateFormat s = new SimpleDateFormat(
                "MM-dd");
        String dateStr = s.format(d);
        Object o = SPUtils.get(context, "rentalio_log_yy", "");
        // On the first run no date is saved yet, so today's is stored and the existing file is
        // kept.
        if(o!=null&&!TextUtils.isEmpty(o.toString())){
                String s1 = o.toString();
                if(!s1.equals(dateStr)){
                    delete();
                    SPUtils.put(context,"rentalio_log_yy",dateStr);
                }
        }else {
            SPUtils.put(context,"rentalio_log_yy",dateStr);//保存。
        }
    }
    private boolean delete() {
        File file = new File(context.getFilesDir(), "plsdk_tlog.log");
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 写log文件
     * @param msg
     */
    public void writeLogFile(String msg) {
        if(context==null)return;
        if(!TextUtils.isEmpty(msg)) {
            // Locking on the class lets only one thread in this class open, write and close the
            // file at a time, so lines do not interleave.
            synchronized (PLFileUtils.class) {
                FileWriter fw = null;
                try {
                    File file = new File(context.getFilesDir(), "plsdk_tlog.log");

                    // Appends to an existing file and creates a new one otherwise.
                    if (file.exists()) {
                        fw = new FileWriter(file, true);
                    } else {
                        fw = new FileWriter(file, false);
                    }
                    Date d = new Date();
                    SimpleDateFormat s = new SimpleDateFormat(
                            "MM-dd HH:mm:ss");
                    String dateStr = s.format(d);

                    // Each entry is "[MM-dd HH:mm:ss] msg" ended by CR and LF. The file is opened
                    // and closed once per message.
                    String format = String.format("[%s] %s", dateStr, msg);
                    fw.write(format);
                    fw.write('\r');
                    fw.write('\n');
                    fw.flush();
                    fw.close();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // A failed write still closes the file.
                    try {
                        if (fw != null) fw.close();
                    } catch (IOException ignored) {
                    }
                    return;
                }
            }
        }




    }


}
