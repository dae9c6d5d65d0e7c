/*
 * Replacement for WebRTC's SessionDescription, which no registry here serves: a plain value, an
 * SDP text with its type; the canonical form of a type is its lower-case name ("offer").
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {

    public enum Type {
        /**
         * WebRTC's Type also has PRANSWER, which fromCanonicalForm here rejects with
         * IllegalArgumentException.
         */
        OFFER, ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
