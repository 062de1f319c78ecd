// Stands in for a camera waiting to be added (a device, not rebuilt), in range of Robolectric's Bluetooth: it advertises as P1/L1/E1 with its serial number, takes the Wi-Fi/tempId JSON on GATT service 0x181C / characteristic 0x2024, notifies its progress and registers with the API stand-in through that tempId.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class BleCamera {
    static final UUID SERVICE = UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002024-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final String sn, type;
    final Servers servers;
    public final BluetoothDevice device;
    private volatile boolean notifying;

    private BleCamera(String sn, String type, Servers servers, BluetoothDevice device) {
        this.sn = sn;
        this.type = type;
        this.servers = servers;
        this.device = device;
    }

    /** Puts a camera in range: its advertisement reaches the scans running now and those started later. */
    public static BleCamera inRange(String sn, String type, Servers servers) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        int h = sn.hashCode();
        BluetoothDevice device = adapter.getRemoteDevice(String.format("C0:FF:EE:%02X:%02X:%02X", (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF));
        BleCamera camera = new BleCamera(sn, type, servers, device);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(type);
        shadow.setGattConnectionInterceptor(camera::connecting);
        // The signal strength is fixed at -52 for every scan, whereas a real radio reports a value
        // that varies with distance and interference.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(sn, type)), -52, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) throw new IllegalStateException("Bluetooth is off");
        ShadowBluetoothLeScanner radio = Shadow.extract(scanner);
        radio.addScanResult(result);
        for (ScanCallback scan : radio.getScanCallbacks()) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        System.out.println("[ble] camera " + sn + " (" + type + ") in range at " + device.getAddress());
        return camera;
    }

    /** A legacy advertisement (31 bytes): flags, the complete local name (the type), and service data of 0x181C holding the serial number. */
    static byte[] advertisement(String sn, String type) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        b.write(name.length + 1);
        b.write(0x09);
        b.writeBytes(name);
        byte[] serial = sn.getBytes(StandardCharsets.US_ASCII);
        b.write(serial.length + 3);
        b.writeBytes(new byte[]{0x16, 0x1C, 0x18});
        b.writeBytes(serial);
        return Arrays.copyOf(b.toByteArray(), 31);
    }

    /** The phone opened a GATT connection: serve the configuration service and connect a moment later, as a radio link does. */
    private void connecting(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(CONFIG,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        config.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(config);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(config);
        BluetoothGattCallback phone = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                phone.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        || Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                phone.onCharacteristicWrite(g, c, status);
                if (CONFIG.equals(c.getUuid())) new Thread(() -> configure(g, c, phone, value), "ble-" + sn).start();
            }
        });
        new Thread(() -> {
            pause(300);
            link.notifyConnection(device.getAddress());
        }, "ble-" + sn).start();
    }

    /** Takes {"type":"user","wifi":{"ssid","password"},"tempId"}, joins the network and registers with the platform. */
    private void configure(BluetoothGatt gatt, BluetoothGattCharacteristic config, BluetoothGattCallback phone, byte[] value) {
        String ssid, password, tempId;
        try {
            JsonObject c = JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject wifi = c.getAsJsonObject("wifi");
            ssid = wifi.get("ssid").getAsString();
            password = wifi.has("password") && !wifi.get("password").isJsonNull() ? wifi.get("password").getAsString() : "";
            tempId = c.get("tempId").getAsString();
        } catch (RuntimeException e) {
            tell(gatt, config, phone, "配网数据错误");
            tell(gatt, config, phone, "配网失败");
            return;
        }
        tell(gatt, config, phone, "收到配网数据");
        // WPA2 passphrases are 8 to 63 characters; an open network has none.
        if (ssid.isEmpty() || password.length() > 63 || (!password.isEmpty() && password.length() < 8)) {
            tell(gatt, config, phone, "设置网络参数失败");
            tell(gatt, config, phone, "配网失败");
            return;
        }
        // No network is actually joined: any SSID and password that pass the length check above
        // report a successful connection, where a real camera would fail on a wrong password or an
        // unreachable network.
        tell(gatt, config, phone, "正在连接Wi-Fi");
        tell(gatt, config, phone, "Wi-Fi连接成功");
        tell(gatt, config, phone, "配网成功");
        pause(1500); // the camera reaches the platform a moment after joining the network
        try {
            servers.registerCamera(tempId, sn, type);
        } catch (RuntimeException e) {
            System.out.println("[ble] " + sn + " not registered: " + e.getMessage());
        }
    }

    /** One progress text, notified on the configuration characteristic once the phone has enabled notifications. */
    private void tell(BluetoothGatt gatt, BluetoothGattCharacteristic config, BluetoothGattCallback phone, String text) {
        pause(400);
        System.out.println("[ble] " + sn + " -> " + text);
        if (!notifying) return;
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        config.setValue(b);
        phone.onCharacteristicChanged(gatt, config, b);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
