/*
 * Drives the home screen through Robolectric against the stub server: before each test the project
 * cache is emptied, the user signs in and the camera is granted, then openHome builds
 * MainActivity, finds its HomeFragment by the "home" tag and waits until the machine list shows
 * the expected names. The main and home fields are set by openHome and read by the helpers, so it
 * must run before them. Robolectric only records the activities and services the app starts, so
 * the helpers answer the scanner's for-result intent, pick recorded intents by class and build
 * each next screen or feed the service by hand. The tests cover projects and the remembered
 * choice, unlocking, adding, replacing and calling, restarting the server where it must lose a
 * machine added during the test.
 */
package com.brirolor.wirelesstalk.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.global.ui.MSwipeRefreshLayout;
import com.brirolor.global.user.ProjectCache;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.AppTest;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.page.addreplacedevice.AddDeviceActivity;
import com.brirolor.wirelesstalk.page.addreplacedevice.ReplaceDeviceActivity;
import com.brirolor.wirelesstalk.page.addreplacedevice.SelectDeviceActivity;
import com.brirolor.wirelesstalk.page.addreplacedevice.SelectLocationActivity;
import com.brirolor.wirelesstalk.page.home.HomeFragment;
import com.brirolor.wirelesstalk.page.main.MainActivity;
import com.brirolor.wirelesstalk.service.MyService;
import com.brirolor.wirelesstalk.video.WebRtcActivity;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** HomeFragment's projects and machines, unlock, add, replace and call (jobs 5 to 9). */
public class MachinesTest extends AppTest {
    /**
     * Machines of the project chosen after sign-in (Harbour View, server id p1), in display order;
     * openHome compares whole lists with equals, so order and count both matter.
     */
    private static final String[] P1 = {"A Front Door", "A Back Door", "B Lobby"};
    /**
     * Replaced on each openHome call, so after a second call the helpers look at the newest
     * activity and fragment.
     */
    private MainActivity main;
    private HomeFragment home;

    @Before
    public void signInFresh() throws Exception {
        ProjectCache.get().clear(); // its memory outlives a test
        signIn();
        // Granted up front so the add and replace flows that open the QR scanner are not held at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * setup() runs create, start and resume, so the fragment exists when it is looked up; the
     * machines arrive later, so the names are waited for rather than read once.
     */
    private void openHome(String... machines) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses the framework FragmentManager, so a missing "home" tag gives null and the first
        // list call throws NullPointerException.
        home = (HomeFragment) main.getFragmentManager().findFragmentByTag("home");
        waitFor(() -> names(list(R.id.rcvDevice)).equals(Arrays.asList(machines)));
    }

    /**
     * Generic so callers assign straight to RecyclerView, EditText or MSwipeRefreshLayout without
     * a cast; it searches the current home fragment's view only.
     */
    private <T extends View> T list(int id) {
        return home.getView().findViewById(id);
    }

    /** The names the rows show, after a layout pass. */
    private static List<String> names(RecyclerView rv) {
        // Without a measure and layout pass no rows are bound and findViewHolderForAdapterPosition
        // gives null; holders exist only for rows that fit the 2000-pixel height, and a row beyond
        // it would throw NullPointerException below.
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        // Counts from the adapter, not the laid-out children, so a row that was not bound fails
        // instead of being skipped.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    /**
     * Takes the first row with exactly that name; an unknown name gives index -1, no holder, and a
     * NullPointerException on itemView.
     */
    private static View row(RecyclerView rv, String name) {
        return rv.findViewHolderForAdapterPosition(names(rv).indexOf(name)).itemView;
    }

    /**
     * Expected toasts come from the app's own string resources, so the checks follow its texts
     * rather than literals.
     */
    private String msg(int id) {
        return main.getString(id);
    }

    /** The server gains a machine behind the app's back. */
    private static void serverAdds(String projectId, String name) throws Exception {
        // Adds the machine on the server only, under the project id, with the signed-in user's
        // token, so the app sees it only after its next fetch; the name goes into the JSON
        // unescaped and must hold no quotes or backslashes.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "acs/adminapi/entrancemachines/" + projectId).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token());
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"name\":\"" + name + "\"}").getBytes("UTF-8"));
        // Reading the response code completes the request; any status other than 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }

    /** The next started activity of this class (skipping the scanner's intent, kept for results). */
    private static Intent started(Class<?> cls) {
        // Intents skipped on the way are consumed for good; if none names the class the result is
        // null.
        Intent i = nextStarted();
        while (i != null && !i.getComponent().getClassName().equals(cls.getName())) {
            i = nextStarted();
        }
        return i;
    }

    /** Answers the scan the activity started for result (with this request code) with a serial. */
    private static void scan(Activity activity, int requestCode, String serial) {
        // Takes the oldest for-result start on that activity; checking class and code catches a
        // wrong screen or code, e.g. 1 for add from MainActivity, 2 for replace from
        // SelectDeviceActivity.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(requestCode, scan.requestCode);
        // The activity reads the serial from the "result" extra; in the add test SN3001 arrives
        // this way and travels on as snCode.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", serial));
    }

    @Test
    public void homeListsProjectsAndMachinesRemembersTheChoiceAndRefreshes() throws Exception {
        openHome(P1);
        RecyclerView projects = list(R.id.rcvProject);
        // Harbour View is selected right after sign-in and its machines are P1; A Front Door is
        // online and A Back Door offline in the server's seed.
        assertEquals(Arrays.asList("Harbour View", "Maple Court"), names(projects));
        assertEquals(View.VISIBLE, row(projects, "Harbour View").findViewById(R.id.imvSelect).getVisibility());
        assertEquals(View.GONE, row(projects, "Maple Court").findViewById(R.id.imvSelect).getVisibility());
        assertEquals(View.GONE, row(list(R.id.rcvDevice), "A Front Door").findViewById(R.id.imvOffline).getVisibility());
        assertEquals(View.VISIBLE, row(list(R.id.rcvDevice), "A Back Door").findViewById(R.id.imvOffline).getVisibility());

        // Choosing Maple Court must refetch, giving exactly Main Gate then Garage Door.
        row(projects, "Maple Court").performClick();
        waitFor(() -> names(list(R.id.rcvDevice)).equals(Arrays.asList("Main Gate", "Garage Door")));
        // A restart: the choice in memory is gone, the saved one is read back.
        Field field = ProjectCache.class.getDeclaredField("project");
        // Reflection reaches the private in-memory field, so renaming it in ProjectCache breaks
        // this test.
        field.setAccessible(true);
        field.set(ProjectCache.get(), null);
        // The new MainActivity has only the saved choice to go by, so Maple Court's machines and
        // tick prove the choice was stored.
        openHome("Main Gate", "Garage Door");
        assertEquals(View.VISIBLE, row(list(R.id.rcvProject), "Maple Court").findViewById(R.id.imvSelect).getVisibility());

        // Server id p2 is Maple Court's, as the new machine appearing in its list shows.
        serverAdds("p2", "Side Gate");
        MSwipeRefreshLayout swipe = list(R.id.swipeRefreshLayout);
        // The spinner is set on as a pull would, and onRefresh is called directly; the wait also
        // needs the spinner off, so a refresh that never stops it fails.
        swipe.setRefreshing(true);
        home.onRefresh();
        waitFor(() -> names(list(R.id.rcvDevice)).equals(Arrays.asList("Main Gate", "Garage Door", "Side Gate")) && !swipe.isRefreshing());
    }

    @Test
    public void unlockSucceedsOrShowsTheServersRefusal() throws Exception {
        // Added before the app loads, so Side Door has a row to tap after the restarted server has
        // lost it.
        serverAdds("p1", "Side Door");
        openHome("A Front Door", "A Back Door", "B Lobby", "Side Door");
        row(list(R.id.rcvDevice), "A Front Door").findViewById(R.id.vgUnlock).performClick();
        waitFor(() -> msg(R.string.unlock_success).equals(lastToast()));
        // The server loses the added machine (restarted from its seed).
        server.stop();
        // Same port so the app's address still reaches the new server; signIn runs again before
        // the tap.
        server = StubServer.start(server.getPort());
        signIn();
        row(list(R.id.rcvDevice), "Side Door").findViewById(R.id.vgUnlock).performClick();
        // The toast joins unlock_failed, a colon and space, and the server's message, e.g.
        // unlock_failed text + ": machine not found".
        waitFor(() -> (msg(R.string.unlock_failed) + ": machine not found").equals(lastToast()));
    }

    @Test
    public void addScansChoosesLocationNamesAndHomeShowsTheMachine() throws Exception {
        openHome(P1);
        list(R.id.vgAddDevice).performClick();
        // The dialog's add entry starts the scanner for result from MainActivity with request code
        // 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvAddDevice).performClick();
        scan(main, 1, "SN3001");
        Intent intent = started(AddDeviceActivity.class);
        assertEquals("SN3001", intent.getStringExtra("snCode"));
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        View btnAdd = add.findViewById(R.id.btnAdd);
        // Until the background timing has picked a region the refusal is about that; then the location.
        waitFor(() -> {
            btnAdd.performClick();
            return msg(R.string.please_select_bind_location).equals(lastToast());
        });

        add.findViewById(R.id.vgLocation).performClick();
        // Picking a row finishes SelectLocationActivity and fills AddDeviceActivity's name field
        // at once, with no result delivered by the test.
        SelectLocationActivity location = Robolectric.buildActivity(SelectLocationActivity.class, started(SelectLocationActivity.class)).setup().get();
        RecyclerView structs = location.findViewById(R.id.rcvDevice);
        waitFor(() -> names(structs).equals(Arrays.asList("Building A", "Building B")));
        row(structs, "Building B").performClick();
        assertTrue(location.isFinishing());
        EditText name = add.findViewById(R.id.edtDeviceName);
        assertEquals("Building B", name.getText().toString());

        // An empty name is refused at once with please_input_device_name, since the toast is
        // checked without waiting.
        name.setText("");
        btnAdd.performClick();
        assertEquals(msg(R.string.please_input_device_name), lastToast());
        name.setText("Side Door");
        btnAdd.performClick();
        // Success finishes the activity and toasts add_success; the still-open home list then
        // gains Side Door without a new openHome.
        waitFor(add::isFinishing);
        assertEquals(msg(R.string.add_success), lastToast());
        waitFor(() -> names(list(R.id.rcvDevice)).contains("Side Door"));
        // The machine's system and share passwords are its own, not ones written in the app.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "acs/adminapi/entrancemachines/1/1000?projectId=p1").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token());
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        // Needs systemPwd and sharePwd, adjacent and in that order, each exactly six digits; the
        // page itself is the failure message.
        assertTrue(page, page.matches(".*\"systemPwd\":\"\\d{6}\",\"sharePwd\":\"\\d{6}\".*"));
        assertFalse(page, page.contains("159357") || page.contains("111111"));
    }

    @Test
    public void replacePicksAMachineScansAndChangesItsSerial() throws Exception {
        openHome(P1);
        list(R.id.vgAddDevice).performClick();
        // The replace entry opens SelectDeviceActivity plainly; it lists the current project's
        // machines, the same three as P1.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvReplaceDevice).performClick();
        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class, started(SelectDeviceActivity.class)).setup().get();
        RecyclerView devices = select.findViewById(R.id.rcvDevice);
        waitFor(() -> names(devices).equals(Arrays.asList(P1)));
        row(devices, "A Front Door").performClick();
        // Tapping a machine starts the scanner for result from SelectDeviceActivity with request
        // code 2.
        scan(select, 2, "SN9001");
        ReplaceDeviceActivity replace = Robolectric.buildActivity(ReplaceDeviceActivity.class, started(ReplaceDeviceActivity.class)).setup().get();
        View btnReplace = replace.findViewById(R.id.btnReplace);
        waitFor(() -> {
            // Clearing toasts first lets lastToast reflect only this click; the loop ends on the
            // first answer that is neither bestKvs refusal nor searching_kvs, and the next wait
            // needs that to be success.
            ShadowToast.reset();
            btnReplace.performClick(); // refused until the region timing is done
            return !"bestKvs == null".equals(lastToast()) && !msg(R.string.searching_kvs).equals(lastToast());
        });
        waitFor(replace::isFinishing);
        assertEquals(msg(R.string.replace_success), lastToast());
        // A successful replace finishes both the replace screen and the SelectDeviceActivity it
        // came from.
        assertTrue(select.isFinishing());

        SelectDeviceActivity again = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        RecyclerView list = again.findViewById(R.id.rcvDevice);
        // Waits for all three rows before reading A Front Door's serial.
        waitFor(() -> names(list).size() == 3);
        assertEquals("SN9001", ((TextView) row(list, "A Front Door").findViewById(R.id.tvSnCode)).getText().toString());
    }

    /**
     * Taps Call on a machine's row, hands the intent HomeFragment started to the service as Android
     * would, and returns the one call screen opened (null if none) once the loading has stopped.
     */
    private Intent call(MyService service, String name) throws Exception {
        row(list(R.id.rcvDevice), name).findViewById(R.id.vgCall).performClick();
        // The latest dialog right after the tap is the loading one, and it must already show
        // before the service runs.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The recorded startService intent is passed to onStartCommand with flags 0 and start id
        // 1; the service answers with a call screen or a toast.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        waitFor(() -> !loading.isShowing());
        Thread.sleep(300); // a second call screen would come now
        // Runs what the main looper queued, including anything posted during the sleep, before the
        // started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = nextStarted();
        // A second started intent fails the test; screen is null when the call ends in a toast.
        assertNull(nextStarted());
        return screen;
    }

    @Test
    public void callOpensOneCallScreenOnTheMachinesOwnChannel() throws Exception {
        serverAdds("p1", "Side Door");
        openHome("A Front Door", "A Back Door", "B Lobby", "Side Door");
        // One service instance serves every call here, so its cache carries from call to call.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Sets the ICE ttl the stub server hands out: the second call, made at once, must reuse
        // the passwords, while the third, after the 4000 ms sleep, must get new ones.
        kvsHandler.iceTtl = 4;
        Intent screen = call(service, "A Front Door");
        assertEquals(WebRtcActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("A Front Door", screen.getStringExtra("userName"));
        String arn = screen.getStringExtra(MyService.KEY_CHANNEL_ARN);
        // The ARN and WSS endpoint carry the machine's id, m1 for A Front Door and m4 for Main
        // Gate, so using another machine's channel fails here.
        assertTrue(arn, arn.contains(":channel/m1/"));
        assertTrue(screen.getStringExtra(MyService.KEY_WSS_ENDPOINT).endsWith("/m1"));
        List<String> passwords = screen.getStringArrayListExtra(MyService.KEY_ICE_SERVER_PASSWORD);
        // The stub answers with two ICE servers, hence two passwords.
        assertEquals(2, passwords.size());
        // Again, from the service's cache; once the ICE credentials' ttl has passed, fresh ones.
        screen = call(service, "A Front Door");
        assertEquals(arn, screen.getStringExtra(MyService.KEY_CHANNEL_ARN));
        assertEquals(passwords, screen.getStringArrayListExtra(MyService.KEY_ICE_SERVER_PASSWORD));
        Thread.sleep(4000);
        screen = call(service, "A Front Door");
        assertEquals(arn, screen.getStringExtra(MyService.KEY_CHANNEL_ARN));
        assertNotEquals(passwords, screen.getStringArrayListExtra(MyService.KEY_ICE_SERVER_PASSWORD));
        // A machine without a channel: the service's message, and the loading stops.
        assertNull(call(service, "B Lobby"));
        assertTrue(lastToast(), lastToast().contains("doesn't exist"));
        // The token is refused (the server lost the added machine): its message, and the loading stops.
        server.stop();
        server = StubServer.start(server.getPort());
        signIn();
        // Side Door is gone from the restarted server, and the service toasts the server's message
        // unchanged.
        assertNull(call(service, "Side Door"));
        assertEquals("machine not found", lastToast());

        // After switching project the call must use Main Gate's channel, not one cached for the
        // earlier project.
        row(list(R.id.rcvProject), "Maple Court").performClick();
        waitFor(() -> names(list(R.id.rcvDevice)).contains("Main Gate"));
        screen = call(service, "Main Gate");
        assertTrue(screen.getStringExtra(MyService.KEY_CHANNEL_ARN).contains(":channel/m4/"));
        assertTrue(screen.getStringExtra(MyService.KEY_WSS_ENDPOINT).endsWith("/m4"));
    }
}
