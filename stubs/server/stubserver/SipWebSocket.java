/*
 * Stub of the web call's SIP server: SIP over WebSocket (subprotocol "sip", one message a frame)
 * at /ws of the stub's HTTP server, the websocket_uri that sp_api.php's webrtc_alloc_info hands
 * out, sip_dtmf.php, which records the digits sent during a call per exten, and sip_ping.php,
 * which counts a call's keep-alive pings per exten.
 *
 * An INVITE without credentials gets 401 with a fresh nonce (realm "asterisk"). An INVITE with a
 * digest is checked against the password in data.json of the account it names: 403 when wrong;
 * 404 when the callee (the user part of the request URI) is no program's exten in data.json;
 * else 100 Trying, 180 Ringing and 200 OK with an answer SDP computed from the offer (488 when
 * the offer has no audio codec it speaks). ACK confirms the call; BYE gets 200 (481 without a
 * call; 500, the call left up, when its CSeq is not above the INVITE's, RFC 3261 12.2.1.1).
 * hangUp() ends the confirmed calls from the server's side with a BYE to the INVITE's Contact,
 * which reaches the caller only when it names the caller. disconnect() closes the connections.
 * No media flows.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

public class SipWebSocket {

    private static final String REALM = "asterisk";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");
    private static final SecureRandom random = new SecureRandom();

    /** The digits sip_dtmf.php received, per exten, in order ("s" for '#', "k" for '*'). */
    public final Map<String, String> dtmf = new ConcurrentHashMap<>();
    /** How many pings sip_ping.php received, per exten. */
    public final Map<String, Integer> pings = new ConcurrentHashMap<>();
    /** Every SIP message received over /ws, oldest first. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The Call-IDs of the calls a BYE from the app ended, oldest first. */
    public final List<String> ended = new CopyOnWriteArrayList<>();

    private final StubServer server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    private SipWebSocket(StubServer server) {
        this.server = server;
    }

    static SipWebSocket install(StubServer server) {
        SipWebSocket sip = new SipWebSocket(server);
        server.route("/ws", (request, query) -> new MockResponse()
                .addHeader("Sec-WebSocket-Protocol", "sip").withWebSocketUpgrade(sip.new Session()));
        server.route("/sip_dtmf.php", (request, query) -> {
            String digits = query.get("dtmf");
            String exten = query.get("exten");
            boolean ok = digits != null && digits.matches("[0-9sk]+") && exten != null && !exten.isEmpty();
            if (ok) {
                sip.dtmf.merge(exten, digits, String::concat);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("result", ok ? "0" : "1");
            return SipAccounts.json(answer);
        });
        server.route("/sip_ping.php", (request, query) -> {
            String exten = query.get("exten");
            boolean ok = exten != null && !exten.isEmpty();
            if (ok) {
                sip.pings.merge(exten, 1, Integer::sum);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("result", ok ? "0" : "1");
            return SipAccounts.json(answer);
        });
        return sip;
    }

    /** Sends BYE for every confirmed call; returns how many were ended. */
    public int hangUp() {
        int count = 0;
        for (Session session : sessions) {
            Session.Transaction call = session.invite;
            if (session.confirmed && call != null) {
                session.confirmed = false;
                session.invite = null;
                if (call.request("BYE")) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Closes every connection from the server's side; returns how many. */
    public int disconnect() {
        int count = 0;
        for (Session session : sessions) {
            session.socket.close(1001, "Going Away");
            count++;
        }
        return count;
    }

    /** One SIP message: start line, headers (first of each name) and body. */
    private static class Message {
        final String startLine;
        final Map<String, String> headers = new LinkedHashMap<>();
        final String body;

        Message(String text) {
            int end = text.indexOf("\r\n\r\n");
            String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
            startLine = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    // Only full header names are matched, lower-cased, and only the first line of
                    // each name is kept. The RFC 3261 compact forms (l for Content-Length, i for
                    // Call-ID, v for Via and so on) are not recognised, and a second Via or
                    // Record-Route line is dropped.
                    headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            String rest = end < 0 ? "" : text.substring(end + 4);
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            body = rest.substring(0, Math.min(length, rest.length()));
        }

        String header(String name) {
            return headers.getOrDefault(name.toLowerCase(), "");
        }
    }

    /** One WebSocket connection: at most one call at a time. */
    private class Session extends WebSocketListener {
        private WebSocket socket;
        private String nonce;
        private DatagramSocket media;
        /** The INVITE the call was answered with, and the tag the server put on its To. */
        private Transaction invite;
        private volatile boolean confirmed;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
            Message message = new Message(text);
            String[] start = message.startLine.split(" ");
            if (start[0].equals("SIP/2.0")) {
                return; // a response to the server's BYE
            }
            Transaction transaction = new Transaction(message);
            String method = start[0];
            if (method.equals("INVITE")) {
                invite(transaction, start[1]);
            } else if (method.equals("ACK")) {
                confirmed = invite != null && invite.callId().equals(transaction.callId());
            } else if (method.equals("BYE")) {
                boolean inCall = invite != null && invite.callId().equals(transaction.callId());
                if (inCall && transaction.cseq() <= invite.cseq()) {
                    transaction.reply("500 Server Internal Error", null, "");
                    return;
                }
                transaction.reply(inCall ? "200 OK" : "481 Call/Transaction Does Not Exist", null, "");
                if (inCall) {
                    invite = null;
                    confirmed = false;
                    ended.add(transaction.callId());
                }
            } else {
                // A CANCEL also gets 501 here, where an RFC 3261 UAS answers a CANCEL with 200 or
                // 481.
                transaction.reply("501 Not Implemented", null, "");
            }
        }

        private void invite(Transaction transaction, String requestUri) {
            String authorization = transaction.message.header("Authorization");
            if (authorization.isEmpty()) {
                nonce = hex(16);
                transaction.reply("401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"", "");
                return;
            }
            Map<String, String> digest = new LinkedHashMap<>();
            Matcher matcher = PARAM.matcher(authorization);
            while (matcher.find()) {
                digest.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            JsonObject account;
            synchronized (server) {
                account = AppApi.find("accounts", "sip_username", digest.get("username"), server.data);
            }
            String password = account != null ? account.get("sip_pass").getAsString() : null;
            boolean valid = password != null && nonce != null && nonce.equals(digest.get("nonce"))
                    && REALM.equals(digest.get("realm")) && requestUri.equals(digest.get("uri"))
                    && md5(md5(digest.get("username") + ":" + REALM + ":" + password) + ":" + nonce + ":"
                    + md5("INVITE:" + requestUri)).equals(digest.get("response"));
            if (!valid) {
                transaction.reply("403 Forbidden", null, "");
                return;
            }
            nonce = null;
            String exten = requestUri.replaceFirst("^sips?:", "").replaceFirst("@.*", "");
            boolean known;
            synchronized (server) {
                known = AppApi.find("programs", "exten", exten, server.data) != null;
            }
            if (!known) {
                transaction.reply("404 Not Found", null, "");
                return;
            }
            String answer;
            try {
                if (media == null) {
                    media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                }
                answer = answer(transaction.message.body, media.getLocalPort());
            } catch (Exception e) {
                answer = null;
            }
            if (answer == null) {
                transaction.reply("488 Not Acceptable Here", null, "");
                return;
            }
            transaction.reply("100 Trying", null, "");
            transaction.toTag = hex(4);
            transaction.reply("180 Ringing", null, "");
            invite = transaction;
            transaction.reply("200 OK", "Contact: <sip:" + exten + "@127.0.0.1;transport=ws>\r\nContent-Type: application/sdp", answer);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            end();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            end();
        }

        private void end() {
            sessions.remove(this);
            confirmed = false;
            if (media != null) {
                media.close();
            }
        }

        /** A request received, which replies are sent to, and in-call requests built from. */
        private class Transaction {
            final Message message;
            String toTag;

            Transaction(Message message) {
                this.message = message;
            }

            String callId() {
                return message.header("Call-ID");
            }

            long cseq() {
                return Long.parseLong(message.header("CSeq").split(" ")[0]);
            }

            String to() {
                return message.header("To") + (toTag != null ? ";tag=" + toTag : "");
            }

            /** Sends a response; headers: further header lines, or null. */
            void reply(String status, String headers, String body) {
                // Responses copy only the first Via line and no Record-Route. RFC 3261 has a UAS
                // copy every Via value in order and, on a 2xx to INVITE, every Record-Route value
                // too.
                socket.send("SIP/2.0 " + status + "\r\nVia: " + message.header("Via") + "\r\nFrom: " + message.header("From")
                        + "\r\nTo: " + to() + "\r\nCall-ID: " + callId() + "\r\nCSeq: " + message.header("CSeq") + "\r\n"
                        + (headers != null ? headers + "\r\n" : "") + "Content-Length: " + body.length() + "\r\n\r\n" + body);
            }

            /**
             * Sends a request in the call this INVITE set up, from the server's side, to the
             * INVITE's Contact. A Contact naming another user than the caller (a program's exten)
             * routes it to that user, not down this connection: false then.
             */
            boolean request(String method) {
                String from = message.header("From");
                String user = from.replaceFirst(".*<sips?:", "").replaceFirst("[@>].*", "");
                String target = message.header("Contact").replaceFirst(".*<", "").replaceFirst(">.*", "");
                if (!target.replaceFirst("^sips?:", "").replaceFirst("[@;].*", "").equals(user)) {
                    return false;
                }
                socket.send(method + " " + target + " SIP/2.0\r\nVia: SIP/2.0/WS 127.0.0.1;branch=z9hG4bK"
                        + hex(4) + "\r\nMax-Forwards: 70\r\nFrom: " + to() + "\r\nTo: " + from + "\r\nCall-ID: " + callId()
                        + "\r\nCSeq: 1 " + method + "\r\nContent-Length: 0\r\n\r\n");
                return true;
            }
        }
    }

    /**
     * The answer to an offer: each m-line in its order, audio with the first offered codec it
     * speaks (opus, PCMU) on the given port, any other media refused (port 0); null when the offer
     * has no such audio codec.
     */
    static String answer(String offer, int port) {
        String sdp = "v=0\r\no=- " + (random.nextLong() & Long.MAX_VALUE) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
        boolean audio = false;
        String[] sections = ("\r\n" + offer).split("\r\nm=");
        for (int s = 1; s < sections.length; s++) { // [0] is the session part
            String[] lines = sections[s].split("\r\n");
            String[] media = lines[0].split(" ");
            String payload = null;
            String codec = null;
            for (int i = 3; i < media.length && payload == null; i++) {
                String rtpmap = media[i].equals("0") ? "PCMU/8000" : null;
                for (String line : lines) {
                    if (line.startsWith("a=rtpmap:" + media[i] + " ")) {
                        rtpmap = line.substring(line.indexOf(' ') + 1);
                    }
                }
                if (media[0].equals("audio") && rtpmap != null
                        && (rtpmap.equalsIgnoreCase("opus/48000/2") || rtpmap.equalsIgnoreCase("PCMU/8000"))) {
                    payload = media[i];
                    codec = rtpmap;
                }
            }
            if (payload == null) {
                sdp += "m=" + media[0] + " 0 " + media[2] + " " + media[3] + "\r\n";
                continue;
            }
            audio = true;
            sdp += "m=audio " + port + " " + media[2] + " " + payload + "\r\nc=IN IP4 127.0.0.1\r\n";
            for (String line : lines) {
                if (line.startsWith("a=mid:") || line.equals("a=rtcp-mux")) {
                    sdp += line + "\r\n";
                }
                if (line.startsWith("a=fingerprint:")) {
                    sdp += "a=fingerprint:sha-256 " + hex(32).replaceAll("(..)(?!$)", "$1:") + "\r\na=setup:active\r\n";
                }
            }
            sdp += "a=sendrecv\r\na=ice-ufrag:" + hex(4) + "\r\na=ice-pwd:" + hex(12) + "\r\na=rtpmap:" + payload + " "
                    + codec + "\r\na=candidate:1 1 udp 2130706431 127.0.0.1 " + port + " typ host\r\n";
        }
        return audio ? sdp : null;
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
