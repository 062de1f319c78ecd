/*
 * Final binding screen that connects over Bluetooth LE to the device passed in the intent, sends
 * the intent's codeValue bytes to it, and shows the text the device sends back as a status list.
 * The chain runs from connect through the connection callback, service discovery and an MTU
 * request of 512; 100 ms after the MTU arrives, setNotify enables notifications through a
 * descriptor queue, and 500 ms after that, write sends the bytes. Each notification is added to
 * logs, which feeds both the list and refreshButtonStatus. The finish button becomes usable after
 * 15 s, on a 配网失败 entry, or once a 配网成功 entry is seen and the server reports the sn as existing.
 * currentGatt and the main-thread handler are shared by the GATT callbacks and the activity, and
 * onDestroy disconnects and drops all pending handler work.
 */
package com.garratix.rn.device.binding;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.HexString;
import com.garratix.rn.utils.UmamiUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

@UmamiUrl("/pixelbot/device/binding/step_3")
public class BindingStep3Activity extends BaseBindingStepActivity {
    private static final String LOG_TAG = "BindingStep3Activity";
    /**
     * Request code shared by all three BLUETOOTH_CONNECT requests in this class;
     * onRequestPermissionsResult answers any grant for it with connect().
     */
    private static final int PERMISSION_BLUETOOTH_CONNECT_TO_NOTIFY_CODE = 4;
    /**
     * The service is looked up by this exact UUID in setNotify and write, whereas the
     * characteristics inside it are matched by substring.
     */
    public final static UUID UUID_SERVICE = UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_CHARACTERISTIC_WRITE = UUID.fromString("00002024-0000-1000-8000-00805f9b34fb");

    /**
     * Matched as a substring of the lower-cased full UUID string, so
     * 00002024-0000-1000-8000-00805f9b34fb matches, as would any other characteristic UUID
     * containing these four characters.
     */
    private final String BLE_WRITE_UUID = "2024";
    /**
     * Matched the same way against characteristic UUIDs inside the service; a characteristic
     * matching both strings is handled as the write one, because that check comes first in
     * setNotify.
     */
    private final String BLE_NOTIFY_UUID = "181c";

    private BluetoothDevice device;
    private String sn;
    /**
     * Sent once per MTU callback; a payload over 512 bytes makes write return false.
     */
    private byte[] codeValue;
    private BluetoothGatt currentGatt = null;
    private Button finishBtn;
    /**
     * A Vector because entries are added on the Bluetooth callback thread while refreshListView
     * copies them on the UI thread; each distinct notification text is kept once, in arrival
     * order.
     */
    private List<String> logs = new Vector<>();
    /**
     * A gatt takes one descriptor write at a time, so setNotify queues the characteristics and each
     * onDescriptorWrite starts the next.
     */
    private final Queue<BluetoothGattCharacteristic> notifyQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by the 15 s timer on the main thread and read from network and Bluetooth callback
     * threads, hence volatile; once true it stays true.
     */
    private volatile boolean isTimeout = false;
    /**
     * Created with the activity, so its runnables run on the main looper; onDestroy removes all of
     * them.
     */
    private final Handler handler = new Handler();
    private final NetworkManager networkManager = NetworkManager.getInstance();

    private ListView logListView;
    private ArrayAdapter<String> listViewAdapter;

    @Override
    protected int getBaseLayout() {
        return R.layout.activity_binding_step3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent payloadIntent = getIntent();
        // The typed getParcelableExtra overload exists only from API 33; older releases use the
        // untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            device = payloadIntent.getParcelableExtra("device", BluetoothDevice.class);
        } else {
            device = payloadIntent.getParcelableExtra("device");
        }
        sn = payloadIntent.getStringExtra("sn");
        codeValue = payloadIntent.getByteArrayExtra("codeValue");
        connect();

        // 超时后允许点击完成
        handler.postDelayed(() -> {
            isTimeout = true;
            refreshButtonStatus();
        }, 15000);
    }

    @Override
    protected void initViews(View contentView, WindowInsetsCompat insets) {
        super.initViews(contentView, insets);

        finishBtn = contentView.findViewById(R.id.finishBtn);
        // Starts disabled; only enableButton, reached through refreshButtonStatus, turns it on.
        disableButton();

        logListView = contentView.findViewById(R.id.log_list);
        logListView.setDividerHeight(0);

        // refreshListView replaces this adapter's contents wholesale; getView inflates a fresh row
        // on every call and does not reuse convertView.
        listViewAdapter = new ArrayAdapter<String>(this, R.layout.log_item, new ArrayList<>()) {
            @Override
            public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
                String item = getItem(position);
                if (item == null) {
                    throw new RuntimeException("未找到该对象");
                }
                // 做点显示优化
                item = item.replace("设置网络参数失败", "网络名称或密码错误");

                @SuppressLint("ViewHolder") View view = LayoutInflater.from(getContext()).inflate(R.layout.log_item, parent, false);
                TextView tv = view.findViewById(R.id.text);
                tv.setText(item);

                ImageView logTag = view.findViewById(R.id.log_tag);
                // A row turns red when its text contains any of these five words and green
                // otherwise; 配网成功 contains none of them and gets the check icon.
                if (item.contains("失败") || item.contains("错误") || item.contains("找不到") || item.contains("异常") || item.contains("超时")) {
                    logTag.setImageDrawable(getContext().getDrawable(R.drawable.close_outline));
                    logTag.setColorFilter(getResources().getColor(R.color.red_D1161A));
                } else {
                    logTag.setImageDrawable(getContext().getDrawable(R.drawable.check_outline));
                    logTag.setColorFilter(getResources().getColor(R.color.green_62B966));
                }

                return view;
            }
        };
        logListView.setAdapter(listViewAdapter);

        finishBtn.setOnClickListener(v -> {
            // 清除activity栈再打开
            var mainIntent = new Intent(BindingStep3Activity.this, MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
            // including the binding steps, are closed instead of a new copy being stacked.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            overridePendingTransition(0, 0);
        });

    }

    @Override
    protected int getStepIndex() {
        return 2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only disconnect is requested here; the gatt is closed when onConnectionStateChange
        // reports STATE_DISCONNECTED.
        disconnect();
        device = null;
        // Drops the 15 s timer, pending polls of refreshButtonStatus and the delayed notify, write
        // and reconnect steps, so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshListView() {
        // The adapter is null before initViews; such a call is skipped, and the next notification
        // copies the whole log again.
        if (listViewAdapter == null) return;

        // Called from GATT callback threads, so the adapter is rebuilt on the UI thread from the
        // full logs list each time.
        runOnUiThread(() -> {
            listViewAdapter.clear();
            listViewAdapter.addAll(logs);
            listViewAdapter.notifyDataSetChanged();
        });
    }

    // 重刷按钮状态
    private void refreshButtonStatus() {
        if (finishBtn == null) return;

        if (isTimeout) {
            // 配网超时
            enableButton();
            return;
        }

        // contains compares whole entries, so the device must send exactly 配网失败 as one
        // notification for this branch to match.
        if (logs.contains("配网失败")) {
            enableButton();
            return;
        }

        if (logs.contains("配网成功")) {
            // 判断设备是否已在平台
            networkManager.get("web/device/paas/device/v2/is_exists", new HashMap<String, Object>(){{put("sn", sn);}}, new NetworkManager.NetworkCallback() {
                @Override
                public void onSuccess(String response) {
                    // A reply without a data field leaves the primitive at false and leads to
                    // another poll.
                    var resp = new Gson().fromJson(response, SnIsExistsResp.class);
                    if (resp.data) {
                        // 在平台开始允许完成操作
                        enableButton();
                    } else {
                        handler.postDelayed(() -> refreshButtonStatus(), 1000);
                    }
                }

                @Override
                public void onError(Exception error) {
                    // An error is only logged and ends this polling chain; a later notification or
                    // the timeout reaches the button again.
                    Log.e(LOG_TAG, error.getMessage(), error);
                }
            });
        }
    }

    /**
     * Gson target for the is_exists reply; only its boolean data field is read.
     */
    private static class SnIsExistsResp {
        boolean data;
    }

    @SuppressLint("MissingPermission")
    private void connect() {
        // A non-null currentGatt means an earlier connection is still open or pending. Rather than
        // open a second one, the activity finishes after 3000 ms.
        if (currentGatt != null) {
            Log.e(LOG_TAG, "上次连接未关闭");
            Toast.makeText(this, "系统发生异常，请稍后重试", Toast.LENGTH_LONG).show();
            handler.postDelayed(() -> BindingStep3Activity.this.finish(), 3000);
            return;
        }

        // Without BLUETOOTH_CONNECT the request is made and connect returns; a grant calls connect
        // again, and a denial leaves the screen waiting for the 15 s timeout.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT_TO_NOTIFY_CODE);
            return;
        }

        // 连接
        if (device != null) {
            // currentGatt is kept from here, so a connection attempt still pending trips the guard
            // above and is disconnected when the screen is destroyed.
            currentGatt = device.connectGatt(getApplicationContext(), false, connectGattCallback);
        }
        else {
            // With no device nothing connects, and only the 15 s timer can enable the button.
            Log.e(LOG_TAG, "device is null");
        }
    }

    /**
     * Leaves currentGatt set; the disconnect callback clears it and closes the gatt.
     */
    private void disconnect() {
        if (currentGatt != null) {
            currentGatt.disconnect();
            Log.i(LOG_TAG, "disconnected");
        }
    }

    @SuppressLint("MissingPermission")
    private void setNotify(BluetoothGatt gatt) {
        // Called from the MTU step; rebuilds notifyQueue from the service's characteristics and
        // starts the first descriptor write.
        Log.i(LOG_TAG, "to set notify");
        // Without permission it requests it and returns with the queue untouched; a grant leads to
        // connect(), not back here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT_TO_NOTIFY_CODE);
            return;
        }

        var bluetoothGattService = gatt.getService(UUID_SERVICE);
        if (bluetoothGattService == null) {
            Log.e(LOG_TAG, "未找到服务");
            return;
        }

        // Cleared first so that a repeated call, for example after a reconnect, carries over no
        // characteristics from the earlier gatt.
        notifyQueue.clear();
        for (BluetoothGattCharacteristic characteristic : bluetoothGattService.getCharacteristics()) {
            var lowerCaseUuid = characteristic.getUuid().toString().toLowerCase();

            // 检查是否是写特征
            if (lowerCaseUuid.contains(BLE_WRITE_UUID.toLowerCase())) {
                Log.i(LOG_TAG, "找到写特征: " + characteristic.getUuid());

                // 检查写特征是否支持写入
                int properties = characteristic.getProperties();
                // canWrite is only logged; whether the characteristic is queued depends on notify
                // or indicate alone.
                boolean canWrite = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                Log.i(LOG_TAG, "写特征支持写入: " + canWrite);

                // 检查写特征是否支持通知/指示
                boolean canNotify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                boolean canIndicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;

                // 如果支持通知或指示，就尝试启用通知
                if (canNotify || canIndicate) {
                    // A write characteristic that can neither notify nor indicate is logged but
                    // not queued.
                    notifyQueue.add(characteristic);
                }
                // Keeps a write characteristic from being queued a second time by the notify check
                // below.
                continue;
            }

            // 检查是否是通知特征
            if (lowerCaseUuid.contains(BLE_NOTIFY_UUID.toLowerCase())) {
                Log.i(LOG_TAG, "找到通知特征: " + characteristic.getUuid());

                // 检查通知特征属性
                int properties = characteristic.getProperties();
                boolean canNotify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                boolean canIndicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;

                Log.i(LOG_TAG, "通知特征支持通知: " + canNotify + ", 支持指示: " + canIndicate);
                if (canNotify || canIndicate) {
                    notifyQueue.add(characteristic);
                }
            }
        }
        // Starts the chain; with an empty queue nothing is written and no onDescriptorWrite
        // follows.
        writeNextDescriptor(gatt);
    }

    /**
     * Enables the next queued characteristic; one that sends no descriptor write is passed over.
     */
    private void writeNextDescriptor(BluetoothGatt gatt) {
        // The chain moves on from onDescriptorWrite, or directly from
        // setCharacteristicNotification when no descriptor write was started, and ends when poll
        // returns null.
        BluetoothGattCharacteristic next = notifyQueue.poll();
        if (next != null) {
            setCharacteristicNotification(gatt, next);
        }
    }

    /**
     * 设置特征通知（区分NOTIFY和INDICATE）
     */
    @SuppressLint("MissingPermission")
    private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Without permission it returns without advancing, so the remaining characteristics stay
        // queued until setNotify clears them.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // 设置本地通知
        boolean success = gatt.setCharacteristicNotification(characteristic, true);
        // The local call only lets this side deliver updates; the peripheral sends them only after
        // its CCCD is written, so a local failure skips both steps and moves on.
        if (!success) {
            Log.e(LOG_TAG, "设置通知失败: " + characteristic.getUuid());
            writeNextDescriptor(gatt);
            return;
        }

        // 获取CCCD描述符（0x2902）
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        );

        if (descriptor != null) {
            byte[] value;

            // 检查特征是否支持INDICATE（指示）
            int properties = characteristic.getProperties();
            // A characteristic supporting both gets indication, which the receiving stack
            // acknowledges; notification is used only when indicate is absent.
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                // 如果支持INDICATE，使用INDICATE值（会触发onCharacteristicChanged）
                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                Log.i(LOG_TAG, "使用指示值: " + characteristic.getUuid());
            }
            else {
                // 否则使用NOTIFY值
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                Log.i(LOG_TAG, "使用通知值: " + characteristic.getUuid());
            }

            descriptor.setValue(value);

            // True only means the write was started, and the queue then waits for
            // onDescriptorWrite. False advances at once, because no callback will come.
            boolean writeSuccess = gatt.writeDescriptor(descriptor);
            Log.i(LOG_TAG, "写入描述符结果: " + writeSuccess + " 对于特征: " + characteristic.getUuid());
            if (!writeSuccess) {
                writeNextDescriptor(gatt);
            }
        }
        else {
            Log.e(LOG_TAG, "未找到CCCD描述符: " + characteristic.getUuid());
            writeNextDescriptor(gatt);
        }
    }

    @SuppressLint("MissingPermission")
    public boolean write(BluetoothGatt gatt, byte[] byteArray) {
        // A null byteArray fails here with a NullPointerException before any other check runs.
        Log.d(LOG_TAG, "write parseStringHex value: " + HexString.parseStringHex(byteArray) + "  length is :" + byteArray.length);

        // 获取服务
        BluetoothGattService bluetoothGattService = gatt.getService(UUID_SERVICE);
        if (bluetoothGattService != null) {
            // 获取特征
            BluetoothGattCharacteristic characteristic = null;
            // Takes the first characteristic whose UUID string contains the write id, by the same
            // substring rule setNotify uses.
            for (BluetoothGattCharacteristic tmpCharacteristic : bluetoothGattService.getCharacteristics()) {
                String uuidStr = tmpCharacteristic.getUuid().toString().toLowerCase();
                if (uuidStr.contains(BLE_WRITE_UUID.toLowerCase())) {
                    characteristic = tmpCharacteristic;
                    break;
                }
            }

            if (characteristic == null) {
                Log.e(LOG_TAG, "未找到写特征");
                return false;
            }

            // 检查特征是否支持写入
            int properties = characteristic.getProperties();
            // Only PROPERTY_WRITE is accepted, so a characteristic offering just
            // write-without-response is rejected.
            boolean canWrite = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            Log.i(LOG_TAG, "canWrite: " + canWrite);

            if (!canWrite) {
                Log.e(LOG_TAG, "特征不支持写入");
                return false;
            }

            // 检查数据长度是否超过MTU
            if (byteArray.length > 512) {
                // The 512-byte limit is fixed rather than taken from the MTU the device granted;
                // 512 bytes pass and 513 are refused.
                Log.e(LOG_TAG, "数据长度超过最大限制");
                return false;
            }

            // 设置写入类型
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(byteArray);
            // WRITE_TYPE_DEFAULT asks for a write with response, so the device's result arrives in
            // onCharacteristicWrite; the returned boolean only says whether the write was started.
            return gatt.writeCharacteristic(characteristic);
        }

        Log.e(LOG_TAG, "服务不存在");
        return false;
    }

    /**
     * Without a handler passed to connectGatt, these callbacks run on a Bluetooth binder thread,
     * which is why UI work goes through runOnUiThread and delayed steps through handler.
     */
    @SuppressLint("MissingPermission")
    private final BluetoothGattCallback connectGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.i(LOG_TAG, "onConnectionStateChange newState: " + newState);

            // currentGatt lives from connectGatt until DISCONNECTED. Closing here lets
            // connect() open a fresh connection later.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                currentGatt = gatt;
                // Discovery is the next step, and its result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                currentGatt = null;
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            Log.i(LOG_TAG, "onServicesDiscovered: " + status);

            // 调试：打印所有UUID
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d(LOG_TAG, "Service: " + service.getUuid());
                for (BluetoothGattCharacteristic  characteristic : service.getCharacteristics()) {
                    Log.d(LOG_TAG, "Characteristic: " + characteristic.getUuid()
                            + " properties: " + characteristic.getProperties());
                }
            }

            // Only a successful discovery moves on; otherwise the flow stops and the button waits
            // for the timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 扩大传输时单包数据传输大小
                boolean successMtu = gatt.requestMtu(512);
                // A false result is only logged; without onMtuChanged, neither setNotify nor write
                // ever runs.
                Log.i(LOG_TAG, "set mtu result: " + successMtu);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // A failed exchange or an MTU of 20 or less ends the flow here, while the ATT default
            // of 23 passes; for example, mtu 23 proceeds and mtu 20 stops.
            if (status != BluetoothGatt.GATT_SUCCESS || mtu <= 20) {
                return;
            }

            // 添加延时，确保通知描述符设置完成
            handler.postDelayed(() -> {
                // From the MTU callback, setNotify runs at +100 ms and the data write at +600 ms.
                // The write is timed rather than chained to the descriptor queue, so it goes out
                // whether or not every descriptor write has finished.
                try {
                    // 1. 先设置通知
                    setNotify(gatt);

                    // 2. 延迟发送数据
                    handler.postDelayed(() -> {
                        // The device's replies to this payload come back as text through
                        // onCharacteristicChanged.
                        boolean writeSuccess = BindingStep3Activity.this.write(gatt, codeValue);
                        if (writeSuccess) {
                            Log.i(LOG_TAG, "写入成功,待回调。");
                        }
                        else {
                            Log.i(LOG_TAG, "写入不成功。");
                            // If the permission is missing, it is requested; a grant then reruns
                            // connect(), whose guard shows the toast and finishes the activity
                            // while currentGatt is still set.
                            if (ActivityCompat.checkSelfPermission(BindingStep3Activity.this,
                                    android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(BindingStep3Activity.this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                                        PERMISSION_BLUETOOTH_CONNECT_TO_NOTIFY_CODE);
                                return;
                            }

                            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                                // 如果是内部错误，可能需要重新连接
                                Log.i(LOG_TAG, "检测到内部错误，尝试重新连接");
                                // Disconnecting brings the DISCONNECTED callback, which closes
                                // this gatt and clears currentGatt; the reconnect 1000 ms later
                                // assigns currentGatt directly and skips connect()'s guard and
                                // permission check.
                                gatt.disconnect();
                                // 延迟后重连
                                handler.postDelayed(() -> {
                                    if (device != null) {
                                        currentGatt = device.connectGatt(getApplicationContext(), false, connectGattCallback);
                                    }
                                }, 1000);
                            }
                            else {
                                // Other failures only disconnect; nothing reconnects, and the
                                // button then depends on the 15 s timer.
                                gatt.disconnect();
                            }
                        }
                    }, 500); // 发送数据前再延迟500ms
                } catch (Exception e) {
                    // Catches exceptions from setNotify and from scheduling only; the inner write
                    // runnable runs later, outside this try.
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }, 100); // 设置通知前延迟100ms
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only logged; the outcome of binding is judged from the device's notifications, not
            // from this status.
            Log.i(LOG_TAG, "onCharacteristicWrite status: " + status + " x" + Integer.toHexString(status));

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "Characteristic 写入成功");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] data = characteristic.getValue();
            if (data != null) {
                // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
                // Android.
                Log.i(LOG_TAG, "旧回调接收到 Characteristic 变化： " + new String(data));
                var log = new String(data);
                // Deduplicated on exact text, so a message the device repeats is listed once.
                if (!logs.contains(log)) logs.add(log);

                // Each notification re-renders the list and re-evaluates the button; once 配网成功 is
                // in logs, every later notification sends another is_exists request.
                refreshListView();
                refreshButtonStatus();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.i(LOG_TAG, "onDescriptorWrite status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "描述符写入成功，通知已启用");
            }
            else {
                // A failed descriptor write is only logged, and the next queued one starts. The data
                // write still goes out at its scheduled time.
                Log.e(LOG_TAG, "描述符写入失败，状态码: " + status);
                // 尝试忽略错误继续
                Log.i(LOG_TAG, "继续执行后续操作");
            }
            writeNextDescriptor(gatt);
        }
    };

    /**
     * Returns the service found by its exact UUID, or null when gatt is null or the device lacks
     * the service.
     */
    private BluetoothGattService getGattService(BluetoothGatt gatt) {
        if (gatt != null) {
            BluetoothGattService gattService = gatt.getService(UUID_SERVICE);
            if (gattService == null) {
                Log.e(LOG_TAG, "1没有找到服务UUID = " + UUID_SERVICE);
                return null;
            } else {
                return gattService;
            }
        }
        return null;
    }

    private void enableButton() {
        if (finishBtn == null) return;

        // Posted to the UI thread because callers include the network callback and the 15 s timer;
        // sets both the background drawable and a primary-colour tint.
        runOnUiThread(()-> {
            finishBtn.setEnabled(true);
            finishBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.color_fd9240_radius));
            finishBtn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
        });
    }

    private void disableButton() {
        if (finishBtn == null) return;

        // Reached only from initViews in the shown code; it swaps the background drawable and
        // disables clicks.
        runOnUiThread(()-> {
            finishBtn.setEnabled(false);
            finishBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.color_999999_radius));
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any grant for the shared code restarts from connect(), whichever of the three places
        // asked; a denial, or an empty result from a cancelled dialog, does nothing.
        if (requestCode == PERMISSION_BLUETOOTH_CONNECT_TO_NOTIFY_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connect();
        }
    }

}
