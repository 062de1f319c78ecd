/*
 * Robolectric tests that sign in against the StandIns services, load the current user and the
 * device list, connect MQTT on the card's topic, and then open L1WebrtcActivity with the L1 device
 * as its "msg_list_data" extra. Each test drives the live view's buttons, touches and
 * configuration, and then checks what reached the camera by searching the captured output lines in
 * out. The helpers sent and logged read those lines, and poll waits until they appear. The out
 * list, the l1 field and StandIns.camera are shared by all tests, so signIn clears out and fills
 * l1 before each test. Tests that stop the camera or set a system property restore it in a finally
 * block.
 */
package com.garratix.rn.home;

import static com.garratix.rn.StandIns.out;
import static com.garratix.rn.StandIns.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garratix.rn.R;
import com.garratix.rn.StandIns;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.DeviceResponse;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.network.NetworkManager;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.time.Duration;
import java.util.List;


import standin.Camera;
import tool.PreferenceUtils;

/** Job 25: the L1 live view, opened as Home opens it (signed in, the L1 card's item under "msg_list_data"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class L1LiveJobsTest {

    /**
     * Runs once before any test: output capture starts before the services do, so every later line
     * they log can be searched in out.
     */
    @BeforeClass
    public static void start() throws Exception {
        StandIns.captureOut();
        StandIns.startAll();
    }

    /**
     * Shuts the services down once, after the last test.
     */
    @AfterClass
    public static void stop() {
        StandIns.stop();
    }

    /**
     * The device whose usn is "L1B3X8N5R7", picked in signIn. It stays null if the device list
     * lacks that usn, and the subscribe call in signIn then throws.
     */
    DeviceInfoBean l1;

    /**
     * Clearing out first means logged and sent see only this test's lines. The two GETs run at
     * once, and each callback fills its own slot of body.
     */
    @Before
    public void signIn() {
        out.clear();
        StandIns.signIn();
        String[] body = new String[2];
        NetworkManager.getInstance().get("web/profile/paas/user/v1/user/self", null, callback(body, 0));
        NetworkManager.getInstance().get("web/device/paas/device/v2/device/available", null, callback(body, 1));
        // onError also fills its slot, so this poll ends on a failed request as well as on a
        // success.
        poll(() -> body[0] != null && body[1] != null);
        UserManager.getInstance().setCurrentUser(new Gson().fromJson(body[0], User.class));
        // The list is cleared and refilled in place rather than replaced, so code that holds
        // DeviceManager's list sees the new devices.
        DeviceManager.getInstance().getDeviceList().clear();
        DeviceManager.getInstance().getDeviceList().addAll(new Gson().fromJson(body[1], DeviceResponse.class).getData().getList());
        for (DeviceInfoBean d : DeviceManager.getInstance().getDeviceList()) {
            // Gives each device a fixed random, for example "homeL1B3X8N5R7", which the subscribe
            // topic below is built from.
            d.setRandom("home" + d.getUsn());
            if ("L1B3X8N5R7".equals(d.getUsn())) l1 = d;
        }
        // Subscribing waits until the connection is up.
        MqttUtils mqtt = MqttUtils.getInstance(RuntimeEnvironment.getApplication());
        mqtt.connect();
        poll(mqtt::isConnected);
        mqtt.subscribe("/jujiucloud/jujiuvision/web/" + l1.getRandom(), "HomeFragment"); // Home's topic for this card
    }

    /**
     * Builds a callback that stores either the response body or "error " plus the exception in
     * body[i].
     */
    static NetworkManager.NetworkCallback callback(String[] body, int i) {
        return new NetworkManager.NetworkCallback() {
            @Override public void onSuccess(String response) { body[i] = response; }
            @Override public void onError(Exception e) { body[i] = "error " + e; }
        };
    }

    /**
     * True as soon as any captured line contains the text. This is a substring match, not a
     * whole-line match.
     */
    static boolean logged(String text) {
        for (String l : out) if (l.contains(text)) return true;
        return false;
    }

    /**
     * setup runs the activity through create, start and resume. The view counts as open only once
     * the spinner is gone and the camera has logged its data channel as open.
     */
    ActivityController<L1WebrtcActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), L1WebrtcActivity.class).putExtra("msg_list_data", l1);
        ActivityController<L1WebrtcActivity> c = Robolectric.buildActivity(L1WebrtcActivity.class, intent).setup();
        L1WebrtcActivity a = c.get();
        poll(() -> a.findViewById(R.id.spin_kit).getVisibility() == View.GONE && logged("L1B3X8N5R7 data channel open"));
        return c;
    }

    /**
     * Sends one event straight to the view with downTime 0 and metaState 0, then returns the event
     * to the pool.
     */
    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The camera's data-channel log holds a command with all these parts. */
    static void sent(String... parts) {
        // Only lines holding "L1B3X8N5R7 <- " count, and all the parts must be in the same line.
        // For example, sent("a", "b") does not match one line holding "a" and another holding "b".
        poll(() -> {
            for (String l : out) {
                if (!l.contains("L1B3X8N5R7 <- ")) continue;
                boolean all = true;
                for (String p : parts) all &= l.contains(p);
                if (all) return true;
            }
            return false;
        });
    }

    @Test
    public void sessionShowsBothStreamsStatsAndClock() {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        // The first captured line carrying an SDP offer. get() throws if none was logged.
        String offer = out.stream().filter(l -> l.contains("\"subtype\":\"offer\"")).findFirst().get();
        assertTrue(offer.contains("\"source\":\"/jujiucloud/jujiuvision/web/")); // its reply topic
        assertEquals(3, offer.split("m\\\\u003dvideo").length); // two video m-lines: two streams
        TextView rate = a.findViewById(R.id.rate);
        // The rate has to leave "0.00 " before the test goes on, which shows that bytes are
        // arriving.
        poll(() -> rate.getText().toString().endsWith("b/s") && !rate.getText().toString().startsWith("0.00 ")); // both streams' bytes
        assertTrue(((TextView) a.findViewById(R.id.tv_topTime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
        assertTrue(a.findViewById(R.id.btn_photo).isEnabled());
        // A MediaStream holding one video track and one audio track is built through reflection
        // and passed to the private handleRemoteStream. The activity must keep that audio track in
        // remoteAudioTrack.
        MediaStream one = ReflectionHelpers.callConstructor(MediaStream.class, ClassParameter.from(String.class, "one")); // one video, one audio
        one.videoTracks.add(ReflectionHelpers.callConstructor(VideoTrack.class, ClassParameter.from(String.class, "v"), ClassParameter.from(int.class, 0)));
        one.audioTracks.add(ReflectionHelpers.callConstructor(AudioTrack.class, ClassParameter.from(String.class, "a")));
        ReflectionHelpers.callInstanceMethod(a, "handleRemoteStream", ClassParameter.from(MediaStream.class, one));
        assertEquals(one.audioTracks.get(0), ReflectionHelpers.getField(a, "remoteAudioTrack"));
        // Tearing down must close the session, which the camera's log shows.
        c.pause().stop().destroy();
        poll(() -> logged("session closed"));
    }

    @Test
    public void plainStunServerFirstStillConnects() {
        // The property is set before the activity opens and is cleared in finally, so no other
        // test sees it.
        System.setProperty("standin.ice.stun", "true");
        try {
            open().pause().stop().destroy();
        } finally {
            System.clearProperty("standin.ice.stun");
        }
    }

    @Test
    public void ptzButtonsJoystickAndSpeed() {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        // Opens the PTZ panel so its seek bar and buttons can be used.
        a.findViewById(R.id.btn_operatingPanel).performClick();
        ((SeekBar) a.findViewById(R.id.seekBar_speed)).setProgress(40);
        // Progress 40 is stored as the string "40" under the device's sn, and it reaches the
        // camera as speed 0.4 (40 / 100).
        assertEquals("40", PreferenceUtils.getInstance().getStringValue(l1.getSn()));
        View left = a.findViewById(R.id.btnLeft);
        // A press sends a platform command with the current speed, and the release sends an "end"
        // command for the same direction.
        touch(left, MotionEvent.ACTION_DOWN, 1, 1);
        touch(left, MotionEvent.ACTION_UP, 1, 1);
        sent("\"direction\":\"left\"", "\"speed\":0.4", "\"subtype\":\"platform\"");
        sent("\"direction\":\"left\"", "\"platform\":\"end\"");
        View up = a.findViewById(R.id.btn_top);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        // A cancel must also send the end command, or the camera would keep turning.
        touch(up, MotionEvent.ACTION_CANCEL, 1, 1); // a parent takes the gesture over
        sent("\"direction\":\"up\"", "\"platform\":\"end\"");
        View dot = a.findViewById(R.id.redDot);
        // Dragging the red dot 2000 px to the right, far past its range, gives force 0.4, degree
        // 90 and version 2. Lifting the finger sends longUpEnd.
        touch(dot, MotionEvent.ACTION_DOWN, 0, 0);
        touch(dot, MotionEvent.ACTION_MOVE, 2000, 0);
        touch(dot, MotionEvent.ACTION_UP, 2000, 0);
        sent("\"force\":0.4", "\"degree\":90", "\"version\":2");
        sent("\"platform\":\"longUpEnd\"");
        c.pause().stop().destroy();
        // Resets the stored speed so later tests do not inherit 40.
        PreferenceUtils.getInstance().setStringValue(l1.getSn(), "");
    }

    @Test
    public void petGridAndReturnToDock() {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        a.findViewById(R.id.btn_pet).performClick();
        GridView grid = a.findViewById(R.id.gridView);
        // Clicks the adapter's rows 0, 1 and 5. Together these lead to the manualLaser, laser and
        // teasingPets 5 commands.
        for (int i : new int[]{0, 1, 5}) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        sent("\"platform\":\"manualLaser\"");
        sent("\"platform\":\"laser\"");
        sent("\"teasingPets\":5");
        View dock = a.findViewById(R.id.btn_recharge);
        dock.performClick();
        // The camera's reply with backcharge 1 leaves the dock button selected. It is cleared only
        // when the camera reports 0.
        sent("\"subtype\":\"backcharge\"", "\"backcharge\":1");
        poll(() -> logged("\"backcharge\":1}"));
        assertTrue(dock.isSelected());
        poll(() -> !dock.isSelected()); // docked after 3 s: backcharge 0
        c.pause().stop().destroy();
    }

    @Test
    public void failedReturnToDockShowsItsToast() {
        // The property is read outside this test's code and is cleared in finally, so only this
        // test sees it. The dock button must end up not selected, with the failure toast shown.
        System.setProperty("standin.backcharge", "6");
        try {
            ActivityController<L1WebrtcActivity> c = open();
            L1WebrtcActivity a = c.get();
            a.findViewById(R.id.btn_recharge).performClick();
            poll(() -> "回充失败：找不到家了".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(a.findViewById(R.id.btn_recharge).isSelected());
            c.pause().stop().destroy();
        } finally {
            System.clearProperty("standin.backcharge");
        }
    }

    @Test
    public void talkSoundAndResolution() {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        // Sound is turned on first. The voice button then toggles, sending speak start on the
        // first click and speak stop on the second.
        a.findViewById(R.id.btn_unmute).performClick();
        a.findViewById(R.id.btn_voice).performClick();
        sent("\"speak\":\"start\"");
        a.findViewById(R.id.btn_voice).performClick();
        sent("\"speak\":\"stop\"");
        a.findViewById(R.id.btn_hd).performClick();
        // Idles the main looper so the menu's rows are laid out before the test reads their
        // positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu slides in
        // The resolution menu is found as the first ListView in the window's view tree.
        ListView menu = find(a.getWindow().getDecorView(), ListView.class);
        View item = menu.getChildAt(1); // "1080p": a finger's tap on the menu's second row
        // A real down and up on the row, 200 ms apart, lets the list's own touch handling pick the
        // row, where performItemClick would skip that handling.
        touch(menu, MotionEvent.ACTION_DOWN, item.getLeft() + 5, item.getTop() + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch(menu, MotionEvent.ACTION_UP, item.getLeft() + 5, item.getTop() + 5);
        sent("\"subtype\":\"resolution\"", "\"resolution\":\"1080p\"");
        c.pause().stop().destroy();
    }

    @Test
    public void snapshotOfBothStreamsIsSavedAndUploaded() {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        // Without these registered URIs, writes into the media store would have nowhere to go.
        mediaStore(a, "images");
        a.findViewById(R.id.btn_photo).performClick();
        // Waits for exactly two gallery STS requests, one for each stream's snapshot.
        poll(() -> out.stream().filter(l -> l.contains("GET /api/web/ipc/saas/gallery/v1/sts")).count() == 2); // both saved, both sent to upload
        assertEquals("截图已保存到相册", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }

    @Test
    public void recordingBothStreamsIsSavedAndUploaded() throws Exception {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        mediaStore(a, "video");
        a.findViewById(R.id.btn_video).performClick();
        // The timer reaching 00:00:02 shows that recording has run for two seconds.
        poll(() -> "00:00:02".equals(((TextView) a.findViewById(R.id.tv_video_time)).getText().toString()));
        // Robolectric's recorders write nothing, so 4096 zero bytes are written to each recorder's
        // output path. This gives the upload something to send.
        for (String recorder : new String[]{"mediaRecorder1", "mediaRecorder2"}) { // what the phone's recorders wrote
            Field f = L1WebrtcActivity.class.getDeclaredField(recorder);
            f.setAccessible(true);
            Files.write(Paths.get(shadowOf((MediaRecorder) f.get(a)).getOutputPath()), new byte[4096]);
        }
        a.findViewById(R.id.btn_video).performClick();
        // Stopping resets the timer at once, before the uploads finish.
        assertEquals("00:00:00", ((TextView) a.findViewById(R.id.tv_video_time)).getText().toString());
        poll(() -> uploads("-video-record.mp4") == 2);
        c.pause().stop().destroy();
    }

    /** The phone's recorder stops with an error when no frame was encoded yet, as MediaRecorder.stop does. */
    @Implements(MediaRecorder.class)
    public static class NothingEncodedYet extends ShadowMediaRecorder {
        /**
         * Replaces stop for every MediaRecorder in the test that uses this shadow, so each stop
         * throws.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = NothingEncodedYet.class)
    public void recordingStoppedAtOnceLetsTheRecordersGo() {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        a.findViewById(R.id.btn_video).performClick();
        // The first recorder is read before the second click, because stopping may clear the
        // field.
        MediaRecorder first = ReflectionHelpers.getField(a, "mediaRecorder1");
        a.findViewById(R.id.btn_video).performClick();
        // Even though stop threw, the recorder must be released, and the renderer must no longer
        // hold its EglBase.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertNull(((CustomSurfaceViewRenderer) a.findViewById(R.id.remoteVideoView)).getEglBase()); // its surface is off the renderer
        c.pause().stop().destroy();
    }

    /** The phone's media store for the gallery entries the app inserts (none under Robolectric). */
    static void mediaStore(L1WebrtcActivity a, String kind) {
        // Registers content URIs numbered 1 to 4 under the given kind. Each write to one of them
        // collects into a fresh ByteArrayOutputStream.
        for (int i = 1; i <= 4; i++) {
            Uri uri = Uri.parse("content://media/external_primary/" + kind + "/media/" + i);
            shadowOf(a.getContentResolver()).registerOutputStreamSupplier(uri, ByteArrayOutputStream::new);
        }
    }

    /** Uploads the object store took (two answered in one millisecond get one key, so keys are not counted). */
    long uploads(String suffix) {
        // Counts successful object-store PUTs under the current user's gallery path, for example a
        // line ending "-video-record.mp4 -> 200".
        String prefix = "[oss] PUT /jujiu-prod/gallery/" + UserManager.getInstance().getCurrentUser().get_id() + "/";
        return out.stream().filter(l -> l.startsWith(prefix) && l.endsWith(suffix + " -> 200")).count();
    }

    @Test
    public void privacyBatteryFullScreenUpgradeAndBack() {
        ActivityController<L1WebrtcActivity> c = open();
        L1WebrtcActivity a = c.get();
        // Waits for the upgrade sheet, a TextView containing "版本:", before going on.
        poll(() -> find(a.getWindow().getDecorView(), TextView.class, "版本:") != null); // the upgrade sheet
        StandIns.camera.setPrivacyMode(l1.getUsn(), true);
        // With privacy on, the privacy layout shows and the photo button is disabled. Turning
        // privacy off hides the layout again.
        poll(() -> a.findViewById(R.id.ll_privacy).getVisibility() == View.VISIBLE && !a.findViewById(R.id.btn_photo).isEnabled());
        StandIns.camera.setPrivacyMode(l1.getUsn(), false);
        poll(() -> a.findViewById(R.id.ll_privacy).getVisibility() == View.GONE);
        // The second view's top margin is saved so it can be compared after the round trip through
        // full screen and landscape.
        int gap = ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.rl_surfaceView2).getLayoutParams()).topMargin;
        a.findViewById(R.id.btn_full2).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rl_surfaceView).getVisibility());
        turn(c, Configuration.ORIENTATION_LANDSCAPE);
        // In full screen, back only leaves full screen: the activity must not finish, and the
        // first view shows again.
        a.findViewById(R.id.iv_back).performClick(); // leaves full screen only
        turn(c, Configuration.ORIENTATION_PORTRAIT);
        assertEquals(gap, ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.rl_surfaceView2).getLayoutParams()).topMargin);
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_surfaceView).getVisibility());
        a.findViewById(R.id.iv_set).performClick();
        // The settings screen is started with extras that hold the device's _id.
        assertTrue(String.valueOf(shadowOf(a).getNextStartedActivity().getExtras()).contains("settings?_id=" + l1.get_id()));
        a.findViewById(R.id.iv_back).performClick();
        poll(a::isFinishing);
        // Leaving the live view uploads a camera preview under this key and sends hangup to the
        // camera.
        String key = "jujiu-prod/camera_preview/" + UserManager.getInstance().getCurrentUser().get_id() + "/" + l1.getUsn();
        poll(() -> StandIns.servers.keys().contains(key));
        c.pause().stop().destroy();
        poll(() -> logged("\"subtype\":\"hangup\""));
        // taps before the device status has come: the API stand-in answers nothing while the test holds it
        synchronized (StandIns.servers) {
            c = Robolectric.buildActivity(L1WebrtcActivity.class, a.getIntent()).setup();
            c.get().findViewById(R.id.ll_wonderful_push).performClick();
            c.get().findViewById(R.id.ll_playback_video).performClick();
            assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
        }
        c.pause().stop().destroy();
    }

    /** The phone turns as the screen asked. */
    static void turn(ActivityController<L1WebrtcActivity> c, int orientation) {
        // Copies the current configuration and changes only the orientation before delivering it
        // to the activity.
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        config.orientation = orientation;
        c.configurationChange(config);
    }

    @Test
    public void cameraGoneRetriesThenOfflineSheet() throws Exception {
        // The camera is stopped, so the activity can never connect.
        StandIns.camera.stop();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), L1WebrtcActivity.class).putExtra("msg_list_data", l1);
            ActivityController<L1WebrtcActivity> c = Robolectric.buildActivity(L1WebrtcActivity.class, intent).setup();
            L1WebrtcActivity a = c.get();
            // Five rounds: each real 500 ms sleep lets background threads run, then the main
            // looper moves 8 s ahead, 40 s of looper time in all.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            }
            poll(() -> a.findViewById(R.id.ll_warning).getVisibility() == View.VISIBLE);
            assertTrue(find(a.getWindow().getDecorView(), TextView.class, "已离线") != null);
            c.pause().stop().destroy();
        } finally {
            // Starts a new camera on the same broker and seed, so the tests that follow have one.
            StandIns.camera = Camera.start(StandIns.broker.uri(), StandIns.SEED);
        }
    }

    /**
     * Finds the first view of the type, with no text filter.
     */
    static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, null);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
