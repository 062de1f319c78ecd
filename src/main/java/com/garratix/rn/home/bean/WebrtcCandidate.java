/*
 * Gson fills the nested candidate object; its three fields are the parts needed to add the remote
 * candidate to a peer connection.
 */
package com.garratix.rn.home.bean;

/**
 * A remote ICE candidate signal: {"candidate":{"sdpMid", "sdpMLineIndex", "candidate"}, ...}.
 */
public class WebrtcCandidate {
    private Candidate candidate;

    public Candidate getCandidate() {
        return candidate;
    }

    public static class Candidate {
        private String sdpMid;
        /**
         * A primitive int, so a missing key reads as 0.
         */
        private int sdpMLineIndex;
        private String candidate;

        public String getSdpMid() {
            return sdpMid;
        }

        public int getSdpMLineIndex() {
            return sdpMLineIndex;
        }

        public String getCandidate() {
            return candidate;
        }
    }
}
