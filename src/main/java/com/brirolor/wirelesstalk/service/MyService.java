/*
 * Runs a started Android service that sets up a voice call to a device through a Kinesis Video
 * Streams signaling channel, then opens WebRtcActivity. Each start request goes through call(),
 * which either reuses a cached channel ARN, endpoints and ICE servers for the region and target,
 * or first fetches a temporary credential token from the backend. startCall() then runs the AWS
 * lookups on a worker thread and reports back through a main-looper Handler. That Handler builds
 * the launch extras from the shared fields mChannelArn, mEndpointList and mIceServerList, so the
 * worker must finish writing them before it posts its message.
 */
package com.brirolor.wirelesstalk.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesisvideo.AWSKinesisVideoClient;
import com.amazonaws.services.kinesisvideo.model.ChannelRole;
import com.amazonaws.services.kinesisvideo.model.CreateSignalingChannelRequest;
import com.amazonaws.services.kinesisvideo.model.CreateSignalingChannelResult;
import com.amazonaws.services.kinesisvideo.model.DescribeSignalingChannelRequest;
import com.amazonaws.services.kinesisvideo.model.DescribeSignalingChannelResult;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointRequest;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointResult;
import com.amazonaws.services.kinesisvideo.model.ResourceEndpointListItem;
import com.amazonaws.services.kinesisvideo.model.ResourceNotFoundException;
import com.amazonaws.services.kinesisvideo.model.SingleMasterChannelEndpointConfiguration;
import com.amazonaws.services.kinesisvideosignaling.AWSKinesisVideoSignalingClient;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.brirolor.code.http.RestClient;
import com.brirolor.code.utils.ToastUtil;
import com.brirolor.global.bean.KvsToken;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.video.WebRtcActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class MyService extends Service {

    /**
     * Bundle keys under which setExtras() hands call settings to WebRtcActivity; KEY_SEND_VIDEO is
     * private but is still written into that same bundle.
     */
    public static final String KEY_CAMERA_FRONT_FACING = "cameraFrontFacing";
    public static final String KEY_CHANNEL_ARN = "channelArn";
    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_ICE_SERVER_PASSWORD = "iceServerPassword";
    public static final String KEY_ICE_SERVER_TTL = "iceServerTTL";
    public static final String KEY_ICE_SERVER_URI = "iceServerUri";
    public static final String KEY_ICE_SERVER_USER_NAME = "iceServerUserName";
    public static final String KEY_IS_MASTER = "isMaster";
    public static final String KEY_REGION = "region";
    public static final String KEY_SEND_AUDIO = "sendAudio";
    private static final String KEY_SEND_VIDEO = "sendVideo";
    public static final String KEY_WSS_ENDPOINT = "wssEndpoint";

    private static final String[] KEY_OF_OPTIONS = new String[] {
            KEY_SEND_VIDEO,
            KEY_SEND_AUDIO
    };
    /**
     * Static, so one token is shared by every instance; getKVSToken() sets it and
     * getCredentialsProvider() reads it to sign every AWS client.
     */
    private static KvsToken kvsToken;

    private static int count = 0;
    /**
     * Starts empty, so before the first token arrives the cache key is the target id alone and
     * always misses; getKVSToken() later sets it to the token's region.
     */
    private String mRegion = "";

    public String mChannelName = "test_wifi_intercom";
    public String mClientId = "";
    /**
     * Filled by the worker thread in updateSignalingChannelInfo() and read on the main thread by
     * setExtras(); both lists are cleared at the start of each lookup.
     */
    public final List<ResourceEndpointListItem> mEndpointList = new ArrayList<>();
    public final List<IceServer> mIceServerList = new ArrayList<>();
    /**
     * Holds the ARN of the current target's channel, or null when the lookup failed; the Handler
     * opens the call page only when it is non-null.
     */
    public String mChannelArn = null;
    public String targetId = null;
    public String userName = null;
    private boolean fromRecord = false;

    private long lastCallTime = 0;
    /**
     * Set while a channel lookup is running and cleared by startCall() after every outcome,
     * including the error returns that skip the reset inside updateSignalingChannelInfo().
     */
    private volatile boolean isGettingArn = false;

    private long startTime = 0;
    private List<Long> msList = new ArrayList<>();
    private static final String KEY_CHANNEL_NAME = "channelName";
    private Map<Long, String> msMap = new HashMap<>();
    /**
     * Per-target caches keyed by region concatenated with target id, e.g. region "us-east-1" and
     * target "abc" give "us-east-1abc".
     */
    private Map<String, String> mChannelArnMap = new HashMap<>();
    private Map<String, ArrayList<ResourceEndpointListItem>> mEndpointListMap = new HashMap<>();
    private Map<String, List<IceServer>> mIceServerListMap = new HashMap<>();
    /**
     * Holds, per cache key, the earliest time in milliseconds at which one of the cached ICE
     * credentials runs out; call() drops the ARN entry once this passes.
     */
    private Map<String, Long> mIceServerExpiryMap = new HashMap<>();
    private static final String TAG = "MyService";
    public static boolean isInitSuccess = false;
    public static boolean isCallPageAlive = false;
    /**
     * Bound to the main looper so toasts and startActivity run on the UI thread, even though
     * startCall() posts from its worker thread.
     */
    private Handler mhandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This event is posted for every message, success or failure, before the branch below
            // runs.
            EventBus.getDefault().post(new EventData<>(EventAction.get_kvs_arn_error,null));

            try {
                // A what of -1 carries an error string in obj, from either the worker thread or
                // the token request's onFail.
                if (msg.what == -1) {
                    String errorMessage = (String) msg.obj;
                    showToast(errorMessage);
                } else {

                    // A null ARN here means the lookup did not produce a channel, so no activity
                    // is opened.
                    if (mChannelArn != null) {
                        Intent intent = new Intent();
                        intent.setClass(MyService.this, WebRtcActivity.class);

                        intent.putExtras(setExtras());
                        // Required because the activity is started from a service context, which
                        // has no task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        Log.d(TAG, "onStartCommand: 8");
                    }
                }
            } catch (Exception e) {
                showToast("handleMessage:" +e.getMessage());
            }
        }
    };
    private boolean isCall = false;
    private String name = "wifi_intercom_test_1";
    private String channelName = "wifi_intercom_test_1";

    @Override
    public void onCreate() {
        super.onCreate();
        // The client id is generated once per service instance and reused for every call it
        // places.
        if (mClientId.isEmpty()) {
            mClientId = UUID.randomUUID().toString();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; callers reach it through startService with
        // extras.
        return null;
    }

    private void showToast(String str) {
        ToastUtil.show(getApplicationContext(), str, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: 1");
        // The default return value lets the system restart the service with a null intent, which
        // this check skips.
        if (intent != null){
            targetId = intent.getStringExtra("targetId");
            call(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void call(Intent intent) {
        targetId = intent.getStringExtra("targetId");
        userName = intent.getStringExtra("name");
        fromRecord = intent.getBooleanExtra("fromRecord", false);
        // The signaling channel is looked up by the target id, so each device is expected to have
        // a channel named after its id.
        channelName = targetId;
        // 已缓存该设备的信令通道则直接呼叫，否则先获取token
        String arn = mChannelArnMap.get(mRegion+ targetId);
        // Once the cached ICE server credentials have expired, the entry is fetched anew.
        if (arn != null && mIceServerExpiryMap.get(mRegion + targetId) < System.currentTimeMillis()) {
            mChannelArnMap.remove(mRegion + targetId);
            arn = null;
        }
        // A cache miss fetches a fresh token first, and its success callback then starts the call;
        // a hit calls straight away with the cached credentials.
        if(arn == null) {
            getKVSToken(targetId);
        }else {
            startCall();
        }
    }


    //判断token是否过期
    private boolean isExpired(long expiredTime){
        // Returns true once fewer than 180 minutes remain, e.g. an expiry 2 hours ahead gives true
        // and one 4 hours ahead gives false.
        return expiredTime - System.currentTimeMillis() < 180 * 60 * 1000; //提前3小时
    }



    /**
     * 启动呼叫线程，获取eps地址
     */
    private void startCall() {

        Log.d(TAG, "onStartCommand: 5");

        // AWS SDK calls block on the network, so the lookup runs off the main thread and reports
        // back through mhandler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                lastCallTime = System.currentTimeMillis();
                Log.d(TAG, "onStartCommand: 6");

                startTime = System.currentTimeMillis();
                // Returns null on success or an error text; the channel fields are left in the
                // shared members, not returned.
                String errorMessage = updateSignalingChannelInfo(mRegion);
                Log.d("SpendTime", "connect kvs SignalingChannel mChannelArn:"+mChannelArn);
                Log.d("SpendTime", "connect kvs SignalingChannel end:"+ (System.currentTimeMillis() - startTime));
                // Errors go to the Handler as what -1, which shows the text as a toast.
                if (errorMessage != null) {
                    Message message = Message.obtain();
                    message.what = -1;
                    message.obj = errorMessage;
                    mhandler.sendMessage(message);
                } else {
                    // The lists are copied because updateSignalingChannelInfo() clears
                    // mEndpointList and mIceServerList at the start of the next lookup.
                    mChannelArnMap.put(mRegion + targetId, mChannelArn);
                    mEndpointListMap.put(mRegion + targetId, new ArrayList<>(mEndpointList));
                    mIceServerListMap.put(mRegion + targetId, new ArrayList<>(mIceServerList));
                    mIceServerListMap.put(mRegion, mIceServerList);
                    // The ICE credentials last ttl seconds from the request.
                    long expiry = Long.MAX_VALUE;
                    for (IceServer iceServer : mIceServerList) {
                        // The earliest server decides, e.g. startTime 1,000,000 ms with TTLs of
                        // 300 and 600 seconds gives 1,300,000; an empty list leaves
                        // Long.MAX_VALUE, so such an entry never expires.
                        expiry = Math.min(expiry, startTime + iceServer.getTtl() * 1000L);
                    }
                    mIceServerExpiryMap.put(mRegion + targetId, expiry);
                    // What 0 tells the Handler to open WebRtcActivity with the values just stored.
                    mhandler.sendEmptyMessage(0);
                }
                isGettingArn = false;
            }
        });
        thread.start();
    }


    /**
     * 从服务器获取成功后启动呼叫
     *
     * @param targetId
     */
    private void getKVSToken(String targetId) {
        // The backend is asked for temporary credentials valid for 43200 seconds, authorised with
        // the logged-in user's access token.
        RestClient.builder().url("/acs/adminapi/amazons/kvstoken?targetId=" + targetId + "&expiredSeconds=" + 43200)
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<KvsToken>(KvsToken.class) {
                    @Override
                    public void onSuccess(KvsToken data) {
                        Log.d(TAG, "getKVSToken onSuccess: " + (data != null));
                        // Stored statically before the null check, so a null response also clears
                        // any earlier token.
                        kvsToken = data;
                        if (kvsToken == null){
                            showToast("获取token失败");
                            return;
                        }
                        // The region must be set before startCall(), since it both keys the cache
                        // and configures the AWS clients.
                        mRegion = kvsToken.getRegionEndpointName();
                        startCall();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.w(TAG, "getKVSToken onFail: " + msg);
                        // Reported like a channel error: a toast, and event 11 stops the loading.
                        mhandler.obtainMessage(-1, msg).sendToTarget();
                    }
                }).build().post();
    }


    /**
     * 获取eps地址
     * @param region
     */
    private String updateSignalingChannelInfo(String region) {
        // Both shared lists are emptied first so results from a previous target never mix with
        // this one.
        mEndpointList.clear();
        mIceServerList.clear();
        // A hit restores the copies that startCall() saved and returns success without any network
        // call.
        String cachedArn = mChannelArnMap.get(region + targetId);
        if (cachedArn == null) {
            Log.d(TAG, "updateSignalingChannelInfo: mChannelArnMap is null");
            this.mChannelArn = null;
        } else {
            mEndpointList.addAll(mEndpointListMap.get(region + targetId));
            mIceServerList.addAll(mIceServerListMap.get(region + targetId));
            this.mChannelArn = cachedArn;
            return null;
        }

        try {
            // The flag is left set on error returns below; startCall() clears it afterwards.
            isGettingArn = true;
            final AWSKinesisVideoClient kinesisVideoClient;
            // The role is fixed to VIEWER, so this device always joins an existing channel as a
            // viewer.
            final ChannelRole channelRole = ChannelRole.VIEWER;
            final String channelName = this.channelName;
            try {
                kinesisVideoClient = getAwsKinesisVideoClient(region);
            } catch (Exception e) {
                return "Create client failed with " + e.getLocalizedMessage();
            }
            // The field was cleared above on a cache miss, so the target's channel is described.
            if (this.mChannelArn == null) {
                try {
                    final DescribeSignalingChannelResult describeSignalingChannelResult = kinesisVideoClient.describeSignalingChannel(new DescribeSignalingChannelRequest()
                            .withChannelName(channelName));
                    Log.i(TAG, "Channel ARN is " + describeSignalingChannelResult.getChannelInfo().getChannelARN());
                    this.mChannelArn = describeSignalingChannelResult.getChannelInfo().getChannelARN();
                } catch (ResourceNotFoundException e) {
                    // With the role fixed to VIEWER, a missing channel always ends in the "doesn't
                    // exist" error; the create branch runs only for MASTER.
                    if (channelRole.equals(ChannelRole.MASTER)) {
                        try {
                            final CreateSignalingChannelResult createSignalingChannelResult = kinesisVideoClient.createSignalingChannel(new CreateSignalingChannelRequest()
                                    .withChannelName(channelName));
                            this.mChannelArn = createSignalingChannelResult.getChannelARN();
                        } catch (Exception e1) {
                            return "Create Signaling Channel failed with Exception " + e1.getLocalizedMessage();
                        }
                    } else {
                        return "Signaling Channel " + channelName + " doesn't exist!";
                    }
                } catch (Exception e) {
                    // String.valueOf guards a null message, which would otherwise throw here;
                    // unresolved hosts are shown as a plain network error.
                    if (String.valueOf(e.getLocalizedMessage()).contains("Unable to resolve host ")) {
                        return "Network Error ";
                    }
                    return "Describe Signaling Channel failed with Exception " + e.getLocalizedMessage();
                }
            }
            try {
                final GetSignalingChannelEndpointResult getSignalingChannelEndPointResult = kinesisVideoClient
                        .getSignalingChannelEndpoint(new GetSignalingChannelEndpointRequest()
                                .withChannelARN(this.mChannelArn)
                                .withSingleMasterChannelEndpointConfiguration(
                                        new SingleMasterChannelEndpointConfiguration()
                                                .withProtocols("WSS", "HTTPS")
                                                .withRole(channelRole)));
                Log.i(TAG, "Endpoints " + getSignalingChannelEndPointResult.toString());
                this.mEndpointList.addAll(getSignalingChannelEndPointResult.getResourceEndpointList());
            } catch (Exception e) {
                return "Get Signaling Endpoint failed with Exception " + e.getLocalizedMessage();
            }
            // If several HTTPS endpoints come back, the last one in the list is used.
            String httpsEndpoint = null;
            for (ResourceEndpointListItem endpoint : this.mEndpointList) {
                if (endpoint.getProtocol().equals("HTTPS")) {
                    httpsEndpoint = endpoint.getResourceEndpoint();
                }
            }
            try {
                final AWSKinesisVideoSignalingClient kinesisVideoSignalingChannelsClient =
                        getAwsKinesisVideoSignalingClient(region, httpsEndpoint);
                // The role name, "VIEWER", is sent as the client id for the ICE server request.
                final GetIceServerConfigResult getIceServerConfigResult = kinesisVideoSignalingChannelsClient
                        .getIceServerConfig(new GetIceServerConfigRequest()
                                .withChannelARN(this.mChannelArn)
                                .withClientId(channelRole.name()));
                this.mIceServerList.addAll(getIceServerConfigResult.getIceServerList());
            } catch (Exception e) {
                return "Get Ice Server Config failed with Exception " + e.getLocalizedMessage();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to wait for response of UpdateSignalingChannelInfoTask", e);
            return "Update Signaling Channel Info failed with Exception " + e.getLocalizedMessage();
        }
        // Only this success path reaches here, with mChannelArn, mEndpointList and mIceServerList
        // all filled.
        isGettingArn = false;
        Log.d(TAG, "onStartCommand: 7");
        return null;
    }

/**
 * AsyncTask to fetch Ice Server Config and end point.
 */
class UpdateSignalingChannelInfoTask extends AsyncTask<Object, String, String> {
    /**
     * Does the same three-step lookup as updateSignalingChannelInfo() but without the cache,
     * taking region in params[0] and channel name in params[1]; it appends to the shared lists
     * without clearing them first.
     */
    @Override
    protected String doInBackground(Object... params) {


        isGettingArn = true;
        final AWSKinesisVideoClient kinesisVideoClient;
        final ChannelRole channelRole = ChannelRole.VIEWER;
        final String region = (String) params[0];
        final String channelName = (String) params[1];
        try {
            kinesisVideoClient = getAwsKinesisVideoClient(region);
        } catch (Exception e) {
            return "Create client failed with " + e.getLocalizedMessage();
        }

        // Unlike updateSignalingChannelInfo(), this always describes the channel, whatever
        // mChannelArn already holds.
        try {
            final DescribeSignalingChannelResult describeSignalingChannelResult = kinesisVideoClient.describeSignalingChannel(new DescribeSignalingChannelRequest()
                    .withChannelName(channelName));
            Log.i(TAG, "Channel ARN is " + describeSignalingChannelResult.getChannelInfo().getChannelARN());
            MyService.this.mChannelArn = describeSignalingChannelResult.getChannelInfo().getChannelARN();
        } catch (ResourceNotFoundException e) {
            if (channelRole.equals(ChannelRole.MASTER)) {
                try {
                    final CreateSignalingChannelResult createSignalingChannelResult = kinesisVideoClient.createSignalingChannel(new CreateSignalingChannelRequest()
                            .withChannelName(channelName));
                    MyService.this.mChannelArn = createSignalingChannelResult.getChannelARN();
                } catch (Exception e1) {
                    return "Create Signaling Channel failed with Exception " + e1.getLocalizedMessage();
                }
            } else {
                return "Signaling Channel " + channelName + " doesn't exist!";
            }
        } catch (Exception e) {
            return "Describe Signaling Channel failed with Exception " + e.getLocalizedMessage();
        }

        try {
            final GetSignalingChannelEndpointResult getSignalingChannelEndPointResult = kinesisVideoClient
                    .getSignalingChannelEndpoint(new GetSignalingChannelEndpointRequest()
                            .withChannelARN(MyService.this.mChannelArn)
                            .withSingleMasterChannelEndpointConfiguration(
                                    new SingleMasterChannelEndpointConfiguration()
                                            .withProtocols("WSS", "HTTPS")
                                            .withRole(channelRole)));
            Log.i(TAG, "Endpoints " + getSignalingChannelEndPointResult.toString());
            MyService.this.mEndpointList.addAll(getSignalingChannelEndPointResult.getResourceEndpointList());
        } catch (Exception e) {
            return "Get Signaling Endpoint failed with Exception " + e.getLocalizedMessage();
        }

        String httpsEndpoint = null;
        for (ResourceEndpointListItem endpoint : MyService.this.mEndpointList) {
            if (endpoint.getProtocol().equals("HTTPS")) {
                httpsEndpoint = endpoint.getResourceEndpoint();
            }
        }

        try {
            final AWSKinesisVideoSignalingClient kinesisVideoSignalingChannelsClient =
                    getAwsKinesisVideoSignalingClient(region, httpsEndpoint);
            final GetIceServerConfigResult getIceServerConfigResult = kinesisVideoSignalingChannelsClient
                    .getIceServerConfig(new GetIceServerConfigRequest()
                            .withChannelARN(MyService.this.mChannelArn)
                            .withClientId(channelRole.name()));
            MyService.this.mIceServerList.addAll(getIceServerConfigResult.getIceServerList());
        } catch (Exception e) {
            return "Get Ice Server Config failed with Exception " + e.getLocalizedMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String errorMessage) {


        // Runs on the main thread; on failure it clears the ARN so the Handler would not open a
        // call, otherwise it posts the same what 0 message as startCall().
        isGettingArn = false;
        Log.d(TAG, "onStartCommand: 7");
        if (errorMessage != null) {
            MyService.this.mChannelArn = null;
            showToast(errorMessage);
            Log.d(TAG, errorMessage);
        } else {
            if (mhandler != null) {
                mhandler.sendEmptyMessage(0);
            }
        }
    }
}


    /**
     * A null credentials provider makes getCredentials() throw here, which
     * updateSignalingChannelInfo() reports as "Create client failed".
     */
    static private AWSKinesisVideoClient getAwsKinesisVideoClient(String region) {
        final AWSKinesisVideoClient client = new AWSKinesisVideoClient(MyService.getCredentialsProvider(region).getCredentials());
        client.setRegion(Region.getRegion(region));
        client.setSignerRegionOverride(region);
        client.setServiceNameIntern("kinesisvideo");
        return client;
    }

    /**
     * The endpoint must be the channel's HTTPS endpoint from GetSignalingChannelEndpoint, since
     * the ICE config request is served by that host.
     */
    static private AWSKinesisVideoSignalingClient getAwsKinesisVideoSignalingClient(String region, String endPoint) {
        final AWSKinesisVideoSignalingClient client = new AWSKinesisVideoSignalingClient(MyService.getCredentialsProvider(region).getCredentials());
        client.setRegion(Region.getRegion(region));
        client.setSignerRegionOverride(region);
        client.setServiceNameIntern("kinesisvideo");
        client.setEndpoint(endPoint);
        return client;
    }

    /**
     * 获取AWSCredentialsProvider
     *
     * @param region
     */
    public static AWSCredentialsProvider getCredentialsProvider(String region) {
        // With no token yet fetched there is nothing to sign with, so null is returned and the
        // caller fails on client creation.
        if (kvsToken == null) {
            return null;
        }
        return new StaticCredentialsProvider(new BasicSessionCredentials(kvsToken.getAccessKeyId(), kvsToken.getSecretAccessKey(), kvsToken.getSessionToken()));

    }

    //设置传值
    private Bundle setExtras() {
        // Called by the Handler on the main thread after a successful lookup, so it reads the
        // shared fields as the worker thread left them.
        Log.d(TAG, "setExtras: 9");


        Bundle bundle = new Bundle();

        bundle.putBoolean("fromRecord", fromRecord);
        bundle.putString("targetId", targetId);
        bundle.putBoolean("isCall", isCall);
        bundle.putString("userName", userName);
        // The name sent is the mChannelName field, which call() never changes; the target id
        // travels separately under "targetId".
        bundle.putString(KEY_CHANNEL_NAME, mChannelName);
        bundle.putString(KEY_CLIENT_ID, mClientId);
        bundle.putString(KEY_REGION, mRegion);
        bundle.putString(KEY_CHANNEL_ARN, mChannelArn);
        // This side always joins as viewer, matching the VIEWER role used for the lookups.
        bundle.putBoolean(KEY_IS_MASTER, false);

        // The four lists are parallel, so index i in each describes the same ICE server.
        if (mIceServerList.size() > 0) {
            final ArrayList<String> userNameArray = new ArrayList<>(this.mIceServerList.size());
            final ArrayList<String> passwordArray = new ArrayList<>(this.mIceServerList.size());
            final ArrayList<Integer> ttlArray = new ArrayList<>(this.mIceServerList.size());
            final ArrayList<List<String>> uriList = new ArrayList<>();
            for (IceServer iceServer : this.mIceServerList) {
                userNameArray.add(iceServer.getUsername());
                passwordArray.add(iceServer.getPassword());
                ttlArray.add(iceServer.getTtl());
                uriList.add(iceServer.getUris());
            }
            bundle.putStringArrayList(KEY_ICE_SERVER_USER_NAME, userNameArray);
            bundle.putStringArrayList(KEY_ICE_SERVER_PASSWORD, passwordArray);
            bundle.putIntegerArrayList(KEY_ICE_SERVER_TTL, ttlArray);
            bundle.putSerializable(KEY_ICE_SERVER_URI, uriList);
        } else {
            // With no ICE servers the keys are still written, but with null values.
            bundle.putStringArrayList(KEY_ICE_SERVER_USER_NAME, null);
            bundle.putStringArrayList(KEY_ICE_SERVER_PASSWORD, null);
            bundle.putIntegerArrayList(KEY_ICE_SERVER_TTL, null);
            bundle.putSerializable(KEY_ICE_SERVER_URI, null);
        }

        // As with HTTPS, the last WSS endpoint in the list wins; with none, the key is left out of
        // the bundle.
        for (ResourceEndpointListItem endpoint : mEndpointList) {
            if (endpoint.getProtocol().equals("WSS")) {
              bundle.putString(KEY_WSS_ENDPOINT, endpoint.getResourceEndpoint());
            }
        }
        // Audio-only call: video off, audio on and the front camera not chosen.
        bundle.putBoolean(KEY_SEND_VIDEO, false);
        bundle.putBoolean(KEY_SEND_AUDIO, true);
        bundle.putBoolean(KEY_CAMERA_FRONT_FACING, false);

        Log.d(TAG, "setExtras: 10");
        return bundle;
    }

    public long getResponseTime(String urlString) {
        // Measures the wall time of opening a GET connection and reading the status code, traced
        // by Firebase Performance; it blocks, so Android forbids calling it on the main thread.
        long startTime = System.currentTimeMillis();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("GET");
            connection.connect();
            // Reading the response code forces the request to complete, so the elapsed time covers
            // a full round trip.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {

            // Any I/O failure, including a malformed URL, yields 0 rather than an error.
            return 0;
        }
        return System.currentTimeMillis() - startTime;
    }
}
