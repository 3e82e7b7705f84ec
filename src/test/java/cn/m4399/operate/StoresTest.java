/*
 * Checks that the stores round-trip values, keep only cipher text on disk and return null on bad
 * input. Each covers a different backing: ConfigStore with shared preferences or a file,
 * SecureStore with preferences, and SuidStore with a flag file. File writes depend on the external
 * storage state set through ShadowEnvironment, so that is set before the file-backed calls.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesWrittenAreReadBack() {
        Game.start();
        // Marked mounted before the file writes; the last part of the second test shows reads come
        // back null once storage is removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigStore.saveConfig(context, "m4399_cfg", "token", "t-1");
        assertEquals("t-1", ConfigStore.loadConfig(context, "m4399_cfg", "token"));
        ConfigStore.saveValueToFile("m4399.cfg", "udid", "u-1");
        assertEquals("u-1", ConfigStore.readConfigValue("m4399.cfg", "udid"));
        SecureStore.save(context, "m4399_sec", "pwd", "密码");
        assertEquals("密码", SecureStore.load(context, "m4399_sec", "pwd"));

        // A second instance must see the first one's values, so they are persisted rather than
        // held in the object.
        SuidStore store = new SuidStore();
        store.setSuid("9001");
        store.setUsed(true);
        SuidStore reopened = new SuidStore();
        assertEquals("9001", reopened.getSuid());
        assertTrue(reopened.isUsed());
    }

    @Test
    public void storesKeepCipherTextMergeKeysAndRefuseBadInput() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigStore.saveValueToFile("m4399.cfg", "a", "1");
        ConfigStore.saveValueToFile("m4399.cfg", "b", "2");
        assertEquals("1", ConfigStore.readConfigValue("m4399.cfg", "a"));
        // The raw file is a JSON object whose values are cipher text under CryptoUtil's key.
        JSONObject onDisk = new JSONObject(FileStore.read("m4399.cfg"));
        assertEquals("1", CryptoUtil.decrypt(CryptoUtil.getKey(), onDisk.getString("a")));
        // Writing b after a kept a in the same file, and b is not stored as plain text.
        assertFalse(onDisk.getString("b").equals("2"));
        // A key never written reads as null.
        assertNull(ConfigStore.readConfigValue("m4399.cfg", "c"));

        SecureStore.save(context, "m4399_sec", "k", "v");
        String stored = context.getSharedPreferences("m4399_sec", Context.MODE_PRIVATE).getString("k", null);
        assertFalse(stored.equals("v"));
        // The value is replaced with text SecureStore did not write; load must answer null instead
        // of throwing.
        context.getSharedPreferences("m4399_sec", Context.MODE_PRIVATE).edit().putString("k", "bm90IGNpcGhlcg==").commit();
        assertNull(SecureStore.load(context, "m4399_sec", "k"));
        // A null context and, below, an empty key both read as null.
        assertNull(ConfigStore.loadConfig(null, "m4399_cfg", "token"));
        assertNull(SecureStore.load(context, "m4399_sec", ""));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ConfigStore.saveValueToFile("m4399.cfg", "a", "3");
        // With storage removed the file read gives null even though a was saved earlier.
        assertNull(ConfigStore.readConfigValue("m4399.cfg", "a"));
    }

    @Test
    public void suidFlagFileIsPerPackageAndStartsUnused() throws Exception {
        Game.start();
        SuidStore fresh = new SuidStore();
        // A store with nothing saved reports "-1" and not used.
        assertEquals("-1", fresh.getSuid());
        assertFalse(fresh.isUsed());
        fresh.setUsed(true);
        Properties onDisk = new Properties();
        // The flag is a properties file under the app files directory, keyed by package name, so
        // each package keeps its own flag.
        FileInputStream in = new FileInputStream(new File(context.getFilesDir(), "m4399SDK/.hadUsedSuid"));
        onDisk.load(in);
        in.close();
        assertEquals("true", onDisk.getProperty(context.getPackageName()));
    }
}
