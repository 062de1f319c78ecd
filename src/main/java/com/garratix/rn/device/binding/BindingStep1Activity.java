package com.garratix.rn.device.binding;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.garratix.rn.R;
import com.garratix.rn.databinding.ActivityBindingStep1Binding;
import com.garratix.rn.utils.UmamiUrl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tool.PreferenceUtils;

/**
 * 输入 Wi-Fi 名称和密码
 * The name is picked from the networks the phone sees (ac_dropdown) or typed; both go to step 2
 * as "ssid" and "password" and are remembered for the next binding.
 */
@UmamiUrl("/pixelbot/device/binding/step_1")
public class BindingStep1Activity extends BaseBindingStepActivity {

    private ActivityBindingStep1Binding binding;

    @Override
    protected int getBaseLayout() {
        return R.layout.activity_binding_step1;
    }

    @Override
    protected int getStepIndex() {
        return 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up once here, not in initViews, which runs again on every insets pass and would
        // overwrite what the user typed.
        binding = ActivityBindingStep1Binding.bind(findViewById(R.id.main));

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String currentSsid = getCurrentSsid(wifiManager);
        binding.acDropdown.setAdapter(new ArrayAdapter<>(this, R.layout.wifi_spinner_item, getSsidList(wifiManager, currentSsid)));
        binding.acDropdown.setOnClickListener(v -> binding.acDropdown.showDropDown());

        // The remembered network is shown first, with its password; otherwise the current one.
        String savedSsid = PreferenceUtils.getInstance().getStringValue(PreferenceUtils.WIFI_NAME);
        if (!savedSsid.isEmpty()) {
            binding.acDropdown.setText(savedSsid, false);
            binding.pwdText.setText(PreferenceUtils.getInstance().getStringValue(PreferenceUtils.WIFI_PASSWORD));
        } else if (currentSsid != null) {
            binding.acDropdown.setText(currentSsid, false);
        }

        binding.nextBtn.setOnClickListener(v -> {
            String ssid = binding.acDropdown.getText().toString();
            String password = binding.pwdText.getText().toString();
            if (ssid.isEmpty()) {
                Toast.makeText(this, "请输入Wi-Fi名称", Toast.LENGTH_SHORT).show();
                return;
            }
            PreferenceUtils.getInstance().setStringValue(PreferenceUtils.WIFI_NAME, ssid);
            PreferenceUtils.getInstance().setStringValue(PreferenceUtils.WIFI_PASSWORD, password);
            Intent intent = new Intent(BindingStep1Activity.this, BindingStep2Activity.class);
            intent.putExtra("ssid", ssid);
            intent.putExtra("password", password);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
    }

    /**
     * The connected network's name without the quotes Android adds, or null when there is none
     * or it cannot be read.
     */
    private String getCurrentSsid(WifiManager wifiManager) {
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return ssid;
    }

    /**
     * The current network first, then each named network of the last scan once.
     */
    private ArrayList<String> getSsidList(WifiManager wifiManager, String currentSsid) {
        Set<String> ssids = new LinkedHashSet<>();
        if (currentSsid != null) {
            ssids.add(currentSsid);
        }
        List<ScanResult> scanResults = wifiManager != null ? wifiManager.getScanResults() : null;
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                if (result.SSID != null && !result.SSID.isEmpty()) {
                    ssids.add(result.SSID);
                }
            }
        }
        return new ArrayList<>(ssids);
    }
}
