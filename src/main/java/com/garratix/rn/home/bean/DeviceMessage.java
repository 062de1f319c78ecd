package com.garratix.rn.home.bean;

/**
 * Gson shape of the device with-status response: {"data":{"sub", "shared", "desc",
 * "version":{"linux", ...}, "capabilities":{"resolution":[...], ...}}}. Version and Capabilities
 * reuse this package's beans, exposed here as public types.
 */
public class DeviceMessage {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * The owner's user id.
         */
        private String sub;
        /**
         * True when the device is shared with the current user rather than owned by them.
         */
        private boolean shared;
        private String desc;
        private Version version;
        private Capabilities capabilities;

        public String getSub() {
            return sub;
        }

        public boolean isShared() {
            return shared;
        }

        public String getDesc() {
            return desc;
        }

        public Version getVersion() {
            return version;
        }

        public Capabilities getCapabilities() {
            return capabilities;
        }
    }

    public static class Version extends com.garratix.rn.home.bean.Version {
    }

    public static class Capabilities extends com.garratix.rn.home.bean.Capabilities {
    }
}
