package rentalio.sdk.hiphone;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import io.dcloud.host.Host;
import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.sys.function.LSdk;
import rentalio.sdk.hiphone.sys.function.PAccTSet;

import static org.junit.Assert.assertTrue;

/** Each test gets the host with a fresh app and the tests' kamailio; the SDK is taken down after it. */
public abstract class SipTestBase {
    protected Host host;
    protected String domain;

    @Before
    public void startHost() throws Exception {
        domain = Kamailio.domain();
        host = new Host(System.out);
    }

    protected static final String REGISTRATION = BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.REGISTRATION);

    /** Account 100 registered at kamailio, as the page does it. */
    protected void registerThroughPlugin() throws Exception {
        host.call("initialize [\"c1\"]");
        awaitLine(callback("c1", "1"));
        host.call("addAccount [\"c2\",\"100\",\"pw100\",\"" + domain + "\",\"\",\"tok\"]");
        host.call("registerAllAccount [\"c3\"]");
        awaitLine(callback("c3", "1"));
        awaitLine("broadcast " + REGISTRATION, "state=Connected");
    }

    @After
    public void stopSdk() {
        LSdk.getInstance().setOnDestroyListener(null);
        PLController.getInstance().onDestroy();
        SipService.PLAccounts.clear();
        PAccTSet.getInstance().accountID(null);
        PAccTSet.getInstance().setOnRegistListener(null);
        host.idle();
    }

    /** Idles the main thread until the condition holds, failing after the time given. */
    protected void await(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            host.settle(20);
        }
    }

    /** Waits for a printed line that contains every one of the parts. */
    protected String awaitLine(String... parts) throws Exception {
        String[] found = new String[1];
        await(String.join(" ", parts), 10000, () -> {
            synchronized (host.lines) {
                for (String line : host.lines) {
                    boolean all = true;
                    for (String part : parts) all &= line.contains(part);
                    if (all) {
                        found[0] = line;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The message of the callback with this id. */
    protected String reply(String id) throws Exception {
        String line = awaitLine("callbackFromNative(\"" + id + "\"");
        return Host.message(line);
    }

    protected static String callback(String id, String message) {
        return "callbackFromNative(\"" + id + "\",{\"status\":1,\"message\":" + org.json.JSONObject.quote(message);
    }
}
