/*
 * Template for activities. Subclasses return a layout id from setLayout and do their setup in
 * onBindView, which onCreate calls after the content view is set and after any EventBus
 * registration, so views already exist there. Permission checks come from PermissionBaseActivity,
 * and the helpers show toasts and TipDialogs and start activities by class.
 */
package com.brirolor.global.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brirolor.code.mvp.view.PermissionBaseActivity;
import com.brirolor.code.ui.dialog.TipDialog;
import com.brirolor.code.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's activities: onCreate sets setLayout() as content, registers on EventBus when
 * useEventBus() is true (until onDestroy), then calls onBindView.
 */
public abstract class ProjectBaseActivity extends PermissionBaseActivity {

    protected String TAG = getClass().getSimpleName();

    /** A layout resource id (Integer). */
    protected abstract Object setLayout();

    protected abstract void onBindView(Bundle savedInstanceState);

    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayout must return an Integer, because any other object fails this cast with a
        // ClassCastException.
        setContentView((Integer) setLayout());
        if (useEventBus()) {
            EventBus.getDefault().register(this);
        }
        onBindView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // useEventBus must return the same value here as it did in onCreate. Otherwise unregister
        // is called for an object that was never registered, or a registration is left behind.
        if (useEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    public void showShort(String msg) {
        ToastUtil.show(this, msg, Toast.LENGTH_SHORT);
    }

    public void showTipDialog(String msg, TipDialog.TipClickCallBack callBack) {
        new TipDialog(this, msg, callBack).show();
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }
}
