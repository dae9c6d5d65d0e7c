/*
 * Replacement for Autobahn|Android's WebSocketException, which no registry here serves: a
 * connection that cannot be started.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
