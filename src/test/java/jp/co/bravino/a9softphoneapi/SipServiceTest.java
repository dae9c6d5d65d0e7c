/*
 * Drives SipService through registration, outgoing and incoming call failures against an
 * in-process StubServer, recording every delegate callback as a string in a queue that the tests
 * block on. setUp starts the stub, creates the service and installs the recording delegate before
 * any test registers; tearDown destroys the service before stopping the stub. Each test calls
 * register and then awaits named events in order, and await consumes events as it reads them. A
 * separate test drives UdpSocketCtrler directly against a local echo socket.
 */
package jp.co.bravino.a9softphoneapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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

import jp.co.bravino.SocketCtrler.UdpSocketCtrler;
import jp.garvafen.keypad.UserTalkStrategy;
import stubserver.StubServer;

/** Error paths of the SIP engine (liba9sip's stand-in) under SipService, against the stub SIP server. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    /**
     * Filled from whichever thread fires the delegate callbacks; a LinkedBlockingQueue lets the
     * test thread wait on them with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private StubServer stub;
    private ServiceController<SipService> service;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        service = Robolectric.buildService(SipService.class).create();
        // Gives the shared TalkInfoMonitor a UserTalkStrategy before any call state reaches it.
        TalkInfoMonitor.sharedMonitor().setStrategy(new UserTalkStrategy());
        // Each callback becomes a string such as "state 2" or "incoming 0312345678", the exact
        // text that await compares against.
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

    /**
     * Takes events off the queue and discards the ones that differ, until the wanted one arrives.
     * Each poll waits up to 20 s, so the wait starts over with every unrelated event. Because
     * events are consumed, a second await for the same text needs a second occurrence, which is
     * how the tests check that state 2 comes back after a failure.
     */
    private void await(String event) throws InterruptedException {
        for (String e; (e = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (e.equals(event)) {
                return;
            }
        }
        // On timeout, the stub's SIP log goes into the failure message to show what the server
        // received.
        throw new AssertionError("no " + event + " " + stub.sip.log);
    }

    /**
     * Setting the info is what makes the service register as user 7001 on the stub's loopback SIP
     * port; the test sees the outcome only through the delegate.
     */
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
        // A refused registration leaves the call state at 0.
        assertEquals(0, SipService.callState());
    }

    @Test
    public void unknownNumberFailsAndACallerWhoHangsUpClosesTheIncomingSheet() throws Exception {
        register("pass7001");
        // Waits for the state 2 report that follows a successful registration with the right
        // password.
        await("state 2");
        SipService.invite("999");
        // The failed invite is followed by a return to state 2, so the engine is idle again before
        // the incoming call below.
        await("inviteFailed");
        await("state 2");
        assertTrue(stub.sip.log.contains("INVITE 999"));

        // The stub calls 7001 from 0312345678 and hangs up before the call is answered; the sheet
        // must close and the state must return to 2.
        stub.sip.call("7001", "0312345678");
        await("incoming 0312345678");
        stub.sip.hangUp();
        await("closed");
        await("state 2");
    }

    /** The RTP socket as RtpCtrler opens it: a 172-byte packet from the far end is queued as 172 bytes. */
    @Test
    public void rtpSocketQueuesAPacketAtItsOwnLength() throws Exception {
        // The far socket binds an ephemeral loopback port, so the test never clashes with a fixed
        // one.
        try (DatagramSocket far = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            UdpSocketCtrler socket = new UdpSocketCtrler("127.0.0.1", far.getLocalPort(), 0, 25, 25, 340, 340);
            socket.start();
            socket.getSendQueue().queueEnqueue(new byte[172]);
            DatagramPacket packet = new DatagramPacket(new byte[340], 340);
            far.setSoTimeout(20000);
            // Blocks up to 20 s for what the controller sends. The 340-byte buffer holds the
            // 172-byte packet, and receive sets the packet's length to 172, so the echo carries
            // only those bytes.
            far.receive(packet);
            far.send(packet); // echoed, as the stub's far end does
            byte[] received = null;
            // Polls the receive queue every 100 ms for up to 200 tries (20 s), because the
            // controller's own thread fills it; null means nothing has been queued yet.
            for (int i = 0; received == null && i < 200; i++) {
                Thread.sleep(100);
                received = socket.getRecvQueue().queueDequeue();
            }
            socket.stopRunning();
            assertEquals(172, received.length);
        }
    }
}
