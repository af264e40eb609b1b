package com.brirolor.wirelesstalk.page.visitor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.brirolor.code.mvp.view.base.BaseDialog;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.QrCodeSetting;

/**
 * Picks the validity in whole hours, from 1 up to the setting's visitor lifetime, opening on the
 * current hours. Confirm calls back, then dismisses.
 */
public class SelectValidityDialog extends BaseDialog implements View.OnClickListener {

    private QrCodeSetting qrCodeSetting;
    private int hours;
    private OnSelectHourCallback onSelectHourCallback;
    private NumberPicker npHours;

    public SelectValidityDialog(Context context, QrCodeSetting qrCodeSetting, int hours, OnSelectHourCallback onSelectHourCallback) {
        super(context, R.style.Dialog_No_Border);
        this.qrCodeSetting = qrCodeSetting;
        this.hours = hours;
        this.onSelectHourCallback = onSelectHourCallback;
    }

    @Override
    protected Object setRootLayout() {
        return R.layout.dialog_select_validity;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        npHours = findViewById(R.id.npHours);
        // Scroll only: a typed value would not reach getValue() before the confirm click.
        npHours.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        npHours.setMinValue(1);
        npHours.setMaxValue(qrCodeSetting.getVisitorLifetimeHours());
        // NumberPicker keeps the value within min and max.
        npHours.setValue(hours);
    }

    @Override
    public void initListener() {
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnConfirm) {
            onSelectHourCallback.onSelectedHour(npHours.getValue());
            dismiss();
        } else if (id == R.id.btnCancel) {
            dismiss();
        }
    }

    public interface OnSelectHourCallback {
        void onSelectedHour(int hour);
    }
}
