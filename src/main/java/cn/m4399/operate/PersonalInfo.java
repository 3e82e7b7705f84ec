/*
 * Immutable holder of personal profile fields, read once from a JSON object in the constructor.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 个人资料：真实姓名、生日、QQ、手机（键名与提交时的 personal_* 参数一致）
 */
public class PersonalInfo {
    private final String realName;
    private final String birthday;
    private final String qq;
    private final String phone;

    public PersonalInfo(JSONObject obj) {
        // optString returns an empty string for a missing key, so none of the getters returns
        // null.
        realName = obj.optString("personal_realname");
        birthday = obj.optString("personal_birthday");
        qq = obj.optString("personal_qq");
        phone = obj.optString("personal_phone");
    }

    public String getRealName() {
        return realName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getQq() {
        return qq;
    }

    public String getPhone() {
        return phone;
    }
}
