/*
 * Sends one log file plus three text fields as a multipart/form-data POST on its own thread, so
 * callers start it instead of calling run. run writes the id, module and appVersion parts, then
 * the file part, then the closing boundary. It then reads the response code and logs it. Any
 * failure is only logged, and nothing is reported back to the caller.
 */
package rentalio.sdk.hiphone.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a log file to a URL as a multipart/form-data POST, with the id, module and app version
 * as form fields, on its own thread.
 */
public class PLUpload extends Thread {
    private static final String TAG = PLUpload.class.getSimpleName();
    /**
     * Computed once when the class loads, so every upload in the process shares this boundary.
     */
    private static final String BOUNDARY = "----PLUpload" + Long.toHexString(System.nanoTime());
    private final String id;
    private final File file;
    private final String url;
    private final String module;
    private final String appVersion;

    public PLUpload(String id, File file, String url, String module, String appVersion) {
        this.id = id;
        this.file = file;
        this.url = url;
        this.module = module;
        this.appVersion = appVersion;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                field(out, "id", id);
                field(out, "module", module);
                field(out, "appVersion", appVersion);
                // The file part's headers are written even when the file is missing; in that case
                // its body is empty.
                out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: text/plain\r\n\r\n");
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies 8 KB at a time until read stops returning bytes.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                // The trailing two dashes after the boundary mark the end of the whole multipart
                // body.
                out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            }
            // Reading the response code is what completes the request after the body stream is
            // closed.
            int code = connection.getResponseCode();
            connection.disconnect();
            L.e(TAG, "upload " + file.getName() + " answered " + code);
        } catch (Exception e) {
            L.e(TAG, "upload failed " + e);
        }
    }

    private static void field(DataOutputStream out, String name, String value) throws java.io.IOException {
        out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // Values are written as UTF-8, while writeBytes keeps only the low byte of each header
        // char. A null value goes out as the text "null".
        out.write(String.valueOf(value).getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }
}
