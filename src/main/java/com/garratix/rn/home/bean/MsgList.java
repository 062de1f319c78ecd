/*
 * Represents one message entry: owner and notification strings, a Payload, a read flag, creation
 * and update times as strings, an imageUrl string and a list of MsgShare entries. MsgResponseData
 * carries a list of these entries. The accessors neither copy nor validate anything.
 */
package com.garratix.rn.home.bean;

import java.util.List;

public class MsgList {

    private String _id;
    private String usn;
    private String notiSub;
    private Payload payload;
    private boolean read;
    private String createdAt;
    private String updatedAt;
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<MsgShare> getShares() {
        return shares;
    }

    public void setShares(List<MsgShare> shares) {
        this.shares = shares;
    }

    /**
     * Declared after its accessors, which Java allows; it stays null until setShares runs.
     */
    private List<MsgShare> shares;

    /**
     * Exposes the _id field under the names getId and setId, so code reading the id must use these
     * rather than a get_id form like the one DeviceInfo has.
     */
    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public String getUsn() {
        return usn;
    }

    public void setUsn(String usn) {
        this.usn = usn;
    }

    public String getNotiSub() {
        return notiSub;
    }

    public void setNotiSub(String notiSub) {
        this.notiSub = notiSub;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
