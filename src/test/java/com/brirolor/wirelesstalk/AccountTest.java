/*
 * Drives the account screens end to end against the StubServer through Robolectric activities and
 * services. Each test starts screens with setup(), types into fields and clicks, then waits on the
 * main looper for the server's answer. The test checks what the app left behind: toasts, started
 * intents, the session cache, saved preferences and what the server received. Checks made on the
 * client toast at once, while those that need a request are awaited with waitFor.
 */
package com.brirolor.wirelesstalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brirolor.code.utils.SharedPreUtils;
import com.brirolor.global.user.UserInfo;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.page.home.HomeFragment;
import com.brirolor.wirelesstalk.page.login.LoginActivity;
import com.brirolor.wirelesstalk.page.main.MainActivity;
import com.brirolor.wirelesstalk.page.password.ChangePswActivity;
import com.brirolor.wirelesstalk.page.splash.SplashActivity;
import com.brirolor.wirelesstalk.page.userinfo.UserInfoActivity;
import com.brirolor.wirelesstalk.service.FCMService;
import com.brirolor.wirelesstalk.service.MyService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 3, 4, 12 and 13: app start, push, sign-in, main screen and the account pages. */
public class AccountTest extends AppTest {

    /**
     * setup() runs the activity through create, start and resume, so its views and listeners exist
     * when this returns.
     */
    private static <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Each call creates a new FCMService, so tests do not share an instance.
     */
    private static FCMService fcm() {
        return Robolectric.buildService(FCMService.class).create().get();
    }

    @Test
    public void failedTokenRequestKeepsSavedToken() throws Exception {
        // MyApp's listener runs on the main looper, which has not run yet.
        SharedPreUtils.setString("fcmToken", "old");
        Task<String> task = FirebaseMessaging.getInstance().getToken(); // after MyApp's on one executor
        // The token request completes on a background executor. It fails because the runner sends
        // Firebase traffic to a closed port.
        waitFor(task::isComplete);
        // Idling delivers the completion listener queued on the main looper, so the assertion sees
        // whatever it did with the failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.isSuccessful());
        assertEquals("old", SharedPreUtils.getString("fcmToken", "none"));
    }

    @Test
    public void loginRefusesThenSignsInWithNewFcmToken() throws Exception {
        LoginActivity a = start(LoginActivity.class);
        // An empty account is refused before any request, so the toast can be checked straight
        // away without waiting.
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(str(R.string.please_input_account), lastToast());
        type(a, R.id.edtAccount, "admin");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(str(R.string.please_input_password), lastToast());
        type(a, R.id.edtPassword, "bad");
        a.findViewById(R.id.btnLogin).performClick();
        // A wrong password does reach the server, so the test waits for the toast built from its
        // message.
        waitFor(() -> "Wrong user name or password".equals(lastToast()));
        assertFalse(a.isFinishing());
        // After the refusal no screen has been started and no user has been saved.
        assertNull(peekStarted());
        assertNull(UserSessionCache.get().getUser());

        // The new token is saved before the next click, and the server check at the end shows that
        // login reads the token stored at click time.
        fcm().onNewToken("tok-new");
        assertEquals("tok-new", SharedPreUtils.getString("fcmToken"));
        type(a, R.id.edtPassword, "admin123");
        a.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> peekStarted() != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        UserInfo u = UserSessionCache.get().getUser();
        assertEquals("admin", u.getAccount());
        assertEquals("admin123", u.getPassword());
        assertNotNull(u.getAccess_token());
        assertEquals("tok-new", server.getLastFcmToken());
    }

    @Test
    public void mainSwitchesListsOpensUserInfoAndCallsPushedMachine() throws Exception {
        signIn();
        MainActivity a = start(MainActivity.class);
        Fragment home = null, visitor = null;
        for (Fragment f : a.getFragmentManager().getFragments()) {
            // Any fragment other than HomeFragment is taken as the visitor list; this assumes the
            // main screen holds exactly two.
            if (f instanceof HomeFragment) home = f; else visitor = f;
        }
        assertTrue(home.isVisible());
        assertFalse(visitor.isVisible());
        a.findViewById(R.id.btnVisitor).performClick();
        // Idling lets the fragment transaction from the click commit before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visitor.isVisible());
        assertFalse(home.isVisible());
        a.findViewById(R.id.btnHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isVisible());
        assertFalse(visitor.isVisible());
        a.findViewById(R.id.btnUser).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A data message whose messageType is "call" makes FCMService start MyService, with its
        // "id" passed on as targetId and its "name" passed on as name.
        fcm().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("id", "m1")
                .addData("name", "Gate A").addData("projectName", "Harbour View").addData("messageType", "call").build());
        shadowOf(Looper.getMainLooper()).idle();
        Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), s.getComponent().getClassName());
        assertEquals("m1", s.getStringExtra("targetId"));
        assertEquals("Gate A", s.getStringExtra("name"));
    }

    @Test
    public void notificationMessageShowsItsBody() {
        Bundle b = new Bundle();
        b.putString("from", "x@fcm.googleapis.com");
        // The "gcm.n.e" flag marks the bundle as a notification message, so RemoteMessage exposes
        // the body set on the next line.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.body", "Someone rings");
        fcm().onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Someone rings", shadowOf(nm).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void userInfoShowsUserAndLogoutReturnsToLogin() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        UserInfoActivity a = start(UserInfoActivity.class);
        TextView account = a.findViewById(R.id.tvAccount);
        waitFor(() -> "admin".contentEquals(account.getText()));
        assertEquals("admin@example.com", ((TextView) a.findViewById(R.id.tvEmail)).getText().toString());
        assertEquals("+1 555 0100", ((TextView) a.findViewById(R.id.tvPhone)).getText().toString());
        while (nextStarted() != null) ;

        a.findViewById(R.id.btnLogout).performClick();
        assertNotNull(UserSessionCache.get().getUser()); // only after the confirm
        // Confirming logout clears the session and finishes this screen. The check on main below
        // shows that every open screen is closed, not only the current one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserSessionCache.get().getUser());
        assertTrue(a.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void staleTokenIsRefusedAndShown() throws Exception {
        UserInfo user = new UserInfo();
        // The token is unknown to the server, so the request made on opening is answered 401, and
        // its message is shown as a toast.
        user.setAccess_token("stale");
        UserSessionCache.get().saveUser(user);
        start(UserInfoActivity.class);
        waitFor(() -> "Unauthorized".equals(lastToast()));
    }

    @Test
    public void changePasswordChecksThenNewPasswordSignsIn() throws Exception {
        signIn();
        ChangePswActivity a = start(ChangePswActivity.class);
        type(a, R.id.edtOldPsw, "wrong");
        type(a, R.id.edtNewPsw, "new1");
        type(a, R.id.edtRepeatPsw, "new2");
        // A repeat that differs is caught on the client before the old password is checked.
        a.findViewById(R.id.btnConfirm).performClick();
        assertEquals(str(R.string.password_not_same), lastToast());
        type(a, R.id.edtRepeatPsw, "new1");
        a.findViewById(R.id.btnConfirm).performClick();
        // The wrong old password is only found by the server, so the test waits, and the screen
        // stays open.
        waitFor(() -> "The old password is wrong".equals(lastToast()));
        assertFalse(a.isFinishing());

        type(a, R.id.edtOldPsw, "admin123");
        a.findViewById(R.id.btnConfirm).performClick();
        waitFor(a::isFinishing);
        assertEquals(str(R.string.change_password_success), lastToast());
        assertEquals("new1", UserSessionCache.get().getUser().getPassword());
        assertTrue(SharedPreUtils.getString("userInfo").contains("\"new1\"")); // kept for a restart
        start(SplashActivity.class); // auto sign-in with the saved, new password
        waitFor(() -> peekStarted() != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
