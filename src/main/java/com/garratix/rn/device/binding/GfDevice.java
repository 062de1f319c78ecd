package com.garratix.rn.device.binding;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的待配网设备
 * sn comes from the advertising data, type is the advertised name (P1, L1 or E1).
 */
public class GfDevice {

    private String sn;
    private String type;
    private BluetoothDevice device;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
