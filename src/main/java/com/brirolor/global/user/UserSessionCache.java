/*
 * Holds the signed-in user as a process-wide singleton, keeping it both in a field and as JSON
 * under the "userInfo" preference key. saveUser writes to both places, and clear empties both and
 * also clears ProjectCache. getUser returns the field when it is set and otherwise parses the
 * stored JSON.
 */
package com.brirolor.global.user;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.brirolor.code.utils.GsonUtil;
import com.brirolor.code.utils.SharedPreUtils;

public class UserSessionCache {

    private UserSessionCache() {}

    /**
     * The JVM initialises this nested holder only on the first get() call, so the single instance
     * is created lazily and exactly once.
     */
    private static class SessionHolder {
        private static final UserSessionCache HOLDER = new UserSessionCache();
    }

    public static UserSessionCache get() {
        return SessionHolder.HOLDER;
    }

    private UserInfo userInfo;

    public void saveUser(UserInfo user) {
        this.userInfo = user;
        SharedPreUtils.setString("userInfo", GsonUtil.getGson().toJson(userInfo));
    }

    public void clear() {
        this.userInfo = null;
        SharedPreUtils.setString("userInfo", "");
        ProjectCache.get().clear();
    }

    public UserInfo getUser() {
        if (userInfo != null) {
            return userInfo;
        }
        // The parsed result is returned but not kept in userInfo, so each call re-reads
        // preferences until saveUser runs. The empty string left by clear() makes this return
        // null.
        String userJson = SharedPreUtils.getString("userInfo");
        if (!TextUtils.isEmpty(userJson)) {
            try {
                return GsonUtil.getGson().fromJson(userJson, UserInfo.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }
}
