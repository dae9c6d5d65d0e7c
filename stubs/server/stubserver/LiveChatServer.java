/*
 * Stub live chat servers: the message server and the video relay that the SDK's live chat
 * (jp.co.bravino LiveChatService / LiveChatManager) talks to, on 127.0.0.1 at ephemeral ports.
 * The message server takes text messages ending in three CRLFs: REGIST is answered REGIST_OK when
 * its Authorization is one of data.json's liveChat.apiKeys (else REGIST_FAILED); a registered
 * user's DISTRIBUTIONSTART and LISTENSTART (of a user who distributes) are answered with the
 * relay's port; LIVETALK_CALL, BYE and CANCEL are passed to the user named in To, LIVETALK_ACCEPT
 * is told to both sides with t=<limitSec> <maxTalk>; QUALIFY is sent every qualifySeconds and a
 * user who did not answer the last one is dropped. The relay takes a distributor's
 * "user:::" and SS...SE framed JPEGs and hands each one, as START:%06d\r\n\r\n + JPEG, to the
 * viewers that sent "viewer::user:".
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one accept loop per server socket and a daemon thread per connection: message connections
 * are read message by message and passed to handle, and relay connections go to stream, while a
 * third thread runs the qualify rounds. These threads share the four maps, which also tie the two
 * servers together: the relay lets a distributor in only while distributing holds its name, and a
 * viewer only while listening maps it to that user. A user's entries are dropped when its
 * connection ends, unless a later REGIST has already put another connection in its place.
 */
public class LiveChatServer {

    private static final String END = "\r\n\r\n\r\n";

    private final JsonObject conf;
    private final ServerSocket messages;
    private final ServerSocket relay;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /** Registered user -> connection; user -> picture level distributed; viewer -> user viewed. */
    private final Map<String, Client> users = new ConcurrentHashMap<>();
    private final Map<String, String> distributing = new ConcurrentHashMap<>();
    private final Map<String, String> listening = new ConcurrentHashMap<>();
    /** Distributing user -> the relay streams of its viewers. */
    private final Map<String, List<OutputStream>> viewers = new ConcurrentHashMap<>();

    private LiveChatServer(JsonObject conf) throws IOException {
        this.conf = conf;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        messages = new ServerSocket(0, 50, local);
        relay = new ServerSocket(0, 50, local);
    }

    public static LiveChatServer start(JsonObject data) throws IOException {
        LiveChatServer server = new LiveChatServer(data.getAsJsonObject("liveChat"));
        server.accept(server.messages, true);
        server.accept(server.relay, false);
        Thread qualify = new Thread(server::qualify, "livechat-qualify");
        qualify.setDaemon(true);
        qualify.start();
        return server;
    }

    /** The message server's port. */
    public int port() {
        return messages.getLocalPort();
    }

    public void stop() throws IOException {
        messages.close();
        relay.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void accept(ServerSocket server, boolean message) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    Thread t = new Thread(() -> serve(socket, message), "livechat-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "livechat-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean message) {
        try {
            if (message) {
                Client client = new Client(socket);
                try {
                    String msg;
                    while ((msg = client.read()) != null) {
                        handle(client, msg);
                    }
                } finally {
                    if (client.user != null && users.remove(client.user, client)) {
                        distributing.remove(client.user);
                        listening.remove(client.user);
                    }
                }
            } else {
                stream(socket);
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Client client, String msg) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        String[] lines = msg.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int at = lines[i].indexOf(": ");
            if (at > 0) {
                h.put(lines[i].substring(0, at), lines[i].substring(at + 2));
            } else if (lines[i].startsWith("a=video ")) {
                h.put("a", lines[i].substring("a=video ".length()));
            }
        }
        String method = lines[0];
        String from = h.get("From");
        String to = h.get("To");
        if (method.equals("REGIST")) {
            boolean known = false;
            for (JsonElement key : conf.getAsJsonArray("apiKeys")) {
                known |= key.getAsString().equals(h.get("Authorization"));
            }
            if (known && from != null && !from.isEmpty() && !from.equals("null")) {
                client.user = from;
                users.put(from, client);
                client.send("REGIST_OK", "From: " + from);
            } else {
                client.send("REGIST_FAILED", "From: " + from);
            }
            return;
        }
        if (method.equals("QUALIFY_OK")) {
            client.qualifyPending = false;
            return;
        }
        String me = client.user;
        if (me == null || users.get(me) != client) {
            client.send("NOT_REGIST", "From: " + from);
            return;
        }
        String videoLine = "m=video " + relay.getLocalPort();
        String call = "Call-ID: " + h.get("Call-ID");
        switch (method) {
            case "DISTRIBUTIONSTART":
                distributing.put(me, h.getOrDefault("a", "1"));
                client.send("DISTRIBUTIONSTART_OK", "From: " + me, videoLine, "a=video " + distributing.get(me));
                break;
            case "DISTRIBUTIONSTOP":
                distributing.remove(me);
                client.send("DISTRIBUTIONSTOP_OK", "From: " + me);
                break;
            case "LISTENSTART":
                String level = to == null ? null : distributing.get(to);
                if (level == null) {
                    client.send("LISTENSTART_FAILED", "From: " + to);
                } else {
                    listening.put(me, to);
                    client.send("LISTENSTART_OK", "From: " + to, "To: " + me, videoLine, "a=video " + level);
                }
                break;
            case "LISTENSTOP":
                listening.remove(me);
                client.send("LISTENSTOP_OK", "From: " + me);
                break;
            case "LIVETALK_ACCEPT":
                Client caller = to == null ? null : users.get(to);
                if (caller == null) {
                    client.send("LIVETALK_ACCEPT_FAILED", "From: " + to);
                } else {
                    String t = "t=" + conf.get("limitSec").getAsInt() + " " + conf.get("maxTalk").getAsInt();
                    caller.send("LIVETALK_ACCEPT", "From: " + me, "To: " + to, call, t);
                    client.send("LIVETALK_ACCEPT_OK", "From: " + to, "To: " + me, call, t);
                }
                break;
            case "LIVETALK_CALL":
            case "BYE":
            case "CANCEL":
                Client peer = to == null ? null : users.get(to);
                if (peer == null) {
                    client.send(method + "_FAILED", "From: " + to);
                } else {
                    peer.send(method, "From: " + me, "To: " + to, call);
                    client.send(method + "_OK", "From: " + to, "To: " + me, call);
                }
                break;
            default:
                break;
        }
    }

    /** One relay connection: a distributor's frames, or a viewer waiting for them. */
    private void stream(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // "user:::" distributes, "viewer::user:" views
        StringBuilder id = new StringBuilder();
        for (int colons = 0; colons < 3; ) {
            char c = (char) in.readUnsignedByte();
            id.append(c);
            colons += c == ':' ? 1 : 0;
        }
        String[] f = id.toString().split(":", -1);
        if (f[2].isEmpty()) {
            if (!distributing.containsKey(f[0])) {
                return;
            }
            List<OutputStream> to = viewers.computeIfAbsent(f[0], k -> new CopyOnWriteArrayList<>());
            byte[] head = new byte[28];
            while (true) {
                in.readFully(head); // SS%06d(length):%06d(count):%10d(unix time)SE
                String h = new String(head, StandardCharsets.US_ASCII);
                if (!h.startsWith("SS") || !h.endsWith("SE")) {
                    return;
                }
                byte[] jpeg = new byte[Integer.parseInt(h.substring(2, 8))];
                in.readFully(jpeg);
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(String.format("START:%06d\r\n\r\n", jpeg.length).getBytes(StandardCharsets.US_ASCII));
                frame.write(jpeg);
                for (OutputStream viewer : to) {
                    try {
                        synchronized (viewer) {
                            frame.writeTo(viewer);
                            viewer.flush();
                        }
                    } catch (IOException gone) {
                        to.remove(viewer);
                    }
                }
            }
        } else {
            if (!f[2].equals(listening.get(f[0]))) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            viewers.computeIfAbsent(f[2], k -> new CopyOnWriteArrayList<>()).add(out);
            try {
                while (in.read() >= 0) {
                    // a viewer only waits until it closes
                }
            } finally {
                viewers.get(f[2]).remove(out);
            }
        }
    }

    private void qualify() {
        while (!messages.isClosed()) {
            try {
                Thread.sleep(conf.get("qualifySeconds").getAsInt() * 1000L);
                for (Client client : users.values()) {
                    if (client.qualifyPending) {
                        client.socket.close();
                    } else {
                        client.qualifyPending = true;
                        client.send("QUALIFY", "To: " + client.user);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // next round
            }
        }
    }

    private static class Client {
        final Socket socket;
        final InputStream in;
        volatile String user;
        volatile boolean qualifyPending;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
        }

        /** The next message, without its ending; null when the connection closed. */
        String read() throws IOException {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                msg.write(b);
                String text = msg.toString("UTF-8");
                if (text.endsWith(END)) {
                    return text.substring(0, text.length() - END.length());
                }
            }
            return null;
        }

        synchronized void send(String method, String... lines) throws IOException {
            StringBuilder msg = new StringBuilder(method).append("\r\n");
            for (String line : lines) {
                msg.append(line).append("\r\n");
            }
            socket.getOutputStream().write((msg + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
