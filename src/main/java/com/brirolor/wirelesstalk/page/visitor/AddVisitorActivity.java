/*
 * Collects a visitor's details and creates a visitor QR code for chosen entrance machines. On
 * start it loads the QR code options, which supply the default validity hours and are passed to
 * the start-time and validity dialogs; if that load fails the screen closes. Project and machines
 * are chosen in SelectPositionActivity and come back as an EventBus event, after which the
 * project's structures are fetched to show the machines' position names. Registering validates the
 * form, then posts the visitor as JSON to the project's QR code endpoint and, on success, posts
 * refreshVisitorQrCode and closes.
 */
package com.brirolor.wirelesstalk.page.visitor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brirolor.code.http.RestClient;
import com.brirolor.code.utils.GsonUtil;
import com.brirolor.code.utils.TimeUtil;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.global.bean.Project;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.ui.ClearEditText;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.ProjectAndMachineList;
import com.brirolor.wirelesstalk.bean.ProjectStruct;
import com.brirolor.wirelesstalk.bean.QrCode;
import com.brirolor.wirelesstalk.bean.QrCodeSetting;
import com.brirolor.wirelesstalk.bean.Visitor;
import com.brirolor.wirelesstalk.page.selectposition.SelectPositionActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddVisitorActivity extends ProjectBaseActivity implements View.OnClickListener {

    private ClearEditText edtName;
    private ClearEditText edtPhone;
    private ClearEditText edtEmail;
    private ClearEditText edtReason;
    private TextView tvStartTime;
    private TextView tvValidity;
    /**
     * Stays null until the options request succeeds; both time dialogs receive it as it stands.
     */
    private QrCodeSetting qrCodeSetting;
    /**
     * Null until a time is picked in SelectTimeDialog; checkForm rejects the form while it is
     * null.
     */
    private Date startTime;
    /**
     * Zero until the options arrive or a value is picked; checkForm requires it to be greater than
     * zero.
     */
    private int validityHours;
    /**
     * Project and machine list are always replaced together by the selected_bind_position_machine
     * event; create relies on both.
     */
    private Project selectedProject; // 选中的项目
    private List<EntranceMachine> selectedMachineList; // 已选中的门禁机
    private TextView tvProjectAndPosition;

    @Override
    protected Object setLayout() {
        return R.layout.activity_add_visitor;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        this.initViews();
        this.initListeners();
        this.getQrSettingInfo();
    }

    /**
     * Keeps the field and the label in step; the resource string is a format that receives the
     * hour count.
     */
    private void selectedValidityHours(int hours) {
        validityHours = hours;
        tvValidity.setText(String.format(getString(R.string.enable_hour), hours));
    }

    /**
     * 获取二维码设置
     */
    private void getQrSettingInfo() {
        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/qrcodes/options")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<QrCodeSetting>(QrCodeSetting.class) {
                    @Override
                    public void onSuccess(QrCodeSetting data) {
                        Log.d(TAG, "getQrSettingInfo onSuccess: " + data);
                        // The settings are kept for the dialogs, and their visitor lifetime
                        // becomes the initial validity.
                        qrCodeSetting = data;
                        selectedValidityHours(data.getVisitorLifetimeHours());
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "getQrSettingInfo onFail: " + msg);
                        showShort(msg);
                        // Without the options the dialogs and the default validity have nothing to
                        // work from, so the screen is closed after the toast.
                        finish();
                    }
                })
                .build().get();
    }

    /**
     * 查询选中的门禁机的位置
     * @param selectedProject 选中的项目
     */
    private void searchAndShowStructs(Project selectedProject) {
        // Guards the request URL, which needs the project id.
        if (selectedProject == null) {
            showShort(getString(R.string.search_structs_fail_projectinfo_err));
            return;
        }

        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/projectstructs/" + selectedProject.getId())
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataListCallBack<ProjectStruct>(ProjectStruct.class) {
                    @Override
                    public void onSuccess(List<ProjectStruct> data) {
                        Log.d(TAG, "searchStructs onSuccess: " + data);
                        StringBuilder positionBuilder = new StringBuilder();
                        if (data != null) {
                            // Walks the selected machines in selection order and, for each, takes
                            // the name of the structure whose id equals the machine's structure
                            // id. Example: machines with structure ids s1 and s2, and structures
                            // s1 "Gate A" and s2 "Lobby", give "Gate A | Lobby".
                            for (int i = 0; i < selectedMachineList.size(); i++) {
                                EntranceMachine machine = selectedMachineList.get(i);
                                for (ProjectStruct projectStruct : data) {
                                    if (machine.getProjectStructId().equals(projectStruct.getId())) {
                                        positionBuilder.append(projectStruct.getName());
                                        // The separator is added after every matched name except
                                        // the one for the last machine in the list.
                                        if (i != selectedMachineList.size() - 1) {
                                            positionBuilder.append(" | ");
                                        }
                                        // Only the first matching structure counts for each
                                        // machine.
                                        break;
                                    }
                                }
                            }
                        }

                        // When data is null the builder is still empty, so the label is cleared.
                        tvProjectAndPosition.setText(positionBuilder.toString());
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "searchStructs onFail: " + msg);
                        showShort("searchStructs onFail: " + msg);
                    }
                })
                .build().get();
    }

    private void initViews() {
        edtName = findView(R.id.edtName);
        edtPhone = findView(R.id.edtPhone);
        edtEmail = findView(R.id.edtEmail);
        edtReason = findView(R.id.edtReason);
        tvStartTime = findView(R.id.tvStartTime);
        tvValidity = findView(R.id.tvValidity);
        tvProjectAndPosition = findView(R.id.tvProjectAndPosition);
    }

    private void initListeners() {
        findView(R.id.vgBack).setOnClickListener(this);
        findView(R.id.btnWeiXiu).setOnClickListener(this);
        findView(R.id.btnSongHuo).setOnClickListener(this);
        findView(R.id.vgProject).setOnClickListener(this);
        findView(R.id.vgStartTime).setOnClickListener(this);
        findView(R.id.vgValidityHours).setOnClickListener(this);
        findView(R.id.btnRegister).setOnClickListener(this);
    }

    /**
     * 校验表单
     * @return 是否通过校验
     */
    private boolean checkForm() {
        // Checks run in this order and stop at the first failure, so the user sees one message at
        // a time.
        if (TextUtils.isEmpty(edtName.getText().toString())) {
            showShort(getString(R.string.please_input_visitor_name));
            return false;
        }
        if (TextUtils.isEmpty(edtPhone.getText().toString())) {
            showShort(getString(R.string.please_input_phone));
            return false;
        }
        String email = edtEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showShort(getString(R.string.please_input_email));
            return false;
        }
        // Format is checked only after emptiness, so an empty field gets the "input email" message
        // rather than the format one.
        if (!isValidEmail(email)) {
            showShort(getString(R.string.please_input_true_email));
            return false;
        }
        if (TextUtils.isEmpty(edtReason.getText().toString())) {
            showShort(getString(R.string.please_input_reason));
            return false;
        }
        // Covers both no event yet (null) and an event carrying an empty list.
        if (selectedMachineList == null || selectedMachineList.size() == 0) {
            showShort(getString(R.string.please_select_position));
            return false;
        }
        if (startTime == null) {
            showShort(getString(R.string.please_select_start_time));
            return false;
        }
        if (validityHours <= 0) {
            showShort(getString(R.string.please_select_validity_period));
            return false;
        }

        return true;
    }

    public static boolean isValidEmail(String email) {
        String regex = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * 创建访客
     */
    private void create() {
        Visitor visitor = new Visitor();
        // The chosen local Date is converted by TimeUtil.dateToUTC before sending; the expiry is
        // converted the same way.
        visitor.setEffectiveTime(TimeUtil.dateToUTC(startTime));
        // Expiry is start plus the hours in milliseconds; 24 hours adds 24 × 1000 × 60 × 60 =
        // 86,400,000 ms.
        long endTime = startTime.getTime() + validityHours * 1000 * 60 * 60L;
        visitor.setExpirationTime(TimeUtil.dateToUTC(new Date(endTime)));
        List<String> structIds = new ArrayList<>();
        // One structure id per selected machine, in selection order; machines sharing a structure
        // give repeated ids.
        for (EntranceMachine machine : selectedMachineList) {
            structIds.add(machine.getProjectStructId());
        }
        visitor.setProjectStructIds(structIds);
        visitor.setVisitorName(edtName.getText().toString());
        visitor.setVisitorTelephoneNumber(edtPhone.getText().toString());
        visitor.setVisitorEmail(edtEmail.getText().toString());
        visitor.setVisitorReason(edtReason.getText().toString());
        Log.d(TAG, "create: " + visitor);

        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/qrcodes/" + selectedProject.getId())
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .raw(GsonUtil.getGson().toJson(visitor))
                .callback(new ResultDataCallBack<QrCode>(QrCode.class) {
                    @Override
                    public void onSuccess(QrCode data) {
                        Log.d(TAG, "createVisitor onSuccess: " + data);
                        showShort(getContext().getString(R.string.creation_successful));
                        // Other screens listening for refreshVisitorQrCode are told to reload
                        // before this one closes.
                        EventBus.getDefault().post(new EventData<>(EventAction.refreshVisitorQrCode, null));
                        finish();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "createVisitor onFail: " + msg);
                        // On failure the screen stays open with the form intact so the user can
                        // retry.
                        showShort(msg);
                    }
                })
                .build().post();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.vgBack) {
            finish();
        } else if (id == R.id.btnWeiXiu) {
            // The two quick buttons overwrite whatever reason was typed with a fixed resource
            // string.
            edtReason.setText(getString(R.string.maintenance));
        } else if (id == R.id.btnSongHuo) {
            edtReason.setText(getString(R.string.deliver_goods));
        } else if (id == R.id.vgProject) {
            // The selection is delivered back through EventBus, handled in onEventMainThread, not
            // through an activity result.
            startActivity(SelectPositionActivity.class);
        } else if (id == R.id.vgStartTime) {
            SelectTimeDialog selectTimeDialog = new SelectTimeDialog(getContext(), qrCodeSetting, new SelectTimeDialog.OnSelectTimeCallback() {
                @Override
                public void onSelectedTime(String hourAndMinute, Date selectedDate) {
                    String format = TimeUtil.dateToMM_dd_HH_mm(selectedDate);
                    tvStartTime.setText(format);
                    // The label is recoloured once a real time has been chosen.
                    tvStartTime.setTextColor(Color.parseColor("#333333"));
                    startTime = selectedDate;
                }
            });
            selectTimeDialog.show();
        } else if (id == R.id.vgValidityHours) {
            // The current validityHours is handed to the dialog along with the settings.
            SelectValidityDialog selectValidityDialog = new SelectValidityDialog(getContext(), qrCodeSetting, validityHours,
                    new SelectValidityDialog.OnSelectHourCallback() {
                        @Override
                        public void onSelectedHour(int hour) {
                            selectedValidityHours(hour);
                        }
                    });
            selectValidityDialog.show();
        } else if (id == R.id.btnRegister) {
            // The request is sent only when every form check passes.
            if (checkForm()) {
                create();
            }
        }
    }

    /**
     * Delivered on the main thread, so it can update views and start the structure request
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventData event) {
        if (event.getEventAction() == EventAction.selected_bind_position_machine) {
            // For this action the event data is cast to ProjectAndMachineList; other actions are
            // ignored.
            ProjectAndMachineList projectAndMachineList =  (ProjectAndMachineList) event.getData();
            selectedProject = projectAndMachineList.getProject();
            selectedMachineList = projectAndMachineList.getEntranceMachineList();
            searchAndShowStructs(selectedProject);
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }
}
