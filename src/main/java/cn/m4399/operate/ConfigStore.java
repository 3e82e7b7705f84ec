/*
 * Stores and retrieves encrypted string values by file name and key, either in preferences through
 * PrefsStore or as one JSON object per file. Every value is encrypted with CryptoUtil under
 * CryptoUtil.getKey() before it is stored, and decrypted the same way on read. The two file-based
 * methods share the ConfigStore class lock, so a file read cannot interleave with the
 * read-merge-write of a save. All failures are swallowed: readers return null and writers return
 * silently.
 */
package cn.m4399.operate;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfigStore {

	/**
	 * Returns null for a null context, an empty name or key, a missing or empty stored value, or
	 * any failure while reading or decrypting.
	 */
	public static String loadConfig(Context mContext, String fileName, String key) {
		if (mContext == null || StringUtil.isEmpty(fileName) || StringUtil.isEmpty(key)) {
			return null;
		}
		String string = null;
		try {
			String storeString = PrefsStore.getString(mContext, fileName, key, "");
			if (StringUtil.isEmpty(storeString)) {
				return null;
			}
			string = CryptoUtil.decrypt(CryptoUtil.getKey(), storeString);
		} catch (Throwable ignored) {

		}
		return string;
	}

	public static String readConfigValue(String filename, String key) {
		synchronized (ConfigStore.class) {

			if (StringUtil.isEmpty(filename) || StringUtil.isEmpty(key)) {
				return null;
			}

			try {
				String str = FileStore.read(filename);
				if (StringUtil.isEmpty(str)) {
					return null;
				}

				// getString throws when the key is absent; the catch below turns that into null.
				String tempStr = new JSONObject(str).getString(key);
				if (StringUtil.isEmpty(tempStr)) {
					return null;
				}
				String string = CryptoUtil.decrypt(CryptoUtil.getKey(), tempStr);
				return string;
			} catch (Throwable ignored) {
				return null;
			}
		}

	}

	/**
	 * Encrypts the value and hands PrefsStore a map holding only this one key; a null context or
	 * empty name or key writes nothing.
	 */
	public static void saveConfig(Context mContext, String fileName, String key, String value) {
		if ((StringUtil.isEmpty(fileName)) || (StringUtil.isEmpty(key)) || (mContext == null)) {
			return;
		}
		try {
			String encryptString = CryptoUtil.encrypt(CryptoUtil.getKey(), value);
			Map<String, String> valueMap = new HashMap<String, String>();
			valueMap.put(key, encryptString);
			PrefsStore.putAll(mContext, fileName, valueMap);
		} catch (Throwable ignored) {
			
		}
	}

	public static void saveValueToFile(String fileName, String key, String value) {
		synchronized (ConfigStore.class) {
			if ((StringUtil.isEmpty(fileName)) || (StringUtil.isEmpty(key))) {
				return;
			}

			try {
				String byteString = FileStore.read(fileName);
				JSONObject jsonObj = new JSONObject();

				// Existing content is merged, so other keys in the file survive; content that is
				// not valid JSON falls back to an empty object, and the file then holds only this
				// key.
				if (StringUtil.isNotEmpty(byteString)) {
					try {
						jsonObj = new JSONObject(byteString);
					} catch (Exception ignored) {
						jsonObj = new JSONObject();
					}
				}

				String encryptString = CryptoUtil.encrypt(CryptoUtil.getKey(), value);
				jsonObj.put(key, encryptString);
				byteString = jsonObj.toString();

				try {
					System.clearProperty(fileName);
				} catch (Throwable ignored) {
				}

				// When external storage is unavailable nothing is written and the value is
				// dropped.
				if (StorageUtil.isAvailable()) {
					// The file sits in a hidden ".SystemConfig" folder under the external storage
					// root.
					String path = ".SystemConfig" + File.separator + fileName;
					try {
						if (!StorageUtil.isAvailable()) {
							return;
						}

						File file = new File(Environment.getExternalStorageDirectory(), path);
						// An existing regular file is deleted and the whole merged JSON is written
						// again in UTF-8.
						if (file.exists()) {
							if (file.isFile()) {
								file.delete();
							}
						}
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						try {
							out.write(byteString.getBytes("UTF-8"));
						} finally {
							out.close();
						}
					} catch (Exception ignored) {

					}
					return;
				}

			} catch (Throwable ignored) {

			}
		}

	}

}
