/*
 * Robolectric tests of MainActivity's Home tab against the API, MQTT and camera servers StandIns
 * starts once per class, plus tests that bind SubListAdapter and HomeMessageListAdapter holders
 * directly. openHome builds the activity and polls until the outer list shows three cards and two
 * messages; section, cards, messages and card find those inner lists and views by adapter
 * position. Each test signs in fresh and leaves a sticky connectivity broadcast, and close tears
 * MainActivity down when a test built it. Tests that check network order mark the size of
 * StandIns.out and use since to search only the lines added after the mark.
 */
package com.garratix.rn.home;

import static com.garratix.rn.StandIns.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.StandIns;
import com.garratix.rn.device.AllDeviceActivity;
import com.garratix.rn.device.binding.BindingStep1Activity;
import com.garratix.rn.device.detail.RecordDetailActivity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.MsgList;
import com.garratix.rn.login.manager.AuthManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.youth.banner.Banner;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.After;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import base.StartWebViewActivity;
import tool.PreferenceUtils;

/** Jobs 10-15: the Home tab of MainActivity, signed in as the seeded user, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // banner, device and message sections all on screen
public class HomeJobsTest {
    /**
     * Device usns matched against DeviceManager's list, the servers' records and the card views.
     */
    static final String E1 = "E1A7K2M9Q4", L1 = "L1B3X8N5R7", P1 = "P1C6T1W4Z2";
    /**
     * Set only by openHome; JUnit makes a new instance per test, so it stays null in the tests
     * that bind adapters directly.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @BeforeClass
    public static void start() throws Exception {
        // Output capture begins before the servers start, so StandIns.out can be searched from the
        // first line.
        StandIns.captureOut();
        StandIns.startAll();
    }

    @AfterClass
    public static void stop() {
        StandIns.stop();
    }

    @Before
    public void signIn() {
        StandIns.signIn();
        // the phone's network service: its sticky broadcast reaches Home's receiver when it registers
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void close() {
        // Ends MainActivity in lifecycle order; skipped when the test never built it.
        if (controller != null) controller.pause().stop().destroy();
    }

    void openHome() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The cards and messages fill asynchronously from the servers, so the test waits for three
        // card children, two message children and P1's card to be laid out instead of idling once.
        poll(() -> cards().getChildCount() == 3 && messages().getChildCount() == 2 && card(P1) != null);
    }

    RecyclerView section(int index) {
        // Index 1 of the outer list holds the card section and index 2 the messages; null while
        // that row is not laid out.
        RecyclerView outer = main.findViewById(R.id.recyclerView);
        View row = outer.getLayoutManager().findViewByPosition(index);
        return row == null ? null : row.findViewById(R.id.section_list);
    }

    RecyclerView cards() {
        RecyclerView r = section(1);
        // Falls back to a new empty RecyclerView so polls read a child count of 0 instead of
        // failing on null.
        return r != null ? r : new RecyclerView(main);
    }

    RecyclerView messages() {
        RecyclerView r = section(2);
        return r != null ? r : new RecyclerView(main);
    }

    View card(String usn) {
        // Assumes a card's position equals the device's index in DeviceManager's list; returns
        // null when no device has this usn or its card is not laid out.
        for (int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++)
            if (usn.equals(DeviceManager.getInstance().getDeviceList().get(i).getUsn())) return cards().getLayoutManager().findViewByPosition(i);
        return null;
    }

    static DeviceInfoBean device(String usn) {
        for (DeviceInfoBean d : DeviceManager.getInstance().getDeviceList()) if (usn.equals(d.getUsn())) return d;
        return null;
    }

    static JsonObject record(String usn) {
        // Searches the servers' stored device JSON to see what the app reported to the API.
        for (JsonObject d : StandIns.servers.devices()) if (usn.equals(d.get("usn").getAsString())) return d;
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Jobs 10 and 14: greeting, cards, the battery from get_info over MQTT reported to the API, pull to refresh, tabs. */
    @Test
    public void greetingCardsAndBatteryOverMqtt() {
        StandIns.camera.setBattery(E1, 1, 0); // the camera now says level 1; the API still says 3
        // The finally block restores level 3 even if a poll fails, because the camera server keeps
        // its state across tests.
        try {
            openHome();
            assertEquals("Hi 小明", text(main.getWindow().getDecorView(), R.id.tv_name));
            assertEquals("客厅", text(card(E1), R.id.tv_name));
            // only Home's get_info reply on its "/web/<random>" topic carries level 1 to setBatteryInfo and the card
            poll(() -> record(E1).getAsJsonObject("batteryInfo").get("level").getAsInt() == 1
                    && card(E1).findViewById(R.id.ll_lowBattery).getVisibility() == View.VISIBLE);
        } finally {
            StandIns.camera.setBattery(E1, 3, 0);
        }
        ((SmartRefreshLayout) main.findViewById(R.id.refreshLayout)).autoRefresh();
        // Each part is null-checked because the device list and the cards are replaced during the
        // refresh; level 3 must hide the low-battery strip again.
        poll(() -> device(E1) != null && device(E1).getLevel() == 3 && card(E1) != null
                && card(E1).findViewById(R.id.ll_lowBattery).getVisibility() == View.GONE);
        // Switching to the Me tab and back must rebuild Home with all three cards.
        main.findViewById(R.id.item_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.item_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, cards().getChildCount());
    }

    /** Job 11: the latest messages (backChargeEvent dropped) with time and text; a tap opens the record. */
    @Test
    public void latestMessagesOpenTheRecord() {
        openHome();
        View first = messages().getChildAt(0);
        // The expected time uses the same pattern with the default locale and time zone, from the
        // message timestamp in milliseconds.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1746097200000L));
        assertEquals(time, text(first, R.id.tv_time));
        // The expected text comes from the same call with the same timestamp, so the check holds
        // only if that call returns equal text for equal input.
        assertEquals(MessageType.getRandomMessageForPet(1746097200000L), text(first, R.id.tv_msg));
        first.performClick();
        Intent record = nextStarted();
        assertEquals(RecordDetailActivity.class.getName(), record.getComponent().getClassName());
        // The record name is built as record/<usn>/<timestamp>.mp4.
        assertEquals("record/E1A7K2M9Q4/1746097200000.mp4", record.getStringExtra("name"));
    }

    /** Job 12: the banner page and the two section links. */
    @Test
    public void bannerAndSectionLinks() {
        openHome();
        ((View) cards().getParent()).findViewById(R.id.right_title).performClick();
        // The card section's title link opens the all-devices screen with the devices as JSON.
        Intent all = nextStarted();
        assertEquals(AllDeviceActivity.class.getName(), all.getComponent().getClassName());
        assertTrue(all.getStringExtra("devicesJson").contains(P1));
        ((View) messages().getParent()).findViewById(R.id.right_title).performClick();
        // The message section's title link opens the web screen on this URL.
        assertEquals("https://app.example/zh/pixelbot/message", nextStarted().getStringExtra(StartWebViewActivity.WEB_URL));
        Banner<?, ?> banner = main.findViewById(R.id.banner);
        // The banner's ViewPager2 holds a RecyclerView as its first child; the page at the current
        // item is clicked.
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        pages.getLayoutManager().findViewByPosition(banner.getCurrentItem()).performClick();
        assertEquals("https://app.example/zh/pixelbot/my/editPet/add?fromApp=true", nextStarted().getStringExtra(StartWebViewActivity.WEB_URL));
    }

    /** Job 13: 添加设备 -> explanation -> binding step 1; 扫一扫 -> scan screen -> a device URL of the web host, else the toast. */
    @Test
    public void addMenuBindsOrScans() throws Exception {
        openHome();
        // Adding a device first shows an explanation dialog; only its positive button leads to
        // binding step 1.
        menu(R.id.tv_add_device);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BindingStep1Activity.class.getName(), nextStarted().getComponent().getClassName());
        // Camera and image permissions are granted so the scan entry opens the capture screen
        // straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // A path on the web host is opened on that host; any other path is refused, no web screen
        // starts and the toast shows.
        assertEquals("https://ipc-app.example/zh/pixelbot/device/share?code=42", scan("/zh/pixelbot/device/share?code=42"));
        assertEquals(null, scan("/zh/pixelbot/my"));
        assertEquals("二维码验证不通过~", ShadowToast.getTextOfLatestToast());
    }

    void menu(int entry) {
        // An idle follows each click so the menu dialog shows, and then the chosen entry's action
        // runs.
        main.findViewById(R.id.img_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans a QR code holding text; returns the web screen's URL it opened, or null. */
    String scan(String text) throws Exception {
        // Encodes the text as a 200 by 200 QR matrix and paints it pixel by pixel into a bitmap,
        // black for set modules, then saves it as PNG.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        File png = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Set before the capture screen is built, so the path is in place when that screen starts.
        System.setProperty("zxing.image", png.getAbsolutePath());
        menu(R.id.tv_scan);
        Intent capture = nextStarted();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
        // Robolectric does not pass one activity's result to another, so the capture screen's
        // result code and intent are handed to MainActivity by hand.
        shadowOf(main).receiveResult(capture, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = nextStarted();
        // null means no web screen started, so the code was refused.
        return web == null ? null : web.getStringExtra(StartWebViewActivity.WEB_URL);
    }

    /** Jobs 14 and 15: opening a card publishes the wakeup, the camera's device_online marks it online; E1 and L1 screens. */
    @Test
    public void openingACardWakesItAndOpensItsScreen() {
        openHome();
        poll(() -> device(L1).isOnline()); // the home's own wakeups have been answered
        device(L1).setSleep(true); // the platform said it sleeps
        // The live screen's intent is checked at once, while the poll below waits for the camera's
        // device_online to clear sleep and hide the card's badge.
        card(L1).performClick();
        Intent live = nextStarted();
        assertEquals(L1WebrtcActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(L1, ((DeviceInfoBean) live.getParcelableExtra("msg_list_data")).getUsn());
        poll(() -> !device(L1).isSleep() && card(L1).findViewById(R.id.ll_device_Top).getVisibility() == View.GONE);
        card(E1).performClick();
        live = nextStarted();
        // E1 opens WebrtcActivity while L1 has its own screen; both receive the device as
        // msg_list_data.
        assertEquals(WebrtcActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(E1, ((DeviceInfoBean) live.getParcelableExtra("msg_list_data")).getUsn());
    }

    /** SubListAdapter's card rules: sleep beats online, condition labels when offline, battery strip and icon, add card. */
    @Test
    public void cardRules() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter's list only lets a holder be created; each case binds the holder directly.
        SubListAdapter adapter = new SubListAdapter(java.util.Arrays.asList(new DeviceInfoBean()));
        SubListAdapter.ViewHolder h = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        String[][] cases = { // online, sleep, condition, level, status -> badge, strip
                {"true", "false", "0", "4", "0", "", "GONE"},
                {"true", "true", "0", "1", "0", "设备休眠", "VISIBLE"},
                {"false", "false", "0", "2", "1", "设备离线", "GONE"},
                {"false", "false", "3", "-1", "0", "休眠中", "VISIBLE"},
                {"false", "false", "6", "4", "2", "已解绑", "GONE"}};
        // Each row of cases sets the five inputs and expects a badge and a strip state: for
        // example, online and sleeping must show the sleep badge with the strip, and offline with
        // condition 3 at level -1 shows a label and the strip. The joined row is the assertion
        // message, naming the failing case.
        for (String[] c : cases) {
            // A fresh device per case keeps values from an earlier case out of the setters.
            DeviceInfoBean d = new com.google.gson.Gson().fromJson("{\"usn\":\"" + P1 + "\",\"type\":\"P1\"}", DeviceInfoBean.class);
            d.setOnline(Boolean.parseBoolean(c[0]));
            d.setSleep(Boolean.parseBoolean(c[1]));
            d.setCondition(Integer.parseInt(c[2]));
            d.setLevel(Integer.parseInt(c[3]));
            d.setStatus(Integer.parseInt(c[4]));
            h.bind(d);
            // An empty expected badge means ll_device_Top must be hidden; its text is read only
            // when the badge is visible.
            String badge = h.ll_device_Top.getVisibility() == View.VISIBLE ? h.device_type_tv.getText().toString() : "";
            assertEquals(String.join(",", c), c[5], badge);
            assertEquals(String.join(",", c), c[6], h.ll_lowBattery.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE");
        }
        h.bind(new DeviceInfoBean()); // no usn: the add-device card
        assertEquals(View.VISIBLE, h.ll_add_device.getVisibility());
        // The add card shows the same explanation dialog as the Home menu; confirming it starts
        // step 1 from the host activity.
        h.ll_add_device.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BindingStep1Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        h.bind(new Gson().fromJson("{\"usn\":\"" + P1 + "\",\"type\":\"P1\"}", DeviceInfoBean.class)); // the add card's holder reused
        // Binding a real device after the add card must show the background and bottom bar again,
        // so bind has to restore the views the add card hid.
        assertEquals(View.VISIBLE, h.rl_bg.getVisibility());
        assertEquals(View.VISIBLE, h.rl_bottom.getVisibility());
    }

    /** A card recycled while its picture loads keeps the next device's own picture when the earlier one arrives. */
    @Test
    public void recycledCardKeepsItsOwnPicture() throws Exception {
        Activity a = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        SubListAdapter adapter = new SubListAdapter(java.util.Arrays.asList(new DeviceInfoBean()));
        SubListAdapter.ViewHolder h = adapter.onCreateViewHolder(new FrameLayout(a), 0), other = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        DeviceInfoBean e1 = new Gson().fromJson("{\"usn\":\"" + E1 + "\",\"type\":\"E1\",\"imageUrl\":\"https://images.example/app_banner_2.jpg\"}", DeviceInfoBean.class);
        DeviceInfoBean l1 = new Gson().fromJson("{\"usn\":\"" + L1 + "\",\"type\":\"L1\"}", DeviceInfoBean.class);
        File shot = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(shot)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
        l1.setLocalImageUrl(shot.getAbsolutePath()); // the live view's last snapshot
        h.bind(e1);
        h.bind(l1); // scrolled on: the holder shows L1 while E1's picture still loads
        // This is the drawable for L1's local snapshot, taken right after binding.
        Drawable own = h.device_image.getDrawable();
        // A second holder loads E1's picture, so the test can tell when E1's remote image has
        // arrived.
        other.bind(e1);
        Drawable before = other.device_image.getDrawable();
        poll(() -> other.device_image.getDrawable() != before); // E1's picture is in
        // h must still show L1's drawable and not E1's late result.
        assertSame(own, h.device_image.getDrawable());
    }

    /** Home's view taken down while answers are posted (max lifecycle CREATED), then built again: no crash, the cards come back. */
    @Test
    public void rebuiltViewShowsTheCardsAgain() throws Exception {
        openHome();
        androidx.fragment.app.FragmentManager fm = main.getSupportFragmentManager();
        HomeFragment home = (HomeFragment) fm.findFragmentByTag("home");
        // Clearing every imageUrl lets the wait below see when the STS answer has signed the
        // previews again.
        for (DeviceInfoBean d : DeviceManager.getInstance().getDeviceList()) d.setImageUrl(null);
        device(L1).setSleep(true);
        home.aliyunOSS(); // the STS answer signs the previews and posts the cards' refreshes
        // The device_online message over MQTT clears L1's sleep flag, the second refresh the loop
        // waits for.
        MqttUtils.getInstance(main).publish("/jujiucloud/jujiuvision/web/device-online-" + L1, "{\"type\":\"device_online\"}");
        // Waits in real time, not looper time, because the answers arrive on other threads; the
        // check fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; device(P1).getImageUrl() == null || device(L1).isSleep(); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(300); // both refreshes posted, not yet run
        // Capping Home at CREATED destroys its view while the posted refreshes are still queued;
        // idling then runs them against the destroyed view, which must not crash.
        fm.beginTransaction().setMaxLifecycle(home, Lifecycle.State.CREATED).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Back at RESUMED the view is built again, and the cards must return.
        fm.beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow();
        poll(() -> cards().getChildCount() == 3);
    }

    /** A network change while Home is stopped: the list is replaced on the main thread, and polling waits for the restart. */
    @Test
    public void refreshWhileStoppedPollsOnlyAfterRestart() throws Exception {
        openHome();
        // Home is stopped before the network change, so the refresh it triggers happens while it
        // is not started.
        controller.pause().stop();
        DeviceInfoBean before = device(P1);
        // since searches only the output lines added after this mark.
        int mark = StandIns.out.size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits in real time until the available-devices request appears in the output.
        for (long end = System.currentTimeMillis() + 10000; !since(mark, "device/v2/device/available"); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertSame(before, device(P1)); // the main thread has not run yet
        // Then the device list object is replaced and the STS request is sent.
        poll(() -> device(P1) != before && since(mark, "camera-preview/v1/sts"));
        // Lets 1.5 seconds of real time pass, so an is-online request made while stopped would
        // have shown up.
        long end = System.currentTimeMillis() + 1500;
        poll(() -> System.currentTimeMillis() > end);
        assertFalse(since(mark, "usn/is-online"));
        // Only restarting and resuming Home may start the is-online polling.
        controller.restart().resume();
        poll(() -> since(mark, "usn/is-online"));
    }

    static boolean since(int mark, String text) {
        // Skips the first mark lines and matches any later line that contains the text.
        return StandIns.out.stream().skip(mark).anyMatch(l -> l.contains(text));
    }

    /** HomeMessageListAdapter: the placeholder row for no messages; a message without payload shows without a time. */
    @Test
    public void messageRowRules() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        java.util.List<MsgList> list = new java.util.ArrayList<>();
        HomeMessageListAdapter adapter = new HomeMessageListAdapter(list);
        ViewGroup parent = new FrameLayout(a);
        HomeMessageListAdapter.ViewHolder h = adapter.onCreateViewHolder(parent, 0);
        // An empty list still reports one item: the placeholder row.
        assertEquals(1, adapter.getItemCount());
        adapter.onBindViewHolder(h, 0);
        assertEquals(View.VISIBLE, h.no_msg.getVisibility());
        // A message with only a usn and no payload.
        MsgList bare = new com.google.gson.Gson().fromJson("{\"usn\":\"" + E1 + "\"}", MsgList.class);
        list.add(bare);
        // Rebinding position 0 after the add shows the message row: placeholder hidden, default
        // text and an empty time.
        adapter.onBindViewHolder(h, 0);
        assertEquals(View.GONE, h.no_msg.getVisibility());
        assertEquals("暂无新消息", h.tv_msg.getText().toString());
        assertEquals("", h.tv_time.getText().toString());
    }
}
