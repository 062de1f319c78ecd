/*
 * Gson maps the nested JSON straight onto these classes. The Credentials fields need
 * SerializedName because the response keys start with a capital letter.
 */
package com.garratix.rn.home.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson shape of an STS response: {"data":{"credentials":{"AccessKeyId", "AccessKeySecret",
 * "SecurityToken", "Expiration"}}}, the same body utils.OssUtils reads.
 */
public class StsResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private Credentials credentials;

        public Credentials getCredentials() {
            return credentials;
        }
    }

    public static class Credentials {
        /**
         * Without these annotations Gson would match the lower-case field names, find no such keys
         * and leave every credential null.
         */
        @SerializedName("AccessKeyId")
        private String accessKeyId;
        @SerializedName("AccessKeySecret")
        private String accessKeySecret;
        @SerializedName("SecurityToken")
        private String securityToken;
        @SerializedName("Expiration")
        private String expiration;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        /**
         * Kept as the raw string from the response; nothing here parses it into a time.
         */
        public String getExpiration() {
            return expiration;
        }
    }
}
