/*
 * Picks the first screen at launch: with no stored user, or a stored user lacking account or
 * password, it opens the login page; otherwise it logs in again with the stored credentials. A
 * successful login saves the returned user, with the account and password set on it, and opens the
 * main page, while any failure falls back to the login page. Every path finishes this activity, so
 * going back does not return to it.
 */
package com.brirolor.wirelesstalk.page.splash;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.brirolor.code.http.RestClient;
import com.brirolor.code.utils.SharedPreUtils;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.user.UserInfo;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.page.login.LoginActivity;
import com.brirolor.wirelesstalk.page.main.MainActivity;

/**
 * 启动页
 */
public class SplashActivity extends ProjectBaseActivity {

    @Override
    protected Object setLayout() {
        return R.layout.activity_splash;
    }

    @Override
    public void onBindView(Bundle savedInstanceState) {
        UserInfo userInfo = UserSessionCache.get().getUser();
        if (userInfo == null) {
            toLoginPage();
        }else {
            String account = userInfo.getAccount();
            String psw = userInfo.getPassword();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(psw)) {
                toLoginPage();
            }else {
                login(account, psw);
            }
        }
    }

    /**
     * 使用保存好的账号密码直接登录
     *
     */
    private void login(final String account, final String psw) {
        // Falls back to an empty string when nothing is stored under this key.
        String fcmToken = SharedPreUtils.getString("fcmToken", "");
        JsonObject para = new JsonObject();
        para.addProperty("userName", account);
        para.addProperty("password", psw);
        para.addProperty("fcmToken", fcmToken);

        String json = para.toString();
        // Only the account is written to the log, not the password.
        Log.d(TAG, "login: " + account);

        RestClient.builder()
                .loading(true, SplashActivity.this)
                .url("/acs/otherapi/tokens/admin")
                .raw(json)
                .callback(new ResultDataCallBack<UserInfo>(UserInfo.class) {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        Log.d(TAG, "onSuccess:" + userInfo);
                        showShort(getString(R.string.login_success));
                        // The credentials are set on the returned user before it is saved so that
                        // the next launch finds them and can log in again without showing the
                        // login page.
                        userInfo.setAccount(account);
                        userInfo.setPassword(psw);
                        UserSessionCache.get().saveUser(userInfo);
                        startActivity(MainActivity.class);
                        finish();
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        Log.d(TAG, "onFail: " + msg);
                        // Any failure, whatever its code, sends the user to log in by hand.
                        toLoginPage();
                    }
                })
                .build()
                .post();
    }

    private void toLoginPage() {
        startActivity(LoginActivity.class);
        finish();
    }
}
