/*
 * Keeps a short string in a shared cache file on external storage and declares an abstract JSON
 * validate hook for subclasses. readCache locks the file and returns its content when it is short
 * and passes StringUtils.isValid. Otherwise it overwrites the file with the given value and
 * returns that value. It also returns the given value whenever storage is missing or I/O fails.
 */
package com.bytedance.embedapplog.storage;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.bytedance.embedapplog.core.AppHolder;
import com.bytedance.embedapplog.util.ExceptionReporter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ExternalCacheBase {
    boolean active;
    boolean enabled;
    boolean forceWrite;
    boolean extended;

    protected abstract boolean validate(JSONObject root) throws JSONException;

    ExternalCacheBase(boolean enabled, boolean forceWrite) {
        this.enabled = enabled;
        this.forceWrite = forceWrite;
        this.extended = false;
    }

    ExternalCacheBase(boolean enabled, boolean forceWrite, boolean extended) {
        this.enabled = enabled;
        this.forceWrite = forceWrite;
        this.extended = extended;
    }

    // Returns a valid value already cached in the file, otherwise stores and returns the given one
    String readCache(String fileName, String value) {
        // Without mounted external storage, nothing is read or written and the given value comes
        // straight back.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return value;
        }
        String dirPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.snssdk.api.embed/cache";
        String filePath = dirPath + "/" + fileName;
        RandomAccessFile randomAccessFile = null;
        FileLock fileLock = null;
        try {
            File file = new File(dirPath);
            if (!file.exists() && !file.mkdirs()) {
                return value;
            }
            File cacheFile = new File(filePath);
            randomAccessFile = new RandomAccessFile(cacheFile, "rwd");
            // The channel lock is exclusive and blocks until other holders, other processes
            // included, release it, so the read and the rewrite happen as one step.
            fileLock = randomAccessFile.getChannel().lock();
            if (cacheFile.isFile()) {
                // Only content of 1 to 128 bytes is read as cached: a read of 129 means the file
                // is at least that long, and an empty file reads -1, so both lead to an overwrite.
                byte[] buffer = new byte[129];
                int read = randomAccessFile.read(buffer, 0, 129);
                if (read > 0 && read < 129) {
                    String cached = new String(buffer, 0, read, "UTF-8");
                    if (StringUtils.isValid(cached)) {
                        return cached;
                    }
                }
            }
            byte[] bytes = value.getBytes("UTF-8");
            // Truncating first leaves exactly the new bytes, with no tail from a longer old value.
            randomAccessFile.setLength(0);
            randomAccessFile.write(bytes);
            return value;
        } catch (IOException e) {
            // From API 23, a missing READ_EXTERNAL_STORAGE permission turns the error into a
            // SecurityException; otherwise it is reported and the value is returned, and below API
            // 23 it is returned unreported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (AppHolder.getInstance().context
                        .checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException(e);
                }
                ExceptionReporter.report(e);
            }
            return value;
        } finally {
            // The lock is released before the file is closed, and failures in either step are
            // ignored so the chosen return value stands.
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (Exception e) {
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
