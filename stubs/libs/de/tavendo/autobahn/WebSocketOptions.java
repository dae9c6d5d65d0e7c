/*
 * Replacement for Autobahn|Android's WebSocketOptions, which no registry here serves: the
 * defaults are the only options used.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {
}
