/*
 * Reads whole text files from the .SystemConfig folder at the root of external storage. It returns
 * null instead of throwing when storage is unavailable, the file is missing or reading fails.
 */
package cn.m4399.operate;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 外部存储 .SystemConfig 目录下的配置文件
 */
public class FileStore {
    /**
     * 读出配置文件的全部文本，文件不存在或不可读时为 null
     */
    public static String read(String fileName) {
        if (!StorageUtil.isAvailable()) {
            return null;
        }
        File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + fileName);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1 KB chunks until end of stream, then decodes all bytes once as UTF-8, so
            // characters split across chunks stay intact.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.warn("FileStore read %s: %s", fileName, e.getMessage());
            return null;
        } finally {
            // Closes in finally so the stream is released on both the return path and the error
            // path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
