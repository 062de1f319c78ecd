/*
 * Holds two version strings, linux and mcu, each with plain accessors; DeviceInfo keeps one in its
 * version field.
 */
package com.garratix.rn.home.bean;

class Version {
    private String linux;

    public String getLinux() {
        return linux;
    }

    public void setLinux(String linux) {
        this.linux = linux;
    }

    public String getMcu() {
        return mcu;
    }

    public void setMcu(String mcu) {
        this.mcu = mcu;
    }

    private String mcu;
}
