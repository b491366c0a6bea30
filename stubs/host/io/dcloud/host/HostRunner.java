// Stand-in for the DCloud 5+ runtime's part of a run (a host program, not rebuilt here): reads one
// bridge call a line from standard input (methodName ["callbackId", args...]), calls the plug-in's
// method of that name through Host, and prints each callback and broadcast. Started by
// stubs/run-host.sh with JUnitCore, so that it runs inside Robolectric.
package io.dcloud.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    private static final String EOF = "\u0000eof";

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        host.print("host: ready; one bridge call a line, e.g. initialize [\"c1\"]");
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            host.idle();
            if (line == null || line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line == EOF) break;
            try {
                host.call(line);
            } catch (Exception e) {
                host.print("host: " + line + " failed: " + (e.getCause() != null ? e.getCause() : e));
            }
            host.settle(500);
        }
        host.settle(2000);
        host.print("host: end of input");
    }
}
