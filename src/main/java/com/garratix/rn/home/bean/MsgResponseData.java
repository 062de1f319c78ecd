/*
 * Wraps a batch of MsgList entries together with a count, a truncation flag and a lastCreatedAt
 * string; the accessors only store and return values.
 */
package com.garratix.rn.home.bean;

import java.util.List;

public class MsgResponseData {
    /**
     * count : 10
     * isTruncated : true
     */

    private int count;
    private boolean isTruncated;
    private String lastCreatedAt;
    private List<MsgList> list;

    public List<MsgList> getList() {
        return list;
    }

    public void setList(List<MsgList> list) {
        this.list = list;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isTruncated() {
        return isTruncated;
    }

    /**
     * The parameter is named truncated, so this unqualified assignment reaches the isTruncated
     * field without needing this.
     */
    public void setTruncated(boolean truncated) {
        isTruncated = truncated;
    }

    public String getLastCreatedAt() {
        return lastCreatedAt;
    }

    public void setLastCreatedAt(String lastCreatedAt) {
        this.lastCreatedAt = lastCreatedAt;
    }

}
