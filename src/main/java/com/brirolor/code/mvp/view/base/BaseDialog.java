package com.brirolor.code.mvp.view.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Dialog whose onCreate sets setRootLayout() as content, then runs onBindView, initView and
 * initListener in that order.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** A layout resource id (Integer). */
    protected abstract Object setRootLayout();

    protected abstract void onBindView(Bundle savedInstanceState);

    public abstract void initView();

    public abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((Integer) setRootLayout());
        onBindView(savedInstanceState);
        initView();
        initListener();
    }
}
