/*
 * Second step of device binding: it scans Bluetooth LE for nearby P1, L1 or E1 devices, lists them
 * by serial number, and hands the chosen one to step 3 together with Wi-Fi configuration bytes. On
 * create it reads the SSID and password passed from the previous step and asks the server for a
 * temporary binding id. Each onStart begins a 5 second scan whose callback appends unseen,
 * unbonded devices to a shared Vector that the list adapter renders. Tapping a row's button needs
 * the temporary id to have arrived and the server to report the serial as unowned or owned by the
 * current user, then opens step 3. The isScanning flag is set by scanDevices and cleared by the
 * timed stop or by onStop and onDestroy; it gates both the refresh button and every row's button.
 */
package com.garratix.rn.device.binding;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.garratix.rn.R;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.ScanRecordUtil;
import com.garratix.rn.utils.UmamiUrl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tool.PreferenceUtils;
import tool.UploadLogUtils;

/**
 * 搜索设备
 */
@UmamiUrl("/pixelbot/device/binding/step_2")
public class BindingStep2Activity extends BaseBindingStepActivity {

    private static final String LOG_TAG = "BindingStep2Activity";
    private static final int PERMISSION_BLUETOOTH_SCAN_CODE = 3;
    /**
     * Shared by the scan callback, the clear in scanDevices and the adapter. Vector synchronizes
     * each single call, and ArrayAdapter keeps this same list, so refreshListUi always shows its
     * current contents.
     */
    private final List<GfDevice> deviceInfos = new Vector<>();
    private TextView isLoading;
    private ListView listView;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Volatile because the scan start and stop write it while the refresh click and getView read
     * it.
     */
    private volatile boolean isScanning = false;
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            // Keeps only devices advertising one of the three names; any other name, including a
            // null one, is dropped.
            if (!"P1".equals(device.getName()) && !"L1".equals(device.getName()) && !"E1".equals(device.getName())) {
                return;
            }
            // Devices already bonded to the phone are skipped, so the list holds only devices that
            // are not yet paired.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i(LOG_TAG, "已绑定的设备过滤掉");
                return;
            }
            // Splits the raw advertising bytes into items; the serial is taken from the third item
            // (index 2).
            final List<ScanRecordUtil.AdItem> adItems = ScanRecordUtil.parseToAds(result.getScanRecord().getBytes());
            Log.i(LOG_TAG, adItems.toString());
            // A record that parses into only two items has no index 2, so it is logged and ignored
            // instead of throwing.
            if (adItems.size() < 3) {
                Log.e(LOG_TAG, "数据非法");
                return;
            }
            final ScanRecordUtil.AdItem item = adItems.get(2);
            final String sn = item.getContent();

            // The same device advertises repeatedly during a scan, and deduplicating by serial
            // keeps one row per serial number; the Bluetooth address is not compared.
            if (containsDeviceBySn(sn)) {
                return;
            }

            GfDevice gfDevice = new GfDevice();
            gfDevice.setSn(sn);
            gfDevice.setType(device.getName());
            gfDevice.setDevice(device);
            deviceInfos.add(gfDevice);
            // Every newly accepted device rebuilds the adapter on the UI thread.
            refreshListUi();
        }
    };
    /**
     * Wi-Fi credentials read from the intent in onCreate; getConfigData embeds them.
     */
    private String wifiSSid;
    private String pwd;

    /**
     * Created with the thread that constructs the activity, so the delayed scan stop runs there
     * and can touch isLoading.
     */
    private final Handler handler = new Handler();
    private final NetworkManager networkManager = NetworkManager.getInstance();
    private final UserManager userManager = UserManager.getInstance();
    /**
     * Null until the sign-binding-data request succeeds. Volatile because the network callback
     * writes it and the button click reads it.
     */
    private volatile String tempId;

    @Override
    protected int getBaseLayout() {
        return R.layout.activity_binding_step2;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        wifiSSid = intent.getStringExtra("ssid");
        pwd = intent.getStringExtra("password");
        initializeBluetooth();
        // Requested up front so that it has usually arrived by the time the user taps a device.
        initTempId();
    }

    @Override
    protected void initViews(View rootView, WindowInsetsCompat windowInsetsCompat) {
        super.initViews(rootView, windowInsetsCompat);
        listView = rootView.findViewById(R.id.device_list);
        listView.setDividerHeight(0);
        final ImageButton scanBtn = rootView.findViewById(R.id.refresh_btn);
        // Taps are ignored while a scan is running, so a scan cannot be restarted part way
        // through.
        scanBtn.setOnClickListener(v -> {
            if (!isScanning) {
                scanDevices();
            }
        });

        isLoading = rootView.findViewById(R.id.is_loading);
        // Shown at start; only the timed scan stop hides it again.
        isLoading.setVisibility(View.VISIBLE);
    }


    private void initTempId() {
        // A fixed prefix plus a random NanoId, so each call sends a fresh userTopic.
        final String topic = "/jujiucloud/jujiuvision/web/" + NanoIdUtils.randomNanoId();
        Log.i(LOG_TAG, "topic :" + topic);

        Map<String, Object> body = new HashMap<>();
        body.put("userTopic", topic);

        Log.i(LOG_TAG, "json of body:" + new Gson().toJson(body));
        UploadLogUtils.getInstance().logUploading("API->web/device/paas/device/v3/sign-binding-data->" + body.toString());
        networkManager.put("web/device/paas/device/v3/sign-binding-data", body, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                final Gson gson = new Gson();

                Log.i(LOG_TAG, "response :" + response);

                // Expects a body shaped like {"data":{"tempId":"..."}}, matching SignObject.
                final SignObject obj = gson.fromJson(response, SignObject.class);
                tempId = obj.data.tempId;

                Log.i(LOG_TAG, "tempId inited :" + tempId);
            }

            @Override
            public void onError(Exception e) {
                // On failure tempId stays null, so the next device tap goes through
                // checkTempIdInit and retries the request.
                runOnUiThread(() -> Toast.makeText(BindingStep2Activity.this, "配网失败,请稍后重试", Toast.LENGTH_SHORT).show());
                Log.e(LOG_TAG, e.getMessage(), e);
                UploadLogUtils.getInstance().logUploading(e.getMessage());
            }
        });
    }

    /**
     * Reports a missing tempId by throwing; the row click handler catches the exception and
     * returns. Before throwing, it starts a new request so that a later tap can succeed.
     */
    private void checkTempIdInit() {
        if (tempId == null) {
            Toast.makeText(BindingStep2Activity.this, "配网失败,请稍后重试", Toast.LENGTH_SHORT).show();
            initTempId();
            throw new RuntimeException("tempId 初始化失败.");
        }
    }

    private void checkHasBinding(String sn, Runnable runnable) {
        // A null or blank serial returns without running the runnable and without telling the
        // user.
        if (sn == null || sn.isBlank()) {
            return;
        }

        UploadLogUtils.getInstance().logUploading("API->web/device/paas/device/v2/getBySn->" + sn);

        PreferenceUtils.getInstance().getStringValue("access_token");

        final Map<String, Object> params = new HashMap<>() {{
            put("sn", sn);
        }};

        networkManager.get("web/device/paas/device/v2/getBySn", params, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                final Gson gson = new Gson();
                Log.i(LOG_TAG, "response :" + response);
                final DeviceObject deviceObject = gson.fromJson(response, DeviceObject.class);
                final DeviceInfoBean device = deviceObject.data;
                final User user = userManager.getCurrentUser();
                // Binding goes ahead when the server knows no device for the serial (data null),
                // the device has no owner (sub null), or the owner is the current user. Any other
                // owner id leads to the error screen.
                if (device == null || device.getSub() == null || device.getSub().equals(user.get_id())) {
                    // 如果没有绑定，执行 runnable
                    runnable.run();
                } else {
                    try {
                        Log.e(LOG_TAG, "device has been bound. device.sub:" + device.getSub() + " userId:" + user.get_id());
                        final Intent intent = new Intent(BindingStep2Activity.this, BindingErrorActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(() -> Toast.makeText(BindingStep2Activity.this, "配网失败,请稍后重试", Toast.LENGTH_SHORT).show());
                Log.e(LOG_TAG, e.getMessage(), e);
                UploadLogUtils.getInstance().logUploading(e.getMessage());
            }
        });
    }


    private void initializeBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart..");
        // Runs on every return to the foreground, including coming back from later steps; the scan
        // clears the old list first.
        scanDevices();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop");
        // The scanner is null when Bluetooth is off, and then there is nothing to stop.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.cancelDiscovery();
            isScanning = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.cancelDiscovery();
            isScanning = false;
        }
    }

    /**
     * After 100 ms on a background thread, shows three fixed sample devices that have no
     * BluetoothDevice attached. It sets an adapter over its own list, separate from deviceInfos.
     */
    private void testScannerDevice() {
        try {
            new Thread(() -> {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                GfDevice gfDevice1 = new GfDevice();
                gfDevice1.setType("E1");
                gfDevice1.setSn("GC5020230815000001");

                GfDevice gfDevice2 = new GfDevice();
                gfDevice2.setType("E1");
                gfDevice2.setSn("GF00F3A24082400629");

                GfDevice gfDevice3 = new GfDevice();
                gfDevice3.setType("L1");
                gfDevice3.setSn("GF000L124111500007");

                var list = Arrays.asList(
                        gfDevice1, gfDevice2, gfDevice3
                );
                runOnUiThread(() -> {
                    DeviceAdapter adapter = new DeviceAdapter(BindingStep2Activity.this, R.layout.device_item, list);
                    listView.setAdapter(adapter);
                });

            }).start();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    @SuppressLint("MissingPermission")
    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked; the network location provider is not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    private void scanDevices() {

        // Below Android 12, LE scanning needs location services turned on. The user is sent to the
        // location settings and the scan is abandoned; onStart scans again when the user returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isGPSEnabled()) {
            Toast.makeText(this, "请打开 GPS 以扫描设备", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return;
        }

        // 检查蓝牙扫描权限
        if (!XXPermissions.isGranted(this, Permission.BLUETOOTH_SCAN)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !XXPermissions.isGranted(this, Permission.ACCESS_FINE_LOCATION))) {
            // A request happens only when BLUETOOTH_SCAN is not granted. On Android 12 and later
            // that alone triggers it, but below 12 fine location being granted is enough to let
            // the scan proceed.
            requestBluetoothPermissions();
            return;
        }

        try {
            // Cleared before each scan so that devices no longer in range disappear.
            deviceInfos.clear();

            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            // A null scanner means Bluetooth is off; the list is refreshed so that it shows empty.
            if (scanner == null) {
                Toast.makeText(getApplicationContext(), "蓝牙扫描未开启，请开启蓝牙", Toast.LENGTH_LONG).show();
                refreshListUi();
                return;
            }
            if (isLoading != null) {
                isLoading.setVisibility(View.VISIBLE);
            }
            scanner.startScan(scanCallback);
            // Set before the refresh so the rows render with disabled buttons while the scan runs.
            isScanning = true;
            refreshListUi();

            Log.i(LOG_TAG, "post stop scan.");
            // 设置扫描时长
            handler.removeCallbacksAndMessages(null);
            // The removeCallbacksAndMessages call above cancels any stop still pending from an
            // earlier scan, so each scan runs the full 5000 ms from its latest start.
            handler.postDelayed(() -> {
                // Stops scanning after a pre-defined scan period.
                scanner.stopScan(scanCallback);
                // Delivers any batched results still queued in the scanner to the callback before
                // the final refresh.
                scanner.flushPendingScanResults(scanCallback);
                bluetoothAdapter.cancelDiscovery();
                // Clearing the flag and then refreshing re-renders every row with an enabled,
                // primary-tinted button.
                isScanning = false;
                isLoading.setVisibility(View.INVISIBLE);
                refreshListUi();
                Log.i(LOG_TAG, "ble scan stop.");
            }, 5000L);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }


    public void requestBluetoothPermissions() {
        // On Android 12 and later, four permissions are requested and all of them must be granted
        // before the scan is retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            XXPermissions.with(this)
                    // 申请蓝牙扫描权限
                    .permission(Permission.BLUETOOTH_SCAN,
                            Permission.BLUETOOTH_CONNECT,
                            Permission.BLUETOOTH_ADVERTISE,
                            Permission.ACCESS_BACKGROUND_LOCATION)
                    .request((grantedList, allGranted) -> {
                        if (allGranted) {
                            Toast.makeText(BindingStep2Activity.this, "蓝牙权限已授予", Toast.LENGTH_SHORT).show();
                            // 在这里执行需要权限的操作
                            scanDevices();
                        } else {
                            Toast.makeText(BindingStep2Activity.this, "蓝牙权限被拒绝", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and 11, fine location is requested instead of the Bluetooth runtime
            // permissions.
            XXPermissions.with(this)
                    .permission(Permission.ACCESS_FINE_LOCATION)
                    // 设置权限申请结果监听器
                    .request((grantedList, allGranted) -> {
                        if (allGranted) {
                            Toast.makeText(BindingStep2Activity.this, "定位权限已授予", Toast.LENGTH_SHORT).show();
                            // 在这里执行需要权限的操作
                            scanDevices();
                        } else {
                            Toast.makeText(BindingStep2Activity.this, "定位权限被拒绝，蓝牙扫描可能无法使用", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // Below Android 10, coarse location is requested; a grant retries the scan without a
            // toast.
            XXPermissions.with(this)
                    .permission(Permission.ACCESS_COARSE_LOCATION)
                    // 设置权限申请结果监听器
                    .request((grantedList, allGranted) -> {
                        if (allGranted) {
                            // 在这里执行需要权限的操作
                            scanDevices();
                        } else {
                            Toast.makeText(BindingStep2Activity.this, "蓝牙扫描权限被拒绝", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    private void refreshListUi() {
        runOnUiThread(() -> {
            // listView is bound in initViews. Scan results that arrive earlier stay in deviceInfos
            // and appear on a later refresh.
            if (listView == null) {
                return;
            }
            // 更新ListView的内容
            DeviceAdapter adapter = new DeviceAdapter(BindingStep2Activity.this, R.layout.device_item, deviceInfos);
            listView.setAdapter(adapter);
        });
    }

    private boolean containsDeviceBySn(String sn) {
        // True when at least one listed device has the same serial; the comparison is by string
        // equality.
        return deviceInfos.stream().filter(device -> sn.equals(device.getSn())).count() > 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles platform permission results for request code 3, looking only at the first
        // result.
        if (requestCode == PERMISSION_BLUETOOTH_SCAN_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经授予
                scanDevices();
            }
        }
    }

    /**
     * Builds {"type":"user","wifi":{"ssid":...,"password":...},"tempId":...} and encodes it as
     * UTF-8. The bytes go to step 3 as codeValue; the click path has already checked that tempId
     * is set.
     */
    private byte[] getConfigData() {
        try {
            final JsonObject obj = new JsonObject();
            obj.addProperty("type", "user");
            final JsonObject wifi = new JsonObject();
            wifi.addProperty("ssid", wifiSSid);
            wifi.addProperty("password", pwd);
            obj.add("wifi", wifi);
            obj.addProperty("tempId", tempId);

            return obj.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected int getStepIndex() {
        // Position of this screen reported to the base binding activity.
        return 1;
    }

    public class DeviceAdapter extends ArrayAdapter<GfDevice> {

        public DeviceAdapter(Context context, int resource, List<GfDevice> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final GfDevice gfDevice = getItem(position);
            if (gfDevice == null) {
                throw new RuntimeException("未找到该对象");
            }
            // Inflates a fresh row on every call and does not reuse convertView.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_item, parent, false);

            final TextView type = convertView.findViewById(R.id.device_type);
            type.setText(gfDevice.getType());
            final TextView sn = convertView.findViewById(R.id.device_sn);
            sn.setText(gfDevice.getSn());

            final View nextBtn = convertView.findViewById(R.id.nextBtn);
            // During a scan the button is disabled; afterwards it is enabled and tinted with the
            // primary colour.
            if (isScanning) {
                nextBtn.setEnabled(false);
            } else {
                nextBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(BindingStep2Activity.this, R.color.colorPrimary)));
                nextBtn.setEnabled(true);
            }

            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 判断 tempId 是否初始化了
                    try { checkTempIdInit(); } catch (RuntimeException e) { return; }

                    // 判断设备是否已经被其他用户绑定
                    checkHasBinding(gfDevice.getSn(), () -> {
                        // Reached only after both the tempId check and the ownership check pass.
                        // Step 3 receives the Parcelable BluetoothDevice, the serial and the
                        // configuration bytes.
                        Log.d(LOG_TAG, "准备对 device " + gfDevice.getSn() + "(" + gfDevice.getDevice().getAddress() + ")进行配网。");
                        final Intent intent = new Intent(BindingStep2Activity.this, BindingStep3Activity.class);
                        intent.putExtra("device", gfDevice.getDevice());
                        intent.putExtra("sn", gfDevice.getSn());
                        intent.putExtra("codeValue", getConfigData());
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    });

                }

            });

            return convertView;
        }
    }

    /**
     * Gson target for the getBySn response; data is null when the body has no data object.
     */
    static class DeviceObject {
        DeviceInfoBean data;
    }

    /**
     * Gson target for the sign-binding-data response; its private fields are filled by Gson
     * through reflection.
     */
    static class SignObject {
        private SignData data;

        static class SignData {
            private String tempId;
        }
    }
}
