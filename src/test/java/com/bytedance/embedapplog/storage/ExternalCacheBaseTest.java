/*
 * Checks ExternalCacheBase.readCache, which returns the value already stored under a key on
 * external storage, or otherwise stores and returns the given default. The anonymous subclass
 * accepts every parsed root in validate, so only the storage state, the file contents and the read
 * permission decide the outcome. cacheFile builds the path the tests inspect or pre-seed, and
 * ShadowEnvironment switches the storage state between steps.
 */
package com.bytedance.embedapplog.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.bytedance.embedapplog.core.AppHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExternalCacheBaseTest {
    private final ExternalCacheBase cache = new ExternalCacheBase(true, false) {
        @Override
        protected boolean validate(JSONObject root) {
            return true;
        }
    };

    private static File cacheFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.snssdk.api.embed/cache/" + name);
    }

    @Test
    public void firstValueIsStoredAndReturnedAfterwards() {
        // With storage mounted, the first read writes dev-1; the second returns it and ignores
        // dev-2.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("dev-1", cache.readCache("device_id", "dev-1"));
        assertEquals("dev-1", cache.readCache("device_id", "dev-2"));
    }

    @Test
    public void invalidCachedValuesAreReplacedAndStorageProblemsFallBack() throws Exception {
        // With storage removed the default comes straight back and no file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("dev-1", cache.readCache("device_id", "dev-1"));
        assertFalse(cacheFile("device_id").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cacheFile("device_id").getParentFile().mkdirs();
        // Pre-seeds the cache file. Its content is not returned: dev-3 replaces it and is kept on
        // the next read.
        FileOutputStream out = new FileOutputStream(cacheFile("device_id"));
        out.write("0000-0000".getBytes("UTF-8"));
        out.close();
        assertEquals("dev-3", cache.readCache("device_id", "dev-3"));
        assertEquals("dev-3", cache.readCache("device_id", "dev-4"));

        // A directory in place of the cache file cannot be read as a value. With the application
        // context set on AppHolder and no READ_EXTERNAL_STORAGE grant, readCache throws
        // SecurityException; once the permission is granted, it falls back to the default dev-5.
        assertTrue(cacheFile("folder").mkdirs());
        AppHolder.getInstance().context = RuntimeEnvironment.getApplication();
        try {
            cache.readCache("folder", "dev-5");
            fail("unreadable cache without the storage permission");
        } catch (SecurityException expected) {
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("dev-5", cache.readCache("folder", "dev-5"));
    }
}
