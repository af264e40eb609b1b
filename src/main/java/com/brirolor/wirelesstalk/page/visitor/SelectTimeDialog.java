/*
 * Shows a date picker and a 24-hour time picker and turns the confirmed choice into a Date in the
 * device's default zone. initView must run before any click, because onClick reads both pickers
 * from fields that initView fills. Each confirm builds a fresh Calendar, so no state carries over
 * between clicks.
 */
package com.brirolor.wirelesstalk.page.visitor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brirolor.code.mvp.view.base.BaseDialog;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.QrCodeSetting;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the visitor's start date and time (local time, whole minutes). Confirm calls back with
 * "HH:mm" and the Date, then dismisses.
 */
public class SelectTimeDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Called once per confirm and never on cancel.
     */
    private OnSelectTimeCallback onSelectTimeCallback;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * The setting is accepted for the caller's sake; the start time itself is not limited by it.
     */
    public SelectTimeDialog(Context context, QrCodeSetting qrCodeSetting, OnSelectTimeCallback onSelectTimeCallback) {
        super(context, R.style.Dialog_No_Border);
        this.onSelectTimeCallback = onSelectTimeCallback;
    }

    @Override
    protected Object setRootLayout() {
        return R.layout.dialog_select_time;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        datePicker = findViewById(R.id.datePicker);
        timePicker = findViewById(R.id.timePicker);
        // In 24-hour mode, getHour returns 0 to 23, which the "%02d" format below prints as is.
        timePicker.setIs24HourView(true);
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
            int hour = timePicker.getHour();
            int minute = timePicker.getMinute();
            Calendar calendar = Calendar.getInstance();
            // set() below does not touch MILLISECOND, so without clear() the Date would keep the
            // current milliseconds instead of landing exactly on the minute.
            calendar.clear();
            // DatePicker months are 0-based like Calendar's, so January arrives as 0 and needs no
            // adjustment.
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute, 0);
            // Locale.US keeps ASCII digits whatever the device language; for example, hour 9 and
            // minute 5 give "09:05".
            String hourAndMinute = String.format(Locale.US, "%02d:%02d", hour, minute);
            onSelectTimeCallback.onSelectedTime(hourAndMinute, calendar.getTime());
            // Dismissal comes after the callback, so the caller sees the values while the dialog
            // is still showing.
            dismiss();
        } else if (id == R.id.btnCancel) {
            dismiss();
        }
    }

    public interface OnSelectTimeCallback {
        void onSelectedTime(String hourAndMinute, Date selectedDate);
    }
}
