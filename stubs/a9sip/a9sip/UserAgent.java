/*
 * Java side of the replacement for the SDK's missing native library liba9sip (see ../a9sip.c, whose
 * SipManager methods call the static methods here of the same names): a SIP user agent on the
 * JAIN-SIP stack (javax.sip). Over UDP, or TCP when asked, it registers with digest
 * authentication, places, answers, declines, cancels and ends calls, reports each event to
 * jp.co.bravino.SipService.Callback and drives the SDK's RtpCtrler for the call's audio.
 *
 * States (SipManager.getState): 0 not registered, 1 registering, 2 registered and idle,
 * 3 incoming call ringing, 4 talking, 5 outgoing call being set up.
 * Codec types (setCodecType, the server's sip_codec): 1 Speex (PT 110), 2 LPCM (PT 10),
 * 3 G.711 mu-law (PT 0).
 */
package a9sip;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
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
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.co.bravino.SipService.Callback;
import jp.co.bravino.SipService.RtpCtrler;

public class UserAgent implements SipListener {
    private static final Random random = new Random();

    private static SipStack stack;
    private static SipProvider provider;
    private static AddressFactory addresses;
    private static HeaderFactory headers;
    private static MessageFactory messages;
    private static String server;
    private static String transport;
    private static String localIp;
    private static int localPort;
    private static CallIdHeader registerCallId;
    private static long cseq;

    private static String username = "";
    private static String password = "";
    private static int payloadType = 0;
    private static int state;
    private static int expires;

    private static ClientTransaction outgoing; // our INVITE, not answered yet
    private static ServerTransaction incoming; // an INVITE to us, not answered yet
    private static String incomingTag;
    private static Dialog dialog;              // the call while talking
    private static int rtpPort;

    // ---- SipManager's native methods ----

    /** Opens the stack towards the server; -1 when the server's address can't be used. */
    public static synchronized int getInstance(String addr, int port, int useTcp, String user, String pass) {
        delete();
        try {
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(new InetSocketAddress(addr, port));
                localIp = probe.getLocalAddress().getHostAddress();
            }
            server = addr;
            transport = useTcp != 0 ? "tcp" : "udp";
            localPort = freePort();
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            // A stopped stack stays in the factory under its name, so each instance gets a new one.
            properties.setProperty("javax.sip.STACK_NAME", "a9sip-" + System.nanoTime());
            properties.setProperty("javax.sip.OUTBOUND_PROXY", addr + ":" + port + "/" + transport);
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            stack = factory.createSipStack(properties);
            provider = stack.createSipProvider(stack.createListeningPoint(localIp, localPort, transport));
            provider.addSipListener(new UserAgent());
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            registerCallId = provider.getNewCallId();
            cseq = 1;
            username = user;
            password = pass;
            state = 0;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            delete();
            return -1;
        }
    }

    public static synchronized void delete() {
        if (stack != null) {
            stack.stop();
        }
        stack = null;
        outgoing = null;
        incoming = null;
        dialog = null;
        state = 0;
    }

    public static synchronized void setUsername(String user) {
        username = user;
    }

    public static synchronized void setPassword(String pass) {
        password = pass;
    }

    public static synchronized void setCodecType(int codecType) {
        payloadType = codecType == 1 ? 110 : codecType == 2 ? 10 : 0;
    }

    public static synchronized int getState() {
        return state;
    }

    public static synchronized int getExpires() {
        return expires;
    }

    public static synchronized void register() {
        sendRegister(3600);
    }

    public static synchronized void unregister() {
        sendRegister(0);
    }

    public static synchronized void invite(String target) {
        if (stack == null || state > 2) {
            Callback.onInviteServerError();
            return;
        }
        try {
            rtpPort = freePort();
            SipURI uri = addresses.createSipURI(target, server);
            Request request = newRequest(Request.INVITE, uri, uri, provider.getNewCallId());
            request.setContent(sdp(payloadType), headers.createContentTypeHeader("application", "sdp"));
            outgoing = provider.getNewClientTransaction(request);
            outgoing.sendRequest();
            setState(5);
        } catch (Exception e) {
            e.printStackTrace();
            outgoing = null;
            Callback.onInviteServerError();
        }
    }

    public static synchronized void answerCall() {
        if (incoming == null) {
            return;
        }
        try {
            String offer = content(incoming.getRequest().getRawContent());
            Matcher media = Pattern.compile("m=audio \\d+ RTP/AVP ([\\d ]+)").matcher(offer);
            List<String> offered = media.find() ? Arrays.asList(media.group(1).trim().split(" +")) : new ArrayList<String>();
            int pt = offered.isEmpty() || offered.contains(String.valueOf(payloadType))
                    ? payloadType : Integer.parseInt(offered.get(0));
            rtpPort = freePort();
            Response ok = answer(Response.OK);
            ok.setContent(sdp(pt), headers.createContentTypeHeader("application", "sdp"));
            incoming.sendResponse(ok);
            dialog = incoming.getDialog();
            incoming = null;
            startTalking(offer, pt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void declineCall() {
        if (incoming == null) {
            return;
        }
        try {
            incoming.sendResponse(answer(Response.DECLINE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        incoming = null;
        setState(2);
    }

    /** Hangs up whatever call there is: rejects a ringing one, cancels our INVITE, or sends BYE. */
    public static synchronized void endCall() {
        if (incoming != null) {
            declineCall();
        } else if (outgoing != null) {
            cancelCall();
        } else if (dialog != null) {
            try {
                dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            endTalking();
        }
    }

    public static synchronized void cancelCall() {
        if (outgoing == null) {
            return;
        }
        try {
            provider.getNewClientTransaction(outgoing.createCancel()).sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void reinvite() {
        if (dialog == null) {
            return;
        }
        try {
            Request request = dialog.createRequest(Request.INVITE);
            request.setContent(sdp(payloadType), headers.createContentTypeHeader("application", "sdp"));
            dialog.sendRequest(provider.getNewClientTransaction(request));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- what the server sends ----

    @Override
    public void processRequest(RequestEvent event) {
        synchronized (UserAgent.class) {
            Request request = event.getRequest();
            String method = request.getMethod();
            if (method.equals(Request.ACK) || event.getSource() != provider) {
                return;
            }
            try {
                ServerTransaction transaction = event.getServerTransaction() != null
                        ? event.getServerTransaction() : provider.getNewServerTransaction(request);
                // the caller as the SDK's Callback reads it: what follows "sip:" is the user
                SipURI caller = (SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI();
                String from = "sip:" + caller.getUser();
                if (method.equals(Request.INVITE) && dialog != null && dialog.equals(transaction.getDialog())) {
                    // re-INVITE of the call: same media
                    Response ok = messages.createResponse(Response.OK, request);
                    ok.addHeader(contact());
                    ok.setContent(sdp(payloadType), headers.createContentTypeHeader("application", "sdp"));
                    transaction.sendResponse(ok);
                } else if (method.equals(Request.INVITE)) {
                    if (state != 2) {
                        transaction.sendResponse(messages.createResponse(Response.BUSY_HERE, request));
                        return;
                    }
                    incoming = transaction;
                    incomingTag = tag();
                    transaction.sendResponse(answer(Response.RINGING));
                    setState(3);
                    Callback.onIncomingCall(from);
                } else if (method.equals(Request.CANCEL)) {
                    transaction.sendResponse(messages.createResponse(Response.OK, request));
                    if (incoming != null) {
                        incoming.sendResponse(answer(Response.REQUEST_TERMINATED));
                        incoming = null;
                        Callback.onAudioCallCanceled(from);
                        setState(2);
                    }
                } else if (method.equals(Request.BYE)) {
                    transaction.sendResponse(messages.createResponse(Response.OK, request));
                    if (dialog != null) {
                        endTalking();
                    }
                } else if (method.equals(Request.OPTIONS)) {
                    transaction.sendResponse(messages.createResponse(Response.OK, request));
                    Callback.onRecvOptions();
                } else {
                    transaction.sendResponse(messages.createResponse(Response.NOT_IMPLEMENTED, request));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        synchronized (UserAgent.class) {
            Response response = event.getResponse();
            ClientTransaction transaction = event.getClientTransaction();
            int status = response.getStatusCode();
            if (transaction == null || status < 200 || event.getSource() != provider) {
                return;
            }
            Request request = transaction.getRequest();
            try {
                if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                        && request.getHeader(AuthorizationHeader.NAME) == null
                        && request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
                    authenticate(request, response);
                } else if (request.getMethod().equals(Request.REGISTER)) {
                    registered(request, response);
                } else if (request.getMethod().equals(Request.INVITE) && status == Response.OK) {
                    Dialog call = event.getDialog();
                    call.sendAck(call.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                    if (transaction == outgoing) {
                        outgoing = null;
                        dialog = call;
                        String answer = content(response.getRawContent());
                        Matcher media = Pattern.compile("m=audio \\d+ RTP/AVP (\\d+)").matcher(answer);
                        startTalking(answer, media.find() ? Integer.parseInt(media.group(1)) : payloadType);
                    }
                } else if (request.getMethod().equals(Request.INVITE) && transaction == outgoing) {
                    outgoing = null;
                    if (status != Response.REQUEST_TERMINATED) {
                        Callback.onInviteServerError();
                    }
                    setState(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        synchronized (UserAgent.class) {
            if (event.isServerTransaction() || event.getSource() != provider) {
                return;
            }
            Request request = event.getClientTransaction().getRequest();
            if (request.getMethod().equals(Request.REGISTER)) {
                if (((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires() == 0) {
                    Callback.onUnregistrationFailed();
                } else {
                    if (state < 3) {
                        setState(0);
                    }
                    Callback.onRegistrationTimeout();
                }
            } else if (event.getClientTransaction() == outgoing) {
                outgoing = null;
                Callback.onInviteServerError();
                setState(2);
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        if (event.getSource() == provider) {
            Callback.onRecvSipMsgEnded();
        }
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    // ---- helpers ----

    private static void sendRegister(int seconds) {
        if (stack == null) {
            return;
        }
        try {
            SipURI aor = addresses.createSipURI(username, server);
            Request request = newRequest(Request.REGISTER, addresses.createSipURI(null, server), aor, registerCallId);
            request.addHeader(headers.createExpiresHeader(seconds));
            provider.getNewClientTransaction(request).sendRequest();
            if (seconds > 0 && state == 0) {
                setState(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Callback.onRegistrationFailed();
        }
    }

    private static void registered(Request request, Response response) {
        boolean unregister = ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires() == 0;
        if (response.getStatusCode() == Response.OK && unregister) {
            expires = 0;
            if (state < 3) {
                setState(0);
            }
            Callback.onUnregistrationDone();
        } else if (response.getStatusCode() == Response.OK) {
            ExpiresHeader granted = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
            expires = granted != null ? granted.getExpires()
                    : ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires();
            Callback.onRegistrationDone();
            if (state < 2) {
                setState(2);
            }
        } else if (unregister) {
            Callback.onUnregistrationFailed();
        } else {
            if (state < 3) {
                setState(0);
            }
            Callback.onRegistrationFailed();
        }
    }

    /** Sends the challenged request again with a digest answer (RFC 2617 without qop). */
    private static void authenticate(Request challenged, Response response) throws Exception {
        boolean proxy = response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        Request request = (Request) challenged.clone();
        AuthorizationHeader authorization = proxy ? headers.createProxyAuthorizationHeader("Digest")
                : headers.createAuthorizationHeader("Digest");
        String uri = request.getRequestURI().toString();
        authorization.setUsername(username);
        authorization.setRealm(challenge.getRealm());
        authorization.setNonce(challenge.getNonce());
        authorization.setURI(request.getRequestURI());
        authorization.setAlgorithm("MD5");
        if (challenge.getOpaque() != null) {
            authorization.setOpaque(challenge.getOpaque());
        }
        authorization.setResponse(md5(md5(username + ":" + challenge.getRealm() + ":" + password) + ":"
                + challenge.getNonce() + ":" + md5(request.getMethod() + ":" + uri)));
        request.setHeader(authorization);
        request.setHeader(headers.createCSeqHeader(cseq++, request.getMethod()));
        ((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");
        ClientTransaction transaction = provider.getNewClientTransaction(request);
        if (request.getMethod().equals(Request.INVITE)) {
            outgoing = transaction;
        }
        transaction.sendRequest();
    }

    private static void startTalking(String remoteSdp, int pt) {
        Matcher address = Pattern.compile("c=IN IP4 (\\S+)").matcher(remoteSdp);
        Matcher media = Pattern.compile("m=audio (\\d+)").matcher(remoteSdp);
        if (address.find() && media.find()) {
            RtpCtrler rtp = RtpCtrler.getInstance();
            rtp.prepare(address.group(1), Integer.parseInt(media.group(1)), rtpPort, pt);
            rtp.start();
        }
        Callback.onAudioCallEstablished();
        setState(4);
    }

    private static void endTalking() {
        RtpCtrler.getInstance().stop();
        dialog = null;
        Callback.onAudioCallEnded();
        Callback.onCallEnded();
        setState(2);
    }

    private static void setState(int newState) {
        if (state != newState) {
            state = newState;
            Callback.onCallStateChanged(newState);
        }
    }

    private static Request newRequest(String method, SipURI requestUri, SipURI to, CallIdHeader callId) throws Exception {
        Address from = addresses.createAddress(addresses.createSipURI(username, server));
        List<ViaHeader> via = new ArrayList<>();
        via.add(headers.createViaHeader(localIp, localPort, transport, null));
        Request request = messages.createRequest(requestUri, method, callId, headers.createCSeqHeader(cseq++, method),
                headers.createFromHeader(from, tag()), headers.createToHeader(addresses.createAddress(to), null),
                via, headers.createMaxForwardsHeader(70));
        request.addHeader(contact());
        return request;
    }

    /** A response to the incoming INVITE, with the To tag of its dialog. */
    private static Response answer(int status) throws Exception {
        Response response = messages.createResponse(status, incoming.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(incomingTag);
        response.addHeader(contact());
        return response;
    }

    private static ContactHeader contact() throws Exception {
        SipURI uri = addresses.createSipURI(username, localIp);
        uri.setPort(localPort);
        if (transport.equals("tcp")) {
            uri.setTransportParam(transport);
        }
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private static String sdp(int pt) {
        String session = String.valueOf(System.currentTimeMillis() / 1000);
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + localIp + "\r\ns=-\r\n"
                + "c=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio " + rtpPort + " RTP/AVP " + pt + "\r\n"
                + (pt == 110 ? "a=rtpmap:110 speex/8000\r\n" : "");
    }

    private static String content(byte[] raw) {
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
    }

    private static String tag() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
