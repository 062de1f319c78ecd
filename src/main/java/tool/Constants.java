/*
 * Holds shared string keys, a cloud base address, a mutable ROM-type cache and fixed file
 * locations under the public DCIM directory. StatusBarUtil reads and fills the ROM-type cache. The
 * File and file-URI values are computed once, when the class is first initialised.
 */
package tool;

import android.os.Environment;

import java.io.File;

public class Constants {
    public static final String DEVICE = "device";
    public static final String WIFI_NAME = "wifi_name";
    public static final String WIFI_PASSWORD = "wifi_password";
    public static final String DEVICE_NAME = "device_name";
    public static final String AP_NAME_PREFIX = "adh";
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String SELECT_DAY = "select_day";
    public static final String FLAG = "flag";
    public static final String DEVICE_LIST = "device_list";
    public static final String MINE = "mine";
    public static final String CLOUD_HTTP = "https://cloud.example";
    public static final String EVENT = "event";
    public static final String DEVICE_VERSION = "device_version";
    public static final  String OWNED = "owned";
    public static final String CLOUD_TYPE = "cloud_type";
    public static final String NET_TYPE = "net_type";
    /**
     * This field is not final. The value -1 means the ROM type is not yet known, and
     * StatusBarUtil.setLightStatusBar(Activity, ...) replaces it with
     * RomUtils.getLightStatusBarAvailableRomType() on its first call, then reuses the cached
     * value.
     */
    public static int DEVICE_FIRM = -1;
    public static final  String EVENTBEAN = "event_bean";
    public static final String CARD_NUMBER = "card_number";
    public static final String IOTID = "iotId";
    public static final String NOTIFICATION = "notification";
    public static final String FLOW_CARD = "flow_card";
    public static final String PRODUCT_KEY = "product_key";

    /**
     * Each File is resolved from the public DCIM directory during class initialisation, and the
     * leading slash in the child path still joins under that parent. These fields only name paths;
     * nothing here creates the directories.
     */
    public static final File DEVICEQRFILE = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/deviceQRFile");
    public static final File YGTEKFILE = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/");
    public static final File SNAPSHOT = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/snapshot");
    public static final File RECORD = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/record");
    public static final File BACKGROUND = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/background");


    public static final File DEVICELOGFILE = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/deviceLog");
    public static final File APPLOGFILE = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/log");
    public static final File HEADDIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/head");
    public static final File CACHEDIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/viewer_com.example.cam/cache");
    /**
     * These prefixes end with a slash so a file name can be appended directly, for example APPLOG
     * + name. They must stay below the File fields they read, because static fields initialise in
     * text order and an earlier position would see null.
     */
    public static final String APPLOG = "file://"+APPLOGFILE.getAbsolutePath()+"/";
    public static final String DEVICELOG = "file://"+DEVICELOGFILE.getAbsolutePath()+"/";
    public static final String MINIDVLOG = "file://"+YGTEKFILE.getAbsolutePath()+"/";
    public static final String HEAD = "file://"+HEADDIR.getAbsolutePath()+"/";
}
