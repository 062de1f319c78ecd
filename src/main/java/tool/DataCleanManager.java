/*
 * Empties the app's internal cache directory and, when external storage is mounted, its external
 * one: files below them are deleted recursively, while every directory is kept.
 */
package tool;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除本应用的缓存：内部缓存目录(/data/data/包名/cache)和外部缓存目录(/Android/data/包名/cache)
 * 中的文件，目录本身和子目录保留（CacheManager 之后仍往它的 image_cache 目录写图片）。
 */
public class DataCleanManager {

    public static void clearAllCache(Context context) {
        deleteDirContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteDirContents(context.getExternalCacheDir());
        }
    }

    private static void deleteDirContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Directories are only descended into, so for cache/image_cache/a.jpg the file is deleted
        // and image_cache stays.
        for (File child : children) {
            if (child.isDirectory()) {
                deleteDirContents(child);
            } else {
                child.delete();
            }
        }
    }
}
