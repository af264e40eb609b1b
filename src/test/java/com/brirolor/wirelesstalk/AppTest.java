package com.brirolor.wirelesstalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brirolor.code.http.RestClient;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.user.UserInfo;
import com.brirolor.global.user.UserSessionCache;
import com.amazonaws.regions.RegionUtils;
import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpsServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.KvsHandler;
import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server on one local port for the whole run (the API host
 * setting and the regions file point at it), fresh server state for each test.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;
    private static HttpsServer kvs;
    protected static KvsHandler kvsHandler;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(Integer.getInteger("test.stubPort", 0));
        System.setProperty("test.stubPort", String.valueOf(server.getPort()));
        System.setProperty("wirelesstalk.apiHost", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = StubServer.start(server.getPort());
        // The AWS SDK calls its regions over https: the Kinesis Video stand-in is served over TLS,
        // set up in the test's environment so that it uses the sandbox's security providers.
        kvsHandler = new KvsHandler(server);
        kvs = KvsHandler.serveTls(kvsHandler);
        File regions = new File(System.getProperty("java.io.tmpdir"), "regions.xml");
        KvsHandler.writeRegionsFile(regions, kvs.getAddress().getPort(), Arrays.asList("us-west-2", "eu-west-1"));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        RegionUtils.init();
    }

    @After
    public void tearDown() throws Exception {
        kvs.stop(0);
        // The caches, EventBus and FirebaseApp keep static state across tests in one sandbox.
        UserSessionCache.get().clear();
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Signs in through the app's own client and saves the user, as SplashActivity does. */
    protected static UserInfo signIn(String account, String password) throws Exception {
        final UserInfo[] result = new UserInfo[1];
        final boolean[] done = new boolean[1];
        RestClient.builder().url("/acs/otherapi/tokens/admin")
                .raw("{\"userName\":\"" + account + "\",\"password\":\"" + password + "\",\"fcmToken\":\"\"}")
                .callback(new ResultDataCallBack<UserInfo>(UserInfo.class) {
                    @Override
                    public void onSuccess(UserInfo data) {
                        data.setAccount(account);
                        data.setPassword(password);
                        UserSessionCache.get().saveUser(data);
                        result[0] = data;
                        done[0] = true;
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        done[0] = true;
                    }
                }).build().post();
        waitFor(() -> done[0]);
        return result[0];
    }

    protected static void signIn() throws Exception {
        signIn("admin", "admin123");
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
