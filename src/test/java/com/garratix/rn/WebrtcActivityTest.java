/*
 * Drives the E1 live-view screen under Robolectric against the local servers, MQTT broker and
 * simulated camera that start() launches once for the class. Each test opens the screen through
 * open(), waits with until() while advancing the main looper, and then checks views, logs and the
 * camera's console lines. System.out is copied into the shared buffer out, and tests take
 * out.length() as a mark before an action so camera() only searches the lines written after it.
 * NAME_ASCENDING ordering matters because zzOfflineCameraGetsTheOfflineSheet stops the camera; its
 * finally block starts a new one.
 */
package com.garratix.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garratix.rn.home.MqttUtils;
import com.garratix.rn.home.WebrtcActivity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.manager.AuthManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import tool.PreferenceUtils;

/** Job 24: the E1 live view, from the intent Home sends to the camera stand-in's answers. */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class WebrtcActivityTest {
    /**
     * usn of the seeded E1 that most tests open; it also appears in the device MQTT topic and in
     * the preview object key.
     */
    static final String USN = "E1A7K2M9Q4";
    /**
     * _id of the seeded user; open() makes it the current user, and the gallery and camera_preview
     * object keys contain it.
     */
    static final String USER = "6650a1b2c3d4e5f6a7b8c9d0";

    /**
     * usn of the second E1 that start() appends to the seed with linux firmware 1.1.38, used by
     * the resolution-menu test.
     */
    static final String OLD_USN = "E1OLDFW138";
    /**
     * Everything printed after start() accumulates here and is never cleared, so readers pass a
     * mark offset instead of reading from the start. It is a StringBuffer because print calls can
     * come from other threads.
     */
    static final StringBuffer out = new StringBuffer();
    /**
     * The real System.out, restored by stop() and still written to by the tee so output stays
     * visible.
     */
    static java.io.PrintStream console;
    /**
     * Temp seed shared by the servers and the camera, kept so the offline test can start a new
     * camera from the same data.
     */
    static java.io.File seedFile;

    /** The seed plus a second E1 of this user on firmware 1.1.38; the camera's log is kept in out. */
    @BeforeClass
    public static void start() throws Exception {
        // The original stream is saved before it is replaced, because the tee writes through to it
        // and stop() puts it back.
        console = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                // Each single byte goes to the console and is appended to out as one char.
                console.write(b);
                out.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                // Bulk writes are decoded as UTF-8 before appending, so lines with Chinese text
                // can be matched as strings.
                out.append(new String(b, off, len, java.nio.charset.StandardCharsets.UTF_8));
            }
        }, true, "UTF-8"));
        // Starts from the shared seed file and adds one more device to its devices array before
        // anything reads it.
        JsonObject seed = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(StandIns.SEED.toPath())).getAsJsonObject();
        // deepCopy keeps the first device unchanged; the copy keeps all of its other fields, such
        // as the owner and name, and only the ids and firmware below differ.
        JsonObject old = seed.getAsJsonArray("devices").get(0).getAsJsonObject().deepCopy();
        old.addProperty("usn", OLD_USN);
        old.addProperty("sn", "E1SN20250138");
        old.addProperty("_id", "6650b0000000000000000138");
        // Firmware 1.1.38 is below the 1.1.41 that the resolution test's name refers to.
        old.getAsJsonObject("version").addProperty("linux", "1.1.38");
        seed.getAsJsonArray("devices").add(old);
        // The extended seed goes to a temp file that the JVM deletes on exit, so the shared seed
        // file itself is never changed.
        seedFile = java.io.File.createTempFile("seed", ".json");
        seedFile.deleteOnExit();
        java.nio.file.Files.writeString(seedFile.toPath(), seed.toString());
        // Servers go on port 443. The broker is started before the camera because the camera is
        // given the broker's uri.
        StandIns.servers = standin.Servers.start(443, seedFile);
        StandIns.broker = new standin.Broker().start();
        StandIns.camera = standin.Camera.start(StandIns.broker.uri(), seedFile);
    }

    @AfterClass
    public static void stop() {
        // Stops what start() launched, then restores the console so later classes print normally.
        StandIns.stop();
        System.setOut(console);
    }

    /**
     * Polls ok until it holds, failing with "timed out: " plus what after ms milliseconds of wall
     * time. Each round sleeps 50 ms of real time and advances the paused main looper by 50 ms, so
     * both background threads and posted main-thread work can make progress. A condition that
     * already holds returns at once without idling.
     */
    static void until(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            // The deadline is only checked after ok returns false, so a condition that becomes
            // true at the last moment still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(50);
            // Without advancing the looper, callbacks that network or MQTT threads post to the
            // main thread would never run, and the view conditions could not change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Signs in as the seeded user (a stored token), then opens the E1 card's intent. */
    static ActivityController<WebrtcActivity> open(String usn) throws Exception {
        // Dropping the cached singleton makes getInstance build a fresh one, so each open() starts
        // from the same preference state.
        PreferenceUtils.INSTANCE = null;
        PreferenceUtils.getInstance().setIntValue("login", 1);
        // A one-slot array lets the anonymous callback set a flag that the lambda in until() can
        // read.
        boolean[] done = new boolean[1];
        AuthManager.getInstance().nativeLogin("demo", "demo123", new AuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(org.json.JSONObject userInfo) {
                done[0] = true;
            }

            @Override
            public void onAuthError(String error) {
                // A login error is thrown from inside the callback; if it does not reach the test,
                // the wait below times out after 15 s.
                throw new AssertionError(error);
            }
        });
        until("login", 15000, () -> done[0]);
        // Only the _id is set on the current user; the object key checks in the tests are built
        // from this same USER value.
        UserManager.getInstance().setCurrentUser(new Gson().fromJson("{\"_id\":\"" + USER + "\"}", User.class));
        // Home has MQTT connected before a card is tapped.
        MqttUtils.getInstance(null).connect();
        // The screen signals over this shared client, so the connection must be up before the
        // activity is built.
        until("mqtt", 10000, () -> MqttUtils.getInstance(null).isConnected());
        // Picks the device with this usn from the servers' live list; get() throws if no device
        // has it.
        JsonObject device = StandIns.servers.devices().stream().filter(d -> usn.equals(d.get("usn").getAsString())).findFirst().get();
        DeviceInfoBean item = new Gson().fromJson(device, DeviceInfoBean.class);
        // The device list is cut down to this one item, because the tests later read
        // getDeviceList().get(0) as the open device.
        DeviceManager.getInstance().getDeviceList().clear();
        DeviceManager.getInstance().getDeviceList().add(item);
        // The device travels as the "msg_list_data" extra, which is the key the screen reads.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebrtcActivity.class).putExtra("msg_list_data", item);
        // Granting the microphone and media-image permissions up front lets talk, snapshot and
        // recording run without a permission prompt.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_MEDIA_IMAGES);
        // setup() runs the activity through create, start, resume and visible, so the session
        // starts connecting as soon as this returns.
        return Robolectric.buildActivity(WebrtcActivity.class, intent).setup();
    }

    /**
     * The screen counts as connected once the loading spinner is GONE and the pet button is
     * enabled, waiting up to 20 s.
     */
    static WebrtcActivity connected(ActivityController<WebrtcActivity> c) throws InterruptedException {
        WebrtcActivity a = c.get();
        until("connected", 20000, () -> v(a, "spin_kit").getVisibility() == View.GONE && v(a, "btn_pet").isEnabled());
        return a;
    }

    /** Waits until the camera stand-in logged a data-channel line from the app containing text. */
    static void camera(int mark, String text) throws InterruptedException {
        // Only text after mark is searched. The cheap contains(" <- {") check skips splitting into
        // lines until some incoming JSON has been logged. A matching line starts with "[camera] "
        // and holds both " <- " and text, so a message sent before the mark cannot satisfy a later
        // check.
        until("camera got " + text, 5000, () -> out.substring(mark).contains(" <- {") && out.substring(mark).lines()
                .anyMatch(l -> l.startsWith("[camera] ") && l.contains(" <- ") && l.contains(text)));
    }

    /**
     * Depth-first search from root that returns the first TextView whose text starts with prefix,
     * or null; the sheets are found this way because they have no id known to the test.
     */
    static android.widget.TextView text(View root, String prefix) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().startsWith(prefix)) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView t = text(((android.view.ViewGroup) root).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Builds a single-pointer event with down time 0 and coordinates relative to the view, and
     * hands it straight to the view.
     */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Looks up the id by its resource name at runtime, so tests can name views such as "btn_pet"
     * as strings.
     */
    static View v(WebrtcActivity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    @Test
    public void sessionConnectsAndBackLeavesWithPreview() throws Exception {
        System.setProperty("standin.ice.stun", "true"); // a plain STUN entry (no username, credential) first
        ActivityController<WebrtcActivity> c = open(USN);
        WebrtcActivity a = c.get();
        // The property is cleared in finally, so later tests get the default ICE list even if this
        // wait times out.
        try {
            until("connected", 20000, () -> v(a, "spin_kit").getVisibility() == View.GONE && v(a, "btn_pet").isEnabled());
        } finally {
            System.clearProperty("standin.ice.stun");
        }
        android.widget.TextView rate = (android.widget.TextView) v(a, "rate");
        // A bitrate label ending in "/s" shows that statistics are arriving from the live session.
        until("bitrate", 5000, () -> rate.getText().toString().endsWith("/s"));
        // The subtitle shows the desc the seed gives this device.
        assertEquals("客厅", ((android.widget.TextView) v(a, "tv_sub_title")).getText().toString());
        // a device reply that is neither an answer nor a candidate (get_info) on the screen's topic
        String web = "/acmecloud/acmevision/web/" + org.robolectric.util.ReflectionHelpers.getField(a, "randomStr");
        // Publishing on the device topic with that source makes the screen receive a
        // command_signal reply whose subtype is get_info.
        MqttUtils.getInstance(null).publish("/acmecloud/acmevision/device/" + USN, "{\"type\":\"command_signal\",\"subtype\":\"get_info\",\"source\":\"" + web + "\"}");
        until("get_info reply", 5000, () -> org.robolectric.shadows.ShadowLog.getLogsForTag("WebRTCExample").stream().anyMatch(l -> l.msg.contains("\"subtype\":\"get_info\",\"source\":\"/acmecloud/acmevision/device/")));
        // The extra half second lets any parse failure be logged before the log is checked for it.
        Thread.sleep(500);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("MqttUtils").stream().noneMatch(l -> l.msg.startsWith("onMessageReceived failed")));

        // ll_left is the back button; leaving is expected to capture a preview of the last frame.
        v(a, "ll_left").performClick();
        until("finished", 10000, a::isFinishing);
        // The preview path is stored on the list item, which is why open() kept only one device in
        // the list.
        String preview = DeviceManager.getInstance().getDeviceList().get(0).getLocalImageUrl();
        assertNotNull(preview);
        assertTrue(new java.io.File(preview).length() > 0);
        // The upload lands under camera_preview/USER/USN in the acme-prod bucket.
        until("preview uploaded", 10000, () -> StandIns.servers.getObject("acme-prod", "camera_preview/" + USER + "/" + USN) != null);
        c.pause().stop().destroy();
    }

    @Test
    public void joystickTalkSnapshotAndRecording() throws Exception {
        ActivityController<WebrtcActivity> c = open(USN);
        WebrtcActivity a = connected(c);
        View rocker = v(a, "rockerView");
        // Centre of the joystick in view coordinates; the moves below are offsets from it.
        float cx = rocker.getWidth() / 2f, cy = rocker.getHeight() / 2f;
        // Taking the mark before the tap keeps commands from earlier tests from matching.
        int mark = out.length();
        // A quick tap 40 px left of centre is expected to send "platform":"left".
        touch(rocker, android.view.MotionEvent.ACTION_DOWN, cx - 40, cy);
        touch(rocker, android.view.MotionEvent.ACTION_UP, cx - 40, cy);
        camera(mark, "\"platform\":\"left\"");
        mark = out.length();
        // Pressing 40 px above centre and holding for half a second turns into a long press,
        // sending longUpStart, and the release sends longUpEnd.
        touch(rocker, android.view.MotionEvent.ACTION_DOWN, cx, cy - 40);
        Thread.sleep(500);
        camera(mark, "\"platform\":\"longUpStart\"");
        touch(rocker, android.view.MotionEvent.ACTION_UP, cx, cy - 40);
        // The mark is not moved here, but longUpEnd is a different string, so the earlier start
        // line cannot satisfy this check.
        camera(mark, "\"platform\":\"longUpEnd\"");

        mark = out.length();
        // btn_voice toggles talking: the first click sends speak start, the second speak stop.
        v(a, "btn_voice").performClick();
        camera(mark, "\"speak\":\"start\"");
        v(a, "btn_voice").performClick();
        camera(mark, "\"speak\":\"stop\"");

        v(a, "btn_photo").performClick();
        // Snapshots are uploaded to acme-prod under gallery/USER/ with a name ending in
        // -video-snapshot.jpg.
        until("snapshot uploaded", 10000, () -> StandIns.servers.keys().stream()
                .anyMatch(k -> k.startsWith("acme-prod/gallery/" + USER + "/") && k.endsWith("-video-snapshot.jpg")));
        until("toast", 5000, () -> "图片上传成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        android.widget.TextView time = (android.widget.TextView) v(a, "tv_video_time");
        v(a, "btn_video").performClick();
        // The recording timer must reach 00:00:02 before stopping, so the clip has some length.
        until("timer", 5000, () -> time.getText().toString().equals("00:00:02"));
        // Registers the Gallery provider under the MediaStore authority so that saving the
        // recording to the gallery has somewhere to go.
        Robolectric.setupContentProvider(standin.Gallery.class, android.provider.MediaStore.AUTHORITY); // the phone's media store
        java.lang.reflect.Field recorder = WebrtcActivity.class.getDeclaredField("mediaRecorder");
        recorder.setAccessible(true); // what the phone's recorder wrote
        // Robolectric's MediaRecorder writes no file, so 4096 bytes are written at its output path
        // to give the upload something to send.
        java.nio.file.Files.write(java.nio.file.Paths.get(shadowOf((android.media.MediaRecorder) recorder.get(a)).getOutputPath()), new byte[4096]);
        // The second click stops recording and starts the upload, ending in a -video-record.mp4
        // key.
        v(a, "btn_video").performClick();
        until("recording uploaded", 10000, () -> StandIns.servers.keys().stream()
                .anyMatch(k -> k.startsWith("acme-prod/gallery/" + USER + "/") && k.endsWith("-video-record.mp4")));
        assertEquals(View.GONE, time.getVisibility());
        // Waiting in real time and then advancing the looper 3 s shows the timer stays reset at
        // 00:00:00 after recording stops.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("00:00:00", time.getText().toString());
        c.pause().stop().destroy();
    }

    @Test
    public void petTeasingAndCameraStateFromDataChannel() throws Exception {
        ActivityController<WebrtcActivity> c = open(USN);
        WebrtcActivity a = connected(c);
        int mark = out.length();
        v(a, "btn_pet").performClick();
        // The pet button opens a dialog, taken as the latest shown; tv_auto_pet in it starts the
        // laser.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.tv_auto_pet).performClick();
        camera(mark, "\"platform\":\"laser\"");
        // The camera's answer over the data channel marks the pet button as selected.
        until("laser on", 5000, () -> v(a, "btn_pet").isSelected());
        // Index 1 of getCompoundDrawables is the top drawable, which switches to button_icon_yes
        // while the laser is on.
        until("laser icon", 5000, () -> shadowOf(((android.widget.TextView) v(a, "btn_pet")).getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.button_icon_yes);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("WebRTCExample").stream().noneMatch(l -> l.msg.startsWith("Failed to parse JSON")));
        v(a, "btn_pet").performClick();
        android.widget.TextView auto = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_auto_pet);
        // On reopening, the auto entry is drawn in colorPrimary to mark the mode now running.
        assertEquals(a.getColor(R.color.colorPrimary), auto.getCurrentTextColor());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_cat_angry).performClick();
        // tv_cat_angry sends teasingPets 14; the same mark is reused because this value differs
        // from the earlier laser line.
        camera(mark, "\"teasingPets\":14");

        // The camera pushes privacy mode on, and the screen shows its privacy layer and disables
        // snapshots; turning it off reverses both.
        StandIns.camera.setPrivacyMode(USN, true);
        until("privacy", 5000, () -> v(a, "ll_privacy").getVisibility() == View.VISIBLE && !v(a, "btn_photo").isEnabled());
        StandIns.camera.setPrivacyMode(USN, false);
        until("privacy off", 5000, () -> v(a, "ll_privacy").getVisibility() == View.GONE && v(a, "btn_photo").isEnabled());
        // A battery change pushed by the camera must end with the battery icon built from
        // battery_icon2.
        StandIns.camera.setBattery(USN, 2, 0);
        android.widget.ImageView battery = (android.widget.ImageView) v(a, "iv_battery");
        until("battery", 5000, () -> battery.getDrawable() != null
                && shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.battery_icon2);
        c.pause().stop().destroy();
    }

    @Test
    public void fullScreenLandscapeButtonsAndZoom() throws Exception {
        ActivityController<WebrtcActivity> c = open(USN);
        WebrtcActivity a = connected(c);
        v(a, "btn_full").performClick();
        // btn_full only requests landscape; Robolectric does not rotate, so the test applies the
        // land qualifier and a configuration change itself.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(a.getResources().getConfiguration());
        // In landscape the horizontal control bar linear_h is shown.
        assertEquals(View.VISIBLE, v(a, "linear_h").getVisibility());
        int mark = out.length();
        v(a, "btn_pet_h").performClick();
        // In landscape, btn_pet_h opens a menu whose first item sends manualLaser.
        v(a, "button_item1").performClick();
        camera(mark, "\"platform\":\"manualLaser\"");
        View rocker = v(a, "rockerView_h");
        // The landscape joystick rockerView_h sends "right" for a tap 40 px right of its centre.
        touch(rocker, android.view.MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f + 40, rocker.getHeight() / 2f);
        touch(rocker, android.view.MotionEvent.ACTION_UP, rocker.getWidth() / 2f + 40, rocker.getHeight() / 2f);
        camera(mark, "\"platform\":\"right\"");

        // a pinch spreading the fingers by more than 50 px zooms one step
        View g = v(a, "gesture_video_view");
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] pp = {new android.view.MotionEvent.PointerProperties(), new android.view.MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[1].id = 1;
        // Pointer x positions for each event: the fingers start 300 px apart and end 500 px apart,
        // a spread of 200 px, well over the 50 px step.
        float[][] xs = {{100, 400}, {100, 400}, {50, 450}, {0, 500}, {0, 500}};
        // Sequence: first finger down, second finger down (pointer index 1), two moves, then the
        // second finger up.
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < 5; i++) {
            android.view.MotionEvent.PointerCoords[] pc = {new android.view.MotionEvent.PointerCoords(), new android.view.MotionEvent.PointerCoords()};
            pc[0].x = xs[i][0];
            pc[1].x = xs[i][1];
            pc[0].y = pc[1].y = 100;
            // The first event carries only pointer 0; every later event carries both.
            int n = i == 0 ? 1 : 2;
            // Events are 20 ms apart on a shared down time t, so the detector sees one continuous
            // gesture.
            g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, actions[i], n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // After the animation time, one zoom step leaves the remote video at scaleX 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2f, v(a, "remoteVideoView").getScaleX(), 0.01f);

        // Clicking btn_full again requests portrait and brings back the portrait bottom bar
        // ll_bottom.
        v(a, "btn_full").performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, v(a, "ll_bottom").getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void linksOpenTheWebScreen() throws Exception {
        ActivityController<WebrtcActivity> c = open(USN);
        WebrtcActivity a = connected(c);
        org.robolectric.shadows.ShadowActivity sa = shadowOf(a);
        // Clearing the queue means each getNextStartedActivity below returns the web screen opened
        // by the click just before it.
        sa.clearNextStartedActivities();
        v(a, "ll_wonderful_push").performClick();
        // Both links carry the usn and isOwner=true in the WEB_URL extra.
        assertEquals("https://ipc-app.example/zh/pixelbot/device/record_v2?usn=" + USN + "&isOwner=true", sa.getNextStartedActivity().getStringExtra("WEB_URL"));
        v(a, "ll_playback_video").performClick();
        assertEquals("https://ipc-app.example/zh/pixelbot/device/replay?usn=" + USN + "&isOwner=true", sa.getNextStartedActivity().getStringExtra("WEB_URL"));
        v(a, "tv_right").performClick();
        // The settings link is only checked by prefix, since the _id comes from the device data.
        assertTrue(sa.getNextStartedActivity().getStringExtra("WEB_URL").startsWith("https://ipc-app.example/zh/pixelbot/device/settings?_id="));
        // back from the settings page: the screen asks for the device again, shows its name and keeps the list in step
        DeviceManager.getInstance().getDeviceList().get(0).setDesc("");
        // Stop and restart stand for coming back from the settings web page; the restart fetches
        // the device again and refills desc, which was emptied just before.
        c.pause().stop().restart().resume();
        until("name after return", 10000, () -> "客厅".equals(DeviceManager.getInstance().getDeviceList().get(0).getDesc()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("客厅", ((android.widget.TextView) v(a, "tv_sub_title")).getText().toString());
        // While recording, a click on settings opens nothing and shows a toast instead; the second
        // btn_video click stops the recording.
        v(a, "btn_video").performClick();
        v(a, "tv_right").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, sa.getNextStartedActivity());
        assertEquals("画面正在录制中,请先关闭~", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        v(a, "btn_video").performClick();
        c.pause().stop().destroy();
        // taps before the device status has come: the API stand-in answers nothing while the test holds it
        synchronized (StandIns.servers) {
            c = Robolectric.buildActivity(WebrtcActivity.class, a.getIntent()).setup();
            v(c.get(), "ll_wonderful_push").performClick();
            v(c.get(), "ll_playback_video").performClick();
            assertEquals(null, sa.getNextStartedActivity());
        }
        c.pause().stop().destroy();
    }

    @Test
    public void firmwareCheckShowsUpgradeSheet() throws Exception {
        ActivityController<WebrtcActivity> c = open(USN);
        WebrtcActivity a = c.get();
        // The update sheet has no known view id, so it is found by the text prefix of its version
        // line.
        until("upgrade sheet", 10000, () -> text(a.getWindow().getDecorView(), "版本:") != null);
        assertEquals("版本:1.1.46", text(a.getWindow().getDecorView(), "版本:").getText().toString());
        assertNotNull(text(a.getWindow().getDecorView(), "1. 优化激光逗宠的稳定性"));
        // tv_agree on the sheet opens the OTA web page with fromApp=true.
        a.getWindow().getDecorView().findViewById(R.id.tv_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://ipc-app.example/zh/pixelbot/my/ota?fromApp=true", shadowOf(a).getNextStartedActivity().getStringExtra("WEB_URL"));
        c.pause().stop().destroy();
    }

    @Test
    public void resolutionMenuHidesAutoBelowFirmware1_1_41() throws Exception {
        ActivityController<WebrtcActivity> c = open(OLD_USN);
        WebrtcActivity a = connected(c);
        // The real wait and looper idle let the device info with its firmware reach the screen
        // before the menu is built.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        v(a, "btn_hd").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // reduce keeps the last BottomMenu in the running dialog list, which is the one btn_hd
        // just opened.
        com.kongzue.dialogx.dialogs.BottomMenu menu = (com.kongzue.dialogx.dialogs.BottomMenu) com.kongzue.dialogx.interfaces.BaseDialog.getRunningDialogList()
                .stream().filter(d -> d instanceof com.kongzue.dialogx.dialogs.BottomMenu).reduce((x, y) -> y).get();
        // For firmware 1.1.38 the menu lists only the three fixed resolutions, with no auto entry.
        assertEquals(java.util.Arrays.asList("720p", "1080p", "2.5k"), menu.getMenuList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
        int mark = out.length();
        // the user's tap on the second entry (the menu's own touch guards need a real finger)
        menu.getOnMenuItemClickListener().onClick(menu, menu.getMenuList().get(1), 1);
        camera(mark, "\"resolution\":\"1080p\"");
        c.pause().stop().destroy();
    }

    /** Runs last (zz): with the camera stopped the screen retries, then shows the offline sheet. */
    @Test
    public void zzOfflineCameraGetsTheOfflineSheet() throws Exception {
        // With the camera stopped, nothing answers the session, so the screen keeps retrying.
        StandIns.camera.stop();
        try {
            ActivityController<WebrtcActivity> c = open(USN);
            WebrtcActivity a = c.get();
            int mark = out.length();
            // Up to 70 rounds, each 100 ms of real time and 500 ms of looper time, so at most 35 s
            // of screen time pass before the warning must be visible.
            for (int i = 0; i < 70 && v(a, "ll_warning").getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals(View.VISIBLE, v(a, "ll_warning").getVisibility());
            // Splitting with limit -1 keeps trailing pieces, so more than 3 pieces means the
            // server-lookup path appeared at least 3 times after the mark, proving retries.
            assertTrue(out.substring(mark).split("webrtc-server/v1/server/usn", -1).length > 3);
            android.widget.TextView step3 = a.getWindow().getDecorView().findViewById(R.id.text3);
            ((android.text.Spanned) step3.getText()).getSpans(0, step3.length(), android.text.style.ClickableSpan.class)[0].onClick(step3);
            assertEquals(com.garratix.rn.device.binding.BindingStep1Activity.class.getName(),
                    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            c.pause().stop().destroy();
        } finally {
            // A new camera is started in finally, so the camera is running again even if an
            // assertion above failed.
            StandIns.camera = standin.Camera.start(StandIns.broker.uri(), seedFile);
        }
    }
}
