/*
 * Exercises LiveChatService, the SDK side called bob, against either the stub server's live-chat
 * message server and video relay, or a server the test plays itself with ServerSockets. Peer is
 * the plain client for the other phone. relay opens a relay connection whose first bytes are an
 * id, such as alice::: for a stream she sends or alice::bob: to view bob's. echo turns bob's
 * START-framed pictures back into SS…SE-framed ones. Robolectric's camera and YuvImage get shadows
 * so preview frames can be fed in and encoded as real JPEGs, and await drives the main looper
 * where the SDK opens its streams.
 */
package jp.co.bravino.a9softphoneapi;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {LiveChatServiceTest.OpenedCamera.class, LiveChatServiceTest.JpegYuvImage.class})
public class LiveChatServiceTest {

    // Accepted by the stub's REGIST; unknownApiKeyIsRefused uses a different key to get the
    // refusal.
    private static final String KEY = "stub-live-chat-key";

    private StubServer server;
    // Filled by delegate callbacks on SDK threads and read by the test thread, which is why these
    // are copy-on-write lists.
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<Integer> ends = new CopyOnWriteArrayList<>();
    // volatile so a picture set by a callback is seen by await's check on the test thread.
    private volatile byte[] dstr;
    private volatile byte[] view;
    private final LiveChatServiceDelegate delegate = new LiveChatServiceDelegateNull() {
        @Override
        public void liveChatServiceDidReceiveStartError(int errCode) {
            errors.add(errCode);
        }

        @Override
        public void liveChatServiceDidReceiveEnd(int reasonCode) {
            ends.add(reasonCode);
        }

        @Override
        public void liveChatServiceDidReceiveDstrData(byte[] jpegData) {
            dstr = jpegData;
        }

        @Override
        public void liveChatServiceDidReceiveViewData(byte[] jpegData) {
            view = jpegData;
        }
    };

    @Before
    public void setUp() throws IOException {
        server = StubServer.start();
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
    }

    /**
     * bob (the SDK, not the caller) views alice, distributes his camera and live-talk calls her;
     * alice, a plain client here, accepts, views bob and sends his frames back as her stream, then
     * says BYE.
     */
    @Test
    public void cameraFramesComeBackThroughTheRelayAndPeersByeEndsTheChat() throws Exception {
        // Gives Robolectric one camera for the SDK to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Peer alice = new Peer(server.liveChat.port(), "alice");
        alice.send("REGIST", "Authorization: " + KEY);
        alice.expect("REGIST_OK");
        alice.send("DISTRIBUTIONSTART", "a=video 1");
        // (?s) lets the dot cross line breaks, so the whole reply reduces to the digits after
        // m=video; a reply holding m=video 40000 yields 40000.
        int relay = Integer.parseInt(alice.expect("DISTRIBUTIONSTART_OK").replaceAll("(?s).*m=video (\\d+).*", "$1"));
        OutputStream aliceStream = relay(relay, "alice:::").getOutputStream();
        // Alice's side runs on its own thread because expect blocks, while the test thread must
        // keep driving the looper and the camera.
        new Thread(() -> {
            try {
                alice.expect("LIVETALK_CALL");
                alice.send("LIVETALK_ACCEPT", "To: bob", "Call-ID: call-1");
                alice.expect("LIVETALK_ACCEPT_OK");
                alice.send("LISTENSTART", "To: bob");
                alice.expect("LISTENSTART_OK");
                // Loops until a socket closes, and the resulting IOException ends the thread.
                echo(relay(relay, "alice::bob:").getInputStream(), aliceStream);
            } catch (IOException closed) {
                // the test is over
            }
        }).start();

        LiveChatService service = new LiveChatService("127.0.0.1", server.liveChat.port(), "bob", KEY, "alice",
                "call-1", "SipPhone", false, false, false, delegate);
        service.startService();
        // 320x240 in YUV 4:2:0 takes 1.5 bytes per pixel: 76800 luma bytes plus 38400 chroma
        // bytes, 115200 in all.
        byte[] preview = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < preview.length; i++) {
            // Each 320-byte luma row runs 0 to 319 cast to byte, which gives JpegYuvImage a
            // non-uniform picture to encode.
            preview[i] = (byte) (i % 320);
        }
        // Once the SDK has opened the camera, every pass feeds another frame until a picture comes
        // back through the relay.
        await(() -> {
            if (OpenedCamera.last != null) {
                shadowOf(OpenedCamera.last).invokePreviewCallback(preview);
            }
            return view != null;
        });
        assertNotNull(dstr);
        // Bob's distributed JPEG must return byte-for-byte after alice's echo re-frames it.
        assertArrayEquals(dstr, view);

        alice.send("BYE", "To: bob", "Call-ID: call-1");
        await(() -> !ends.isEmpty());
        // BYE ends the chat with exactly one end report and no start error.
        assertEquals(Collections.singletonList(LiveChatService.END_REASON_CODE_RECEIVED_BYE), ends);
        assertEquals(Collections.emptyList(), errors);
        service.stopService();
    }

    /**
     * bob (the SDK, the caller) distributes and waits for alice's live-talk call; carol calls him
     * first and is declined, and alice still gets through.
     */
    @Test
    public void strayCallerIsDeclinedAndThePeerStillGetsThrough() throws Exception {
        LiveChatService service = startDistributingBob();
        Peer alice = new Peer(server.liveChat.port(), "alice");
        Peer carol = new Peer(server.liveChat.port(), "carol");
        for (Peer peer : new Peer[] {alice, carol}) {
            peer.send("REGIST", "Authorization: " + KEY);
            peer.expect("REGIST_OK");
        }
        // Carol calls before alice, and bob answers her with BYE while he keeps waiting.
        carol.send("LIVETALK_CALL", "To: bob", "Call-ID: call-2");
        carol.expect("BYE");
        alice.send("LIVETALK_CALL", "To: bob", "Call-ID: call-1");
        alice.expect("LIVETALK_ACCEPT");
        // Declining carol raised no error and did not end bob's session.
        assertEquals(Collections.emptyList(), errors);
        assertEquals(Collections.emptyList(), ends);
        service.stopService();
    }

    /**
     * bob distributes; his camera gives one picture and then none for over ten seconds, while the
     * SDK measures its rate: the pictures after the stall still reach alice, who views him.
     */
    @Test
    public void picturesAfterACameraStallAreStillDistributed() throws Exception {
        LiveChatService service = startDistributingBob();
        byte[] preview = new byte[320 * 240 * 3 / 2];
        // One frame, then a 10.5 s gap, longer than the ten-second stall being tested.
        shadowOf(OpenedCamera.last).invokePreviewCallback(preview);
        Thread.sleep(10500);
        Peer alice = new Peer(server.liveChat.port(), "alice");
        alice.send("REGIST", "Authorization: " + KEY);
        alice.expect("REGIST_OK");
        alice.send("LISTENSTART", "To: bob");
        int relay = Integer.parseInt(alice.expect("LISTENSTART_OK").replaceAll("(?s).*m=video (\\d+).*", "$1"));
        InputStream viewed = relay(relay, "alice::bob:").getInputStream();
        // Keeps feeding frames until any byte of bob's stream reaches alice through the relay.
        await(() -> {
            shadowOf(OpenedCamera.last).invokePreviewCallback(preview);
            try {
                return viewed.available() > 0;
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(Collections.emptyList(), errors);
        service.stopService();
    }

    /**
     * The message server and the relay are played by the test: bob views alice, and the relay's
     * bytes come in three reads, the second picture's header split across the first two.
     */
    @Test
    public void aPictureWhoseHeaderIsSplitAcrossReadsIsShown() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket messages = new ServerSocket(0, 50, local); ServerSocket relay = new ServerSocket(0, 50, local)) {
            LiveChatService service = new LiveChatService("127.0.0.1", messages.getLocalPort(), "bob", KEY, "alice",
                    "call-1", "SipPhone", false, false, false, delegate);
            service.startService();
            Peer server = new Peer(messages.accept(), "alice");
            server.expect("REGIST");
            server.send("REGIST_OK");
            server.expect("LISTENSTART");
            server.send("LISTENSTART_OK", "To: bob", "m=video " + relay.getLocalPort(), "a=video 1");
            // With a 50 ms accept timeout, each miss throws and returns false, so await can idle
            // the looper before the next try.
            relay.setSoTimeout(50);
            Socket[] viewer = new Socket[1];
            await(() -> { // bob opens the view on the main looper
                try {
                    viewer[0] = relay.accept();
                    return true;
                } catch (IOException notYet) {
                    return false;
                }
            });
            viewer[0].setSoTimeout(20000);
            // Bob writes this 11-byte id first, identifying him as the viewer of alice.
            byte[] id = new byte["bob::alice:".length()];
            new DataInputStream(viewer[0].getInputStream()).readFully(id);
            assertEquals("bob::alice:", new String(id, US_ASCII));
            String picture = "the second picture";
            // Read one holds the 5-byte picture first plus the start of a header. Read two
            // completes that header as START:000018, then carries the 18-byte picture and a whole
            // 5-byte third. Read three holds a 1-byte picture.
            for (String read : new String[] {"START:000005\r\n\r\nfirstSTART:00001",
                    "8\r\n\r\n" + picture + "START:000005\r\n\r\nthird", "START:000001\r\n\r\nx"}) {
                viewer[0].getOutputStream().write(read.getBytes(US_ASCII));
                Thread.sleep(200); // bob reads it on its own
            }
            await(() -> view != null && picture.equals(new String(view, US_ASCII)));
            service.stopService();
        }
    }

    /** The message server, played by the test, ends REGIST_OK with one line break more than three. */
    @Test
    public void aMessageEndingInOneMoreLineBreakKeepsTheConnection() throws Exception {
        try (ServerSocket messages = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            LiveChatService service = new LiveChatService("127.0.0.1", messages.getLocalPort(), "bob", KEY, "alice",
                    "call-1", "SipPhone", false, false, false, delegate);
            service.startService();
            Peer server = new Peer(messages.accept(), "alice");
            server.expect("REGIST");
            // The empty line adds one more CRLF, so this message ends in four line breaks instead
            // of send's usual three.
            server.send("REGIST_OK", "");
            server.expect("LISTENSTART");
            // Bob answering QUALIFY_OK after the odd ending shows he still reads the connection.
            server.send("QUALIFY", "To: bob");
            server.expect("QUALIFY_OK");
            assertEquals(Collections.emptyList(), ends);
            service.stopService();
        }
    }

    @Test
    public void unknownApiKeyIsRefused() throws Exception {
        LiveChatService service = new LiveChatService("127.0.0.1", server.liveChat.port(), "bob", "no-such-key",
                "alice", "call-1", "SipPhone", false, false, false, delegate);
        service.startService();
        Thread.sleep(4000); // past the SDK's 3 s wait for the answer
        assertEquals(Collections.singletonList(LiveChatService.ERR_CODE_REGISTRATION_FAILED), errors);
        service.stopService();
    }

    /** Runs the main looper, where the SDK opens its streams, until done holds (20 s at most). */
    /** bob (the SDK, the caller) registered with the stub and distributing his camera. */
    private LiveChatService startDistributingBob() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Cleared so the await below waits for this service's camera, not one left over from an
        // earlier test.
        OpenedCamera.last = null;
        LiveChatService service = new LiveChatService("127.0.0.1", server.liveChat.port(), "bob", KEY, "alice",
                "call-1", "SipPhone", true, false, false, delegate);
        service.startService();
        await(() -> OpenedCamera.last != null);
        return service;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met;
        // done is tested before the deadline, so it is always checked at least once, and met keeps
        // the last result for the assertion; about 400 passes of 50 ms fit in 20 s.
        for (long end = System.currentTimeMillis() + 20000; !(met = done.getAsBoolean()) && System.currentTimeMillis() < end; ) {
            // Robolectric's main looper runs posted work only when idled, so the SDK's stream
            // setup happens here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(met);
    }

    private static Socket relay(int port, String id) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write(id.getBytes(US_ASCII));
        return socket;
    }

    /** Reads START:%06d\r\n\r\n framed JPEGs and sends each one on as SS...SE framed. */
    private static void echo(InputStream viewed, OutputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(viewed);
        for (int count = 1; ; count++) {
            String head = "";
            while (!head.endsWith("\r\n\r\n")) {
                head += (char) in.readUnsignedByte();
            }
            // The header is START: plus six digits, so substring(6, 12) is the picture's length;
            // START:000005 gives 5.
            byte[] jpeg = new byte[Integer.parseInt(head.substring(6, 12))];
            in.readFully(jpeg);
            // Length and count are zero-padded to six digits and the seconds padded to ten: a
            // 1234-byte first picture starts SS001234:000001:, then the seconds, then SE.
            stream.write(String.format("SS%06d:%06d:%10dSE", jpeg.length, count, System.currentTimeMillis() / 1000)
                    .getBytes(US_ASCII));
            stream.write(jpeg);
        }
    }

    /** The other phone: a plain client of the stub's message server. */
    private static class Peer {
        private final Socket socket;
        private final String user;

        Peer(int port, String user) throws IOException {
            this(new Socket("127.0.0.1", port), user);
        }

        /** With the test as the message server: the connection the SDK made. */
        Peer(Socket socket, String user) throws IOException {
            this.socket = socket;
            this.socket.setSoTimeout(20000); // a message that never comes fails the test
            this.user = user;
        }

        void send(String method, String... lines) throws IOException {
            // Every message is the method line, a From line, each header line ending in CRLF, and
            // then two more CRLFs.
            StringBuilder msg = new StringBuilder(method + "\r\nFrom: " + user + "\r\n");
            for (String line : lines) {
                msg.append(line).append("\r\n");
            }
            socket.getOutputStream().write((msg + "\r\n\r\n").getBytes(US_ASCII));
        }

        /** The next message that starts with method, skipping others. */
        String expect(String method) throws IOException {
            InputStream in = socket.getInputStream();
            while (true) {
                String msg = "";
                // send ends a message with three CRLFs; for example, alice's REGIST_OK with no
                // lines is REGIST_OK\r\nFrom: alice\r\n\r\n\r\n.
                while (!msg.endsWith("\r\n\r\n\r\n")) {
                    int b = in.read();
                    // End of stream means the other side closed, which is reported as an
                    // IOException.
                    if (b < 0) {
                        throw new IOException("closed");
                    }
                    msg += (char) b;
                }
                // Matching the method plus CRLF keeps expect("REGIST") from matching REGIST_OK.
                if (msg.startsWith(method + "\r\n")) {
                    return msg;
                }
            }
        }
    }

    /** Robolectric's camera, remembering the one last opened so the test can feed its preview. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Records the camera the SDK opened, so tests can push preview frames through its
            // callback.
            return last = ShadowCamera.open(cameraId);
        }
    }

    /**
     * Stand-in for the JPEG encoder that YuvImage has on a device (Robolectric has none): encodes
     * the picture's luminance with the JVM's ImageIO.
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    // The luma plane comes first, one byte per pixel and getWidth bytes per row; &
                    // 0xFF turns the signed byte into 0 to 255.
                    int luma = real.getYuvData()[(rect.top + y) * real.getWidth() + rect.left + x] & 0xFF;
                    image.getRaster().setSample(x, y, 0, luma);
                }
            }
            try {
                // Returns false when no JPEG writer is found, and an I/O error also yields false.
                return ImageIO.write(image, "jpg", stream);
            } catch (IOException e) {
                return false;
            }
        }
    }
}
