/*
 * Replacement for Autobahn|Android's WebSocket interface, which no registry here serves: the
 * observer a connection reports to, with the reasons a connection closes.
 */
package de.tavendo.autobahn;

public interface WebSocket {

    interface WebSocketConnectionObserver {

        enum WebSocketCloseNotification {
            /**
             * Autobahn also has PROTOCOL_ERROR, INTERNAL_ERROR, SERVER_ERROR and RECONNECT.
             */
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
