/*
 * Describes one device record: identifiers, timestamps kept as strings, a dormant flag with its
 * DormantPlan, battery data, capabilities, a Version and lists of shares and time photos. Each
 * field has an unchecked getter and setter. Nested objects are returned by reference, so edits
 * made through getCapabilities or getVersion change this record. The class is package-private and
 * reachable only from this package.
 */
package com.garratix.rn.home.bean;

import java.util.List;

class DeviceInfo {

    /**
     * Underscore names such as _id and __v are kept as they stand and surface in accessor names
     * like get_id and get__v.
     */
    private String _id;
    private String deviceGroupId;
    private String sn;
    private int __v;
    private Capabilities capabilities;
    /**
     * createdAt, offlineAt, updatedAt and time stay strings; no parsing or format check happens
     * here, so callers must convert them.
     */
    private String createdAt;
    private String desc;
    /**
     * Defaults to false when never set; dormantPlan is a separate object and is neither cleared
     * nor checked against this flag.
     */
    private boolean dormant;
    private DormantPlan dormantPlan;
    private String offlineAt;
    private String sub;
    private String time;
    private String type;
    private String updatedAt;
    private String usn;
    private BatteryInfo batteryInfo;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getDeviceGroupId() {
        return deviceGroupId;
    }

    public void setDeviceGroupId(String deviceGroupId) {
        this.deviceGroupId = deviceGroupId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int get__v() {
        return __v;
    }

    public void set__v(int __v) {
        this.__v = __v;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Capabilities capabilities) {
        this.capabilities = capabilities;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isDormant() {
        return dormant;
    }

    public void setDormant(boolean dormant) {
        this.dormant = dormant;
    }

    public DormantPlan getDormantPlan() {
        return dormantPlan;
    }

    public void setDormantPlan(DormantPlan dormantPlan) {
        this.dormantPlan = dormantPlan;
    }

    /**
     * Returns a field declared near the end of the class; Java resolves fields by name, so
     * declaration order does not affect these accessors.
     */
    public List<String> getShares() {
        return shares;
    }

    public void setShares(List<String> shares) {
        this.shares = shares;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<String> getTimePhotos() {
        return timePhotos;
    }

    public void setTimePhotos(List<String> timePhotos) {
        this.timePhotos = timePhotos;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUsn() {
        return usn;
    }

    public void setUsn(String usn) {
        this.usn = usn;
    }

    public String getOfflineAt() {
        return offlineAt;
    }

    public void setOfflineAt(String offlineAt) {
        this.offlineAt = offlineAt;
    }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    public void setBatteryInfo(BatteryInfo batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * version, shares and timePhotos start as null until their setters run, so their getters may
     * hand back null rather than empty values.
     */
    private Version version;

    private List<String> shares;
    private List<String> timePhotos;


    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }
}
