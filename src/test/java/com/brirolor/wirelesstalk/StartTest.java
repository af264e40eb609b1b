/*
 * Checks the start path: MyApp is the application, its API host points at the StubServer,
 * FirebaseApp exists, and SplashActivity routes by the saved account to login or to the main
 * screen.
 */
package com.brirolor.wirelesstalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirolor.code.app.AppGlobal;
import com.brirolor.global.user.UserInfo;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.app.MyApp;
import com.brirolor.wirelesstalk.page.login.LoginActivity;
import com.brirolor.wirelesstalk.page.main.MainActivity;
import com.brirolor.wirelesstalk.page.splash.SplashActivity;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void appStartsAndSplashWithoutAccountOpensLogin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertEquals(server.getBaseUrl(), AppGlobal.getApiHost());
        // getInstance throws when no default FirebaseApp exists, so this call alone proves the
        // content provider initialised it.
        FirebaseApp.getInstance();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With no saved account, splash starts login during setup, so the test need not wait.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void splashWithSavedAccountSignsInToMain() throws Exception {
        signIn();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> RuntimeEnvironment.getApplication() != null && peekStarted() != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void splashWithRefusedAccountOpensLogin() throws Exception {
        UserInfo u = new UserInfo();
        u.setAccount("admin");
        u.setPassword("wrong");
        // The saved password is wrong, so splash's automatic sign-in is refused and it falls back
        // to the login screen.
        UserSessionCache.get().saveUser(u);
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> peekStarted() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
