/*
 * Exercises the visitor pages against the StubServer. It covers the list on the main screen with
 * its sorting, search, deletion and QR dialog, registering a visitor through the position, time
 * and validity pickers, and the raw answer handling of RestClient callbacks. Times are checked in
 * a fixed +05:30 zone, so the expected local strings hold on any machine. The helpers measure the
 * RecyclerView by hand to read its rows, and they send requests directly to seed data or to check
 * answers.
 */
package com.brirolor.wirelesstalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.brirolor.code.http.IHttpCallBack;
import com.brirolor.code.http.RestClient;
import com.brirolor.code.mvp.view.PermissionBaseActivity;
import com.brirolor.code.utils.TimeUtil;
import com.brirolor.global.bean.Project;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.resultcallback.ResultDataListCallBack;
import com.brirolor.global.user.ProjectCache;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.bean.QrCode;
import com.brirolor.wirelesstalk.page.main.MainActivity;
import com.brirolor.wirelesstalk.page.selectposition.SelectPositionActivity;
import com.brirolor.wirelesstalk.page.visitor.AddVisitorActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

public class VisitorsTest extends AppTest {
    /**
     * The default zone is JVM-wide, so it is captured here and restored after each test to keep it
     * from leaking into others.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private RecyclerView rcv;

    @Before
    public void localZone() {
        // A fixed offset has no daylight-saving shifts, so UTC 08:00 always shows as 13:30.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Records the outcome: 200 with the parsed data on success, or the failing code with its
     * message. The last test shows that a transport error arrives as code -1.
     */
    static class Got<T> extends ResultDataCallBack<T> {
        Integer code;
        Object val;

        Got(Class<T> c) { super(c); }

        @Override public void onSuccess(T d) { code = 200; val = d; }

        @Override public void onFail(int c, String m) { code = c; val = m; }
    }

    /**
     * When auth is false, an empty Authorization header is sent. Any method other than GET or POST
     * is sent as a delete.
     */
    static <C extends IHttpCallBack> C send(String method, String url, String raw, boolean auth, C cb) {
        RestClient c = RestClient.builder().url(url).raw(raw).callback(cb)
                .header("Authorization", auth ? "Bearer " + UserSessionCache.get().getUser().getAccess_token() : "").build();
        // The callback is returned as is, so callers can poll its fields with waitFor.
        if (method.equals("GET")) c.get(); else if (method.equals("POST")) c.post(); else c.delete();
        return cb;
    }

    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static void click(Object host, int id) {
        (host instanceof Dialog ? ((Dialog) host).findViewById(id) : ((android.app.Activity) host).findViewById(id)).performClick();
    }

    /**
     * RecyclerView binds no rows until it is measured and laid out. The exact 1000 by 5000 size
     * gives enough height for every row here to be bound, so the view holder is non-null.
     */
    private View row(int i) {
        rcv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rcv.layout(0, 0, 1000, 5000);
        return rcv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Every name is followed by a comma, so the expected strings end in one, and an empty list
     * gives "".
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rcv.getAdapter().getItemCount(); i++) sb.append(text(row(i), R.id.tvName)).append(',');
        return sb.toString();
    }

    /** Keeps p1 as the current project and opens the visitors tab of the main screen. */
    private MainActivity visitorsTab() throws Exception {
        // Saving p1 makes it the current project, and the visitor list requests it.
        Project p1 = new Project();
        p1.setId("p1");
        ProjectCache.get().saveProject(p1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btnVisitor);
        rcv = main.findViewById(R.id.rcv);
        // HomeFragment's machines answer comes with its reload of this list (action 4): wait for both.
        RecyclerView machines = main.findViewById(R.id.rcvDevice);
        // The visitors list waits only once the three machines have arrived, since that answer
        // comes with the list's reload.
        waitFor(() -> machines.getAdapter().getItemCount() == 3);
        return main;
    }

    private void waitNames(String expected) throws Exception {
        waitFor(() -> names().equals(expected));
    }

    @Test
    public void visitorListSearchesSortsDeletesAndShowsQrCode() throws Exception {
        signIn();
        // Posts an extra code directly, so the list starts with four entries, three of them from
        // the server's seed.
        Got<QrCode> zed = send("POST", "/acs/adminapi/qrcodes/p1", "{\"visitorName\":\"Zed Young\",\"visitorReason\":\"Cleaning\","
                + "\"effectiveTime\":\"2030-01-13T00:00:00Z\",\"expirationTime\":\"2030-01-13T02:00:00Z\"}", true, new Got<>(QrCode.class));
        waitFor(() -> zed.code != null);
        MainActivity main = visitorsTab();
        waitNames("Zed Young,Bob Carter,Carol Alison,Alice Brown,");
        // UTC 09:30 and 17:30 shown in local time (+05:30)
        assertEquals("2030-01-12 15:00", text(row(1), R.id.tvStartTime));
        assertEquals("2030-01-12 23:00", text(row(1), R.id.tvEndTime));
        assertEquals("Visit", text(row(1), R.id.tvReason));

        click(main, R.id.vgSortReason);
        waitNames("Bob Carter,Carol Alison,Alice Brown,Zed Young,");
        // After sorting by reason, row 2 is the third entry. Its delete asks for confirmation
        // first.
        row(2).findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitNames("Bob Carter,Carol Alison,Zed Young,");
        // Sorting by time fetches again, so the deleted entry's absence shows that the server
        // removed it too.
        click(main, R.id.vgSortTime); // reloads from the server: Alice is gone there too
        waitNames("Zed Young,Bob Carter,Carol Alison,");

        ((EditText) main.findViewById(R.id.edtSearchName)).setText("car");
        click(main, R.id.imvSearch);
        waitNames("Bob Carter,Carol Alison,");

        row(0).findViewById(R.id.imvQrCode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob Carter", text(dialog.getWindow().getDecorView(), R.id.tvName));
        // The pixels are decoded with ZXing, so the test checks the code's content, not just that
        // an image is shown.
        Bitmap bmp = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imvQrCode)).getDrawable()).getBitmap();
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        assertEquals("tc.qr:C-0002", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());

        // Granting the permission first lets the download save without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(dialog, R.id.btnDownload);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        // The PNG signature carries the letters "PNG" at bytes 1 to 3.
        assertEquals("PNG", new String(png, 1, 3));
        assertTrue(lastToast().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void registeringAVisitorAddsACodeToTheList() throws Exception {
        signIn();
        MainActivity main = visitorsTab();
        waitFor(() -> rcv.getAdapter().getItemCount() == 3);
        click(main, R.id.btnVisitorRegist);
        AddVisitorActivity add = Robolectric.buildActivity(AddVisitorActivity.class, nextStarted()).setup().get();
        TextView validity = add.findViewById(R.id.tvValidity);
        // The validity label reaches its default of 24 hours only after the setting has loaded.
        waitFor(() -> validity.getText().toString().equals("24 hours"));
        ((EditText) add.findViewById(R.id.edtName)).setText("Zed Young");
        ((EditText) add.findViewById(R.id.edtPhone)).setText("+1 555 0199");
        ((EditText) add.findViewById(R.id.edtEmail)).setText("zed@example");
        // This button fills the reason field with a preset text.
        click(add, R.id.btnWeiXiu);
        assertEquals("Maintenance", ((EditText) add.findViewById(R.id.edtReason)).getText().toString());
        click(add, R.id.btnRegister);
        // An email without a dotted domain is refused on the client before anything is sent.
        assertEquals(str(R.string.please_input_true_email), lastToast());
        ((EditText) add.findViewById(R.id.edtEmail)).setText("zed@example.com");

        click(add, R.id.vgProject);
        SelectPositionActivity select = Robolectric.buildActivity(SelectPositionActivity.class, nextStarted()).setup().get();
        RecyclerView devices = select.findViewById(R.id.rcvDevice);
        waitFor(() -> devices.getAdapter().getItemCount() == 3);
        click(select, R.id.btnAdd);
        TextView positions = add.findViewById(R.id.tvProjectAndPosition);
        // The positions chosen on the selection screen come back to the form joined by " | ".
        waitFor(() -> positions.getText().toString().equals("Building A | Building A | Building B"));
        click(add, R.id.btnRegister);
        assertEquals(str(R.string.please_select_start_time), lastToast());

        click(add, R.id.vgStartTime);
        Dialog time = ShadowDialog.getLatestDialog();
        ((DatePicker) time.findViewById(R.id.datePicker)).updateDate(2030, 0, 13);
        ((TimePicker) time.findViewById(R.id.timePicker)).setHour(10);
        ((TimePicker) time.findViewById(R.id.timePicker)).setMinute(0);
        click(time, R.id.btnConfirm);
        // The form shows the picked start as month-day and 24-hour time.
        assertEquals("01-13 10:00", text(add.getWindow().getDecorView(), R.id.tvStartTime));
        click(add, R.id.vgValidityHours);
        Dialog hours = ShadowDialog.getLatestDialog();
        NumberPicker np = hours.findViewById(R.id.npHours);
        // The validity dialog opens on the form's current value of 24.
        assertEquals(24, np.getValue());
        np.setValue(5);
        click(hours, R.id.btnConfirm);
        assertEquals("5 hours", validity.getText().toString());

        click(add, R.id.btnRegister);
        waitFor(() -> str(R.string.creation_successful).equals(lastToast()));
        assertTrue(add.isFinishing());
        waitFor(() -> rcv.getAdapter().getItemCount() == 4);
        assertEquals("Zed Young", text(row(0), R.id.tvName));
        assertEquals("Maintenance", text(row(0), R.id.tvReason));
        // The list shows the same 10:00 that was picked, because the local time goes to the server
        // as UTC and comes back converted to the same zone.
        assertEquals("2030-01-13 10:00", text(row(0), R.id.tvStartTime));
        // The end time is the start plus the validity: 10:00 plus 5 hours gives 15:00.
        assertEquals("2030-01-13 15:00", text(row(0), R.id.tvEndTime));
    }

    @Test
    public void withNoProjectsThereIsNoPositionToChoose() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8")).getAsJsonObject();
        // Copies the seed with an empty project list. The server is restarted on the same port, so
        // the app's API host stays valid.
        seed.add("projects", new JsonArray());
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
        System.setProperty("stubserver.seed", file.getPath());
        server.stop();
        server = StubServer.start(server.getPort());
        // Clearing the property lets later restarts go back to the default seed.
        System.clearProperty("stubserver.seed");
        signIn();
        SelectPositionActivity select = Robolectric.buildActivity(SelectPositionActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Once the loading dialog closes, the projects answer has arrived and the page can be
        // used.
        waitFor(() -> !loading.isShowing());
        click(select, R.id.btnAdd);
        assertEquals(str(R.string.please_select_position), lastToast());
    }

    @Test
    public void answersTurnIntoSuccessOrFail() throws Exception {
        signIn();
        Got<String> unlock = send("POST", "/acs/adminapi/entrancemachines/m1/unlock", null, true, new Got<>(String.class));
        Got<String> unknown = send("POST", "/acs/adminapi/entrancemachines/m9/unlock", null, true, new Got<>(String.class));
        Got<Boolean> delete = send("DELETE", "/acs/adminapi/qrcodes/q1", null, true, new Got<>(Boolean.class));
        Object[] list = new Object[2];
        class Projects extends ResultDataListCallBack<Project> {
            final int i;
            Projects(int i) { super(Project.class); this.i = i; }
            @Override public void onSuccess(List<Project> d) { list[i] = d.get(1).getName(); }
            @Override public void onFail(int c, String m) { list[i] = c + " " + m; }
        }
        send("GET", "/acs/adminapi/projects", null, true, new Projects(0));
        // Without a token, the server answers 401, and the list callback receives that code with
        // its message.
        send("GET", "/acs/adminapi/projects", null, false, new Projects(1));
        waitFor(() -> unlock.code != null && unknown.code != null && delete.code != null && list[0] != null && list[1] != null);
        assertEquals("unlocked", unlock.val);
        assertEquals(404, (int) unknown.code);
        assertEquals("machine not found", unknown.val);
        assertEquals(true, delete.val);
        assertEquals("Maple Court", list[0]);
        assertEquals("401 Unauthorized", list[1]);

        Got<Project> broken = new Got<>(Project.class);
        // A body that is not JSON still reaches onFail, with the HTTP code.
        broken.onResponse(502, "<html>Bad gateway</html>");
        assertEquals(502, (int) broken.code);
        // A data field that does not match the requested type still counts as success, and the raw
        // String is passed on.
        broken.onResponse(200, "{\"status\":200,\"message\":\"success\",\"data\":\"text\"}");
        assertEquals(200, (int) broken.code);
        assertTrue(broken.val instanceof String);
        // A transport error becomes onFail with code -1.
        broken.onError("refused");
        assertEquals(-1, (int) broken.code);
    }

    @Test
    public void timesProjectAndPermissions() throws Exception {
        Date d = TimeUtil.utcStringToDate("2030-01-10T08:00:00Z");
        assertEquals(1894262400000L, d.getTime());
        assertEquals("2030-01-10T08:00:00Z", TimeUtil.dateToUTC(d));
        // 08:00 UTC plus 05:30 shows as 13:30 local.
        assertEquals("01-10 13:30", TimeUtil.dateToMM_dd_HH_mm(d));
        // A string without the T separator and Z suffix does not parse and gives null.
        assertNull(TimeUtil.utcStringToDate("2030-01-10 08:00"));

        Project p2 = new Project();
        p2.setId("p2");
        ProjectCache.get().saveProject(p2);
        Field kept = ProjectCache.class.getDeclaredField("project");
        kept.setAccessible(true);
        kept.set(ProjectCache.get(), null); // a restart: only the stored copy is left
        assertEquals("p2", ProjectCache.get().getCurrentProject().getId());

        PermissionBaseActivity a = Robolectric.buildActivity(PermissionBaseActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[] got = new String[1];
        PermissionBaseActivity.OnPermissionResultListener l = new PermissionBaseActivity.OnPermissionResultListener() {
            @Override public void onAllow() { got[0] = "allow"; }
            @Override public void onReject() { got[0] = "reject"; }
        };
        // When every permission is already granted, onAllow runs at once and no request is made.
        a.checkPermissions(new String[]{Manifest.permission.CAMERA}, l);
        assertEquals("allow", got[0]);
        assertNull(shadowOf(a).getLastRequestedPermission());
        got[0] = null;
        a.checkPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, l);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Only the missing permission is requested; the one already granted is left out.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, req.requestedPermissions);
        assertNull(got[0]);
        // A denial passed back through the same request code ends in onReject.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("reject", got[0]);
    }
}
