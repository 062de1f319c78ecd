package com.garratix.rn.home.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one device list the screens share. getDeviceList always returns the same mutable
 * list, so a change made through one holder is seen by all.
 */
public class DeviceManager {
    private static DeviceManager instance;
    private final List<DeviceInfoBean> deviceList = new ArrayList<>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public List<DeviceInfoBean> getDeviceList() {
        return deviceList;
    }
}
