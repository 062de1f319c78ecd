package com.garratix.rn.home.bean;

import java.util.List;

/**
 * Gson shape of the device list response: {"data":{"list":[...]}}.
 */
public class DeviceResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<DeviceInfoBean> list;

        public List<DeviceInfoBean> getList() {
            return list;
        }
    }
}
