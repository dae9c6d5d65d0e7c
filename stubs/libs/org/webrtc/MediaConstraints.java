/*
 * Replacement for WebRTC's MediaConstraints, which no registry here serves: a plain value, the
 * mandatory and optional key/value pairs; the stand-in engine (PeerConnection) reads none of them.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();
}
