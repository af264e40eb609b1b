/*
 * Shows the signed-in user's account name, email and phone, fetched by a GET to the users endpoint
 * with the cached access token. The request runs once with a loading indicator when the views are
 * bound, and again without one on each pull-to-refresh. A back control closes the screen, a
 * password button opens ChangePswActivity, and logout asks for confirmation, then clears the
 * session cache, closes the screen and posts a toLogin event for its subscribers.
 */
package com.brirolor.wirelesstalk.page.userinfo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirolor.code.http.RestClient;
import com.brirolor.code.ui.dialog.TipDialog;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.ui.MSwipeRefreshLayout;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.UserAccountInfo;
import com.brirolor.wirelesstalk.page.password.ChangePswActivity;

import org.greenrobot.eventbus.EventBus;

public class UserInfoActivity extends ProjectBaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Account and email each appear in two text views, so both copies are set together when data
     * arrives.
     */
    private TextView tvAccount;
    private TextView tvEmail;
    private MSwipeRefreshLayout swipeRefreshLayout;
    private TextView tvAccount2;
    private TextView tvEmail2;
    private TextView tvPhone;

    @Override
    protected Object setLayout() {
        return R.layout.activity_userinfo;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        // Views must be bound before listeners are attached, since initListeners uses
        // swipeRefreshLayout, and both must exist before the first request's callback writes into
        // them.
        this.initViews();
        this.initListeners();
        // The first load shows the blocking loading indicator; later refreshes pass false because
        // the swipe spinner already shows progress.
        this.searchInfo(true);
    }

    private void initViews() {
        tvAccount = findView(R.id.tvAccount);
        tvEmail = findView(R.id.tvEmail);
        swipeRefreshLayout = findView(R.id.swipeRefreshLayout);
        tvAccount2 = findView(R.id.tvAccount2);
        tvEmail2 = findView(R.id.tvEmail2);
        tvPhone = findView(R.id.tvPhone);
    }

    private void initListeners() {
        findView(R.id.vgBack).setOnClickListener(this);
        findView(R.id.btnLogout).setOnClickListener(this);
        findView(R.id.btnChangePsw).setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void searchInfo(boolean showLoading) {
        // The bearer token is read from UserSessionCache each time the request is built, so a
        // refresh always uses whatever session is current.
        RestClient.builder()
                .loading(showLoading, getContext())
                .url("/acs/adminapi/users")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<UserAccountInfo>(UserAccountInfo.class) {
                    @Override
                    public void onSuccess(UserAccountInfo data) {
                        Log.d(TAG, "searchInfo onSuccess: " + data);
                        if (data != null) {
                            // Each field is written only when its value is non-null, so a missing
                            // field keeps the text the view already had instead of being blanked.
                            if (data.getUserName() != null) {
                                tvAccount.setText(data.getUserName());
                                tvAccount2.setText(data.getUserName());
                            }
                            if (data.getEmail() != null) {
                                tvEmail.setText(data.getEmail());
                                tvEmail2.setText(data.getEmail());
                            }
                            if (data.getPhoneNumber() != null) {
                                tvPhone.setText(data.getPhoneNumber());
                            }
                        }
                        // The spinner is stopped in both the success and the failure path so a
                        // pull-to-refresh never stays spinning.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "searchInfo onFail: " + msg);
                        // The server message is shown as a short toast; the views keep their
                        // previous contents.
                        showShort(msg);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                })
                .build().get();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.vgBack) {
            finish();
        } else if (id == R.id.btnLogout) {
            showTipDialog(getString(R.string.isConfirmLogout), new TipDialog.TipClickCallBack() {
                @Override
                public void onConfirm() {
                    // 清缓存
                    UserSessionCache.get().clear();
                    // The session is cleared before the screen closes and the toLogin event is
                    // posted, so any handler reacting to that event finds no cached user.
                    finish();
                    EventBus.getDefault().post(new EventData<>(EventAction.toLogin, null));
                }

                // Cancelling only dismisses the dialog; the session is left untouched.
                @Override
                public void onCancel() {

                }
            });
        } else if (id == R.id.btnChangePsw) {
            startActivity(ChangePswActivity.class);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh reuses the same request without the loading dialog.
        searchInfo(false);
    }

}
