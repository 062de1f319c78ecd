/*
 * Models a signalling message: routing and identity strings, a numeric timestamp, and a nested
 * Answer. Nothing in either class assigns a field, so values must be filled in from outside; unset
 * strings read as null and the timestamp as 0.
 */
package com.garratix.rn.home.bean;

public class AnswerMessage {

    private Answer answer;
    /**
     * destination : model
     * id :
     * source : model
     * subtype : answer
     * type : webrtc
     */

    private String destination;
    private String id;
    private String source;
    private String subtype;
    private long timestamp;
    private String type;


    public Answer getAnswer() {
        return answer;
    }

    public String getDestination() {
        return destination;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getSubtype() {
        return subtype;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    /**
     * Static nested, so it can be built without an AnswerMessage instance; it holds the sdp text
     * and its type, both read-only here.
     */
    public static class Answer {
        /**
         * sdp : xxx
         * type : answer
         */

        private String sdp;
        private String type;

        public String getSdp() {
            return sdp;
        }

        public String getType() {
            return type;
        }
    }


}
