/*
 * Keeps a suid and a per-package "used" flag in a properties file ".hadUsedSuid" in an "m4399SDK"
 * folder under the app's files dir. The constructor loads the file once; reads and writes then go
 * through the in-memory Properties, and each setter rewrites the whole file. When the files dir is
 * unavailable, properties stay null, setters do nothing, getSuid returns "-1" and isUsed returns
 * false.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SuidStore {
    private Properties properties;
    private File flagFile;
    private String packageName;

    public SuidStore() {
        loadProperties();
        flagFile = getFlagFile();
        packageName = DeviceUtil.getPackageInfo(OperateCenter.getInstance().getConfig().getAppContext()).packageName;
    }

    private File getFlagFile() {
        File filesDir = OperateCenter.getInstance().getConfig().getAppContext().getFilesDir();
        if (filesDir != null) {
            String filePath = filesDir.getAbsolutePath() + File.separator + "m4399SDK";
            File dirFile = new File(filePath);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            // The file is created empty when absent, so a first run loads no entries and every
            // read falls back to its default.
            File ret = new File(filePath + File.separator + ".hadUsedSuid");
            if (!ret.exists()) {
                try {
                    ret.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ret.exists()) {
                return ret;
            }
        }
        return null;
    }

    private void loadProperties() {
        File file = getFlagFile();
        if (file != null) {
            properties = new Properties();
            FileInputStream fi = null;
            try {
                fi = new FileInputStream(file);
                properties.load(fi);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUsed(boolean used) {
        String usedStr = used ? "true" : "false";
        // The flag is stored under this app's package name as "true" or "false".
        saveProperty(packageName, usedStr);
    }
    
    public boolean isUsed() {
        if(properties != null) {
            // Only the exact string "true" counts as used; a missing key defaults to "false".
            return "true".equals(properties.getProperty(packageName, "false"));
        }
        return false;
    }

    public String getSuid() {
        if(properties == null) {
            return "-1";
        }
        return properties.getProperty("suid", "-1");
    }

    public void setSuid(String suid) {
        saveProperty("suid", suid);
    }

    private void saveProperty(String key, String val) {
        if (properties != null) {
            // The value is set in memory first, so later reads see it even if writing the file
            // then fails.
            properties.setProperty(key, val);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(flagFile);
                properties.store(fos, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
