package com.garratix.rn.home.bean;

/**
 * The payload of a notification message: its time, subtype and the request that raised it
 * (image URL and tag).
 */
public class Payload {
    private long timestamp;
    private String subtype;
    private Request request;

    public long getTimestamp() {
        return timestamp;
    }

    public String getSubtype() {
        return subtype;
    }

    public Request getRequest() {
        return request;
    }

    public static class Request {
        private String image;
        private String tag;

        public String getImage() {
            return image;
        }

        public String getTag() {
            return tag;
        }
    }
}
