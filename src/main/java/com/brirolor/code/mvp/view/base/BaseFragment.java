package com.brirolor.code.mvp.view.base;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brirolor.code.mvp.view.PermissionBaseActivity;
import com.brirolor.code.ui.dialog.TipDialog;
import com.brirolor.code.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Framework fragment that inflates setLayout(), then calls onBindView. When useEventBus() is true
 * it is registered on EventBus while its view exists.
 */
public abstract class BaseFragment extends Fragment {

    protected String TAG = getClass().getSimpleName();
    private View rootView;

    /** A layout resource id (Integer). */
    protected abstract Object setLayout();

    protected abstract void onBindView(Bundle savedInstanceState, View rootView);

    protected boolean useEventBus() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate((Integer) setLayout(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (useEventBus()) {
            EventBus.getDefault().register(this);
        }
        onBindView(savedInstanceState, view);
    }

    @Override
    public void onDestroyView() {
        if (useEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        rootView = null;
        super.onDestroyView();
    }

    /** Added to an activity and its view not destroyed. */
    public boolean isAlive() {
        return isAdded() && rootView != null;
    }

    protected <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public void showShort(String msg) {
        ToastUtil.show(getActivity(), msg, Toast.LENGTH_SHORT);
    }

    public void showTipDialog(String msg, TipDialog.TipClickCallBack callBack) {
        new TipDialog(getActivity(), msg, callBack).show();
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }

    /** The host must be a PermissionBaseActivity; the result comes back through it. */
    public void checkPermissions(String[] permissions, PermissionBaseActivity.OnPermissionResultListener listener) {
        ((PermissionBaseActivity) getActivity()).checkPermissions(permissions, listener);
    }
}
