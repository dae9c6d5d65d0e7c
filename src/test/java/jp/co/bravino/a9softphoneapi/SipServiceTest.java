package jp.co.bravino.a9softphoneapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import jp.garvafen.keypad.UserTalkStrategy;
import stubserver.StubServer;

/** Error paths of the SIP engine (liba9sip's stand-in) under SipService, against the stub SIP server. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private StubServer stub;
    private ServiceController<SipService> service;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        service = Robolectric.buildService(SipService.class).create();
        TalkInfoMonitor.sharedMonitor().setStrategy(new UserTalkStrategy());
        SipService.setDelegate(new SipServiceDelegateNull() {
            @Override public void callStateChanged(String state) { events.add("state " + state); }
            @Override public void registrationFailed() { events.add("registrationFailed"); }
            @Override public void showIncomingCallSheet(String from) { events.add("incoming " + from); }
            @Override public void closeIncomingCallSheet() { events.add("closed"); }
            @Override public void inviteStartFailed() { events.add("inviteFailed"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        stub.stop();
    }

    private void await(String event) throws InterruptedException {
        for (String e; (e = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (e.equals(event)) {
                return;
            }
        }
        throw new AssertionError("no " + event + " " + stub.sip.log);
    }

    private void register(String password) {
        SipSettingsInfo info = new SipSettingsInfo();
        info.setUsername("7001");
        info.setPass(password);
        info.setServAddr("127.0.0.1");
        info.setServPort(stub.sipPort);
        info.setCodecType(3);
        SipService.setSipInfo(info);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        register("wrong");
        await("registrationFailed");
        assertEquals(0, SipService.callState());
    }

    @Test
    public void unknownNumberFailsAndACallerWhoHangsUpClosesTheIncomingSheet() throws Exception {
        register("pass7001");
        await("state 2");
        SipService.invite("999");
        await("inviteFailed");
        await("state 2");
        assertTrue(stub.sip.log.contains("INVITE 999"));

        stub.sip.call("7001", "0312345678");
        await("incoming 0312345678");
        stub.sip.hangUp();
        await("closed");
        await("state 2");
    }
}
