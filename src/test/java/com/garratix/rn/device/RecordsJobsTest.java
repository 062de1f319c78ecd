/*
 * Tests the all-devices grid and record playback as reached from Home's section rows. Before each
 * test, signIn clears the captured output, signs in and fetches the device and message lists from
 * the StandIns servers. fromHome binds a HomeRecyclerViewAdapter section and taps it, returning
 * the Intent the app would start. Playback tests put an object in the bucket, open
 * RecordDetailActivity from the matching message row, and drive the VideoView's prepared and
 * completion listeners with a Player so the screen's controller reacts as on a phone.
 */
package com.garratix.rn.device;

import static com.garratix.rn.StandIns.out;
import static com.garratix.rn.StandIns.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.garratix.rn.R;
import com.garratix.rn.StandIns;
import com.garratix.rn.device.detail.RecordDetailActivity;
import com.garratix.rn.home.HomeRecyclerViewAdapter;
import com.garratix.rn.home.L1WebrtcActivity;
import com.garratix.rn.home.MqttUtils;
import com.garratix.rn.home.WebrtcActivity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceResponse;
import com.garratix.rn.home.bean.MsgList;
import com.garratix.rn.home.bean.MsgResponseData;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.video.RecordMediaController;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import tool.PreferenceUtils;

/** Jobs 18 and 23: the all-devices grid and record playback, reached from Home's sections. */
@RunWith(RobolectricTestRunner.class)
public class RecordsJobsTest {
    /**
     * Bucket that record playback, download and delete tests write to and check.
     */
    static final String BUCKET = "pikebao-cloudstorage-1d";
    static final String KEY = "record/E1A7K2M9Q4/1746097200000.mp4"; // the E1 "cat" message of the seed

    /**
     * Output capture is set up before the servers start, so their lines reach StandIns.out.
     */
    @BeforeClass
    public static void start() throws Exception {
        StandIns.captureOut();
        StandIns.startAll();
    }

    @AfterClass
    public static void stop() {
        StandIns.stop();
    }

    /**
     * Both lists are fetched again before each test, so changes one test makes through setters do
     * not reach the next.
     */
    List<DeviceInfoBean> devices;
    List<MsgList> messages;

    @Before
    public void signIn() {
        // Clearing out means searches only see lines from this test.
        out.clear();
        StandIns.signIn();
        // One slot for each response. An error also fills its slot with "error ..." text, so the
        // poll ends and the parse below fails instead.
        String[] body = new String[2];
        NetworkManager.getInstance().get("web/device/paas/device/v2/device/available", null, callback(body, 0));
        NetworkManager.getInstance().get("web/device-cloud/paas/notification/v1/me/partV2", null, callback(body, 1));
        poll(() -> body[0] != null && body[1] != null);
        // The device list is read from data.list of the device response.
        devices = new Gson().fromJson(body[0], DeviceResponse.class).getData().getList();
        // The message list is read from the data object of the notification response.
        messages = new Gson().fromJson(JsonParser.parseString(body[1]).getAsJsonObject().get("data"), MsgResponseData.class).getList();
    }

    static NetworkManager.NetworkCallback callback(String[] body, int i) {
        return new NetworkManager.NetworkCallback() {
            // Either outcome writes a non-null string, which is what the poll in signIn waits for.
            @Override public void onSuccess(String response) { body[i] = response; }
            @Override public void onError(Exception e) { body[i] = "error " + e; }
        };
    }

    static DeviceInfoBean device(List<DeviceInfoBean> list, String usn) {
        // Linear search by usn; a missing device fails the test with its usn in the message.
        for (DeviceInfoBean d : list) if (usn.equals(d.getUsn())) return d;
        throw new AssertionError("no device " + usn);
    }

    /** Home's section row (1 devices, 2 messages) as the home list binds it; returns what a tap in it started. */
    Intent fromHome(int row, String messageImagePart) {
        // A bare Activity acts as host, so the Intent the section starts can be read from its
        // shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter gets an empty first list plus the fetched devices and messages, and rows 1
        // and 2 bind their sections from these.
        HomeRecyclerViewAdapter home = new HomeRecyclerViewAdapter(host, new ArrayList<>(), devices, messages);
        ViewGroup parent = new android.widget.FrameLayout(host);
        // The holder is created for the row's own view type, then bound, as RecyclerView would do.
        RecyclerView.ViewHolder section = home.onCreateViewHolder(parent, home.getItemViewType(row));
        home.onBindViewHolder(section, row);
        if (messageImagePart == null) {
            // With no image part, the section's right_title link is tapped.
            section.itemView.findViewById(R.id.right_title).performClick();
        } else {
            RecyclerView list = section.itemView.findViewById(R.id.section_list);
            RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
            // Each message row whose request image contains the part is bound and tapped; rows
            // with no image are skipped, and if none match, no activity is started.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getPayload().getRequest().getImage() == null
                        || !messages.get(i).getPayload().getRequest().getImage().contains(messageImagePart)) continue;
                RecyclerView.ViewHolder h = rows.onCreateViewHolder(list, rows.getItemViewType(i));
                rows.onBindViewHolder(h, i);
                h.itemView.performClick();
            }
        }
        return shadowOf(host).getNextStartedActivity();
    }

    static int resId(Drawable d) {
        // 0 stands for no drawable, so asserting on null backgrounds still compares ints.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void allDevicesGridWakesAndOpensTheDevice() {
        // Online with level 3 is expected to show battery_75 in the first cell.
        device(devices, "E1A7K2M9Q4").setOnline(true);
        device(devices, "E1A7K2M9Q4").setLevel(3);
        Intent intent = fromHome(1, null);
        assertEquals(AllDeviceActivity.class.getName(), intent.getComponent().getClassName());
        AllDeviceActivity a = Robolectric.buildActivity(AllDeviceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = a.findViewById(R.id.devices);
        // The grid shows the three seeded devices.
        assertEquals(3, grid.getAdapter().getCount());
        View e1 = grid.getAdapter().getView(0, null, grid);
        assertEquals("客厅", ((TextView) e1.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(R.drawable.battery_75, resId(e1.findViewById(R.id.battery).getBackground()));
        MqttUtils mqtt = MqttUtils.getInstance(a); // the app's client, connected to this class's broker
        mqtt.connect();
        poll(mqtt::isConnected);
        // Tapping an online E1 opens WebrtcActivity with the device as the msg_list_data extra,
        // and publishes a wake-up that carries the access token.
        e1.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebrtcActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("E1A7K2M9Q4", ((DeviceInfoBean) next.getParcelableExtra("msg_list_data")).getUsn());
        String token = PreferenceUtils.getInstance().getStringValue("access_token");
        poll(() -> out.stream().anyMatch(l -> l.contains("mqtt /jujiucloud/wakeup/E1A7K2M9Q4 <-") && l.contains(token)));
        // The second cell opens the L1 live-view screen instead.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals(L1WebrtcActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridCellShowsItsOwnDeviceWhenRecycled() {
        DeviceInfoBean e1 = device(devices, "E1A7K2M9Q4"), l1 = device(devices, "L1B3X8N5R7"), p1 = device(devices, "P1C6T1W4Z2");
        l1.setSleep(true);
        l1.setLevel(1);                          // offline, asleep, low battery
        p1.setCondition(3);
        p1.setLevel(2);
        p1.setStatus(1);                         // offline, condition 3 (休眠中), charging
        e1.setOnline(true);
        e1.setLevel(4);
        e1.setStatus(2);                         // online, charged
        // A Gson round trip copies e1, so the copy differs from it only in the level and status
        // set below.
        DeviceInfoBean unknown = new Gson().fromJson(new Gson().toJson(e1), DeviceInfoBean.class);
        unknown.setLevel(-1);
        unknown.setStatus(0);                    // online, level not known yet
        // The grid reads its devices from the devicesJson extra, so this test can choose their
        // states without going through Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllDeviceActivity.class)
                .putExtra("devicesJson", new Gson().toJson(List.of(l1, p1, e1, unknown)));
        AllDeviceActivity a = Robolectric.buildActivity(AllDeviceActivity.class, intent).setup().get();
        GridView grid = a.findViewById(R.id.devices);
        View cell = grid.getAdapter().getView(0, null, grid);
        ImageView battery = cell.findViewById(R.id.battery);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ll_lowBattery).getVisibility());
        assertEquals("设备休眠", ((TextView) cell.findViewById(R.id.device_type_tv)).getText().toString());
        assertEquals(R.drawable.battery_25, resId(battery.getBackground()));
        // Passing cell as convertView must return the same view, so each later bind overwrites the
        // previous device's state on one cell.
        assertEquals(cell, grid.getAdapter().getView(1, cell, grid));
        assertEquals(View.GONE, cell.findViewById(R.id.ll_lowBattery).getVisibility());
        assertEquals("休眠中", ((TextView) cell.findViewById(R.id.device_type_tv)).getText().toString());
        assertEquals(R.drawable.battery_50, resId(battery.getBackground()));
        grid.getAdapter().getView(2, cell, grid);
        // Online, the top status row ll_device_Top is hidden; status 2 gives full battery with the
        // lightning overlay.
        assertEquals(View.GONE, cell.findViewById(R.id.ll_device_Top).getVisibility());
        assertEquals(R.drawable.battery_100, resId(battery.getBackground()));
        assertEquals(R.drawable.lightning, resId(battery.getDrawable()));
        grid.getAdapter().getView(3, cell, grid);
        // Level -1 shows the low-battery row and clears both battery drawables left from the
        // previous bind.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ll_lowBattery).getVisibility());
        assertNull(battery.getBackground());
        assertNull(battery.getDrawable());
    }

    /** The phone's decoder behind the VideoView (Robolectric's VideoView decodes nothing): one player, as on a phone. */
    static class Player extends MediaPlayer {
        final VideoView view;
        /**
         * Playback starts at 1x, which is why the speed list highlights 1.0x at first.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1f);
        Player(VideoView view) { this.view = view; }
        @Override public PlaybackParams getPlaybackParams() { return params; }
        @Override public void setPlaybackParams(PlaybackParams p) { params = p; }
        /**
         * Playing state comes from the VideoView, so the controller and the shadow's state always
         * agree.
         */
        @Override public boolean isPlaying() { return view != null && view.isPlaying(); }
        @Override public void pause() { view.pause(); }
        /**
         * Seeking is forwarded to the VideoView, truncating the position to int milliseconds.
         */
        @Override public void seekTo(long ms, int mode) { view.seekTo((int) ms); }
    }

    ActivityController<RecordDetailActivity> openRecord(String imagePart) {
        // Row 2 is Home's message section; the message whose image contains imagePart must open
        // RecordDetailActivity.
        Intent intent = fromHome(2, imagePart);
        assertEquals(RecordDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RecordDetailActivity.class, intent).setup();
    }

    /** Opens the E1 record and lets the decoder prepare it (duration 125 s); returns the controller. */
    RecordMediaController play(RecordDetailActivity a, Player[] player) {
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.video_view));
        // The video URI is only set after the screen has obtained a link for the object.
        poll(() -> video.getVideoURIString() != null);
        // The link is built on the bucket's accelerated host with the object key, followed by a
        // query string.
        assertTrue(video.getVideoURIString(), video.getVideoURIString().startsWith("https://" + BUCKET + ".oss-accelerate.aliyuncs.com/" + KEY + "?"));
        assertTrue(video.getVideoURIString().contains("Signature="));
        player[0] = new Player(a.findViewById(R.id.video_view));
        // Duration is set before onPrepared so the controller reads 125000 ms when it sets up.
        video.setDuration(125000);
        video.getOnPreparedListener().onPrepared(player[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // The controller is a private field, so it is read by reflection.
        return ReflectionHelpers.getField(a, "mediaController");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void recordPlaysWithItsController() {
        // The object only has to exist; 2048 zero bytes are enough.
        StandIns.servers.putObject(BUCKET, KEY, new byte[2048]);
        RecordDetailActivity a = openRecord(KEY).get();
        Player[] player = new Player[1];
        RecordMediaController c = play(a, player);
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.video_view));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Time left before any play progress: 125 s shows as 2:05.
        assertEquals("2:05", text(c, R.id.secondToEnd));
        c.findViewById(R.id.pause_btn).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, c.findViewById(R.id.play_btn).getVisibility());
        c.findViewById(R.id.volume).performClick();
        // Muting sets the player's left volume to 0 and changes the icon; a second click restores
        // volume_high.
        assertEquals(0f, shadowOf(player[0]).getLeftVolume(), 0f);
        assertEquals(R.drawable.volume_mute, resId(c.findViewById(R.id.volume).getForeground()));
        c.findViewById(R.id.volume).performClick();
        assertEquals(R.drawable.volume_high, resId(c.findViewById(R.id.volume).getForeground()));
        c.findViewById(R.id.play_btn).performClick();
        SeekBar seek = c.findViewById(R.id.seekBar);
        // setProgressInternal with fromUser true makes the seek bar listener treat this as a user
        // drag to 4500 ms.
        ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, seek, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, 4500), ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false)); // the user drags to 0:04.5
        // One second of looper time lets the seek and the next label refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4500, ((VideoView) a.findViewById(R.id.video_view)).getCurrentPosition());
        assertEquals("2:00", text(c, R.id.secondToEnd)); // whole seconds left: 120.5 s -> 2:00
        player[0].seekTo(125000, MediaPlayer.SEEK_CLOSEST); // the decoder reaches the end
        player[0].pause();
        // Completion drops the time left to 0:00 and switches the play button to the replay icon.
        video.getOnCompletionListener().onCompletion(player[0]);
        assertEquals("0:00", text(c, R.id.secondToEnd));
        assertEquals(R.drawable.replay, resId(c.findViewById(R.id.play_btn).getForeground()));
        // Replay restarts playback and returns the icon to play.
        c.findViewById(R.id.play_btn).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(R.drawable.play, resId(c.findViewById(R.id.play_btn).getForeground()));
    }

    @Test
    public void missingRecordShowsTheMessage() {
        RecordDetailActivity a = openRecord("record/L1B3X8N5R7/").get(); // never put in the bucket
        // A record not in the bucket shows msg_layout and hides video_layout; return_btn closes
        // the screen.
        poll(() -> a.findViewById(R.id.msg_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.video_layout).getVisibility());
        a.findViewById(R.id.return_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void speedSelectorMarksTheSpeedAndSetsThePick() {
        StandIns.servers.putObject(BUCKET, KEY, new byte[2048]);
        RecordDetailActivity a = openRecord(KEY).get();
        Player[] player = new Player[1];
        RecordMediaController c = play(a, player);
        c.findViewById(R.id.speed_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        LinearLayout rows = d.findViewById(R.id.speed_list);
        // Speeds are listed fastest first; only the row for the current speed (1.0x at index 2)
        // has a white background.
        assertEquals(4, rows.getChildCount());
        int white = a.getColor(R.color.white);
        String[] labels = {"2.0x", "1.5x", "1.0x", "0.5x"};
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], ((TextView) rows.getChildAt(i)).getText().toString());
            assertEquals(i == 2, ((ColorDrawable) rows.getChildAt(i).getBackground()).getColor() == white);
        }
        rows.getChildAt(2).performClick();           // the current speed: nothing changes
        assertTrue(d.isShowing());
        // Choosing 1.5x sets the player's speed, relabels the button and closes the dialog.
        rows.getChildAt(1).performClick();
        assertEquals(1.5f, player[0].params.getSpeed(), 0f);
        assertEquals("1.5x", text(c, R.id.speed_btn));
        assertTrue(!d.isShowing());
        // Reopening the list highlights the 1.5x row, index 1.
        c.findViewById(R.id.speed_btn).performClick();
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.speed_list);
        assertEquals(white, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void fullScreenHidesTheBarsAndBackShowsThem() {
        StandIns.servers.putObject(BUCKET, KEY, new byte[2048]);
        ActivityController<RecordDetailActivity> ctl = openRecord(KEY);
        RecordDetailActivity a = ctl.get();
        RecordMediaController c = play(a, new Player[1]);
        c.findViewById(R.id.full_screen_btn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Robolectric does not rotate by itself, so the land qualifier and a configuration change
        // stand for turning the phone.
        RuntimeEnvironment.setQualifiers("+land");   // the phone turns
        ctl.configurationChange();
        // Full screen hides the title bar and bottom buttons and shows the exit icon on the
        // controller.
        assertEquals(View.GONE, a.findViewById(R.id.rl_title_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bottom_buttons).getVisibility());
        assertEquals(R.drawable.full_screen_exit, resId(c.findViewById(R.id.full_screen_btn).getForeground()));
        // exit_full_screen_btn requests portrait; after the port change, the bars return and the
        // exit button hides again.
        a.findViewById(R.id.exit_full_screen_btn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        ctl.configurationChange();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_title_bar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_buttons).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.exit_full_screen_btn).getVisibility());
    }

    @Test
    public void deleteRemovesTheRecordAndCloses() {
        StandIns.servers.putObject(BUCKET, KEY, new byte[2048]);
        RecordDetailActivity a = openRecord(KEY).get();
        a.findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletion removes the object from the bucket and finishes the screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        poll(a::isFinishing);
        assertNull(StandIns.servers.getObject(BUCKET, KEY));
    }

    @Test
    public void downloadSavesToTheGalleryAndAMissingObjectShowsTheFailure() {
        StandIns.servers.putObject(BUCKET, KEY, new byte[2048]);
        RecordDetailActivity a = openRecord(KEY).get();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The download inserts into the external video collection; the bytes written to the Uri
        // with id 1 land in saved.
        shadowOf(a.getContentResolver()).registerOutputStream(
                android.net.Uri.parse(android.provider.MediaStore.Video.Media.getContentUri("external_primary") + "/1"), saved);
        a.findViewById(R.id.download_btn).performClick();
        poll(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        // All 2048 bytes of the object are saved with the mime type video/mp4.
        assertEquals(2048, saved.size());
        assertEquals("video/mp4", shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("mime_type"));
        RecordDetailActivity other = openRecord(KEY).get();      // deleted from another screen meanwhile
        other.findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        poll(other::isFinishing);
        // With the object gone, a second download reports failure.
        a.findViewById(R.id.download_btn).performClick();
        poll(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unreachableServerShowsTheLoadFailure() throws Exception {
        // With the servers down, loading the record fails; finally starts them again and drops the
        // stored token.
        StandIns.servers.stop();
        try {
            openRecord(KEY);
            poll(() -> "资源加载失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandIns.startServers();
            PreferenceUtils.getInstance().remove("access_token"); // the new server knows no session
        }
    }
}
