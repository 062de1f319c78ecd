/*
 * Groups one device's feature flags with its camera list and its supported resolution strings;
 * DeviceInfo holds one of these in its capabilities field. Every field has a plain getter and
 * setter with no checks. The class is package-private, so only code in this package can name it.
 * Boolean flags default to false and the lists to null until a setter runs.
 */
package com.garratix.rn.home.bean;

import java.util.List;

class Capabilities {
    private List<Camera> camera;
    private boolean laser;
    private boolean performance;
    private boolean platform;
    private List<String> resolution;
    private boolean twoWaySpeech;
    private boolean wifi;
    private boolean zoom;

    public boolean isPlatform() {
        return platform;
    }

    public void setPlatform(boolean platform) {
        this.platform = platform;
    }

    public boolean isZoom() {
        return zoom;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public List<String> getResolution() {
        return resolution;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getResolution; setCamera behaves the same way.
     */
    public void setResolution(List<String> resolution) {
        this.resolution = resolution;
    }

    public boolean isWifi() {
        return wifi;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public boolean isTwoWaySpeech() {
        return twoWaySpeech;
    }

    public void setTwoWaySpeech(boolean twoWaySpeech) {
        this.twoWaySpeech = twoWaySpeech;
    }

    public List<Camera> getCamera() {
        return camera;
    }

    public void setCamera(List<Camera> camera) {
        this.camera = camera;
    }

    public boolean isLaser() {
        return laser;
    }

    public void setLaser(boolean laser) {
        this.laser = laser;
    }

    public boolean isPerformance() {
        return performance;
    }

    public void setPerformance(boolean performance) {
        this.performance = performance;
    }
}
