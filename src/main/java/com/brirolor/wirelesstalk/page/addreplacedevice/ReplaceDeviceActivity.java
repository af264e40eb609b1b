/*
 * Moves an existing entrance machine to a newly scanned serial number. The caller's extras supply
 * the serial, the machine and its project, which are shown as "project - machine". As on the add
 * screen, the KVS region list is fetched and each ping URL is timed on background threads. Replace
 * is refused until that timing has finished with a region found. Replace then sends a PUT whose
 * path carries the machine id and the new serial. On success it posts replace_device_success, then
 * refreshProject, and closes the screen.
 */
package com.brirolor.wirelesstalk.page.addreplacedevice;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.brirolor.code.http.RestClient;
import com.brirolor.code.thread.GlobalThreadManager;
import com.brirolor.code.ui.dialog.TipDialog;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.global.bean.Project;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.Kvs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * description: 置换设备
 **/
public class ReplaceDeviceActivity extends ProjectBaseActivity implements View.OnClickListener {
    private TextView tvSnCode,tvProjectAndDevice;
    private String snCode;
    private EntranceMachine entranceMachine;
    private Project project;
    private List<Kvs> mKvsList;
    /**
     * Fastest region found so far; null until a task with a ping URL completes, and reset at the
     * start of each timing run.
     */
    private Kvs bestKvs;
    /**
     * True while any timing task is still running; volatile so that checkForm on the main thread
     * sees the last worker's write.
     */
    private volatile boolean isGettingBestKvs=false;
    @Override
    protected Object setLayout() {
        return R.layout.activity_replace_device;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        // The caller must supply "snCode", "entranceMachine" and "project". The last two are
        // dereferenced a few lines below to build the header text.
        Bundle bundle = getIntent().getExtras();
        snCode = bundle.getString("snCode");
        entranceMachine = (EntranceMachine) bundle.getSerializable("entranceMachine");
        project = (Project) bundle.getSerializable("project");
        Log.d(TAG, "onBindView: snCode = "+snCode);
        Log.d(TAG, "onBindView: entranceMachine = "+entranceMachine);
        Log.d(TAG, "onBindView: project = "+project);
        initViews();
        initListeners();
        tvSnCode.setText(snCode);
        tvProjectAndDevice.setText(project.getName()+" - "+entranceMachine.getName());
        // Timing starts as soon as the screen opens, so it is usually finished before Replace is
        // pressed.
        searchKvsList();
    }
    private void initViews() {
        tvSnCode = findView(R.id.tvSnCode);
        tvProjectAndDevice = findView(R.id.tvProjectAndDevice);
    }

    private void initListeners() {
        findView(R.id.vgBack).setOnClickListener(this);
        findView(R.id.vgLocation).setOnClickListener(this);
        findView(R.id.btnReplace).setOnClickListener(this);
    }
    /**
     * Only region readiness is checked, because the serial and the machine come from the caller
     * and this screen has no inputs. The flag is tested first because bestKvs may still be null
     * while timing runs.
     */
    private boolean checkForm(){
        if (isGettingBestKvs){
            showShort(getString(R.string.searching_kvs));
            return false;
        }
        if (bestKvs==null){
            showShort("bestKvs == null");
            return false;
        }
        return true;
    }

    private void replaceDevice(){
        if (!checkForm()){
            return;
        }

        // PUT with no body. For example, machine id 12 and serial ABC give the path
        // /acs/adminapi/entrancemachines/12/num/ABC.
        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/entrancemachines/"+entranceMachine.getId()+"/num/"+snCode)
                .header("Authorization","Bearer "+UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<EntranceMachine>(EntranceMachine.class) {
                    @Override
                    public void onSuccess(EntranceMachine data) {
                        Log.d(TAG, "replaceDevice onSuccess: "+data);
                        showShort(getString(R.string.replace_success));
                        // replace_device_success is posted first and refreshProject second, both
                        // with null data.
                        EventBus.getDefault().post(new EventData<>(EventAction.replace_device_success, null));
                        EventBus.getDefault().post(new EventData<>(EventAction.refreshProject, null));
                        finish();
                    }

                    @Override
                    public void onFail(int status, String error) {
                        Log.w(TAG, "replaceDevice onFail: "+error);
                        // The screen stays open after a failure, so Replace can be pressed again.
                        showShort("replaceDevice onFail: "+error);
                    }
                }).build().put();


    }
    /**
     * Fetches the region list. An empty list or a failed request shows a tip dialog where either
     * button closes the screen.
     */
    private void searchKvsList(){
        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/amazons/kvsregions")
                .header("Authorization","Bearer "+UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataListCallBack<Kvs>(Kvs.class) {
                    @Override
                    public void onSuccess(List<Kvs> data) {
                        Log.d(TAG, "searchKvsList onSuccess: "+data);
                        mKvsList = data;
                        if (data==null||data.size()==0){
                            showTipDialog("Kvs list is empty", new TipDialog.TipClickCallBack() {
                                @Override
                                public void onConfirm() {
                                    finish();
                                }

                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            });
                            return;
                        }
                        getBestKvs();

                    }

                    @Override
                    public void onFail(int status, String error) {
                        Log.w(TAG, "searchKvsList onFail: "+error);
                        showTipDialog("searchKvsList onFail: "+error, new TipDialog.TipClickCallBack() {
                            @Override
                            public void onConfirm() {
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                    }
                }).build().get();
    }


    /** 逐个测速kvs区域, 取响应最快的一个 */
    private void getBestKvs(){
        // Reset so that a region from an earlier run is not used while this run is in progress.
        bestKvs = null;
        // A mutable cell that the anonymous tasks can update; 0 means no result yet.
        final long[] minTime = {0};
        if (mKvsList!=null){
            Log.d(TAG, "run: mKvsList.size = "+mKvsList.size());
            // Submission waits until the last timing task has finished.
            isGettingBestKvs = true;
            // Each task decrements the counter once, so only the final task to finish clears
            // isGettingBestKvs.
            final AtomicInteger left = new AtomicInteger(mKvsList.size());
            for (int i = 0 ; i < mKvsList.size() ; i++){
                Kvs  kvs = mKvsList.get(i);
                GlobalThreadManager.getInstance().addRun(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(kvs.getPingUrl())) {
                            long responseTime = getResponseTime(kvs.getPingUrl());
                            // The first result seeds the minimum, and later ones replace it only
                            // if strictly faster; a tie keeps the earlier finisher.
                            if (minTime[0] == 0) {
                                minTime[0] = responseTime;
                                bestKvs = kvs;
                            } else {
                                if (responseTime < minTime[0]) {
                                    minTime[0] = responseTime;
                                    bestKvs = kvs;
                                }
                            }
                            Log.d(TAG, "run: kvs time  = "+responseTime+"   name = "+kvs.getName());
                        }
                        if (left.decrementAndGet() == 0) {
                            isGettingBestKvs = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocking timing of connect, GET and status-code read, in milliseconds. It is called only
     * from the worker tasks above.
     */
    public long getResponseTime(String host){
        HttpURLConnection urlConnection;
        try {
            long startTime = System.currentTimeMillis();
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(host).openConnection());
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            urlConnection.getResponseCode();
            urlConnection.disconnect();
            long endTime = System.currentTimeMillis();
            return endTime - startTime;


        } catch (IOException e) {
            // Any IOException counts as 5000 ms, so a failing region can win only when no region
            // answers faster.
            return 5000;
        }
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId==R.id.vgBack){
            finish();
        }else if (viewId==R.id.vgLocation){
            startActivity(SelectLocationActivity.class);
        }else if (viewId==R.id.btnReplace){
            replaceDevice();
        }
    }
}
