/*
 * Stand-in for WebRTC's SurfaceViewRenderer, which no registry here serves: a type only; the web
 * call passes null (audio only, nothing is rendered).
 */
package org.webrtc;

public class SurfaceViewRenderer {
}
