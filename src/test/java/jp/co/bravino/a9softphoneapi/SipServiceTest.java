package jp.co.bravino.a9softphoneapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
import org.robolectric.annotation.Config;

import jp.garvafen.keypad.UserTalkStrategy;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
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
            @Override public void registrationDone() { events.add("registered"); }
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
        for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            System.out.println("event " + e);
            if (e.equals(event)) return;
        }
        throw new AssertionError("no " + event + " " + stub.sip.log);
    }

    private static SipSettingsInfo account(StubServer stub, String pass) {
        SipSettingsInfo info = new SipSettingsInfo();
        info.setUsername("7001");
        info.setPass(pass);
        info.setServAddr("127.0.0.1");
        info.setServPort(stub.sipPort);
        info.setCodecType(3);
        info.setDtmfType(2);
        return info;
    }

    @Test
    public void registersCallsAndAnswers() throws Exception {
        SipService.setSipInfo(account(stub, "pass7001"));
        await("registered");
        await("state 2");
        SipService.invite("117");
        await("state 4");
        Thread.sleep(1000);
        assertTrue(stub.sip.echoed.get() > 0);
        assertEquals(4, SipService.callState());
        SipService.bye();
        await("state 2");
        stub.sip.call("7001", "0312345678");
        await("incoming 0312345678");
        SipService.accept();
        await("state 4");
        while (!stub.sip.log.contains("200 INVITE")) Thread.sleep(50);
        stub.sip.hangUp();
        await("state 2");
        stub.sip.call("7001", "0312345678");
        await("incoming 0312345678");
        stub.sip.hangUp();
        await("closed");
        stub.sip.call("7001", "0312345678");
        await("incoming 0312345678");
        SipService.bye();
        await("state 2");
        Thread.sleep(300);
        System.out.println(stub.sip.log);
    }
}
