package cn.m4399.operate;

import android.os.Environment;

public class StorageUtil {
    /**
     * 外部存储是否已挂载可读写
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
