/*
 * Gson fills and writes the fields by name, while the Parcel constructor and writeToParcel copy
 * them one by one in a single fixed order. The two lists must keep the same order and the same
 * read and write types, or the receiving screen reads values into the wrong fields. Share and
 * Permission are parcelled the same way, so a device's shares and their permissions travel with
 * it. The app-side fields have no JSON key in a list response, so Gson leaves them at their Java
 * defaults until the app sets them.
 */
package com.garratix.rn.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One device record as the device endpoints return it (usn, sn, _id, type, desc, sub, shares),
 * plus the state the app fills in itself: the MQTT reply key random, the preview image URL and
 * local file, battery level/status, working condition, online and sleep. Parcelable, to be passed
 * to the live-view screens as "msg_list_data"; Gson writes every field, so the home cache keeps
 * the app-side state too.
 */
public class DeviceInfoBean implements Parcelable {
    private String _id;
    private String usn;
    private String sn;
    private String type;
    private String desc;
    /**
     * The owner's user id.
     */
    private String sub;
    private List<Share> shares;

    private String random;
    private String imageUrl;
    private String localImageUrl;
    private int level;
    private int status;
    private int condition;
    private boolean online;
    private boolean sleep;

    /**
     * Gson creates instances through this constructor, so any key missing from the JSON leaves its
     * field at the Java default (null, 0 or false).
     */
    public DeviceInfoBean() {
    }

    /**
     * Reads in the exact order writeToParcel writes: six strings, the shares list, three strings,
     * three ints, then two bytes. A new field must go at the same position in both methods.
     */
    protected DeviceInfoBean(Parcel in) {
        _id = in.readString();
        usn = in.readString();
        sn = in.readString();
        type = in.readString();
        desc = in.readString();
        sub = in.readString();
        // A null shares list is written as a null marker and reads back as null, so a device with
        // no shares stays null after the trip.
        shares = in.createTypedArrayList(Share.CREATOR);
        random = in.readString();
        imageUrl = in.readString();
        localImageUrl = in.readString();
        level = in.readInt();
        status = in.readInt();
        condition = in.readInt();
        // Booleans travel as one byte each, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        online = in.readByte() != 0;
        sleep = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(usn);
        dest.writeString(sn);
        dest.writeString(type);
        dest.writeString(desc);
        dest.writeString(sub);
        // Each Share is written through its own writeToParcel, which is why the reading side needs
        // Share.CREATOR.
        dest.writeTypedList(shares);
        dest.writeString(random);
        dest.writeString(imageUrl);
        dest.writeString(localImageUrl);
        dest.writeInt(level);
        dest.writeInt(status);
        dest.writeInt(condition);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeByte((byte) (sleep ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform looks up this static field by name when it rebuilds the device passed between
     * screens.
     */
    public static final Creator<DeviceInfoBean> CREATOR = new Creator<DeviceInfoBean>() {
        @Override
        public DeviceInfoBean createFromParcel(Parcel in) {
            return new DeviceInfoBean(in);
        }

        @Override
        public DeviceInfoBean[] newArray(int size) {
            return new DeviceInfoBean[size];
        }
    };

    /**
     * The getter keeps the underscore because the field must match the JSON key "_id" for Gson to
     * fill it.
     */
    public String get_id() {
        return _id;
    }

    public String getUsn() {
        return usn;
    }

    public String getSn() {
        return sn;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * desc is the only server-side field with a setter; the others are set only by Gson or by
     * unparcelling.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSub() {
        return sub;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this device; it may be
     * null.
     */
    public List<Share> getShares() {
        return shares;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalImageUrl(String localImageUrl) {
        this.localImageUrl = localImageUrl;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSleep() {
        return sleep;
    }

    public void setSleep(boolean sleep) {
        this.sleep = sleep;
    }

    /**
     * One share of the device with another user and what that share allows.
     */
    public static class Share implements Parcelable {
        /**
         * Null when the share's JSON has no permission object.
         */
        private Permission permission;

        /**
         * Used only for unparcelling; Permission's class loader lets readParcelable find the
         * CREATOR named in the parcel.
         */
        protected Share(Parcel in) {
            permission = in.readParcelable(Permission.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeParcelable records the class name before the object, which readParcelable
            // needs; a null permission reads back as null.
            dest.writeParcelable(permission, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Share> CREATOR = new Creator<Share>() {
            @Override
            public Share createFromParcel(Parcel in) {
                return new Share(in);
            }

            @Override
            public Share[] newArray(int size) {
                return new Share[size];
            }
        };

        public Permission getPermission() {
            return permission;
        }
    }

    /**
     * What a share allows; only canReadVideo is declared, so Gson skips any other permission keys.
     */
    public static class Permission implements Parcelable {
        private boolean canReadVideo;

        protected Permission(Parcel in) {
            canReadVideo = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (canReadVideo ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Permission> CREATOR = new Creator<Permission>() {
            @Override
            public Permission createFromParcel(Parcel in) {
                return new Permission(in);
            }

            @Override
            public Permission[] newArray(int size) {
                return new Permission[size];
            }
        };

        /**
         * False when the share's permission has no canReadVideo key.
         */
        public boolean isCanReadVideo() {
            return canReadVideo;
        }
    }
}
