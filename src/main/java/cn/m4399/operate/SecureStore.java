package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 加密后存储的数据缓存。
 * <p>用{@link CryptoUtil}对数据加密</p>
 */
public class SecureStore {
    /**
     * 读取安全缓存
     * @param context android context
     * @param cacheKey 自定义缓存文件名
     * @param key 自定义key
     * @return 解密后的值，失败时为null
     */
    public static String load(Context context, String cacheKey, String key) {
        // Both methods lock on the class, so a read never interleaves with a write.
        synchronized (SecureStore.class) {
            // Invalid arguments return null, the same as a missing value or a failed decrypt.
            if ((context == null) || StringUtil.isEmpty(cacheKey) ||
                    StringUtil.isEmpty(key)) {
                // invalid params
                return null;
            }

            String result = null;
            try {
                String value = PrefsStore.getString(context,
                        cacheKey, key, "");

                if (StringUtil.isEmpty(value)) {
                    return null;
                }

                // 解密
                result = CryptoUtil.decrypt(CryptoUtil.getKey(), value);
            } catch (Throwable t) {
                // do nothing
            }

            return result;
        }
    }

    /**
     * 写入安全缓存
     * @param context android context
     * @param cacheKey 缓存key，自定义
     * @param key value索引
     * @param saves 要保存的值
     */
    public static void save(Context context, String cacheKey, String key, String saves) {
        synchronized (SecureStore.class) {
            // Invalid arguments or an encrypt failure drop the write silently.
            if (StringUtil.isEmpty(cacheKey) || StringUtil.isEmpty(key) ||
                    (context == null)) {
                // invalid params
                return;
            }

            try {
                String enc = CryptoUtil.encrypt(CryptoUtil.getKey(), saves);
                Map<String, String> data = new HashMap<String, String>();
                data.put(key, enc);
                PrefsStore.save(context, cacheKey, data);
            } catch (Throwable t) {
                // do nothing
            }
        }

    }
}
