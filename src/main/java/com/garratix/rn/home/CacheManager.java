/*
 * Keeps the home screen's data on the device so it can be shown again later. The device list,
 * message list and banner list are stored as Gson JSON strings under fixed keys in one private
 * SharedPreferences file. Bitmaps are stored as JPEG files in a subfolder of the app cache
 * directory, each named from a hash of its URL. One shared instance is built lazily behind a
 * double-checked lock. clearAllCache wipes both stores, while getCacheSize counts only the image
 * files.
 */
package com.garratix.rn.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.MsgList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存管理器
 */
public class CacheManager {
    private static final String CACHE_PREFERENCES = "home_cache_prefs";
    private static final String DEVICE_LIST_CACHE = "device_list_cache";
    private static final String MSG_LIST_CACHE = "msg_list_cache";
    private static final String BANNER_CACHE = "banner_cache";
    private static final String IMAGE_CACHE_DIR = "image_cache";
    
    /**
     * volatile is what makes the double-checked lock in getInstance work: without it another
     * thread could see a reference to a half-built object.
     */
    private static volatile CacheManager instance;
    private SharedPreferences sharedPreferences;
    private File cacheDir;
    private Context context;
    
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton never holds on to an
                    // Activity. The context passed to later calls is ignored once the instance
                    // exists.
                    instance = new CacheManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    
    private CacheManager(Context context) {
        this.context = context;
        // The folder is created once, here. Later saves assume it is still there.
        this.cacheDir = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        this.sharedPreferences = context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
    }
    
    // 生成安全的文件名
    private String generateFileName(String url) {
        // The same URL always gives the same name, so saveImageCache and getImageCache find the
        // same file. Example: "abc".hashCode() is 96354, so the file name is "96354".
        return String.valueOf(Math.abs(url.hashCode()));
    }
    
    // 保存图片缓存
    public void saveImageCache(String url, Bitmap bitmap) {
        if (TextUtils.isEmpty(url) || bitmap == null) return;
        
        String fileName = generateFileName(url);
        File file = new File(cacheDir, fileName);
        
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // The format is JPEG at quality 100. JPEG has no alpha channel, so transparency does
            // not survive a save and reload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            // A failed write is only logged. The caller gets no signal, and a later getImageCache
            // may find a partial file or none.
            e.printStackTrace();
        }
    }
    
    // 获取图片缓存
    public Bitmap getImageCache(String url) {
        if (TextUtils.isEmpty(url)) return null;
        
        String fileName = generateFileName(url);
        File file = new File(cacheDir, fileName);
        
        if (file.exists()) {
            // decodeFile returns null when the file exists but cannot be decoded, so callers must
            // still check for null.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }
    
    // 保存设备列表缓存
    public void saveDeviceListCache(List<DeviceInfoBean> deviceList) {
        if (deviceList == null) return;
        
        Gson gson = new Gson();
        String json = gson.toJson(deviceList);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get made right after this sees the new list.
        sharedPreferences.edit().putString(DEVICE_LIST_CACHE, json).apply();
    }
    
    // 获取设备列表缓存
    public List<DeviceInfoBean> getDeviceListCache() {
        // A missing key falls back to the empty string, which the next line turns into a new empty
        // list.
        String json = sharedPreferences.getString(DEVICE_LIST_CACHE, "");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // DeviceInfoBean objects rather than generic maps.
        Type type = new TypeToken<List<DeviceInfoBean>>(){}.getType();
        return new Gson().fromJson(json, type);
    }
    
    // 保存消息列表缓存
    public void saveMsgListCache(List<MsgList> msgList) {
        if (msgList == null) return;
        
        // Gson serialises a new ArrayList holding the same elements, not the caller's list object
        // itself.
        List<MsgList> listToCache = new ArrayList<>(msgList);
        Gson gson = new Gson();
        String json = gson.toJson(listToCache);
        sharedPreferences.edit().putString(MSG_LIST_CACHE, json).apply();
    }
    
    // 获取消息列表缓存
    public List<MsgList> getMsgListCache() {
        String json = sharedPreferences.getString(MSG_LIST_CACHE, "");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        
        Type type = new TypeToken<List<MsgList>>(){}.getType();
        return new Gson().fromJson(json, type);
    }
    
    // 保存Banner列表缓存
    public void saveBannerListCache(List<String> bannerList) {
        if (bannerList == null) return;
        
        Gson gson = new Gson();
        String json = gson.toJson(bannerList);
        sharedPreferences.edit().putString(BANNER_CACHE, json).apply();
    }
    
    // 获取Banner列表缓存
    public List<String> getBannerListCache() {
        String json = sharedPreferences.getString(BANNER_CACHE, "");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        
        Type type = new TypeToken<List<String>>(){}.getType();
        return new Gson().fromJson(json, type);
    }
    
    // 清空所有缓存
    public void clearAllCache() {
        // 清空SharedPreferences缓存
        sharedPreferences.edit().clear().apply();
        
        // 清空图片缓存目录
        if (cacheDir.exists()) {
            // listFiles returns null if the path is not a directory or cannot be read, hence the
            // check below.
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only entries directly inside the image folder are deleted, and failed
                    // deletes are ignored.
                    file.delete();
                }
            }
        }
    }
    
    // 获取缓存大小
    public long getCacheSize() {
        // The size is in bytes and covers only the image files. The SharedPreferences data is not
        // counted.
        long size = 0;
        if (cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += file.length();
                }
            }
        }
        return size;
    }
}
