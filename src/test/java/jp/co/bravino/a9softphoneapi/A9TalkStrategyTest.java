/*
 * Runs A9TalkStrategy inside the shared TalkInfoMonitor, against a local StubServer and a
 * Robolectric SipService. One test follows a call from its start to a server-side hang-up, one
 * places a second call while the first is up, and one checks that an incoming call is found only
 * with the right password and can be declined. The delegate turns each start or end report into a
 * short string in a blocking queue, so the tests wait with poll and a timeout rather than on
 * callbacks directly.
 */
package jp.co.bravino.a9softphoneapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** Job 20: A9TalkStrategy installed into TalkInfoMonitor, against the stub S9 server and SIP server. */
@RunWith(RobolectricTestRunner.class)
public class A9TalkStrategyTest {

    /**
     * poll returns null after its timeout, so a report that never comes fails the equality check
     * instead of hanging the test.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * Shared by all tests; setUp installs a fresh strategy and delegate each time.
     */
    private final TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
    private Context context;
    private StubServer server;
    private ServiceController<SipService> service;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        service = Robolectric.buildService(SipService.class).create();
        context = RuntimeEnvironment.getApplication();
        A9TalkStrategy strategy = new A9TalkStrategy();
        strategy.setContext(context);
        // The strategy must be installed before the delegate, which is set through
        // monitor.strategy().
        monitor.setStrategy(strategy);
        monitor.strategy().setA9TalkStrategyDelegate(new A9TalkStrategyDelegate() {
            @Override
            public void talkStartInfo(HashMap<String, String> info) {
                reports.add("start, state " + info.get("state"));
            }

            @Override
            public void talkEndInfo(HashMap<String, String> info) {
                reports.add("end, points " + info.get("my_po_new"));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server it talks to is stopped.
        service.destroy();
        server.stop();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times at 100 ms intervals, so a condition still false after about 20 s
        // fails the assertion.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 200);
            Thread.sleep(100);
        }
    }

    private void logIn(String idcode, String password) {
        AccountSettingsInfo info = new AccountSettingsInfo();
        info.setIdcode(idcode);
        info.setPassword(password);
        info.setUserType("memb");
        AccountSettingsInfo.setUserDefaults(info, context);
    }

    /** m1001 registers as 8001 and calls p2001, whose line 8101 answers. */
    private void callThePerformer() throws InterruptedException {
        logIn("m1001", "pw1001");
        SipSettingsInfo sip = new SipSettingsInfo();
        sip.setUsername("8001");
        sip.setPass("pass8001");
        sip.setServAddr("127.0.0.1");
        sip.setServPort(server.sipPort);
        sip.setCodecType(3);
        SipService.setSipInfo(sip);
        until(() -> SipService.callState() == 2);
        SipService.invite("p2001");
        until(() -> "8101".equals(SipService.talkingSipUsername())); // the performer's line answered
    }

    @Test
    public void callsStartAndEndReachTheDelegate() throws Exception {
        callThePerformer();

        // The performer's side finds the call waiting and accepts it: the talk starts.
        HashMap<String, String> waiting = A9SoftPhoneUtil.comGetWaitingInfo("p2001", "p2001", "");
        // The waiting call names the caller as m1001 on 8001, the account and line set up in
        // callThePerformer.
        assertEquals("m1001 8001", waiting.get("from_idcode") + " " + waiting.get("from_tel"));
        String ccid = waiting.get("cti_com_id");
        // Accepting on the performer's side; the start report with state 2 follows asynchronously
        // through the delegate.
        assertEquals("0", A9SoftPhoneUtil.comStateChange(ccid, "p2001", "").get("result"));
        assertEquals("start, state 2", reports.poll(20, TimeUnit.SECONDS));

        // The far end hangs up; the server ends the talk and the end is reported.
        server.sip.hangUp();
        // The end report carries the new point balance, 1200, and the same value is stored in the
        // account defaults.
        assertEquals("end, points 1200", reports.poll(20, TimeUnit.SECONDS));
        assertEquals("1200", AccountSettingsInfo.getUserDefaultsMembPoint(context));
    }

    /** While the talk has not started, a second call is refused (busy); the call goes on. */
    @Test
    public void aSecondCallRefusedDuringACallLeavesTheCallUp() throws Exception {
        callThePerformer();
        SipService.invite("p2001");
        Thread.sleep(2500); // the start monitor polls once a second
        assertEquals(4, SipService.callState());
    }

    @Test
    public void incomingCallIsFoundWithTheRightPasswordOnlyAndDeclined() {
        HashMap<String, String> other = new HashMap<>();
        other.put("is_livechat", "0");
        // Registers a waiting call directly with the server, without SIP; the returned id is what
        // checkIncoming must find.
        String ccid = A9SoftPhoneUtil.comRegSipInfo("p2001", "m1001", "p2001", "", other).get("id");

        // Each logIn overwrites the stored account, which lets this test switch passwords between
        // lookups.
        logIn("m1001", "wrong");
        // With the wrong password the lookup yields null, even though the call is waiting on the
        // server.
        assertNull(monitor.checkIncoming(null));
        logIn("m1001", "pw1001");
        assertEquals(ccid, monitor.checkIncoming("p2001").get("cti_com_id"));
        assertTrue(monitor.decline());
        HashMap<String, String> talk = A9SoftPhoneUtil.comSearchTalk(ccid, "p2001", "");
        // After the decline, the server reports talking_now 0 and state 6 for that call.
        assertEquals("0 6", talk.get("talking_now") + " " + talk.get("state"));
    }
}
