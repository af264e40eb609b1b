/*
 * Registers a scanned serial number as a new entrance machine under a chosen project location. On
 * open it reads "snCode" from the intent, fetches the KVS region list and times each region's ping
 * URL on background threads, keeping the fastest in bestKvs. The location arrives from
 * SelectLocationActivity as a selected_bind_struct EventBus event, which also pre-fills the device
 * name. Pressing Add runs checkForm, builds the machine and POSTs it; on success it posts
 * refreshProject and closes the screen. bestKvs and isGettingBestKvs are written by worker threads
 * and read on the main thread.
 */
package com.brirolor.wirelesstalk.page.addreplacedevice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.brirolor.code.http.RestClient;
import com.brirolor.code.thread.GlobalThreadManager;
import com.brirolor.code.ui.dialog.TipDialog;
import com.brirolor.code.utils.GsonUtil;
import com.brirolor.global.base.ProjectBaseActivity;
import com.brirolor.global.bean.EntranceMachine;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.Kvs;
import com.brirolor.wirelesstalk.bean.ProjectAndStruct;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description: 添加设备
 **/
public class AddDeviceActivity extends ProjectBaseActivity implements View.OnClickListener {
    private TextView tvSnCode,tvProjectAndLocation;
    private EditText edtDeviceName;
    private String snCode;
    private List<Kvs> mKvsList;
    /**
     * Fastest region found so far. It is reset to null when each timing run starts and stays null
     * until a task with a ping URL completes.
     */
    private Kvs bestKvs;
    /**
     * True from the start of a timing run until its last task finishes; volatile so that checkForm
     * on the main thread sees the workers' final write.
     */
    private volatile boolean isGettingBestKvs=false;
    /**
     * Set only by the selected_bind_struct event; null until the user picks a location.
     */
    private ProjectAndStruct selectedProjectAndStruct;

    @Override
    protected Object setLayout() {
        return R.layout.activity_add_device;
    }

    /**
     * Opts this screen into EventBus so that onEventMainThread can receive the location chosen in
     * SelectLocationActivity.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Missing extras or an empty serial close the screen at once. Views are bound and the
        // region request is started only when the serial is valid.
        if (intent!=null&&intent.getExtras()!=null){
            Bundle bundle = intent.getExtras();
            snCode = bundle.getString("snCode");
            if (TextUtils.isEmpty(snCode)){
                showShort("SnCode Error");
                finish();
                return;
            }
            Log.d(TAG, "onBindView: snCode = "+snCode);
            initViews();
            initListeners();
            tvSnCode.setText(snCode);
            // The region lookup starts immediately, so timing is usually done by the time the user
            // has picked a location and pressed Add.
            searchKvsList();

        }else{
            showShort("intent Error");
            finish();
        }
    }
    private void initViews() {
        tvSnCode = findView(R.id.tvSnCode);
        tvProjectAndLocation = findView(R.id.tvProjectAndLocation);
        edtDeviceName = findView(R.id.edtDeviceName);
    }

    private void initListeners() {
        findView(R.id.vgBack).setOnClickListener(this);
        findView(R.id.imvEditName).setOnClickListener(this);
        findView(R.id.vgLocation).setOnClickListener(this);
        findView(R.id.btnAdd).setOnClickListener(this);
    }

    private boolean checkForm(){
        // The flag is tested before bestKvs because, while timing runs, bestKvs may be null or not
        // yet the fastest. For example, with three regions and only two timed, submission is
        // refused with the searching message.
        if (isGettingBestKvs){
            showShort(getString(R.string.searching_kvs));
            return false;
        }
        if (bestKvs==null){
            showShort("bestKvs == null");
            return false;
        }
        if (selectedProjectAndStruct==null){
            showShort(getString(R.string.please_select_bind_location));
            return false;
        }
        // Only emptiness is checked, so a name made only of spaces passes.
        if (TextUtils.isEmpty(edtDeviceName.getText().toString())){
            showShort(getString(R.string.please_input_device_name));
            return false;
        }
        return true;
    }

    private void addDevice(){
        if (!checkForm()){
            return;
        }

        // Only the name, region, location and serial number come from this screen. The two
        // passwords are random six-digit ones for each new device; every other field is a fixed
        // value.
        EntranceMachine entranceMachine = new EntranceMachine();
        entranceMachine.setName(edtDeviceName.getText().toString());
        entranceMachine.setKvsRegionName(bestKvs.getName());
        entranceMachine.setKvsRegionEndpoint(bestKvs.getEndpoint());
        entranceMachine.setBell(5);
        entranceMachine.setMediaDay(11);
        entranceMachine.setMediaNight(0);
        entranceMachine.setNightStartHour(0);
        entranceMachine.setNightEndHour(0);
        entranceMachine.setRestartTime(3);
        entranceMachine.setSwitchingTimeoutAlarmDelay(120);
        // nextInt(1000000) yields 0 to 999999 and %06d pads on the left with zeros, so 42 becomes
        // "000042". Locale.US keeps ASCII digits on any device locale.
        SecureRandom random = new SecureRandom();
        entranceMachine.setSystemPwd(String.format(Locale.US, "%06d", random.nextInt(1000000)));
        entranceMachine.setSharePwd(String.format(Locale.US, "%06d", random.nextInt(1000000)));
        entranceMachine.setVolume(4);
        entranceMachine.setScreenSaverDelay(30);
        entranceMachine.setUseUnlockByPassword(false);
        entranceMachine.setUseUnlockByNoValidate(false);
        entranceMachine.setUseUnlockByBluetooth(false);
        entranceMachine.setUseTamperAlarm(false);
        entranceMachine.setUseSwitchingTimeoutAlarm(false);
        entranceMachine.setUseScreenSaver(false);
        entranceMachine.setProjectStructId(selectedProjectAndStruct.getProjectStruct().getId());
        entranceMachine.setNum(snCode);

        // POSTs the machine as a raw JSON body to a path ending in the project id. The bearer
        // token is read from the cached user at the moment of sending.
        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/entrancemachines/"+selectedProjectAndStruct.getProject().getId())
                .raw(GsonUtil.getGson().toJson(entranceMachine))
                .header("Authorization","Bearer "+UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<EntranceMachine>(EntranceMachine.class) {
                    @Override
                    public void onSuccess(EntranceMachine data) {
                        Log.d(TAG, "addDevice onSuccess: "+data);
                        showShort(getString(R.string.add_success));
                        // Carries no data; subscribers treat refreshProject only as a signal to
                        // reload the project's device list.
                        EventBus.getDefault().post(new EventData<>(EventAction.refreshProject, null));
                        finish();
                    }

                    @Override
                    public void onFail(int status, String error) {
                        Log.w(TAG, "addDevice onFail: "+error);
                        showShort("addDevice onFail: "+error);
                    }
                }).build().post();


    }

    /**
     * GETs the region list. An empty list and a failed request both end in a tip dialog where
     * either button closes the screen, since no device can be added without a region.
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
                        // Stored before the empty check because getBestKvs reads this field rather
                        // than the callback's parameter.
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
        // Cleared first so that a region from an earlier run is never submitted while a new run is
        // in progress.
        bestKvs = null;
        // A one-element array lets the anonymous tasks, which can capture only effectively final
        // locals, still update the minimum. A value of 0 means no measurement yet.
        final long[] minTime = {0};
        if (mKvsList!=null){
            Log.d(TAG, "run: mKvsList.size = "+mKvsList.size());
            // Submission waits until the last timing task has finished.
            isGettingBestKvs = true;
            // The counter starts at the number of regions, and each task decrements it exactly
            // once, with or without a ping URL. With three regions the counts go 2, 1, 0, and the
            // third task to finish clears the flag.
            final AtomicInteger left = new AtomicInteger(mKvsList.size());
            for (int i = 0 ; i < mKvsList.size() ; i++){
                Kvs  kvs = mKvsList.get(i);
                GlobalThreadManager.getInstance().addRun(new Runnable() {
                    @Override
                    public void run() {
                        // Regions without a ping URL are never timed or chosen. If no region has
                        // one, bestKvs stays null and checkForm refuses submission.
                        if (!TextUtils.isEmpty(kvs.getPingUrl())) {
                            long responseTime = getResponseTime(kvs.getPingUrl());
                            // The first result seeds the minimum, and later results replace it
                            // only if strictly faster, so a tie keeps the earlier finisher. For
                            // example, with A at 120 ms, B at 80 ms and C failing at 5000, B wins.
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
     * Measures wall-clock milliseconds to open the connection, send a GET and read the status
     * code; the body is never read. It blocks on the network, so it runs inside the worker tasks
     * rather than on the main thread.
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
            // Any IOException, including one from a malformed URL, counts as 5000 ms. An
            // unreachable region therefore loses to any region that answers faster, yet it can
            // still win when every region fails.
            return 5000;
        }
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId==R.id.vgBack){
            finish();
        }else if (viewId==R.id.imvEditName){
            edtDeviceName.requestFocus();
        }else if (viewId==R.id.vgLocation){
            // The chosen location comes back not as an activity result but as a
            // selected_bind_struct event handled below.
            startActivity(SelectLocationActivity.class);
        }else if (viewId==R.id.btnAdd){
            addDevice();
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the views can be updated directly. Events
     * with any other action are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventData event){
        if (event.getEventAction()== EventAction.selected_bind_struct){
            // For this action the event data must be a ProjectAndStruct.
            selectedProjectAndStruct = (ProjectAndStruct) event.getData();
            tvProjectAndLocation.setText(selectedProjectAndStruct.getProject().getName()+" - "+
            selectedProjectAndStruct.getProjectStruct().getName());
            // Overwrites any name already typed with the location's name, each time a location is
            // chosen.
            edtDeviceName.setText(selectedProjectAndStruct.getProjectStruct().getName());
        }
    }


}
