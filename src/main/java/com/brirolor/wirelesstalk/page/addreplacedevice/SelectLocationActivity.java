/*
 * Lets the user choose a project and then one of its structures, and hands the pair back through
 * the event bus instead of an activity result. The project list loads first, the first project
 * becomes current and its structures are fetched; tapping another project fetches again. Tapping a
 * structure packs it with the current project into a ProjectAndStruct, posts it as a
 * selected_bind_struct event, and closes the screen.
 */
package com.brirolor.wirelesstalk.page.addreplacedevice;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.http.RestClient;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.bean.Project;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.ProjectAndStruct;
import com.brirolor.wirelesstalk.bean.ProjectStruct;
import com.brirolor.wirelesstalk.page.selectposition.ProjectAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 所在位置选择页面
 */
public class SelectLocationActivity extends ProjectBaseActivity implements View.OnClickListener {

    /**
     * 项目Adapter
     */
    private ProjectAdapter projectAdapter;
    /**
     * 结构Adapter
     */
    private StructAdapter structAdapter;
    /**
     * 项目列表
     */
    private RecyclerView rcvProject;
    /**
     * 结构列表
     */
    private RecyclerView rcvStruct;
    /**
     * 所有结构数据源
     */
    private List<ProjectStruct> mProjectStructList = new ArrayList<>();
    /**
     * 所有项目数据源
     */
    private List<Project> mProjectList = new ArrayList<>();
    /**
     * 当前项目
     */
    private Project currentProject;

    @Override
    protected Object setLayout() {
        return R.layout.activity_select_location;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        initViews();
        initListeners();

        // A loading indicator is shown for the initial project request.
        searchProjects(true);
    }

    /**
     * 初始化View
     */
    private void initViews() {
        rcvProject = findView(R.id.rcvProject);
        // The structure list lives in the layout view whose id is rcvDevice.
        rcvStruct = findView(R.id.rcvDevice);
        initAdapter();
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        projectAdapter = new ProjectAdapter(mProjectList, null, new ProjectAdapter.OnSelectCallBack() {
            @Override
            public void onSelected(int position) {
                // Updates the adapter's current project, redraws all rows, and reloads the
                // structures so the second list matches the chosen project.
                currentProject = mProjectList.get(position);
                projectAdapter.setCurrentProject(currentProject);
                projectAdapter.notifyDataSetChanged();

                searchStructs(currentProject);
            }
        });
        rcvProject.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvProject.setAdapter(projectAdapter);

        structAdapter = new StructAdapter(mProjectStructList, new StructAdapter.OnSelectCallBack() {
            @Override
            public void onSelected(int position) {
                // The current project is read at tap time, so it is whichever project was last
                // tapped or auto-selected after loading.
                ProjectAndStruct projectAndStruct = new ProjectAndStruct();
                projectAndStruct.setProjectStruct(mProjectStructList.get(position));
                projectAndStruct.setProject(currentProject);
                // The event is posted before finish, so any subscriber to selected_bind_struct
                // receives the pair; nothing is returned through setResult.
                EventBus.getDefault().post(new EventData<>(EventAction.selected_bind_struct, projectAndStruct));
                finish();
            }
        });
        rcvStruct.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvStruct.setAdapter(structAdapter);
    }

    /**
     * 初始化Listener
     */
    private void initListeners() {
        findView(R.id.vgBack).setOnClickListener(this);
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
        RestClient.builder()
                .loading(isShowLoading, getContext())
                .url("/acs/adminapi/projects")
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataListCallBack<Project>(Project.class) {
                    @Override
                    public void onSuccess(List<Project> data) {
                        Log.d(TAG, "searchProject onSuccess: " + data);
                        // Clearing first means a null or empty response empties the list. The
                        // first project, if any, becomes current and triggers a structure request.
                        // The adapter is redrawn either way.
                        mProjectList.clear();
                        if(data != null){
                            mProjectList.addAll(data);

                            if(data.size() > 0){
                                currentProject = data.get(0);
                                projectAdapter.setCurrentProject(currentProject);
                                searchStructs(currentProject);
                            }
                        }
                        projectAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        Log.w(TAG, "searchProject onFail: " + errorMsg);
                        // On failure only the message is shown, and the existing projects stay.
                        showShort(errorMsg);
                    }
                })
                .build()
                .get();
    }

    /**
     * 搜索楼栋朵拉列表
     */
    private void searchStructs(Project currentProject) {
        // Without a project no request is sent, and a message is shown instead.
        if(currentProject == null){
            showShort(getString(R.string.search_structs_fail_projectinfo_err));
            return;
        }

        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/projectstructs/" + currentProject.getId())
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataListCallBack<ProjectStruct>(ProjectStruct.class) {
                    @Override
                    public void onSuccess(List<ProjectStruct> data) {
                        Log.d(TAG, "searchStructs onSuccess: " + data);
                        // Clearing first means a null response shows an empty list rather than the
                        // previous project's structures.
                        mProjectStructList.clear();
                        if(data != null){
                            mProjectStructList.addAll(data);
                        }
                        structAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        Log.w(TAG, "searchStructs onFail: " + errorMsg);
                        // On failure the previous structures stay on screen.
                        showShort("searchStructs onFail: " + errorMsg);
                    }
                })
                .build()
                .get();
    }
}
