/*
 * Checks the three password fields in order: old, new and repeat must each be filled, then new
 * must equal repeat. The message for the first failed check is shown. Otherwise the old and new
 * passwords are sent in a PUT to the password endpoint, with the saved token as a Bearer header.
 * On success the session's stored password is replaced with the new one and the page closes; on
 * failure the server's message is shown and the page stays open. vgBack closes the page without
 * sending anything.
 */
package com.brirolor.wirelesstalk.page.password;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.brirolor.code.http.RestClient;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.user.UserInfo;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;

/**
 * Changes the password on the server, then replaces the saved one so auto sign-in keeps working.
 */
public class ChangePswActivity extends ProjectBaseActivity implements View.OnClickListener {

    private EditText edtOldPsw;
    private EditText edtNewPsw;
    private EditText edtRepeatPsw;

    @Override
    protected Object setLayout() {
        return R.layout.activity_change_psw;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        edtOldPsw = findView(R.id.edtOldPsw);
        edtNewPsw = findView(R.id.edtNewPsw);
        edtRepeatPsw = findView(R.id.edtRepeatPsw);
        findView(R.id.vgBack).setOnClickListener(this);
        findView(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.vgBack) {
            finish();
        } else if (id == R.id.btnConfirm) {
            // Passwords are read untrimmed, so leading or trailing spaces count as characters.
            String oldPsw = edtOldPsw.getText().toString();
            String newPsw = edtNewPsw.getText().toString();
            String repeatPsw = edtRepeatPsw.getText().toString();
            if (TextUtils.isEmpty(oldPsw)) {
                showShort(getString(R.string.please_input_old_password));
            } else if (TextUtils.isEmpty(newPsw)) {
                showShort(getString(R.string.please_input_new_password));
            } else if (TextUtils.isEmpty(repeatPsw)) {
                showShort(getString(R.string.please_input_repeat_password));
            } else if (!newPsw.equals(repeatPsw)) {
                showShort(getString(R.string.password_not_same));
            } else {
                changePsw(oldPsw, newPsw);
            }
        }
    }

    private void changePsw(String oldPsw, final String newPsw) {
        JsonObject para = new JsonObject();
        para.addProperty("oldPassword", oldPsw);
        para.addProperty("newPassword", newPsw);

        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/users/password")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .raw(para.toString())
                .callback(new ResultDataCallBack<Boolean>(Boolean.class) {
                    @Override
                    public void onSuccess(Boolean data) {
                        Log.d(TAG, "changePsw onSuccess: " + data);
                        // The saved user is read, given the new password and saved again, so the
                        // next automatic sign-in from the saved data uses the new password.
                        UserInfo userInfo = UserSessionCache.get().getUser();
                        userInfo.setPassword(newPsw);
                        UserSessionCache.get().saveUser(userInfo);
                        showShort(getString(R.string.change_password_success));
                        finish();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "changePsw onFail: " + msg);
                        showShort(msg);
                    }
                })
                .build()
                .put();
    }
}
