/*
 * Starts one kamailio process for the whole test JVM on a loopback port free for both TCP and UDP.
 * Its combined output goes to target/kamailio-test.log. Tests watch that log by taking `mark()`,
 * the current byte length, before an action and then calling `waitFor` to match lines written
 * after it. `ask` probes whether a user is registered by sending an OPTIONS over UDP.
 */
package rentalio.sdk.hiphone;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The tests' own kamailio (stubs/kamailio), on a free loopback port, logging to target/. */
public class Kamailio {
    private static final File LOG = new File("target/kamailio-test.log");
    private static String domain;

    /**
     * Startup happens once per JVM, because the domain is cached and the method is synchronized.
     * It returns only after the startup line appears in the log; if that line has not appeared
     * within 5 s, it returns anyway.
     */
    public static synchronized String domain() throws Exception {
        if (domain == null) {
            int port;
            // Binding UDP to the same number as the TCP socket proves the port is free for both
            // before kamailio is given it.
            try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
                port = tcp.getLocalPort();
            }
            domain = "127.0.0.1:" + port;
            Process process = new ProcessBuilder("kamailio", "-DD", "-E", "-f", "stubs/kamailio/kamailio.cfg",
                    "-l", "udp:" + domain, "-l", "tcp:" + domain, "-Y", "target")
                    .redirectErrorStream(true).redirectOutput(LOG).start();
            // The shutdown hook ends kamailio with the JVM, so no server is left running after the
            // tests.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            waitFor(0, "SO_RCVBUF is finally", 5000);
        }
        return domain;
    }

    /** The status line kamailio answers to an OPTIONS for this user: 404 when nobody is registered as it. */
    public static String ask(String user) throws Exception {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            String[] hostPort = domain().split(":");
            String local = "127.0.0.1:" + socket.getLocalPort();
            String message = "OPTIONS sip:" + user + "@" + domain() + " SIP/2.0\r\nVia: SIP/2.0/UDP " + local
                    + ";branch=z9hG4bK" + System.nanoTime() + "\r\nFrom: <sip:probe@" + local + ">;tag=1\r\nTo: <sip:" + user
                    + "@" + domain() + ">\r\nCall-ID: " + System.nanoTime() + "\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\n"
                    + "Content-Length: 0\r\n\r\n";
            byte[] bytes = message.getBytes();
            socket.send(new java.net.DatagramPacket(bytes, bytes.length, java.net.InetAddress.getByName(hostPort[0]),
                    Integer.parseInt(hostPort[1])));
            socket.setSoTimeout(3000);
            while (true) {
                java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[4096], 4096);
                socket.receive(packet);
                String status = new String(packet.getData(), 0, packet.getLength()).split("\r\n")[0];
                if (!status.contains(" 100 ")) return status;
            }
        }
    }

    /** Where the log ends now: what comes after it is new. */
    public static long mark() throws Exception {
        return LOG.length();
    }

    /** The first match of the pattern logged after the mark, or null when none comes in time. */
    public static Matcher waitFor(long mark, String regex, long millis) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + millis;
        do {
            byte[] all = Files.readAllBytes(LOG.toPath());
            // Mark and length are both byte counts, so slicing the bytes before decoding lines
            // them up. If the mark is beyond the file's end, the slice is empty rather than
            // failing. For example, mark 120 on a 100-byte log searches nothing.
            Matcher m = pattern.matcher(new String(all, (int) Math.min(mark, all.length), (int) Math.max(0, all.length - mark)));
            if (m.find()) return m;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
