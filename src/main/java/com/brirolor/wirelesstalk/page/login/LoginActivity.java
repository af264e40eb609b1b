/*
 * Reads the account and password from two fields, checks that neither is empty, then posts them
 * with the stored fcmToken to the sign-in endpoint. On success the returned UserInfo gets the
 * typed account and password added, is saved through UserSessionCache, and MainActivity replaces
 * this page. On failure the server's message is shown and the page stays open. The two EditTexts
 * are bound in onBindView, which must run before any click.
 */
package com.brirolor.wirelesstalk.page.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.brirolor.code.http.RestClient;
import com.brirolor.code.utils.SharedPreUtils;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.user.UserInfo;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.page.main.MainActivity;

/**
 * Sign-in page. The account and password are saved with the token, so the next start signs in
 * by itself from SplashActivity.
 */
public class LoginActivity extends ProjectBaseActivity implements View.OnClickListener {

    private EditText edtAccount;
    private EditText edtPassword;

    @Override
    protected Object setLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        edtAccount = findView(R.id.edtAccount);
        edtPassword = findView(R.id.edtPassword);
        findView(R.id.btnLogin).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnLogin) {
            // The account is trimmed but the password is not, so spaces in a password are sent
            // exactly as typed.
            String account = edtAccount.getText().toString().trim();
            String psw = edtPassword.getText().toString();
            if (TextUtils.isEmpty(account)) {
                showShort(getString(R.string.please_input_account));
            } else if (TextUtils.isEmpty(psw)) {
                showShort(getString(R.string.please_input_password));
            } else {
                login(account, psw);
            }
        }
    }

    /**
     * The same call as SplashActivity's; a refusal keeps this page open with the server's message.
     */
    private void login(final String account, final String psw) {
        JsonObject para = new JsonObject();
        para.addProperty("userName", account);
        para.addProperty("password", psw);
        // An empty string is sent when no fcmToken has been stored yet.
        para.addProperty("fcmToken", SharedPreUtils.getString("fcmToken", ""));
        Log.d(TAG, "login: " + account);

        RestClient.builder()
                .loading(true, LoginActivity.this)
                .url("/acs/otherapi/tokens/admin")
                .raw(para.toString())
                .callback(new ResultDataCallBack<UserInfo>(UserInfo.class) {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        Log.d(TAG, "onSuccess:" + userInfo);
                        showShort(getString(R.string.login_success));
                        userInfo.setAccount(account);
                        userInfo.setPassword(psw);
                        // The user is saved before MainActivity starts, so the next screen already
                        // finds the signed-in user and token in UserSessionCache.
                        UserSessionCache.get().saveUser(userInfo);
                        startActivity(MainActivity.class);
                        // finish removes the sign-in page from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "onFail: " + msg);
                        // The message from the callback is shown as it arrives, and the typed
                        // fields are kept for another try.
                        showShort(msg);
                    }
                })
                .build()
                .post();
    }
}
