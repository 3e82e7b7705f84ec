package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 游戏更新信息：版本、说明、更新时间、整包和差分包大小（MB）
 */
public class UpdateInfo {
    private final String version;
    private final String description;
    private final String updateTime;
    private final boolean forced;
    private final String diffSize;
    private final String fullSize;
    private final boolean downloaded;

    /**
     * @param downloaded 安装包是否已下载到本地
     */
    public UpdateInfo(JSONObject obj, boolean downloaded) {
        version = obj.optString("version");
        description = obj.optString("description");
        updateTime = obj.optString("update_time");
        forced = obj.optInt("is_force") == 1;
        diffSize = obj.optString("diff_size", "0");
        fullSize = obj.optString("full_size", "0");
        this.downloaded = downloaded;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isDiffPackage() {
        return Float.valueOf(diffSize) > 0;
    }

    public String getDiffSize() {
        return diffSize;
    }

    public String getFullSize() {
        return fullSize;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
