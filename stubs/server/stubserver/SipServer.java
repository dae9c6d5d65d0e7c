/*
 * Stub of the softphone's SIP server, on 127.0.0.1 over UDP and TCP (one port, StubServer.sipPort),
 * built on the JAIN-SIP stack. As registrar it challenges each REGISTER with a 401 digest and
 * accepts the password of the account in data.json. As far end it answers an INVITE to one of
 * data.json's dial_numbers with 180, then after answer_delay_ms with 200 and SDP, and echoes the
 * RTP it receives to where it came from; other numbers get 404. It takes BYE and CANCEL from the
 * app, and for tests it calls a registered app (call) and cancels or hangs up that call (hangUp).
 * A BYE or CANCEL either way ends the talk TalkApi keeps between the call's two lines.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP callbacks, call, hangUp and answerCall are all synchronized on the instance, so ringing,
 * calling and talk change under one lock, including from the timer thread that answers a ringing
 * INVITE after the delay. REGISTER fills contacts and call reads it, so call needs the user to
 * have registered first. The RTP socket is separate from the SIP port and has its own echo thread,
 * and its port goes into every SDP the stub sends.
 */
public class SipServer implements SipListener {
    private static final String REALM = "stubserver";

    /** SIP requests received ("REGISTER 7001", "INVITE 117", "BYE"…) and final answers to the stub's own requests ("603 INVITE"), oldest first. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** RTP packets echoed back. */
    public final AtomicInteger echoed = new AtomicInteger();

    private final StubServer server;
    private final String nonce = Long.toHexString(new Random().nextLong());
    private final Map<String, Address> contacts = new ConcurrentHashMap<>();
    private final Timer timer = new Timer(true);
    private final DatagramSocket rtp;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;

    private ServerTransaction ringing; // the app's INVITE, not answered yet
    private String ringingTag;
    private ClientTransaction calling; // the stub's INVITE to the app, not answered yet
    private Dialog talk;

    SipServer(StubServer server) throws IOException {
        this.server = server;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        rtp = new DatagramSocket(0, loopback);
        Thread echo = new Thread(this::echo, "stub-rtp-echo");
        echo.setDaemon(true);
        echo.start();
        int port;
        try (DatagramSocket free = new DatagramSocket(0, loopback)) {
            port = free.getLocalPort();
        }
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "stubserver-" + System.nanoTime());
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        try {
            stack = factory.createSipStack(properties);
            provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
            provider.addListeningPoint(stack.createListeningPoint("127.0.0.1", port, "tcp"));
            provider.addSipListener(this);
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.sipPort = port;
    }

    /** Calls the app registered as user, from the number caller. */
    public synchronized void call(String user, String caller) throws Exception {
        SipURI target = (SipURI) contacts.get(user).getURI();
        String transport = target.getTransportParam() == null ? "udp" : target.getTransportParam();
        List<ViaHeader> via = new ArrayList<>();
        via.add(headers.createViaHeader("127.0.0.1", server.sipPort, transport, null));
        Request invite = messages.createRequest(target, Request.INVITE, provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(addresses.createAddress(addresses.createSipURI(caller, "127.0.0.1")), tag()),
                headers.createToHeader(addresses.createAddress(addresses.createSipURI(user, "127.0.0.1")), null),
                via, headers.createMaxForwardsHeader(70));
        invite.addHeader(contact(caller));
        invite.setContent(sdp(0), headers.createContentTypeHeader("application", "sdp"));
        calling = provider.getNewClientTransaction(invite);
        calling.sendRequest();
    }

    /** Cancels the stub's call while the app rings, or ends a call that was answered with BYE. */
    public synchronized void hangUp() throws Exception {
        if (calling != null) {
            provider.getNewClientTransaction(calling.createCancel()).sendRequest();
            endTalk(calling.getRequest());
        } else if (talk != null) {
            Request bye = talk.createRequest(Request.BYE);
            talk.sendRequest(provider.getNewClientTransaction(bye));
            endTalk(bye);
            talk = null;
        }
    }

    void stop() {
        timer.cancel();
        rtp.close();
        stack.stop();
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (method.equals(Request.ACK)) {
                log.add(method);
                return;
            }
            ServerTransaction transaction = event.getServerTransaction() != null
                    ? event.getServerTransaction() : provider.getNewServerTransaction(request);
            if (method.equals(Request.REGISTER)) {
                String user = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
                log.add(method + " " + user);
                transaction.sendResponse(register(request, user));
            } else if (method.equals(Request.INVITE)) {
                String number = ((SipURI) request.getRequestURI()).getUser();
                log.add(method + " " + number);
                if (!isDialNumber(number)) {
                    transaction.sendResponse(messages.createResponse(Response.NOT_FOUND, request));
                    return;
                }
                ringing = transaction;
                ringingTag = tag();
                transaction.sendResponse(answer(Response.RINGING, number));
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        answerCall(transaction, number);
                    }
                }, server.data.get("answer_delay_ms").getAsLong());
            } else {
                log.add(method);
                transaction.sendResponse(messages.createResponse(Response.OK, request));
                if (method.equals(Request.CANCEL) || method.equals(Request.BYE)) {
                    endTalk(request);
                }
                if (method.equals(Request.CANCEL) && ringing != null) {
                    ringing.sendResponse(answer(Response.REQUEST_TERMINATED, null));
                    ringing = null;
                } else if (method.equals(Request.BYE)) {
                    talk = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction == null || response.getStatusCode() < 200) {
            return;
        }
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        log.add(response.getStatusCode() + " " + cseq.getMethod());
        try {
            if (cseq.getMethod().equals(Request.INVITE) && response.getStatusCode() == Response.OK) {
                event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
                talk = event.getDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (transaction == calling) {
            calling = null;
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    /** 401 with a digest challenge, 403 for a wrong answer, else 200 (an Expires of 0 unregisters). */
    private Response register(Request request, String user) throws Exception {
        AuthorizationHeader authorization = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (authorization == null) {
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, request);
            WWWAuthenticateHeader digest = headers.createWWWAuthenticateHeader("Digest");
            digest.setRealm(REALM);
            digest.setNonce(nonce);
            digest.setAlgorithm("MD5");
            challenge.addHeader(digest);
            return challenge;
        }
        String password = null;
        for (JsonElement element : server.data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("sip_username").getAsString().equals(user)) {
                password = account.get("sip_pass").getAsString();
            }
        }
        String expected = password == null ? null : md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":"
                + md5(request.getMethod() + ":" + authorization.getURI()));
        // The password is looked up by the To user rather than by the username field of the
        // Authorization header, as HTTP digest (RFC 2617) would do. The nonce stays the same for
        // the whole life of this server, so a client is never told its nonce is stale.
        if (!nonce.equals(authorization.getNonce()) || !authorization.getResponse().equals(expected)) {
            return messages.createResponse(Response.FORBIDDEN, request);
        }
        ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        // Without an Expires header the stub grants 3600 seconds and ignores any expires parameter
        // on the Contact. RFC 3261 registrars take that parameter ahead of the Expires header.
        int seconds = expires == null ? 3600 : expires.getExpires();
        if (seconds == 0) {
            contacts.remove(user);
        } else {
            contacts.put(user, ((ContactHeader) request.getHeader(ContactHeader.NAME)).getAddress());
        }
        Response ok = messages.createResponse(Response.OK, request);
        ok.addHeader(headers.createExpiresHeader(seconds));
        return ok;
    }

    private synchronized void answerCall(ServerTransaction transaction, String number) {
        if (ringing != transaction) {
            return;
        }
        try {
            Matcher media = Pattern.compile("m=audio \\d+ RTP/AVP (\\d+)")
                    .matcher(new String(transaction.getRequest().getRawContent(), StandardCharsets.UTF_8));
            Response ok = answer(Response.OK, number);
            ok.setContent(sdp(media.find() ? Integer.parseInt(media.group(1)) : 0),
                    headers.createContentTypeHeader("application", "sdp"));
            transaction.sendResponse(ok);
            talk = transaction.getDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ringing = null;
    }

    private Response answer(int status, String number) throws Exception {
        Response response = messages.createResponse(status, ringing.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(ringingTag);
        if (number != null) {
            response.addHeader(contact(number));
        }
        return response;
    }

    /** Ends the talk between the lines in the request's From and To. */
    private void endTalk(Request request) {
        TalkApi.endTalk(server, ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser(),
                ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser());
    }

    private boolean isDialNumber(String number) {
        for (JsonElement element : server.data.getAsJsonArray("dial_numbers")) {
            if (element.getAsString().equals(number)) {
                return true;
            }
        }
        return false;
    }

    private ContactHeader contact(String user) throws Exception {
        SipURI uri = addresses.createSipURI(user, "127.0.0.1");
        uri.setPort(server.sipPort);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private String sdp(int pt) {
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP " + pt + "\r\n";
    }

    private void echo() {
        byte[] buffer = new byte[2048];
        while (!rtp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                rtp.receive(packet);
                rtp.send(packet);
                echoed.incrementAndGet();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String tag() {
        return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
