/*
 * Replacement for Autobahn|Android's WebSocketConnection, which no registry here serves: it hands
 * on to OkHttp's WebSocket client and delivers the observer's callbacks on the looper of the
 * thread that connected (the main looper if that thread has none), as Autobahn does.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URI;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketConnection {
    private static final OkHttpClient client = new OkHttpClient();

    private okhttp3.WebSocket socket;

    /**
     * The options are ignored here, while Autobahn takes its timeouts and frame size limits from
     * them.
     */
    public void connect(URI uri, String[] subprotocols, final WebSocket.WebSocketConnectionObserver observer,
                        WebSocketOptions options) throws WebSocketException {
        if (socket != null) {
            throw new WebSocketException("already connected");
        }
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(uri.toString());
            if (subprotocols != null && subprotocols.length > 0) {
                builder.header("Sec-WebSocket-Protocol", TextUtils.join(", ", subprotocols));
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("invalid WebSocket URI: " + uri);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        socket = client.newWebSocket(request, new WebSocketListener() {
            private boolean opened;
            private boolean closed;

            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                handler.post(() -> {
                    opened = true;
                    observer.onOpen();
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                // Text always goes to onTextMessage and onRawTextMessage is never called, while
                // Autobahn calls the raw one instead when its options ask for raw text.
                handler.post(() -> observer.onTextMessage(text));
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
                handler.post(() -> observer.onBinaryMessage(bytes.toByteArray()));
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                close(false, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                close(true, String.valueOf(t.getMessage()));
            }

            /** onClose is reported once, however the connection ends. */
            private void close(boolean failed, String reason) {
                handler.post(() -> {
                    if (!closed) {
                        closed = true;
                        observer.onClose(!failed ? WebSocketCloseNotification.NORMAL
                                : opened ? WebSocketCloseNotification.CONNECTION_LOST
                                : WebSocketCloseNotification.CANNOT_CONNECT, reason);
                    }
                });
            }
        });
    }

    public void sendTextMessage(String payload) {
        if (socket != null) {
            socket.send(payload);
        }
    }

    public void disconnect() {
        if (socket != null) {
            socket.close(1000, null);
        }
    }
}
