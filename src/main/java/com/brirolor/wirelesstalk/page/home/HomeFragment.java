/*
 * Shows the user's projects in one list and the entrance machines of the selected project in
 * another, and lets the user unlock or call a machine or start adding or replacing a device. On
 * bind and on each pull-to-refresh it fetches the projects, reconciles the cached current project
 * against that list, then fetches that project's machines. Picking a project saves it to
 * ProjectCache and reloads the machines. The fragment owns mProjectList and showMachineList and
 * shares them by reference with the two adapters. EventBus events drive the camera scan, the
 * replace screen and machine reloads, and scan results come back through onActivityResult.
 */
package com.brirolor.wirelesstalk.page.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirolor.code.http.RestClient;
import com.brirolor.code.mvp.view.PermissionBaseActivity;
import com.brirolor.code.mvp.view.base.BaseFragment;
import com.brirolor.code.ui.avloading.AVLoadingUtil;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.global.bean.EntranceMachinePage;
import com.brirolor.global.bean.Project;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.ui.MSwipeRefreshLayout;
import com.brirolor.global.user.ProjectCache;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.page.addreplacedevice.AddDeviceActivity;
import com.brirolor.wirelesstalk.page.addreplacedevice.AddOrReplaceDialog;
import com.brirolor.wirelesstalk.page.addreplacedevice.SelectDeviceActivity;
import com.brirolor.wirelesstalk.page.home.device.HomeDeviceAdapter;
import com.brirolor.wirelesstalk.page.selectposition.ProjectAdapter;
import com.brirolor.wirelesstalk.service.MyService;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private MSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rcvDevice;
    private RecyclerView rcvProject;
    private ProjectAdapter projectAdapter;
    private HomeDeviceAdapter deviceAdapter;
    /**
     * Shared by reference with ProjectAdapter, so it must be cleared and refilled in place, never
     * reassigned, or the adapter keeps showing the old list.
     */
    private List<Project> mProjectList = new ArrayList<>();
    private List<EntranceMachine> allMachineList = new ArrayList<>();
    /**
     * Backing list of HomeDeviceAdapter, replaced wholesale on each successful machine search.
     */
    private List<EntranceMachine> showMachineList = new ArrayList<>();

    @Override
    protected Object setLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState, View rootView) {
        // Order matters: the adapters must exist before searchProjects, because its callbacks call
        // notifyDataSetChanged on them.
        initViews();
        initListeners();
        searchProjects(true);
    }

    private void initViews() {
        swipeRefreshLayout = findView(R.id.swipeRefreshLayout);
        rcvProject = findView(R.id.rcvProject);
        rcvDevice = findView(R.id.rcvDevice);
        initAdapter();
    }

    private void initListeners() {
        findView(R.id.vgAddDevice).setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initAdapter() {
        // The position indexes mProjectList. Saving the choice and then calling showCurrentProject
        // makes the machine list reload for the project just picked.
        projectAdapter = new ProjectAdapter(mProjectList, null, new ProjectAdapter.OnSelectCallBack() {
            @Override
            public void onSelected(int position) {
                Project project = mProjectList.get(position);
                ProjectCache.get().saveProject(project);
                showCurrentProject();
            }
        });
        rcvProject.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvProject.setAdapter(projectAdapter);
        rcvDevice.setLayoutManager(new LinearLayoutManager(getContext()));
        deviceAdapter = new HomeDeviceAdapter(showMachineList, new HomeDeviceAdapter.OnSelectMachineCallBack() {
            @Override
            public void onUnlock(EntranceMachine machine) {
                unlock(machine.getId());
            }

            @Override
            public void onCall(EntranceMachine machine) {
                // The indicator stays up after the service starts; in this fragment only the
                // get_kvs_arn_error event stops it.
                AVLoadingUtil.showLoading(getContext(), true);
                // The call is handed to MyService with the machine id as "targetId" and its
                // display name as "name".
                Intent intent = new Intent(getContext(), MyService.class);
                intent.putExtra("targetId", machine.getId());
                intent.putExtra("name", machine.getName());
                getContext().startService(intent);
            }
        });
        rcvDevice.setAdapter(deviceAdapter);
    }

    //开门
    private void unlock(String machineId) {
        // POSTs an unlock for one machine, reading the access token from UserSessionCache at call
        // time. The outcome is only shown as a toast, and the machine list is not reloaded.
        RestClient.builder()
                .loading(true, getActivity())
                .url("/acs/adminapi/entrancemachines/" + machineId + "/unlock")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<String>(String.class) {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "onSuccess:" + response);
                        showShort(getString(R.string.unlock_success));
                    }

                    @Override
                    public void onFail(int code, String message) {
                        Log.d(TAG, "onFail: " + message);
                        showShort(getString(R.string.unlock_failed) + ": " + message);
                    }
                })
                .build().post();
    }

    /**
     * Brings the project highlight in line with the cache. With no project it empties the machine
     * list and stops the swipe spinner here; otherwise searchDevices' callbacks stop the spinner,
     * and refreshVisitorQrCode is posted so subscribers refresh their QR code for the new project.
     */
    private void showCurrentProject() {
        Project project = ProjectCache.get().getCurrentProject();
        projectAdapter.setCurrentProject(project);
        projectAdapter.notifyDataSetChanged();
        if (project == null) {
            showMachineList.clear();
            deviceAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            searchDevices(project);
            EventBus.getDefault().post(new EventData<>(EventAction.refreshVisitorQrCode, null));
        }
    }

    //列出所有的项目
    private void searchProjects(boolean isShowDialog) {
        // The loading dialog is shown only when isShowDialog is true; pull-to-refresh passes false
        // because the swipe spinner is already visible.
        RestClient.builder()
                .loading(isShowDialog, getContext())
                .url("/acs/adminapi/projects")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataListCallBack<Project>(Project.class) {
                    @Override
                    public void onSuccess(List<Project> response) {
                        Log.d(TAG, "searchProject onSuccess: " + response);
                        // Cleared before the null check, so a null response also leaves the
                        // project list empty.
                        mProjectList.clear();
                        if (response != null) {
                            mProjectList.addAll(response);
                            //处理项目缓存
                            if (response.size() == 0) {
                                ProjectCache.get().clear();
                            } else if (response.size() == 1) {
                                // A single project is always selected, whatever was cached before.
                                ProjectCache.get().saveProject(response.get(0));
                            } else {
                                // With several projects, the cached one is kept if its id is still
                                // in the response, and the fresh object is saved in its place.
                                // Example: cached id B, response [A, B, C] saves that B; response
                                // [A, C] falls back to A.
                                Project currentProject = ProjectCache.get().getCurrentProject();
                                if (currentProject == null) {
                                    ProjectCache.get().saveProject(response.get(0));
                                } else {
                                    Project target = null;
                                    for (Project project : response) {
                                        // The loop does not break, so if ids repeat, the last
                                        // match wins.
                                        if (project.getId().equals(currentProject.getId())) {
                                            target = project;
                                        }
                                    }
                                    if (target == null) {
                                        ProjectCache.get().saveProject(response.get(0));
                                    } else {
                                        ProjectCache.get().saveProject(target);
                                    }
                                }
                            }
                        } else {
                            ProjectCache.get().clear();
                        }
                        // Runs on every success branch, so an empty or null response clears the
                        // machine list and stops the spinner.
                        showCurrentProject();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        Log.w(TAG, "searchProject onFail: " + message);
                        showShort(message);
                        // On failure both lists keep their previous contents; only the spinner is
                        // stopped.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .get();
    }

    //列出项目下所有的对讲主机
    private void searchDevices(Project project) {
        // Guards the refreshProject event path, which passes the cache value without checking it.
        if (project == null) {
            showShort(getString(R.string.search_device_fail_projectinfo_err));
            return;
        }
        RestClient.builder()
                .loading(!swipeRefreshLayout.isRefreshing(), getContext())
                .url("/acs/adminapi/entrancemachines/1/1000")
                .param("projectId", project.getId())
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<EntranceMachinePage>(EntranceMachinePage.class) {
                    @Override
                    public void onSuccess(EntranceMachinePage response) {
                        Log.d(TAG, "searchDevices onSuccess: " + response);
                        // Cleared before the null check, so a null page empties the displayed
                        // machines.
                        showMachineList.clear();
                        if (response != null) {
                            showMachineList.addAll(response.getDataArray());
                        }
                        deviceAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFail(int code, String message) {
                        Log.w(TAG, "searchDevices onFail: " + message);
                        showShort("searchDevices onFail: " + message);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                })
                .build().get();
    }

    private void addDevice() {
        // Adding or replacing a machine needs a selected project, so the dialog opens only when
        // one is cached.
        if (ProjectCache.get().getCurrentProject() == null) {
            showShort(getString(R.string.no_project));
            return;
        }
        new AddOrReplaceDialog(getContext()).show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.vgAddDevice) {
            addDevice();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventData eventData) {
        // Adding a device first needs camera permission, then opens the scanner with request code
        // 1, which onActivityResult handles. If permission is refused, nothing happens.
        if (eventData.getEventAction() == EventAction.to_add_device) {
            checkPermissions(new String[]{Manifest.permission.CAMERA}, new PermissionBaseActivity.OnPermissionResultListener() {
                @Override
                public void onAllow() {
                    startActivityForResult(new Intent(getContext(), CaptureActivity.class), 1);
                }

                @Override
                public void onReject() {
                }
            });
        } else if (eventData.getEventAction() == EventAction.to_replace_device) {
            // Replacing goes straight to device selection, with no scan.
            startActivity(new Intent(getContext(), SelectDeviceActivity.class));
        } else if(eventData.getEventAction() == EventAction.get_kvs_arn_error){
            AVLoadingUtil.stopLoading();
        } else if (eventData.getEventAction() == EventAction.refreshProject) {// a machine was added or replaced
            // Sent after a machine is added or replaced; it reloads only the machines, not the
            // project list.
            searchDevices(ProjectCache.get().getCurrentProject());
        }
    }

    @Override
    public void onRefresh() {
        // Reruns the whole chain: projects, cache reconciliation, then machines. The spinner is
        // stopped at whichever step ends the chain.
        searchProjects(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans are ignored. The scanned text comes in the "result" extra and is passed
        // on as "snCode": to AddDeviceActivity for code 1 and to SelectDeviceActivity for code 2.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {//新增设备扫描回调
                String snCode = data.getStringExtra("result");
                Bundle bundle = new Bundle();
                bundle.putString("snCode", snCode);
                Intent intent = new Intent(getContext(), AddDeviceActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (requestCode == 2) {//替换设备扫描回调
                String snCode = data.getStringExtra("result");
                Bundle bundle = new Bundle();
                bundle.putString("snCode", snCode);
                Intent intent = new Intent(getContext(), SelectDeviceActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }
}
