/*
 * Stub server: replaces the app's servers for runs and tests on this machine. One HTTP server on
 * 127.0.0.1 takes every request the app sends to its servers' literal URLs, through the JVM's
 * proxy setting (http.proxyHost / http.proxyPort, which start() sets), and answers by path from
 * the data in data.json, changed as the requests go. The other parts (SIP, live chat) listen on
 * 127.0.0.1 too; their addresses reach the app in the HTTP answers.
 *
 * Run alone: java stubserver.StubServer [port]
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubServer {

    /** Answers one HTTP request; query holds the decoded query parameters. */
    public interface Route {
        MockResponse answer(RecordedRequest request, Map<String, String> query) throws Exception;
    }

    /** The state the answers are computed from, loaded from data.json and changed by requests. */
    public final JsonObject data;
    /** The app's own servers (app.php, keypad_set.php). */
    public AppApi app;
    /** The UDP port of the stub's SIP server, which softphone accounts point at. */
    public int sipPort;
    /** The web call's SIP-over-WebSocket endpoint (/ws) and its DTMF record (sip_dtmf.php). */
    public SipWebSocket sipWebSocket;
    /** The softphone's SIP server (registrar and far end), which tests can have call the app. */
    public SipServer sip;
    /** Every HTTP request received, as "host path?query", oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The live chat message server and video relay. */
    public LiveChatServer liveChat;
    /** How long each HTTP answer waits before it is sent, as a slow server's would. */
    public volatile long delayMillis;

    private final MockWebServer http = new MockWebServer();
    private final Map<String, Route> routes = new LinkedHashMap<>();

    private StubServer(JsonObject data) {
        this.data = data;
    }

    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        JsonObject data;
        try (Reader in = new InputStreamReader(StubServer.class.getResourceAsStream("/data.json"),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        StubServer server = new StubServer(data);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.dispatch(request);
            }
        });
        server.app = AppApi.install(server);
        SipAccounts.install(server);
        server.sipWebSocket = SipWebSocket.install(server);
        TalkApi.install(server);
        server.sip = new SipServer(server);
        server.http.start(InetAddress.getByName("127.0.0.1"), port);
        server.liveChat = LiveChatServer.start(data);
        // Only the http.* properties are set, so the JVM's default proxy selection sends plain
        // http URLs here. Requests to https URLs, which follow https.proxyHost, do not reach this
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http.getPort()));
        return server;
    }

    public int port() {
        return http.getPort();
    }

    /** Routes the requests whose path ends with pathEnd. */
    public void route(String pathEnd, Route route) {
        routes.put(pathEnd, route);
    }

    public void stop() throws IOException {
        sip.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        http.shutdown();
        liveChat.stop();
    }

    private MockResponse dispatch(RecordedRequest request) {
        // Through the proxy the request line carries the full URL.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "http://127.0.0.1" + target : target);
        if (url == null) {
            return new MockResponse().setResponseCode(400);
        }
        String path = url.encodedPath().replaceAll("/+", "/");
        requests.add(url.host() + " " + path + (url.query() == null ? "" : "?" + url.query()));
        Map<String, String> query = new LinkedHashMap<>();
        for (String name : url.queryParameterNames()) {
            query.put(name, url.queryParameter(name));
        }
        for (Map.Entry<String, Route> route : routes.entrySet()) {
            if (path.endsWith(route.getKey())) {
                try {
                    synchronized (this) {
                        return route.getValue().answer(request, query)
                                .setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new MockResponse().setResponseCode(500);
                }
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server on 127.0.0.1:" + server.port());
        System.out.println("live chat on 127.0.0.1:" + server.liveChat.port());
        Thread.currentThread().join();
    }
}
