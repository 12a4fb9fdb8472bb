/*
 * Checks the home tab through a real MainActivity against TestServer and the IpCamManager camera
 * library. login() and bindWithService() prepare a member, a bound device with a running service
 * and the stored camera DID before the activity starts. upload() adds readings that the screen's
 * polling must pick up, and waitFor polls until the views show them. Two shadows replace the media
 * scanner and the media store so that snapshots can be saved and recorded. The static session
 * fields tie login, session() and the unbind in tearDown together.
 */
package com.garberia.infanette.fragment.main;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.fragment.airlink.zxing.CaptureActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;
import com.garberia.infanette.util.common.PhotoFiles;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.tools.TripleDesCipher;
import com.ixrelor.ipcam.lib.control.IpCamManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static com.garberia.infanette.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home tab: through MainActivity against the server stand-in and the camera library stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainFragmentTest.MediaScanner.class)
public class MainFragmentTest {

    /** The device's media scanner: reports every scanned file as done (Robolectric's never calls back). */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Calls the listener at once for each path, with a file Uri; a null listener throws
         * NullPointerException here.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /** The device's media store: keeps what is inserted (Robolectric's refuses the _data column). */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Every insert is kept in order, so a test can read back the values the app wrote.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The returned Uri ends with the 1-based insert count: the first insert gives id 1.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static final String DEVICE_1 = "HLB20250001", MAC_1 = "5C:CF:7F:30:00:01";
    static final String DEVICE_2 = "HLB20250002", MAC_2 = "5C:CF:7F:30:00:02";
    /**
     * Static and never reset in this class, so after any login unbind() runs with the latest
     * member's session in every later test.
     */
    public static int memberId;
    public static String clientKey;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @After
    public void unbind() {
        System.clearProperty(IpCamManager.CAMERAS_PROPERTY);
        if (clientKey != null) {
            TestServer.post("DeviceUnbind", "dataJson", session(""));
        }
        new FamilyIfcImpl(app).clearFamily();
    }

    /** A member registered and logged in on the server stand-in, its session stored as the app's login does. */
    public static JSONObject login(String phone, String birthday) throws Exception {
        TestServer.register(phone, "abc123");
        // With a birthday, a first login supplies the session needed to store the family row, and
        // the second login's data then comes back for the test to use.
        if (birthday != null) {
            JSONObject first = TestServer.post("Login", "username", phone, "password", "abc123").getJSONObject("data");
            TestServer.post("SetFamily", "memberId", first.getInt("id"), "clientKey", first.getString("clientKey"),
                    "infoJson", "{\"name\":\"小宝\",\"gender\":1,\"birthday\":\"" + birthday + "\"}");
        }
        JSONObject data = TestServer.post("Login", "username", phone, "password", "abc123").getJSONObject("data");
        memberId = data.getInt("id");
        clientKey = data.getString("clientKey");
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtil.setMemberId(context, memberId);
        PrefsUtil.setClientKey(context, clientKey);
        return data;
    }

    /** The dataJson of a call for the logged-in member, with more fields (",\"k\":v") if any. */
    public static String session(String more) {
        // With memberId 7, clientKey k and more ,"mac":"M" this gives
        // {"member_id":7,"client_key":"k","mac":"M"}.
        return "{\"member_id\":" + memberId + ",\"client_key\":\"" + clientKey + "\"" + more + "}";
    }

    /** Binds a device, starts the trial (service valid) and stores the device's camera DID as binding does. */
    private String bindWithService(String code, String mac) throws Exception {
        // Binding must succeed (ret 0), and the trial service is started so the home tab treats
        // the service as valid.
        assertEquals(0, TestServer.post("DeviceBinding", "dataJson", session(",\"mac\":\"" + mac + "\"")).getInt("ret"));
        TestServer.post("AddTrialService", "dataJson", session(""));
        // The server hands out the camera DID encrypted; the prefs keep that form, and the
        // decrypted DID is returned for the camera list property.
        String encrypted = TestServer.post("GetDeviceMacBindingParameter", "deviceCode", code)
                .getJSONObject("data").getString("carmera_device_did");
        PrefsUtil.setDeviceCamDid(app, encrypted);
        return TripleDesCipher.decrypt(encrypted);
    }

    private static void upload(String code, int breath, int heart) {
        // Adds a reading through TestServer's test-only endpoint, with weight and temperature
        // fixed.
        TestServer.post("_stub/device_upload", "device_code", code, "breath", breath, "heart", heart,
                "weight", 6.5, "temperature", 24.0);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int switchIcon(int id) {
        // The resource id the icon drawable was created from, so icons compare directly with
        // R.mipmap values.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View video() {
        return activity.findViewById(R.id.main_video_CameraView);
    }

    @Test
    public void babyDataFromLocalFamilyRow() throws Exception {
        JSONObject data = login("13900004001", "2025-01-01");
        InfanetteApi.saveFamilyFromJson(app, data);
        start();
        // The family row saved from the login data must give the formatted birthday and the whole
        // days from then until today.
        waitFor(() -> text(R.id.mian_brithday).equals("2025年01月01日"));
        assertEquals(ChronoUnit.DAYS.between(LocalDate.of(2025, 1, 1), LocalDate.now()), Long.parseLong(text(R.id.days)));
    }

    @Test
    public void readingsShowAndRefresh_abnormalInRed() throws Exception {
        login("13900004002", null);
        bindWithService(DEVICE_2, MAC_2);
        upload(DEVICE_2, 30, 100);
        start();
        waitFor(() -> text(R.id.breathing).equals("30"));
        assertEquals("100", text(R.id.heart));
        // Breathing 30 and heart 100 count as normal, and the switch icon shows on.
        assertEquals(activity.getString(R.string.home_normal), text(R.id.main_breath_state));
        assertEquals(R.mipmap.home_switch_on, switchIcon(R.id.brearh_iv_state));
        assertEquals("--", text(R.id.temperature));

        // the radar uploads again; MineFragment's 5 s poll brings it to the home tab
        upload(DEVICE_2, 12, 150);
        waitFor(() -> text(R.id.breathing).equals("12"));
        waitFor(() -> text(R.id.heart).equals("150"));
        assertEquals(activity.getString(R.string.home_error), text(R.id.main_heart_state));
        // After the second upload, the abnormal breathing value shows in red.
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.breathing)).getCurrentTextColor());
    }

    @Test
    public void offlineDeviceSwitchesOff() throws Exception {
        login("13900004003", null);
        bindWithService(DEVICE_1, MAC_1);
        start();
        // Nothing was uploaded for DEVICE_1, so the wait is only for the first refresh to replace
        // the placeholder; the device must then count as offline.
        waitFor(() -> !text(R.id.breathing).equals("--"));
        assertFalse(PrefsUtil.isDiviceOnline(app));
        assertEquals(R.mipmap.home_switch_off, switchIcon(R.id.brearh_iv_state));
        assertEquals(R.mipmap.home_switch_off, switchIcon(R.id.heart_iv_state));
    }

    @Test
    public void expiredService_readingsDoNotRefresh() throws Exception {
        login("13900004004", null);
        bindWithService(DEVICE_2, MAC_2);
        // Expires the member's service on TestServer, so after the first readings a dialog appears
        // and refreshing stops.
        TestServer.post("_stub/expire", "phone", "13900004004");
        upload(DEVICE_2, 30, 100);
        start();
        waitFor(() -> text(R.id.breathing).equals("30"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        upload(DEVICE_2, 40, 110);
        // Sleeps past the 5 s poll, then runs the main looper; breathing must still show the first
        // upload.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", text(R.id.breathing));
    }

    @Test
    public void noDeviceBound_plusMenuOpensScanner() throws Exception {
        login("13900004005", null);
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Runs two more seconds of delayed main-looper work before the placeholders and the hidden
        // video are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("--", text(R.id.days));
        assertEquals("--", text(R.id.breathing));
        assertEquals(View.INVISIBLE, video().getVisibility());

        activity.findViewById(R.id.main_right).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.scan_).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isMain", false));
    }

    @Test
    public void liveCameraAndSnapshot() throws Exception {
        login("13900004006", null);
        String did = bindWithService(DEVICE_1, MAC_1);
        // The camera library is told of the decrypted DID with this password, so the connection
        // succeeds.
        System.setProperty(IpCamManager.CAMERAS_PROPERTY, did + ":12345678");
        start();
        // Video visible, snapshot button enabled and the camera's video running must all hold at
        // once.
        waitFor(() -> video().getVisibility() == View.VISIBLE && activity.findViewById(R.id.main_photo_print).isEnabled()
                && IpCamManager.getInstance().getP2pApi(did).isVideoRunning());

        // no SD card: its tip
        activity.findViewById(R.id.main_photo_print).performClick();
        waitFor(() -> activity.getString(R.string.more_user_management_add_user_sd).equals(ShadowToast.getTextOfLatestToast()));

        // saved under DCIM/Infanette, uploaded, then the success tip
        File root = PhotoFiles.DCIM_DIR.getParentFile().getParentFile();
        new File(root, Environment.DIRECTORY_DCIM).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        // Replaces the media store for the test, so the snapshot's insert is recorded in
        // mediaStore.inserted.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        activity.findViewById(R.id.main_photo_print).performClick();
        waitFor(() -> activity.getString(R.string.main_access_success_tip).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject list = TestServer.post("GetPhotoList", "dataJson", session(""));
        String name = list.getJSONArray("data").getJSONObject(0).getString("name");
        assertTrue(new File(PhotoFiles.DCIM_DIR, name).isFile());
        // The media store row must point at a file under DCIM_DIR.
        assertTrue(mediaStore.inserted.get(0).getAsString(MediaStore.Images.Media.DATA).startsWith(PhotoFiles.DCIM_DIR.getPath()));

        // the "+" menu with a device bound only says so
        activity.findViewById(R.id.main_right).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.scan_).performClick();
        assertEquals(activity.getString(R.string.main_unbinddevice_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeConnectStartsNoVideo() throws Exception {
        login("13900004008", null);
        String did = bindWithService(DEVICE_1, MAC_1);
        System.setProperty(IpCamManager.CAMERAS_PROPERTY, did + ":12345678");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Pausing straight after setup, before the camera connects, must leave the video hidden
        // even after two seconds of looper time.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, video().getVisibility());
    }

    @Test
    public void cameraRefusingConnectHidesVideo() throws Exception {
        login("13900004007", null);
        String did = bindWithService(DEVICE_1, MAC_1);
        // A wrong password makes the camera refuse the connection.
        System.setProperty(IpCamManager.CAMERAS_PROPERTY, did + ":another-password");
        start();
        // Waits until the connect status passes 2; the video then stays hidden and snapshots stay
        // disabled, while the P2P api object still exists.
        waitFor(() -> IpCamManager.getInstance().getConnectStatus(did) > 2);
        assertEquals(View.INVISIBLE, video().getVisibility());
        assertFalse(activity.findViewById(R.id.main_photo_print).isEnabled());
        assertNotNull(IpCamManager.getInstance().getP2pApi(did));
    }
}
