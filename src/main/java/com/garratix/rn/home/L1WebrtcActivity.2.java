package com.garratix.rn.home;
import android.os.Handler;
import android.util.Log;

import base.BaseActivity;
import com.google.gson.Gson;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.DeviceMessage;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.UmamiUrl;
import com.garratix.rn.utils.VersionUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {
    private DeviceInfoBean deviceInfo;
    private DeviceMessage deviceMessage;
    private String subValue;
    private Handler statsHandler;
    private Runnable statsRunnable;
    /**
     * Defaults used until a device response replaces them with the server's list.
     */
    private ArrayList resolution = new ArrayList<String>(Arrays.asList("auto", "720p", "1080p"));

    private boolean linuxVersion = false;

    private void requestDeviceWithStatus() {
        NetworkManager.getInstance().get("web/device/paas/device/v3/device/" + deviceInfo.get_id() + "/with-status", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String body) {
                Gson gson = new Gson();
                deviceMessage = gson.fromJson(body, DeviceMessage.class);
                // Returning here leaves subValue, linuxVersion and resolution unchanged.
                if (deviceMessage == null || deviceMessage.getData() == null) {
                    Log.w("WebRTCExample", "deviceMessage 或 data 为 null");
                    return;
                }
                subValue = deviceMessage.getData().getSub();

                // 容错处理：version 字段可能因服务端未返回而为 null
                DeviceMessage.Version version = deviceMessage.getData().getVersion();
                if (version != null) {
                    String linuxVersionStr = version.getLinux();
                    // Only ever set to true here; a lower or missing version never resets it.
                    if (linuxVersionStr != null && VersionUtils.isAtLeast(linuxVersionStr, "1.1.41")) {
                        linuxVersion = true;
                    }
                } else {
                    Log.w("WebRTCExample", "version 为 null，可能服务端未返回 version 字段");
                }

                // Emptied before refilling so the server list replaces the defaults instead of
                // being appended to them.
                resolution.clear();
                for (int i = 0; i < deviceMessage.getData().getCapabilities().getResolution().size(); i++) {
                    resolution.add(deviceMessage.getData().getCapabilities().getResolution().get(i));
                }
                String desc = deviceMessage.getData().getDesc();
                // Matches by serial number and updates only the first match, so other users of the
                // shared device list see the new description.
                for (int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++) {
                    if (((DeviceInfoBean) DeviceManager.getInstance().getDeviceList().get(i)).getSn().equals(deviceInfo.getSn())) {
                        ((DeviceInfoBean) DeviceManager.getInstance().getDeviceList().get(i)).setDesc(desc);
                        break;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void requestDeviceCapabilities() {
        Map<String, Object> params = new HashMap<>();
        params.put("usn", deviceInfo.getUsn());
        NetworkManager.getInstance().get("web/device/paas/device/v2/device/usn/capabilities", params, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONObject capabilities = data.getJSONObject("capabilities");
                    JSONArray resolutionArray = capabilities.getJSONArray("resolution");
                    // Cleared only after data, capabilities and resolution were all found, so a
                    // body missing any of them leaves the current list as it was.
                    resolution.clear();
                    for (int i = 0; i < resolutionArray.length(); i++) {
                        String value = resolutionArray.getString(i);
                        resolution.add(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void stopStatsTimer() {
        // The handler may be null if the timer was never started; only pending stats callbacks are
        // removed.
        if (statsHandler != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }
    }
}
