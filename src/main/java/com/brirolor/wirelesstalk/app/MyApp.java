/*
 * Runs once at process start. It installs the Fragmentation fragment-stack library with its bubble
 * stack viewer and debug turned off. It then configures AppGlobal with the API host, the theme
 * colour and the application. Last, it asks Firebase Cloud Messaging for this device's
 * registration token. The token arrives later on a callback and is saved under the "fcmToken"
 * preference key; a failed fetch is only logged.
 */
package com.brirolor.wirelesstalk.app;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brirolor.code.app.AppGlobal;
import com.brirolor.code.utils.SharedPreUtils;
import com.brirolor.wirelesstalk.R;

import me.yokeyword.fragmentation.Fragmentation;

/**
 * @desc: 全局Application onCreate初始化
 */

public class MyApp extends MultiDexApplication {
    private static final String TAG = "MyApp";

    @Override
    public void onCreate() {
        super.onCreate();
        Fragmentation.builder()
                // 显示悬浮球 ; 其他Mode:SHAKE: 摇一摇唤出   NONE：隐藏
                .stackViewMode(Fragmentation.BUBBLE)
                .debug(false)
                .install();
        //AppGlobal初始化
        AppGlobal.init(this)
                .withApiHost("https://api-host.example/")
                .withThemeColor(getResources().getColor(R.color.themeColor))
                .withApplication(this)
                .configure();
        // Started last and not awaited, so onCreate returns before the token is known, and nothing
        // in this method can rely on "fcmToken" being set.
        getFcmToken();
    }
    /** 获取FirebaseMessaging token*/
    private void getFcmToken(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure nothing is written, so whatever "fcmToken" already held stays
                        // in place.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        SharedPreUtils.setString("fcmToken",token);
                        // Log
                        Log.d(TAG, token);
                    }
                });
    }


}
