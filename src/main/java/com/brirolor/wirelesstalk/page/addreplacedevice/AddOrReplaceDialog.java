/*
 * Borderless dialog that lets the user choose between adding and replacing a device. It starts no
 * screen itself: each choice posts to_add_device or to_replace_device with null data on the
 * default EventBus and then cancels the dialog. The next step is left to whichever subscriber
 * handles those actions. The close icon only cancels. Listeners are attached in initListener,
 * while onBindView and initView do nothing.
 */
package com.brirolor.wirelesstalk.page.addreplacedevice;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brirolor.code.mvp.view.base.BaseDialog;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.wirelesstalk.R;

import org.greenrobot.eventbus.EventBus;

/**
 * description: 新增设备或置换设备
 **/
public class AddOrReplaceDialog extends BaseDialog implements View.OnClickListener {

    public AddOrReplaceDialog(Context context) {
        super(context, R.style.Dialog_No_Border);
    }

    @Override
    protected Object setRootLayout() {
        return R.layout.dialog_add_or_replace;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initListener() {
        findViewById(R.id.imvClose).setOnClickListener(this);
        findViewById(R.id.tvAddDevice).setOnClickListener(this);
        findViewById(R.id.tvReplaceDevice).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId==R.id.imvClose){
            cancel();
        }else  if (viewId==R.id.tvAddDevice){
            EventBus.getDefault().post(new EventData<>(EventAction.to_add_device, null));
            cancel();
        }else if (viewId==R.id.tvReplaceDevice){
            EventBus.getDefault().post(new EventData<>(EventAction.to_replace_device, null));
            cancel();
        }
    }
}
