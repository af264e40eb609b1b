/*
 * Lets the user pick a project and then some of its entrance machines, and hands the choice back
 * by posting an event before closing. On start it fetches the projects, preselects one and fetches
 * that project's machines; tapping another project empties the machine list and fetches again.
 * Both adapters read mProjectList and mMachineList directly, so each change is made to those lists
 * in place and followed by a notify call. The add button collects the machines still flagged
 * selected and posts them together with mSelectedProject.
 */
package com.brirolor.wirelesstalk.page.selectposition;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.http.RestClient;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.global.bean.EntranceMachinePage;
import com.brirolor.global.bean.Project;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.user.ProjectCache;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.ProjectAndMachineList;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择点位的页面
 */
public class SelectPositionActivity extends ProjectBaseActivity implements View.OnClickListener{

    private DeviceAdapter deviceAdapter;
    /**
     * Shared by reference with deviceAdapter, so it is only cleared and refilled, never
     * reassigned; a new list here would leave the adapter showing the old one.
     */
    private List<EntranceMachine> mMachineList = new ArrayList<>();

    private ProjectAdapter projectAdapter;
    private List<Project> mProjectList = new ArrayList<>();
    /**
     * Null until projects load, and stays null when the server returns no projects; this is the
     * project sent out with the chosen machines.
     */
    private Project mSelectedProject;

    private RecyclerView rcvProject, rcvDevice;

    @Override
    protected Object setLayout() {
        return R.layout.activity_select_position;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        initViews();
        initListeners();
        //查询项目
        searchProjects(true);
    }

    private void initViews() {
        rcvProject = findView(R.id.rcvProject);
        rcvDevice = findView(R.id.rcvDevice);
        // Runs after both RecyclerViews are found, because initAdapter attaches adapters to them.
        initAdapter();
    }

    private void initAdapter() {
        projectAdapter = new ProjectAdapter(mProjectList, null, new ProjectAdapter.OnSelectCallBack() {
            @Override
            public void onSelected(int position) {
                mSelectedProject = mProjectList.get(position);
                projectAdapter.setCurrentProject(mSelectedProject);
                projectAdapter.notifyDataSetChanged();
                //查询设备列表
                mMachineList.clear();
                // Together with the clear above, the device list empties at once, so while the new
                // fetch runs, pressing add finds no machines and cannot send the old project's
                // machines under the new project.
                deviceAdapter.notifyDataSetChanged();
                searchDevices(mSelectedProject);
            }
        });
        rcvProject.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvProject.setAdapter(projectAdapter);

        deviceAdapter = new DeviceAdapter(mMachineList, new DeviceAdapter.OnSelectCallBack() {
            @Override
            public void onSelected(int position) {
                EntranceMachine machine = mMachineList.get(position);
                // Toggles rather than sets, so a second tap unticks the machine; only this one row
                // is redrawn.
                machine.setSelected(!machine.isSelected());
                deviceAdapter.notifyItemChanged(position);
            }
        });
        rcvDevice.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvDevice.setAdapter(deviceAdapter);
    }

    private void initListeners() {
        findView(R.id.vgBack).setOnClickListener(this);
        findView(R.id.btnAdd).setOnClickListener(this);
    }

    /**
     * 查询项目
     */
    private void searchProjects(boolean showLoading) {
        // Fetches the project list using the access token of the user held in the session cache.
        RestClient.builder()
                .loading(showLoading, getContext())
                .url("/acs/adminapi/projects")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataListCallBack<Project>(Project.class) {
                    @Override
                    public void onSuccess(List<Project> list) {
                        Log.d(TAG, "searchProject onSuccess: " + list);
                        // Everything is reset before the reply is applied, so a null or empty list
                        // leaves no project selected and no machines shown.
                        mMachineList.clear();
                        mProjectList.clear();
                        mSelectedProject = null;
                        if (list != null && list.size() > 0) {
                            mProjectList.addAll(list);
                            if (list.size() == 1) {//项目列表只有一个项目时，默认选择该项目
                                mSelectedProject = list.get(0);
                            }else {
                                //选择之前选择过的项目，如果找不到该项目，默认选择第一个项目
                                Project project = ProjectCache.get().getCurrentProject();
                                if (project == null) {
                                    mSelectedProject = list.get(0);
                                }else {
                                    // Ids are compared with equals on each listed project's id, so
                                    // those ids must be non-null; the loop does not stop at a
                                    // match, so with duplicate ids the last one wins. Example: ids
                                    // [3, 7, 9] with cached 7 select 7, while cached 5 selects 3.
                                    Project sameProject = null;
                                    for (Project p : list) {
                                        if (p.getId().equals(project.getId())) {
                                            sameProject = p;
                                        }
                                    }
                                    if (sameProject == null) {
                                        mSelectedProject = list.get(0);
                                    }else {
                                        mSelectedProject = sameProject;
                                    }
                                }
                            }
                        }
                        // The adapter is given the chosen project even when it is null, and the
                        // device list redraws empty because it was cleared above.
                        projectAdapter.setCurrentProject(mSelectedProject);
                        projectAdapter.notifyDataSetChanged();
                        deviceAdapter.notifyDataSetChanged();
                        //查询设备列表
                        if (mSelectedProject != null)
                            searchDevices(mSelectedProject);
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "searchProject onFail: " + msg);
                        // On failure the lists and the selection stay as they were.
                        showShort(msg);
                    }
                })
                .build()
                .get();
    }

    /**
     * 查询单元设备列表
     */
    private void searchDevices(Project project) {
        // A null project shows a message and sends no request.
        if (project == null) {
            showShort(getString(R.string.search_device_fail_projectinfo_err));
            return;
        }

        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/entrancemachines/1/1000")
                .param("projectId", project.getId())
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<EntranceMachinePage>(EntranceMachinePage.class) {
                    @Override
                    public void onSuccess(EntranceMachinePage entranceMachinePage) {
                        Log.d(TAG, "searchDevices onSuccess: " + entranceMachinePage);
                        // Cleared first so each reply replaces the list instead of adding to it.
                        mMachineList.clear();
                        if (entranceMachinePage != null) {
                            if (entranceMachinePage.getDataArray() != null) {
                                // Every returned machine starts selected, so by default add takes
                                // all of them and the user unticks the ones to leave out.
                                for (EntranceMachine machine : entranceMachinePage.getDataArray()) {
                                    machine.setSelected(true);
                                }
                                mMachineList.addAll(entranceMachinePage.getDataArray());
                            }
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "searchDevices onFail: " + msg);
                        // On failure the machine list keeps whatever it held, which after a
                        // project tap is the emptied list.
                        showShort("searchDevices onFail: " + msg);
                    }
                })
                .build()
                .get();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vgBack) {//返回
            finish();
        } else if (id == R.id.btnAdd) {//添加点位
            // Two separate messages: one when no machines are loaded at all, another when machines
            // are loaded but all are unticked.
            if (mMachineList == null || mMachineList.size() == 0) {
                showShort(getString(R.string.please_select_position));
            }else {
                List<EntranceMachine> list = new ArrayList<>();
                for (EntranceMachine machine : mMachineList) {
                    if (machine.isSelected()) {
                        list.add(machine);
                    }
                }
                if (list.size() == 0) {//没有选择设备
                    showShort(getString(R.string.please_select_machine));
                }else {
                    // Only the ticked machines are sent, paired with the project selected at the
                    // moment add is pressed.
                    ProjectAndMachineList data = new ProjectAndMachineList();
                    data.setProject(mSelectedProject);
                    data.setEntranceMachineList(list);

                    // 添加点位事件
                    EventData<ProjectAndMachineList> eventData = new EventData<>(EventAction.selected_bind_position_machine, data);
                    // Posted on the default EventBus just before finish, so the receiving screen
                    // must already be registered as a subscriber to get it.
                    EventBus.getDefault().post(eventData);
                    finish();
                }
            }
        }
    }
}
