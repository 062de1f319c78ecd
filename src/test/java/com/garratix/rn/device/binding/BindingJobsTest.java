/*
 * Robolectric tests that drive the camera-binding screens: step 1 collects the Wi-Fi name and
 * password, and step 2 waits for a tempId from the servers StandIns runs, then scans BLE
 * advertisements and lists cameras. Tapping a camera's row opens step 3 or the error screen. The
 * class hooks start and stop the servers once, and each test signs in, sets a current user and
 * grants the Bluetooth permissions before it builds any activity. The helpers chain: toStep3 calls
 * openStep2, which polls the private tempId field, then advances the main looper through the scan
 * and taps the row whose serial matches; advertisement and result build the scan data fed to the
 * scanner callbacks.
 */
package com.garratix.rn.device.binding;

import static com.garratix.rn.StandIns.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.StandIns;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.utils.ScanRecordUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import standin.BleCamera;
import tool.PreferenceUtils;

/** Jobs 19-22: adding a camera (binding steps 1-3 and the error screen) against the API stand-in and the BLE camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BindingJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the servers once for the whole class;
        // withoutATicketTheErrorShowsAndARowTapOnlyStops stops them and restarts them in its
        // finally block, so the tests after it still find them running.
        StandIns.startServers();
    }

    @AfterClass
    public static void stop() {
        StandIns.stop();
    }

    @Before
    public void signIn() {
        StandIns.signIn();
        // Home has loaded user/self before its add menu opens the binding screens
        UserManager.getInstance().setCurrentUser(new Gson().fromJson("{\"_id\":\"6650a1b2c3d4e5f6a7b8c9d0\",\"username\":\"demo\"}", User.class));
        // Grants the Bluetooth runtime permissions and background location up front; the two
        // permission tests deny one of them again before building their activity, so they start
        // from this granted baseline.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void step1PassesTheWifiToStep2() {
        // setup() runs create, start and resume, so the views exist and clicks reach the
        // activity's listeners at once.
        BindingStep1Activity step1 = Robolectric.buildActivity(BindingStep1Activity.class).setup().get();
        TextView ssid = step1.findViewById(R.id.ac_dropdown);
        // An empty SSID must block the move: the toast appears and no activity is started.
        ssid.setText("");
        step1.findViewById(R.id.nextBtn).performClick();
        assertEquals("请输入Wi-Fi名称", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step1).getNextStartedActivity());

        ssid.setText("HomeNet");
        ((TextView) step1.findViewById(R.id.pwd_text)).setText("secret123");
        step1.findViewById(R.id.nextBtn).performClick();
        // getNextStartedActivity pops the intent the shadow recorded, which is why the earlier
        // call returned null when the first tap started nothing.
        Intent next = shadowOf(step1).getNextStartedActivity();
        assertEquals(BindingStep2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("HomeNet", next.getStringExtra("ssid"));
        assertEquals("secret123", next.getStringExtra("password"));
    }

    @Test
    public void step2ScansAndOpensStep3ForAFreeCamera() {
        // The camera's device is kept so its address can be compared with the device step 2 puts
        // in the step 3 intent.
        BluetoothDevice camera = BleCamera.inRange("GF2025T0020", "P1", StandIns.servers).device;
        Intent step3 = toStep3("GF2025T0020", "HomeNet", "secret123");
        assertEquals(BindingStep3Activity.class.getName(), step3.getComponent().getClassName());
        assertEquals("GF2025T0020", step3.getStringExtra("sn"));
        assertEquals(camera.getAddress(), ((BluetoothDevice) step3.getParcelableExtra("device")).getAddress());
        // codeValue holds UTF-8 JSON bytes; the test decodes them and checks the type, the Wi-Fi
        // pair from step 1 and a non-empty tempId fetched while step 2 opened.
        JsonObject code = JsonParser.parseString(new String(step3.getByteArrayExtra("codeValue"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("user", code.get("type").getAsString());
        assertEquals("HomeNet", code.getAsJsonObject("wifi").get("ssid").getAsString());
        assertEquals("secret123", code.getAsJsonObject("wifi").get("password").getAsString());
        assertTrue(code.get("tempId").getAsString().length() > 0);
    }

    @Test
    public void step2ListsOnlyUnbondedCamerasWithASerialNumberOnce() {
        BindingStep2Activity step2 = openStep2("HomeNet", "secret123");
        BluetoothAdapter adapter = ((BluetoothManager) step2.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Shadow.extract returns Robolectric's shadow scanner, whose registered callbacks are the
        // ones step 2 started; the test calls them directly with built results.
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The extra bytes form a manufacturer item: its length 10 counts the type byte 0xFF plus
        // the nine data bytes 1 to 9, so the parser must treat that byte as a length and not as
        // text.
        byte[] good = advertisement("E1", "GF2025T0030", new byte[]{10, (byte) 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, 9}); // the next item's length is \n
        // Flags and a name but no 0x16 service-data item, so this device carries no serial.
        byte[] twoItems = {2, 0x01, 0x06, 3, 0x09, 'E', '1'};
        // Every callback gets all five results; the single expected row shows that the repeated E1
        // address, the X9 device, the bonded P1 and the serial-less L1 are all left out.
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "00:00:00:00:00:01", "E1", good, false));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "00:00:00:00:00:01", "E1", good, false));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "00:00:00:00:00:02", "X9", advertisement("X9", "GF2025T0031", new byte[0]), false));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "00:00:00:00:00:03", "P1", advertisement("P1", "GF2025T0032", new byte[0]), true));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "00:00:00:00:00:04", "L1", twoItems, false));
        }
        // Idling the main looper runs whatever the callbacks posted to the UI thread before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter rows = ((ListView) step2.findViewById(R.id.device_list)).getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("GF2025T0030", ((GfDevice) rows.getItem(0)).getSn());
        assertEquals("E1", ((GfDevice) rows.getItem(0)).getType());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the scan ends
        // With BLE scanning unavailable and the adapter disabled, the refresh tap cannot scan, and
        // the list must then come back empty, so refresh drops the earlier row.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.disable();
        step2.findViewById(R.id.refresh_btn).performClick();
        ListView list = step2.findViewById(R.id.device_list);
        list.layout(0, 0, list.getWidth(), list.getHeight());
        assertEquals(0, list.getCount());
    }

    @Test
    public void step2AsksForTheScanPermissionThoughLocationIsGranted() {
        // Scan permission is denied while fine location is granted, so step 2 must still ask for
        // BLUETOOTH_SCAN even though location is granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BindingStep2Activity step2 = openStep2("HomeNet", "secret123");
        ShadowActivity.PermissionsRequest asked = shadowOf(step2).getLastRequestedPermission();
        // The request must hold exactly BLUETOOTH_SCAN; any extra permission fails the list
        // comparison.
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN), List.of(asked.requestedPermissions));
    }

    @Test
    public void scanRecordItemsCarryTheirDataOnly() {
        // Three AD structures: length 2 flags (0x01, 0x06), length 3 name 0x09 'P1', and length 4
        // service data 0x16 with bytes 0x1C 0x18 then 'A'. Content 'A' shows that the two UUID
        // bytes are stripped while getType still reports 0x16.
        List<ScanRecordUtil.AdItem> items = ScanRecordUtil.parseToAds(new byte[]{2, 0x01, 0x06, 3, 0x09, 'P', '1', 4, 0x16, 0x1C, 0x18, 'A'});
        assertEquals(3, items.size()); // the last item ends with the record
        assertEquals("P1", items.get(1).getContent());
        assertEquals("A", items.get(2).getContent());
        assertEquals(0x16, items.get(2).getType());
        // The length byte after the flags item is 0, so 0x09 'P' is never read as an item.
        assertEquals(1, ScanRecordUtil.parseToAds(new byte[]{2, 0x01, 0x06, 0, 0x09, 'P'}).size()); // a zero length ends the record
        // The second item claims 5 bytes, but only 0x16 and 'A' remain after its length byte, so
        // only the flags item is kept.
        assertEquals(1, ScanRecordUtil.parseToAds(new byte[]{2, 0x01, 0x06, 5, 0x16, 'A'}).size()); // an item cut short is dropped
    }

    @Test
    public void aCameraBoundToSomeoneElseShowsTheErrorScreenWhoseExitGoesHome() {
        // This serial is expected to send step 2 to the error screen instead of step 3.
        BleCamera.inRange("P1SN20250099", "P1", StandIns.servers);
        Intent error = toStep3("P1SN20250099", "HomeNet", "secret123");
        assertEquals(BindingErrorActivity.class.getName(), error.getComponent().getClassName());

        // The error screen is built from the intent step 2 produced, so it receives the same
        // extras.
        BindingErrorActivity screen = Robolectric.buildActivity(BindingErrorActivity.class, error).setup().get();
        screen.findViewById(R.id.exitBtn).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set so that, when MainActivity is already in the task,
        // the screens above it are removed.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void withoutATicketTheErrorShowsAndARowTapOnlyStops() {
        // With the servers stopped, the tempId request fails, so the test waits for the failure
        // toast instead of using openStep2, whose tempId wait would never end.
        StandIns.servers.stop();
        try {
            BindingStep2Activity step2 = Robolectric.buildActivity(BindingStep2Activity.class,
                    new Intent().putExtra("ssid", "HomeNet").putExtra("password", "secret123")).setup().get();
            poll(() -> "配网失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            // A camera still comes into BLE range, with no servers passed because they are
            // stopped, so the scan has a row to tap.
            BleCamera.inRange("GF2025T0040", "L1", null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            ListView list = step2.findViewById(R.id.device_list);
            // getView builds the row for position 0 directly, so its Next click runs without a
            // layout pass; with no tempId, nothing may start.
            list.getAdapter().getView(0, null, list).findViewById(R.id.nextBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(step2).getNextStartedActivity());
        } finally {
            try {
                // Restarting in finally keeps the servers up for later tests even when an
                // assertion above fails; a failure to start is wrapped in an unchecked exception.
                StandIns.startServers();
                PreferenceUtils.getInstance().setStringValue("access_token", ""); // the new servers know no session: sign in again
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void step3ConfiguresTheCameraOverOneConnectionAndFinishesHome() {
        // The BleCamera handle is kept so its device's shadow can be inspected afterwards.
        BleCamera camera = BleCamera.inRange("GF2025T0050", "L1", StandIns.servers);
        Activity step3 = Robolectric.buildActivity(BindingStep3Activity.class, toStep3("GF2025T0050", "HomeNet", "secret123")).setup().get();
        Button finish = step3.findViewById(R.id.finishBtn);
        // Finish stays disabled until the BLE configuration run has ended.
        assertFalse(finish.isEnabled());
        View root = step3.findViewById(R.id.main);
        // The GATT count checked below must stay at one even after this extra pass.
        ViewCompat.dispatchApplyWindowInsets(root, ViewCompat.getRootWindowInsets(root)); // another insets pass
        shadowOf(Looper.getMainLooper()).idle();

        poll(finish::isEnabled);
        List<String> texts = texts(step3);
        // The success text must be the last log line, so nothing is logged after it.
        assertEquals("配网成功", texts.get(texts.size() - 1));
        // Exactly one GATT connection was made to the camera's device over the whole run.
        assertEquals(1, ((ShadowBluetoothDevice) Shadow.extract(camera.device)).getBluetoothGatts().size());
        // The activity stays open after success until Finish is tapped.
        assertFalse(step3.isFinishing());
        finish.performClick();
        Intent home = shadowOf(step3).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void step3ShowsAWrongPasswordInRedAndLetsTheUserFinish() {
        BleCamera.inRange("GF2025T0060", "E1", StandIns.servers);
        // The password 1234 is expected to be refused, which adds the failure entries to the log.
        Activity step3 = Robolectric.buildActivity(BindingStep3Activity.class, toStep3("GF2025T0060", "HomeNet", "1234")).setup().get();
        Button finish = step3.findViewById(R.id.finishBtn);
        poll(finish::isEnabled);
        ListView log = step3.findViewById(R.id.log_list);
        assertTrue(texts(step3).contains("配网失败"));
        // The row for the network-parameter failure is built at that text's index; its detail text
        // and its close_outline icon are checked, the icon through the resource id the shadow
        // drawable was created from.
        View row = log.getAdapter().getView(texts(step3).indexOf("设置网络参数失败"), null, log);
        assertEquals("网络名称或密码错误", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(R.drawable.close_outline, shadowOf(((ImageView) row.findViewById(R.id.log_tag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void step3ConnectsOnceTheUserGrantsTheConnectPermission() {
        BleCamera.inRange("GF2025T0070", "P1", StandIns.servers);
        Intent next = toStep3("GF2025T0070", "HomeNet", "secret123");
        // The connect permission is denied only after step 2 has run, so only step 3 finds it
        // missing and has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Activity step3 = Robolectric.buildActivity(BindingStep3Activity.class, next).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(step3).getLastRequestedPermission();
        // Robolectric does not deliver permission results by itself, so the test grants the
        // permissions and calls onRequestPermissionsResult; step 3 must then connect and reach the
        // success text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        step3.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        poll(() -> texts(step3).contains("配网成功"));
    }

    /** Step 2 with the camera in range: waits for the ticket and the 5 s scan, taps the camera's row and returns what it opened. */
    static Intent toStep3(String sn, String ssid, String password) {
        BindingStep2Activity step2 = openStep2(ssid, password);
        // Five seconds of looper time covers the scan window, so every camera in range has been
        // listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ListView list = step2.findViewById(R.id.device_list);
        ListAdapter rows = list.getAdapter();
        // Stops at the first row with this serial; if no row has it, getItem runs past the end and
        // the test errors there.
        int i = 0;
        while (!sn.equals(((GfDevice) rows.getItem(i)).getSn())) i++;
        View row = rows.getView(i, null, list);
        // A free camera's Next button must be enabled before it is tapped.
        assertTrue(row.findViewById(R.id.nextBtn).isEnabled());
        row.findViewById(R.id.nextBtn).performClick();
        // A one-element array lets the lambda store the intent; the poll both waits for the
        // started activity, which may come after network work, and captures it.
        Intent[] next = new Intent[1];
        poll(() -> (next[0] = shadowOf(step2).getNextStartedActivity()) != null);
        return next[0];
    }

    static BindingStep2Activity openStep2(String ssid, String password) {
        // The extra keys ssid and password match the keys step 1 writes.
        BindingStep2Activity step2 = Robolectric.buildActivity(BindingStep2Activity.class,
                new Intent().putExtra("ssid", ssid).putExtra("password", password)).setup().get();
        // Reads the private tempId field by reflection until it is non-null; a missing field
        // becomes an AssertionError, so the test fails instead of polling on.
        poll(() -> {
            try {
                Field ticket = BindingStep2Activity.class.getDeclaredField("tempId");
                ticket.setAccessible(true);
                return ticket.get(step2) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return step2;
    }

    static List<String> texts(Activity step3) {
        // Copies the log adapter's items in order into an immutable list; List.of throws on a null
        // item.
        ListAdapter a = ((ListView) step3.findViewById(R.id.log_list)).getAdapter();
        String[] t = new String[a.getCount()];
        for (int i = 0; i < t.length; i++) t[i] = (String) a.getItem(i);
        return List.of(t);
    }

    static byte[] advertisement(String name, String sn, byte[] more) {
        // Flags item, a name item built from the name's first two characters, and a 0x16
        // service-data item whose data is 0x1C, 0x18 then the serial. Its length byte
        // sn.length()+3 counts the type byte and both UUID bytes: 14 for an 11-character serial.
        byte[] head = {2, 0x01, 0x06, 3, 0x09, (byte) name.charAt(0), (byte) name.charAt(1), (byte) (sn.length() + 3), 0x16, 0x1C, 0x18};
        byte[] b = new byte[head.length + sn.length() + more.length];
        System.arraycopy(head, 0, b, 0, head.length);
        // Copying sn.length() bytes is correct only because US-ASCII encodes one byte per
        // character.
        System.arraycopy(sn.getBytes(StandardCharsets.US_ASCII), 0, b, head.length, sn.length());
        System.arraycopy(more, 0, b, head.length + sn.length(), more.length);
        return b;
    }

    /**
     * Names the adapter's device for this address through its shadow and marks it bonded on
     * request, then wraps the parsed record with an RSSI of -60 and the current nano time.
     */
    static ScanResult result(BluetoothAdapter adapter, String address, String name, byte[] record, boolean bonded) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        if (bonded) shadow.setBondState(BluetoothDevice.BOND_BONDED);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
    }
}
