/*
 * Lets the user pick a project, then one of its entrance machines, then scan a code with the
 * camera for the replacement. The project list loads first, the first project is selected
 * automatically and its machines are fetched; tapping another project fetches again. Tapping a
 * machine stores it and, once camera permission is granted, opens the scanner. The scanned text,
 * the chosen machine and the current project are then bundled and passed to the replace screen.
 * The activity closes itself when a replace-success event arrives on the event bus.
 */
package com.brirolor.wirelesstalk.page.addreplacedevice;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.http.RestClient;
import com.brirolor.code.mvp.view.PermissionBaseActivity;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.global.bean.EntranceMachinePage;
import com.brirolor.global.bean.Project;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.page.selectposition.ProjectAdapter;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择替换门禁设备Activity
 */
public class SelectDeviceActivity extends ProjectBaseActivity implements View.OnClickListener {

    /**
     * 项目Adapter
     */
    private ProjectAdapter projectAdapter;
    /**
     * 设备Adapter
     */
    private ReplaceDeviceAdapter deviceAdapter;
    /**
     * 项目列表
     */
    private RecyclerView rcvProject;
    /**
     * 设备列表
     */
    private RecyclerView rcvDevice;
    /**
     * 所有项目数据源
     */
    private List<Project> mProjectList = new ArrayList<>();
    /**
     * 所有设备数据源
     */
    private List<EntranceMachine> mDeviceList = new ArrayList<>();
    /**
     * 当前项目
     */
    private Project currentProject;
    /**
     * 待替换扫码:sn码
     */
    private String snCode;
    /**
     * 当前选择的待替换设备
     */
    private EntranceMachine selectedEntranceMachine;

    @Override
    protected Object setLayout() {
        return R.layout.activity_select_device;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        initViews();
        initListeners();

        // Passing true shows a loading indicator during the first project request.
        searchProjects(true);
    }

    /**
     * 初始化View
     */
    private void initViews() {
        rcvProject = findView(R.id.rcvProject);
        rcvDevice = findView(R.id.rcvDevice);
        initAdapter();
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        projectAdapter = new ProjectAdapter(mProjectList, null, new ProjectAdapter.OnSelectCallBack() {
            @Override
            public void onSelected(int position) {
                // Tells the adapter which project is current and redraws every row, then reloads
                // the machine list for that project.
                currentProject = mProjectList.get(position);
                projectAdapter.setCurrentProject(currentProject);
                projectAdapter.notifyDataSetChanged();

                searchDevices(currentProject);
            }
        });
        rcvProject.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvProject.setAdapter(projectAdapter);

        deviceAdapter = new ReplaceDeviceAdapter(mDeviceList, new ReplaceDeviceAdapter.OnSelectCallBack() {
            @Override
            public void onSelected(int position) {
                // The machine is saved before the permission request because the scan result
                // arrives later in onActivityResult, which reads it from this field.
                selectedEntranceMachine = mDeviceList.get(position);
                checkPermissions(new String[]{Manifest.permission.CAMERA}, new PermissionBaseActivity.OnPermissionResultListener() {
                    @Override
                    public void onAllow() {
                        // Request code 2 is the value onActivityResult checks to recognise a scan
                        // result.
                        startActivityForResult(new Intent(getContext(), CaptureActivity.class), 2);
                    }

                    @Override
                    public void onReject() {

                    }
                });
            }
        });
        rcvDevice.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvDevice.setAdapter(deviceAdapter);
    }

    /**
     * 初始化Listener
     */
    private void initListeners() {
        findView(R.id.vgBack).setOnClickListener(this);
    }

    @Override
    protected boolean useEventBus() {
        // Opts in to the base class's event bus support, which the replace-success handler below
        // depends on.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The back button only closes this screen.
            case R.id.vgBack: finish();break;
        }
    }

    /**
     * 搜索项目列表
     */
    private void searchProjects(boolean isShowLoading){
        // The Authorization header is built from the cached session's access token on every call.
        RestClient.builder()
                .loading(isShowLoading, getContext())
                .url("/acs/adminapi/projects")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataListCallBack<Project>(Project.class) {
                    @Override
                    public void onSuccess(List<Project> data) {
                        Log.d(TAG, "searchProject onSuccess: " + data);
                        // Clearing first means a null or empty response leaves an empty list. With
                        // at least one project, the first becomes current and its machines are
                        // requested. The list is redrawn in every success case.
                        mProjectList.clear();
                        if(data != null){
                            mProjectList.addAll(data);

                            if(data.size() > 0){
                                currentProject = data.get(0);
                                projectAdapter.setCurrentProject(currentProject);
                                searchDevices(currentProject);
                            }
                        }
                        projectAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        Log.w(TAG, "searchProject onFail: " + errorMsg);
                        // On failure only the server message is shown; the project list and the
                        // current project stay as they were.
                        showShort(errorMsg);
                    }
                })
                .build()
                .get();
    }

    /**
     * 搜索设备列表
     */
    private void searchDevices(Project currentProject) {
        // With no project there is nothing to query, so a message is shown and no request is made.
        if(currentProject == null){
            showShort(getString(R.string.search_device_fail_projectinfo_err));
            return;
        }

        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/entrancemachines/1/1000")
                .param("projectId", currentProject.getId())
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<EntranceMachinePage>(EntranceMachinePage.class) {
                    @Override
                    public void onSuccess(EntranceMachinePage data) {
                        Log.d(TAG, "searchDevices onSuccess: " + data);
                        // Clearing before adding means a null page or a null data array shows an
                        // empty list instead of the previous project's machines.
                        mDeviceList.clear();
                        if(data != null){
                            if(data.getDataArray() != null){
                                mDeviceList.addAll(data.getDataArray());
                            }
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        Log.w(TAG, "searchDevices onFail: " + errorMsg);
                        // On failure the old machine list stays on screen and can still be tapped.
                        showShort("searchDevices onFail: " + errorMsg);
                    }
                })
                .build()
                .get();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventData eventData){
        // Any other event action is ignored; only replace_device_success closes this screen.
        if(eventData.getEventAction() == EventAction.replace_device_success){
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 2, the scanner launch above, is handled; a
        // cancelled scan does nothing.
        if(resultCode == RESULT_OK && requestCode == 2){
            // The scanner returns its decoded text under the "result" extra.
            snCode = data.getStringExtra("result");
            Bundle bundle = new Bundle();
            bundle.putString("snCode", snCode);
            // The replace screen receives three keys: snCode, entranceMachine and project. The two
            // objects travel as Serializable values.
            bundle.putSerializable("entranceMachine", selectedEntranceMachine);
            bundle.putSerializable("project", currentProject);
            Intent intent = new Intent(getContext(), ReplaceDeviceActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
