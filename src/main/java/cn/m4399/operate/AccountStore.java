/*
 * Keeps up to ten recently used usernames, newest first, as one comma-joined string in private
 * SharedPreferences behind a single shared instance. init must supply a Context before addAccount
 * writes, and getAccounts splits the stored string back into names.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本机登录过的用户名（最近的在前），随会话校验上报给服务器
 */
public class AccountStore {
    private static final String SEPARATOR = ",";
    private static final int MAX_ACCOUNTS = 10;
    private static final AccountStore instance = new AccountStore();

    private SharedPreferences prefs;

    public static AccountStore getInstance() {
        return instance;
    }

    /**
     * Returns this, so a caller can chain getInstance().init(context) with the next call.
     */
    public AccountStore init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("m4399_ope_accounts", Context.MODE_PRIVATE);
        return this;
    }

    public void addAccount(String username) {
        if (!isNameValid(username)) {
            return;
        }
        // Example: with "b,a" stored, adding "a" removes the old entry and puts it first, giving
        // "a,b". An eleventh distinct name pushes the oldest one off the end.
        List<String> accounts = new ArrayList<String>(Arrays.asList(getAccounts()));
        accounts.remove(username);
        accounts.add(0, username);
        while (accounts.size() > MAX_ACCOUNTS) {
            accounts.remove(accounts.size() - 1);
        }
        prefs.edit().putString("usernames", TextUtils.join(SEPARATOR, accounts)).apply();
    }

    /**
     * @return 以逗号分隔的用户名
     */
    public String getUsernames() {
        // Before init this yields an empty string rather than failing.
        return prefs == null ? "" : prefs.getString("usernames", "");
    }

    public String[] getAccounts() {
        String names = getUsernames();
        // Splitting an empty string would return one empty name instead of none, so the empty case
        // is handled first.
        return names.length() == 0 ? new String[0] : names.split(SEPARATOR);
    }

    /**
     * @return 用户名可以存入（非空且不含分隔符）
     */
    public boolean isNameValid(String name) {
        // A name with a comma would split into two entries when read back, so it is refused.
        return !TextUtils.isEmpty(name) && !name.contains(SEPARATOR);
    }
}
