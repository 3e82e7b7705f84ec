/*
 * Holds the logged-in account's profile and session fields, loading them from OperateSession's
 * string store in the constructor and writing them back through toPrefMap and saveAll. Server JSON
 * enters through applyLoginJson, apply4399AccountJson and applyPartialJson. The last two, like
 * refreshFrom, persist at once, while applyLoginJson leaves saving to its caller. Single-field
 * setters for account type, ID-card, VIP, activation, phone-bound state and server serial write
 * their own key immediately. Login-validation fields, tempToken, phone and the VIP QQ fields live
 * only in memory. A temporary-account suid in SuidStore, created by requestConfigPermission,
 * decides what getSessionToken returns.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.welvaren.tempaccount.OnGetTempUserCallBack;
import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.TempUserManager;

import java.util.HashMap;

import org.json.JSONObject;

import cn.m4399.common.permission.DefaultPermissionCallback;

/**
 * 用户信息，使用 OperateSession 工具类
 */
public class UserInfo {
    /**
     * Appended to the username to form a per-user preference key; see isVipDotPopShown.
     */
    public static String VIP_DOT_POP_KEY_SUFFIX = "VIP_DOT_POP_KEY_SUFFIX";

    private String serverSerial;
    private String tempToken;
    private int idcardState;

    private String state;
    private String code;
    private String username;
    private String nick;
    private String uid;
    private String bindedPhone;
    private int phoneBound;
    private String avatarUrl;
    private String hello;
    private String accessToken;

    /**
     * Stays -1 until setLoginValidateType is called; it is not part of toPrefMap, so the
     * constructor never restores it.
     */
    private int loginValidateType = -1;
    private String loginValidateMessage;
    private String loginValidateUrl;
    private String accountType; // 4399/qq/weibo
    private String gzUid; // 游戏圈的id
    private boolean activated; // 是否激活
    private boolean idCheckedReal; // 是否通过身份审核
    private boolean idcardEditable; // 是否可编辑实名
    private int vipState; // VIP 状态

    private String vipQq;
    private String vipQqName;
    private String phone;

    /**
     * Snapshot taken by clearSession; restoreFromBackup copies it back.
     */
    private UserInfo backup;

    /**
     * Each field reads the same key that toPrefMap writes, so a saved instance round-trips.
     * Integer.parseInt throws NumberFormatException if a stored number is not numeric.
     * setAccountType normalizes the stored type and writes it back, so an empty stored type is
     * saved as "unknow". avatarUrl and hello are not persisted and start empty.
     */
    public UserInfo() {
        OperateSession user = OperateSession.getInstance();
        state = user.getString("state", "");
        code = user.getString("code", "");
        username = user.getString("USER_NAME", "");
        nick = user.getString("NICK", "");
        uid = user.getString("UID", "");
        bindedPhone = user.getString("bindedphone", "");
        serverSerial = user.getString("SERVER_SERIAL", "");
        avatarUrl = "";
        accessToken = user.getString("access_token", "");
        setAccountType(user.getString("account_type", ""));
        gzUid = user.getString("suid", "-1");// 游戏圈uid
        hello = "";
        Boolean.parseBoolean(user.getString("id_checked", "false"));
        idCheckedReal = Boolean.parseBoolean(user.getString("id_checked_real", "false"));
        idcardState = Integer.parseInt(user.getString("idcard_state", "0"));
        activated = Boolean.parseBoolean(user.getString("activated", "false"));
        phoneBound = Integer.parseInt(user.getString("phone_bound", "-1"));
        idcardEditable = Boolean.parseBoolean(user.getString("idcard_editable", "false"));
        vipState = Integer.parseInt(user.getString("vip_state", "0"));
    }

    /**
     * Fetches the temporary-account suid into tempUserCache, which must already exist;
     * requestConfigPermission, its only caller, creates it first. If no user comes back, "0" is
     * stored. A user bound to an account stores "0" and is marked used. Otherwise, a suid that
     * differs from the cached one clears the used flag before it is stored. Cancel and failure
     * store "-1", which requestConfigPermission treats as needing another request.
     */
    private void requestTempUser() {
        OnGetTempUserCallBack callback = new OnGetTempUserCallBack() {
            @Override
            public void onSucceed(TempUser tempUser) {
                if (tempUser == null) {
                    tempUserCache.setSuid("0");
                } else if (!TextUtils.isEmpty(tempUser.getBindAccount())) {
                    tempUserCache.setSuid("0");
                    tempUserCache.setUsed(true);
                } else {
                    String suid = tempUser.getSuid();
                    if (suid != null && !suid.equals(tempUserCache.getSuid())) {
                        tempUserCache.setUsed(false);
                    }
                    tempUserCache.setSuid(tempUser.getSuid());
                }
                Logger.debug("OnGetTempUserCallBack, onSucceed: " + tempUser);
            }

            @Override
            public void onCancel() {
                tempUserCache.setSuid("-1"); // mark request failed
                Logger.debug("OnGetTempUserCallBack, onCacel...");
            }

            @Override
            public void onFailed(int code, String msg) {
                tempUserCache.setSuid("-1");// mark request failed
                Logger.debug("OnGetTempUserCallBack, onFailed: [" + code + ", " + msg + "]");
            }
        };
        // TempUserManager is initialized with the game key before every request.
        TempUserManager.init(OperateCenter.getInstance().getConfig().getGameKey());
        TempUserManager.setDebug(false);
        TempUserManager.getTempUid(OperateSession.getInstance().getContext(), 30 * 1000L, callback);
    }

    /**
     * Null until requestConfigPermission runs. getSessionToken reads it whenever the game supports
     * temporary users, so that call must come first. applyLoginJson checks it for null and
     * otherwise leaves gzUid unchanged.
     */
    private SuidStore tempUserCache;

    /**
     * JSONObject.isNull is true for a missing key as well as for JSON null. So {"username":"abc"}
     * gives "abc", while {"nick":"N","username":"abc"} gives "N".
     */
    private String parseNick(JSONObject json) {
        return json.optString(json.isNull("nick") ? "username"
                : "nick", "");
    }

    /**
     * Matches case-insensitively against the three known types, so "QQ" becomes "qq" and "wechat"
     * becomes "unknow". raw must not be null; the callers here pass stored strings with an empty
     * default. toLowerCase uses the default locale.
     */
    @SuppressLint("DefaultLocale")
    private String normalizeAccountType(String raw) {
        String unknown = "unknow";
        String type = unknown;
        if (raw.toLowerCase().equals("4399")) {
            type = "4399";
        } else if (raw.toLowerCase().equals("qq")) {
            type = "qq";
        } else if (raw.toLowerCase().equals("weibo")) {
            type = "weibo";
        }

        return TextUtils.isEmpty(type) ? unknown : type;
    }

    public boolean isIdcardEditable() {
        return idcardEditable;
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    /**
     * Copies back, in memory only, the twelve fields that backupState saved; nothing is persisted
     * until save or another saving call runs. Without a backup this does nothing.
     */
    public void restoreFromBackup() {

        if (backup != null) {
            state = backup.state;
            code = backup.code;
            username = backup.username;
            nick = backup.nick;
            uid = backup.uid;
            bindedPhone = backup.bindedPhone;
            serverSerial = backup.serverSerial;
            avatarUrl = backup.avatarUrl;
            hello = backup.hello;
            accessToken = backup.accessToken;
            accountType = backup.accountType;
            idcardEditable = backup.idcardEditable;
        }
    }

    public UserInfo save() {
        OperateSession.getInstance().saveAll(toPrefMap());
        return this;
    }

    /**
     * Keys match the constructor's reads. Account type goes through getAccountType, so an empty
     * value is stored as "unknow". Booleans and ints are stored as their string forms; for
     * example, phoneBound -1 becomes "-1".
     */
    public HashMap<String, String> toPrefMap() {
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("USER_NAME", getUsername());
        pairs.put("NICK", getNick());
        pairs.put("UID", getUid());
        pairs.put("suid", getGzUid());
        pairs.put("state", getState());
        pairs.put("code", getCode());
        pairs.put("bindedphone", getBindedPhone());
        pairs.put("access_token", getAccessToken());
        pairs.put("account_type", getAccountType());
        pairs.put("SERVER_SERIAL", getServerSerial());
        pairs.put("id_checked_real", "" + isIdCheckedReal());
        pairs.put("idcard_state", "" + getIdcardState());
        pairs.put("phone_bound", "" + getPhoneBound());
        pairs.put("activated", "" + isActivated());
        pairs.put("idcard_editable", "" + isIdcardEditable());
        pairs.put("vip_state", "" + getVipState());
        return pairs;
    }

    /**
     * buildUser, buildUserCopy and clone each construct a new User from the same twelve values.
     */
    public User buildUser() {
        return new User(uid, gzUid, username, nick, state, activated, phoneBound, bindedPhone, vipState, idCheckedReal, idcardState, idcardEditable);
    }

    public int getIdcardState() {
        return idcardState;
    }

    /**
     * backupState must run before the fields are cleared, or the snapshot would hold empty values.
     * serverSerial resets to "0" rather than empty. gzUid and the VIP, activation, phone-bound and
     * ID-card-state fields keep their values. The result is saved at once, with account type
     * stored as "unknow".
     */
    public UserInfo clearSession() {
        backupState();

        // 重置用户数据
        state = "";
        code = "";
        username = "";
        nick = "";
        uid = "";
        bindedPhone = "";
        serverSerial = "0";
        avatarUrl = "";
        hello = "";
        accessToken = "";
        accountType = "";
        idcardEditable = false;
        OperateSession.getInstance().saveAll(toPrefMap());
        return this;
    }

    // 返回真正需要使用的Suid
    public String getSessionToken() {
        // This applies only when the game supports temporary users. An unused temporary suid is
        // returned as stored, which may be "0" or "-1". Once it is used, gzUid is returned
        // instead, and a null gzUid falls through to the empty result.
        if (OperateSession.getInstance().getGameInfo().supportsTempUser()) {
            String temp = tempUserCache.getSuid();

            // 判断是否绑定过临时账号
            if (!tempUserCache.isUsed()) {
                // 未使用
                return temp;
            } else {
                // 使用游戏圈uid
                String uid = getGzUid();
                if (uid != null) {
                    return uid;
                }
            }
        }

        return "";
    }

    public String getLoginValidateMessage() {
        return loginValidateMessage;
    }

    public int getLoginValidateType() {
        return loginValidateType;
    }

    public String getLoginValidateUrl() {
        return loginValidateUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick;
    }

    public String getUid() {
        return uid;
    }

    public final synchronized String getGzUid() {
        return gzUid;
    }

    public String getState() {
        return state;
    }

    /**
     * Takes a snapshot only when a state exists, so clearing an already cleared instance keeps the
     * earlier backup instead of replacing it with empty values. The backup is built with new
     * UserInfo(), which loads the stored preferences before the twelve fields are overwritten.
     */
    private void backupState() {
        if (!TextUtils.isEmpty(state)) {
            backup = new UserInfo();
            backup.state = state;
            backup.code = code;
            backup.username = username;
            backup.nick = nick;
            backup.uid = uid;
            backup.bindedPhone = bindedPhone;
            backup.serverSerial = serverSerial;
            backup.avatarUrl = avatarUrl;
            backup.hello = hello;
            backup.accessToken = accessToken;
            backup.accountType = accountType;
            backup.idcardEditable = idcardEditable;
        }
    }

    public String getServerSerial() {
        return serverSerial;
    }

    @Override
    public String toString() {
        return "UserInfo [state=" + state + ", code=" + code + ", name="
                + username + ", nick=" + nick + ", uid=" + uid
                + ", bindedPhone=" + bindedPhone + ", server=" + serverSerial
                + ", avatar=" + avatarUrl +
                ", loginValidateType=" + loginValidateType +
                ", loginValidateUrl=" + loginValidateUrl +
                ", accessToken=" + accessToken +
                ", accountType=" + accountType +
                ", gzUid=" + gzUid +
                "]";
    }

    public User buildUserCopy() {
        return new User(uid, gzUid, username, nick, state, activated, phoneBound, bindedPhone, vipState, idCheckedReal, idcardState, idcardEditable);
    }

    public String getCode() {
        return code;
    }

    /**
     * Same effect as refreshFrom: applies the login JSON and saves.
     */
    public UserInfo refreshFromJson(JSONObject json, String uid) {
        return refreshFrom(json);
    }

    public String getGreeting() {
        return hello;
    }

    /**
     * Normalizes first, so after this call the field and the stored key hold one of "4399", "qq",
     * "weibo" or "unknow".
     */
    public void setAccountType(String accountType) {
        this.accountType = normalizeAccountType(accountType);
        OperateSession.getInstance().saveString("account_type", this.accountType);
    }

    public void setIdcardState(int idcardState) {
        this.idcardState = idcardState;
        OperateSession.getInstance().saveString("idcard_state", "" + idcardState);
    }

    public String getBindedPhone() {
        return bindedPhone;
    }

    public String getTempToken() {
        return tempToken;
    }

    public void setTempToken(String temp) {
        tempToken = temp;
    }

    /**
     * Adds the save that applyLoginJson leaves out.
     */
    public UserInfo refreshFrom(JSONObject json) {
        applyLoginJson(json);
        save();

        return this;
    }

    /**
     * Unlike applyLoginJson, this forces accountType to "4399", leaves serverSerial and gzUid
     * untouched, skips the anti-fraud and under-age resets, and saves immediately.
     */
    public UserInfo apply4399AccountJson(JSONObject json) {
        state = json.optString("state", "");
        code = json.optString("code", "");
        username = json.optString("username", "");
        nick = parseNick(json);
        uid = json.optString("uid", "");
        bindedPhone = json.optString("bindedphone", "");
        avatarUrl = json.optString("avatar_middle", "");
        hello = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = "4399";
        activated = json.optBoolean("activated", false);
        phoneBound = json.optInt("phone_bound", -1);
        json.optBoolean("id_checked", false); // 该字段保留,但是不使用
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idcardState = json.optInt("idcard_state", 0);
        vipState = json.optInt("vip_state", 0);
        idcardEditable = json.optBoolean("idcard_editable");// 是否可编辑实名
        vipQq = json.optString("vip_qq", "");// VIP 绑定的qq
        vipQqName = json.optString("vip_qq_name", "");// VIP 绑定的qq昵称
        OperateSession.getInstance().saveAll(toPrefMap());
        return this;
    }

    /**
     * Resets the session's anti-fraud state and re-enables the under-age tip before copying
     * fields. serverSerial is reset to "0". Missing keys fall back to defaults rather than keeping
     * old values. Nothing is persisted here.
     */
    public UserInfo applyLoginJson(JSONObject json) {
        OperateSession.getInstance().getAntiFraud().reset();
        OperateSession.getInstance().setUnderAgeTipEnabled(true);
        state = json.optString("state", "");
        code = json.optString("code", "");
        username = json.optString("username", "");
        nick = parseNick(json);
        uid = json.optString("uid", "");
        bindedPhone = json.optString("bindedphone", "");
        avatarUrl = json.optString("avatar_middle", "");
        hello = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type", "4399");
        serverSerial = "0";
        activated = json.optBoolean("activated", false);
        phoneBound = json.optInt("phone_bound", -1);
        json.optBoolean("id_checked", false); // 该字段保留,但是不使用
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idcardState = json.optInt("idcard_state", 0);
        vipState = json.optInt("vip_state", 0);
        idcardEditable = json.optBoolean("idcard_editable");// 是否可编辑实名
        vipQq = json.optString("vip_qq", "");// VIP 绑定的qq
        vipQqName = json.optString("vip_qq_name", "");// VIP 绑定的qq昵称
        // gzUid is taken from the JSON only when the temporary-user store exists. When the
        // returned suid equals the cached temporary suid, marking it used makes getSessionToken
        // return gzUid from then on.
        if (tempUserCache != null) {
            String temp = tempUserCache.getSuid();
            gzUid = json.optString("suid", "");
            if (TextUtils.equals(gzUid, temp)) {
                // 返回的 suid 与临时账号一致，标记为已使用
                tempUserCache.setUsed(true);
            }
        }
        return this;
    }

    /**
     * 设置登录验证的类型
     *
     * @param i int
     */
    public void setLoginValidateType(int i) {
        loginValidateType = i;
    }

    public void setLoginValidateMessage(String message) {
        this.loginValidateMessage = message;
    }

    /**
     * Only state and code keep their current values when their keys are missing. Every other
     * field, including uid and gzUid, falls back to an empty or default value; optString without a
     * default yields "" for a missing uid. Saves immediately.
     */
    public UserInfo applyPartialJson(JSONObject json) {
        state = json.optString("state", state);
        code = json.optString("code", code);
        nick = json.optString("nick", "");
        uid = json.optString("uid");
        gzUid = json.optString("suid", "");

        bindedPhone = json.optString("bindedphone", "");

        username = json.optString("username", "");
        avatarUrl = json.optString("avatar_middle", "");
        hello = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type", "4399");
        activated = json.optBoolean("activated", false);
        phoneBound = json.optInt("phone_bound", -1);
        json.optBoolean("id_checked", false); // 该字段保留,但是不使用
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idcardState = json.optInt("idcard_state", 0);
        vipState = json.optInt("vip_state", 0);
        idcardEditable = json.optBoolean("idcard_editable");// 是否可编辑实名
        vipQq = json.optString("vip_qq", "");// VIP 绑定的qq
        vipQqName = json.optString("vip_qq_name", "");// VIP 绑定的qq昵称

        OperateSession.getInstance().saveAll(toPrefMap());

        return this;
    }

    /**
     * Overrides clone with a User result rather than a copy of this UserInfo.
     */
    @Override
    public User clone() {
        return new User(getUid(), getGzUid(), getUsername(), getNick(), getState(), isActivated(), getPhoneBound(), getBindedPhone(), getVipState(), isIdCheckedReal(), getIdcardState(), isIdcardEditable());
    }

    /**
     * 设置登录验证的页面
     *
     * @param url String
     */
    public void setLoginValidateUrl(String url) {
        this.loginValidateUrl = url;
    }

    /**
     * 设置服务器序列号
     *
     * @param serial String
     */
    public void setServerSerial(String serial) {
        this.serverSerial = serial;
        OperateSession.getInstance().saveString("SERVER_SERIAL", serial);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountType() {
        // Empty or null reads as "unknow", matching normalizeAccountType's fallback.
        return StringUtils.isEmpty(accountType) ? "unknow" : accountType;
    }

    public void setIdcardEditable(boolean idcardEditable) {
        this.idcardEditable = idcardEditable;
        OperateSession.getInstance().saveString("idcard_editable", idcardEditable + "");
    }

    public String getVipQq() {
        return vipQq;
    }

    public String getVipQqName() {
        return vipQqName;
    }

    public int getVipState() {
        return vipState;
    }

    public void setVipState(int vipState) {
        this.vipState = vipState;

        OperateSession.getInstance().saveString("vip_state", vipState + "");
    }

    public boolean isVipDotPopShown() {
        // The flag is stored per username; for example, username "abc" uses the key
        // "abcVIP_DOT_POP_KEY_SUFFIX". After clearSession the empty username makes every cleared
        // session share one key. It reads false when never saved.
        return Boolean.parseBoolean(OperateSession.getInstance().getString(username + VIP_DOT_POP_KEY_SUFFIX, "false"));
    }

    public void setVipDotPopShown(boolean vipDotPopShown) {
        OperateSession.getInstance().saveString(username + VIP_DOT_POP_KEY_SUFFIX, vipDotPopShown + "");
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
        OperateSession.getInstance().saveString("activated", activated + "");
    }

    public void setPhoneBound(int phoneBound) {
        this.phoneBound = phoneBound;
        OperateSession.getInstance().saveString("phone_bound", phoneBound + "");
    }

    public void setIdCheckedReal(boolean idCheckedReal) {
        this.idCheckedReal = idCheckedReal;
        OperateSession.getInstance().saveString("id_checked_real", idCheckedReal + "");
    }

    public int getPhoneBound() {
        return phoneBound;
    }

    public String buildJsonWithUserUid() {
        return OperateSession.getInstance().buildJsonWithUserUid();
    }

    /** 有登录态（uid 与 state 都有） */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /** 充值用的手机号 */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Creates a fresh SuidStore on every call, then asks for read-storage permission. On grant, a
     * temporary user is requested only when no suid is stored or the last request failed ("-1");
     * "0" or a real suid skips it. The callback then fires right away with a success result,
     * without waiting for the temporary-user request. On denial the game is quit and the callback
     * is never called.
     */
    public void requestConfigPermission(final ResultCallback callback) {
        // 初始化临时账号需要存储权限
        tempUserCache = new SuidStore();
        OperateSession.getInstance().getPermissionHelper().requestPermission(OperateSession.getInstance().getContext(), new DefaultPermissionCallback() {
            @Override
            public void onGranted() {
                String suid = tempUserCache.getSuid();
                if (TextUtils.isEmpty(suid) || "-1".equals(suid)) {
                    requestTempUser();
                }
                callback.onResult(new AuthResult(0, true, ""));
            }

            @Override
            public void onDenied() {
                OperateSession.getInstance().quitGame();
            }
        }, ResourceUtils.getString("m4399_rationale_storage_permission_for_config"), "android.permission.READ_EXTERNAL_STORAGE");
    }
}
