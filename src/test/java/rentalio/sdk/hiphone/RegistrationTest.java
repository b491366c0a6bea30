/*
 * Tests that SIP accounts register and un-register at the test Kamailio, both through the
 * plug-in's bridge calls and through PLController from app code. Bridge calls go through
 * host.call, and their callbacks and broadcasts are read back from the host's printed lines. Each
 * check marks Kamailio before an action, then waits for the REGISTER it expects and checks
 * SipService.PLAccounts and what Kamailio.ask reports. Listeners of app-code calls record into the
 * shared seen list, which await polls while idling the main thread.
 */
package rentalio.sdk.hiphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.sys.PLAccount;
import rentalio.sdk.hiphone.sys.function.LSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SipTestBase {

    @Test
    public void pluginRegistersAndRemovesAccount() throws Exception {
        long mark = Kamailio.mark();
        registerThroughPlugin();
        assertEquals(host.service, LSdk.getInstance().getsys());
        assertNotNull(CenterService.mEndpoint);
        awaitLine(callback("c2", "1"));
        // The expires=300 matches the fixed 300 s registration timeout in AccountRegConfig, and
        // voipToken=tok is the last argument that registerThroughPlugin passed to addAccount.
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=100 proto=udp expires=300 contact=\\S*"
                + ";cmd=login;apptype=WeTalkUCPro;deviceType=android;voipToken=tok", 5000));
        // Account 100 is the only account at this point, so index 0 is its id, and the
        // registration broadcast must carry that id.
        String id = SipService.PLAccounts.get(0).getAccountId();
        awaitLine("broadcast " + REGISTRATION, "accountId=" + id, "state=Connected");

        host.call("getSIPStatus [\"c4\",\"\"]");
        awaitLine(callback("c4", "{\"status\":\"Connected\"}"));
        // The test expects Kamailio to report 200 for user 100 while it is bound, and 404 once it
        // has been removed (see the end of this test).
        assertTrue(Kamailio.ask("100").contains(" 200 "));

        mark = Kamailio.mark();
        host.call("removeAllAccount [\"c5\"]");
        awaitLine(callback("c5", "1"));
        // An expires of 0 is the un-registration; the Account class builds it with register(0), or
        // with registerRequest(ep, 0) when deleting.
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=100 proto=udp expires=0 ", 5000));
        awaitLine("broadcast " + BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.UN_REGISTRATION),
                "accountId=" + id);
        assertTrue(SipService.PLAccounts.isEmpty());
        assertTrue(Kamailio.ask("100").contains(" 404 "));
    }

    @Test
    public void accountWithoutServerFailsAlone() throws Exception {
        registerThroughPlugin();
        // The second account gets its own registrar address, and the test expects its failure to
        // leave account 100 Connected.
        host.call("addAccount [\"c6\",\"101\",\"pw\",\"127.0.0.1:5999\",\"\",\"\"]");
        host.call("registerAllAccount [\"c7\"]");
        PLAccount first = SipService.PLAccounts.get(0), second = SipService.PLAccounts.get(1);
        // The loop waits for a final outcome, meaning any state other than Connecting or Offline.
        // The 45 s bound leaves room for a SIP transaction timeout of 64×T1, which is 32 s with
        // the standard 500 ms T1, after which the account records 408.
        await("the second registration to end", 45000,
                () -> !"Connecting".equals(second.getState()) && !"Offline".equals(second.getState()));
        // Only "not Connected" is required; the exact failure state is not fixed.
        assertTrue(!"Connected".equals(second.getState()));
        assertEquals("Connected", first.getState());
    }

    /** What the app code's listeners report. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /** Inits the SDK from app code, as an app does. */
    private PLController initFromApp() throws Exception {
        PLController controller = PLController.getInstance();
        controller.Init(host.activity, new RentaLioListener.OnInitSDKListener() {
            public void onSuccess() { seen.add("init"); }
            public void onFail(String reason) { seen.add("fail " + reason); }
        });
        await("init", 5000, () -> seen.contains("init"));
        return controller;
    }

    /** Registers the listed accounts from app code; their ids, once all are connected. */
    private List<String> registerAll(PLController controller) throws Exception {
        // Each registration report is stored as "accountId state". The ids are read only after
        // registAll, in PLAccounts order, so index 0 is the first account added.
        controller.registAll((accountId, state) -> seen.add(accountId + " " + state));
        List<String> ids = new ArrayList<>();
        for (PLAccount account : SipService.PLAccounts) ids.add(account.getAccountId());
        await("all registered", 10000, () -> ids.stream().allMatch(id -> seen.contains(id + " Connected")));
        return ids;
    }

    private final RentaLioListener.OnUnRegistListener unregisterListener = new RentaLioListener.OnUnRegistListener() {
        public void onSuccess(String accountId, String state) { seen.add("unregistered " + accountId); }
        public void onFail(String reason) { seen.add("unregister failed: " + reason); }
    };

    @Test
    public void appCodeRegistersOverTcpAndUnregistersOneAccount() throws Exception {
        PLController controller = initFromApp();
        long mark = Kamailio.mark();
        // The trailing true is the only difference between 102 and 103, and the checks below
        // expect it to give 102 a TCP proxy.
        controller.addAcount("102", "pw", domain, "102", "Agent 102", true);
        controller.addAcount("103", "pw", domain, "103", "103");
        List<String> ids = registerAll(controller);
        String tcpId = ids.get(0), udpId = ids.get(1);
        // Account.transport() takes the transport parameter of the first proxy, so this proxy
        // makes both the REGISTER and the contact use TCP.
        assertEquals("sip:" + domain + ";transport=tcp", SipService.PLAccounts.get(0).getAccountConfig().getSipConfig().getProxies().get(0));
        Matcher tcp = Kamailio.waitFor(mark, "REGISTER user=102 proto=(\\w+)", 5000);
        assertEquals("tcp", tcp.group(1));

        mark = Kamailio.mark();
        // No await follows before the next assertion, so the listener must already have run when
        // Do returns; in the Account class, setRegistration(false) blocks until the registrar
        // answers.
        controller.unregist().setOnUnRegistListener(unregisterListener).accountID(udpId).Do();
        assertTrue(seen.contains("unregistered " + udpId));
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=103 proto=udp expires=0 ", 5000));
        // Only 102 is left, under the same id, and it is still registered over TCP.
        assertEquals(1, SipService.PLAccounts.size());
        assertEquals(tcpId, SipService.PLAccounts.get(0).getAccountId());
        assertTrue(Kamailio.ask("102").contains(" 200 "));

        // screen off and on again: the same account comes back, over TCP
        mark = Kamailio.mark();
        // The expected effect of screen-off is an un-registration of 102 over TCP. The
        // SDK_TO_REGIST broadcast should then register it again for 300 s under the unchanged
        // account id, so the account is reused, not replaced.
        host.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
        // idle runs the broadcast receivers that were posted to the main looper.
        host.idle();
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=102 proto=tcp expires=0 ", 5000));
        host.app.sendBroadcast(new android.content.Intent(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_REGIST)));
        host.idle();
        assertNotNull(Kamailio.waitFor(mark, "REGISTER user=102 proto=tcp expires=300 ", 5000));
        assertEquals(1, SipService.PLAccounts.size());
        assertEquals(tcpId, SipService.PLAccounts.get(0).getAccountId());

        // readd adds 104 to the remaining account, making two.
        controller.Account().username("104").password("pw").domain(domain).accName("104").displayName("104").readd();
        assertEquals(2, SipService.PLAccounts.size());
    }

    @Test
    public void refusedUnregistrationFailsWithoutHanging() throws Exception {
        FarEnd registrar = new FarEnd(domain, "300");
        try {
            PLController controller = initFromApp();
            controller.addAcount("104", "pw", "127.0.0.1:" + registrar.port, "104", "104");
            controller.addAcount("105", "pw", "127.0.0.1:" + registrar.port, "105", "105");
            String one = registerAll(controller).get(0);
            // From here on, the test expects every un-registration to fail with the 403 reason
            // phrase, Forbidden.
            registrar.answer = 403;
            // There are two passes, one with an account id and one with null. The assertion below
            // expects exactly two failure reports across both passes and no success report.
            for (String id : new String[]{one, null}) {
                // Each pass runs on its own daemon thread, so a hang shows up as a thread still
                // alive after the 10 s join instead of blocking the test. The 10 s join is shorter
                // than the Account class's 40 s wait for an answer. The daemon flag stops a stuck
                // thread from keeping the JVM running.
                Thread unregister = new Thread(() -> controller.unregist().setOnUnRegistListener(unregisterListener).accountID(id).Do());
                unregister.setDaemon(true);
                unregister.start();
                unregister.join(10000);
                assertFalse("unregistering hangs", unregister.isAlive());
            }
            assertEquals(2, seen.stream().filter("unregister failed: Forbidden"::equals).count());
            assertFalse(seen.stream().anyMatch(s -> s.startsWith("unregistered")));
        } finally {
            // The registrar is closed in finally, so it is released even when an assertion fails.
            registrar.close();
        }
    }
}
