package com.brirolor.wirelesstalk;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README), not part of the test suite: launches the app as Android does, MyApp
 * then the manifest's launcher activity, against the stand-in server, follows the screens it opens
 * and prints the one it reaches.
 */
public class AppLaunch extends AppTest {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String screen = null;
        while (intent != null) {
            screen = intent.getComponent().getClassName();
            System.out.println("Screen: " + screen);
            Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup();
            long end = System.currentTimeMillis() + 3000;
            waitFor(() -> peekStarted() != null || System.currentTimeMillis() > end);
            intent = nextStarted();
        }
        System.out.println("Screen reached: " + screen.substring(screen.lastIndexOf('.') + 1));
    }
}
