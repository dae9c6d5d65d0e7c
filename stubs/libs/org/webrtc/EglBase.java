/*
 * Stand-in for WebRTC's EglBase, which no registry here serves: only its Context type, which the
 * web call passes as null (audio only, nothing is rendered).
 */
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
