/*
 * Stand-in for WebRTC's StatsReport, which no registry here serves: a type only; the web call
 * only logs that reports arrived.
 */
package org.webrtc;

public class StatsReport {
}
