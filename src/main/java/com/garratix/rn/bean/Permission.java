/*
 * Package-private holder for a single video-read flag, which is false until set.
 */
package com.garratix.rn.bean;

class Permission {

    private boolean canReadVideo;

    public boolean isCanReadVideo() {
        return canReadVideo;
    }

    public void setCanReadVideo(boolean canReadVideo) {
        this.canReadVideo = canReadVideo;
    }
}
