/*
 * Shows a grid of devices read from a JSON array passed in the launching intent, and a tap on a
 * device wakes it and opens a video screen. onCreate calls initParams to fill deviceList, and the
 * window-insets listener then builds the title bar, the back button and a DeviceAdapter over that
 * list. The adapter reuses row views through a DeviceViewHolder kept in each view's tag. Each bind
 * resets the battery and status overlays before drawing the device's level, charging status,
 * online and sleep flags and condition code. A tap calls wakeupDevice to publish an MQTT message,
 * then starts WebrtcActivity or L1WebrtcActivity depending on the device type.
 */
package com.garratix.rn.device;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import base.BaseAppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.garratix.rn.R;
import com.garratix.rn.home.L1WebrtcActivity;
import com.garratix.rn.home.MqttUtils;
import com.garratix.rn.home.WebrtcActivity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.utils.UmamiUrl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tool.DisplayUtil;
import tool.PreferenceUtils;

@UmamiUrl("/pixelbot/service")
public class AllDeviceActivity extends BaseAppCompatActivity {

    private static final String MQTT_WEB_TYPE = "web";
    private static final String MQTT_DEVICE_TYPE = "device";
    /**
     * Set once in initParams before any adapter exists. It is the fixed-size list from
     * Arrays.asList, so the grid's contents cannot grow or shrink after that.
     */
    private List<DeviceInfoBean> deviceList;
    private GridView devicesContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses the intent extra before the layout is built, so deviceList is ready when the
        // insets listener creates the adapter.
        initParams();
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_all_device);
        // All view setup runs inside this listener, so it repeats each time insets are dispatched,
        // and each run sets a new adapter on the grid.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // With edge-to-edge enabled, the content would draw under the status and navigation
            // bars without this padding.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

            //设置title
            v.findViewById(R.id.rl_title_bar).setBackgroundResource(getResources().getColor(R.color.clear));
            TextView title = v.findViewById(R.id.tv_title);
            title.setText(R.string.all_device);

            //返回按钮
            v.findViewById(R.id.img_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            //设置设备数据
            devicesContainer = v.findViewById(R.id.devices);
            // Inside the lambda, this is the activity, which serves as the adapter's context. Each
            // grid cell is inflated from home_list_item.
            devicesContainer.setAdapter(new DeviceAdapter(this, R.layout.home_list_item, deviceList));
            return insets;
        });
    }

    private void initParams() {
        String devicesJson = getIntent().getStringExtra("devicesJson");
        // A missing or whitespace-only extra becomes an empty JSON array, so Gson returns a
        // zero-length array and the grid shows no items.
        if (devicesJson == null || devicesJson.isBlank()) {
            devicesJson = "[]";
        }
        deviceList = Arrays.asList(new Gson().fromJson(devicesJson, DeviceInfoBean[].class));
    }

    //唤醒设备
    private void wakeupDevice(DeviceInfoBean infoBean) {
        // Builds a JSON message with type and command both set to wakeup, the current time in
        // milliseconds and the stored access token. It publishes the message to a topic formed by
        // appending the device's usn to the wakeup prefix, so usn ABC gives a topic ending in
        // /wakeup/ABC. The publish result is not checked, and the caller goes on to open the video
        // screen regardless.
        long timestamp = System.currentTimeMillis();
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("type", "wakeup");
        requestMap.put("command", "wakeup");
        requestMap.put("timestamp", timestamp);
        requestMap.put("token", PreferenceUtils.getInstance().getStringValue("access_token"));
        String message = new Gson().toJson(requestMap);
        // The MQTT helper is obtained with the dialog library's context, not with this activity.
        MqttUtils mqttUtils = MqttUtils.getInstance(BaseDialog.getContext());
        mqttUtils.publish("/jujiucloud/wakeup/" + infoBean.getUsn(), message);
    }


    /**
     * Binds DeviceInfoBean entries to grid cells. Each call to getView fully redraws the cell,
     * because GridView hands back cells previously used for other devices.
     */
    class DeviceAdapter extends BaseAdapter {

        private Context ctx;
        private int layoutId;
        private List<DeviceInfoBean> dataList;

        public DeviceAdapter(Context ctx, int layoutId, List<DeviceInfoBean> dataList) {
            this.ctx = ctx;
            this.layoutId = layoutId;
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            // An empty list gives a count of zero, so getView is never called.
            return this.dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are stable only while the list does not
            // change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            // The density converts dp to pixels. At a density of 2.75, the 100dp background below
            // becomes Math.round(275.0) = 275 px.
            float scale = dm.density;
            DeviceViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new DeviceViewHolder();
                // Inflating with a null parent drops the layout params of the XML root. The grid
                // supplies its own params for the cell.
                convertView = LayoutInflater.from(ctx).inflate(this.layoutId, null);
                viewHolder.nameView = convertView.findViewById(R.id.tv_name);
                viewHolder.typeView = convertView.findViewById(R.id.device_name);
                viewHolder.screenBg = convertView.findViewById(R.id.rl_bg);
                viewHolder.battery = convertView.findViewById(R.id.battery);
                viewHolder.deviceImage = convertView.findViewById(R.id.device_image);
                // The holder is stored in the view's tag so that the reuse branch can read back
                // the child lookups without calling findViewById again.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }
            DeviceInfoBean deviceInfoBean = (DeviceInfoBean) getItem(position);
            // The click listener is attached on every bind, not only on inflate. This way a
            // recycled cell opens the device now at this position, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("DeviceAdapter", "Clicked device: " + new Gson().toJson(deviceInfoBean));
                    wakeupDevice(deviceInfoBean);
                    // Only type E1 goes to WebrtcActivity, and every other type goes to
                    // L1WebrtcActivity. Both receive the whole bean under msg_list_data, after the
                    // wakeup message has been published.
                    if (deviceInfoBean.getType().equals("E1")) {
                        Intent intent = new Intent(AllDeviceActivity.this, WebrtcActivity.class);
                        intent.putExtra("msg_list_data", deviceInfoBean);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(AllDeviceActivity.this, L1WebrtcActivity.class);
                        intent.putExtra("msg_list_data", deviceInfoBean);
                        startActivity(intent);
                    }

                }
            });
            viewHolder.nameView.setText(deviceInfoBean.getDesc());
            viewHolder.typeView.setText(deviceInfoBean.getType());
            viewHolder.screenBg.getLayoutParams().height = Math.round(100f * scale);
            // The device image is loaded with corners rounded to a radius of 10dp, converted to
            // pixels.
            Glide.with(ctx).load(deviceInfoBean.getImageUrl()).apply(new RequestOptions().transform(new RoundedCorners(DisplayUtil.dip2px(ctx, 10f)))).into(viewHolder.deviceImage);
            // Level 0 to 4 picks the empty, 25, 50, 75 or 100 percent battery image. Any other
            // level shows none.
            Glide.with(ctx).clear(viewHolder.battery);
            // A recycled cell may still hold the previous device's GIF, lightning icon or level
            // background. The clear call cancels a pending GIF load, and these two lines remove
            // the leftover drawables before this device is drawn.
            viewHolder.battery.setImageDrawable(null);
            viewHolder.battery.setBackground(null);
            int level = deviceInfoBean.getLevel();
            int isCharging = deviceInfoBean.getStatus();
            if (level == 0) {
                viewHolder.battery.setBackground(ctx.getResources().getDrawable(R.drawable.battery_0));
            } else if (level == 1) {
                viewHolder.battery.setBackground(ctx.getResources().getDrawable(R.drawable.battery_25));
            } else if (level == 2) {
                viewHolder.battery.setBackground(ctx.getResources().getDrawable(R.drawable.battery_50));
            } else if (level == 3) {
                viewHolder.battery.setBackground(ctx.getResources().getDrawable(R.drawable.battery_75));
            } else if (level == 4) {
                viewHolder.battery.setBackground(ctx.getResources().getDrawable(R.drawable.battery_100));
            }
            // Status 2 lays a static lightning icon over the level background, status 1 loads an
            // animated GIF into the same ImageView, and status 0 counts as not charging.
            if (2 == isCharging) {
                viewHolder.battery.setImageDrawable(ctx.getResources().getDrawable(R.drawable.lightning));
            }
            if (isCharging == 1) {
                //设置imageView为gif图片
                Glide.with(ctx).asGif().load(R.drawable.lightning_gif).into(viewHolder.battery);
            }
            convertView.findViewById(R.id.ll_lowBattery).setVisibility(View.GONE);
            // The low-battery banner shows only when the device is not charging and its level is 1
            // or lower, which includes -1. For example, level 1 with status 0 shows the banner,
            // while level 1 with status 1 hides it.
            if (level <= 1 && isCharging == 0) {
                convertView.findViewById(R.id.ll_lowBattery).setVisibility(View.VISIBLE);
            }
            convertView.findViewById(R.id.ll_device_Top).setVisibility(View.GONE);
            // The top overlay is shown only for offline devices. Sleep takes precedence over an
            // empty battery (level -1), and any other offline case gets the offline icon and
            // label.
            if (!deviceInfoBean.isOnline()) {
                convertView.findViewById(R.id.ll_device_Top).setVisibility(View.VISIBLE);
                if (deviceInfoBean.isSleep()) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.sleep_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("设备休眠");
                } else if (level == -1) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.no_power));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("电量耗尽");
                    // Level -1 matched none of the level branches above, so the empty battery
                    // image is set here explicitly.
                    viewHolder.battery.setBackground(ctx.getResources().getDrawable(R.drawable.battery_0));
                } else {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.offline_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("设备离线");
                }
            }
            // This block runs after the one above and overrides its icon and label. Conditions 1
            // to 6 map to upgrading, shut down, sleeping, network cleared, restarting and unbound.
            // Any other nonzero value keeps the earlier label. For example, an offline device that
            // is not asleep, with level -1 and condition 2, shows the shutdown icon but keeps the
            // empty battery image.
            if (!deviceInfoBean.isOnline() && !deviceInfoBean.isSleep() && deviceInfoBean.getCondition() != 0) {
                if (deviceInfoBean.getCondition() == 1) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.upgrade_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("升级中");
                } else if (deviceInfoBean.getCondition() == 2) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.shutdown_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("已关机");
                } else if (deviceInfoBean.getCondition() == 3) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.sleep_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("休眠中");
                } else if (deviceInfoBean.getCondition() == 4) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.offline_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("网络已清除");
                } else if (deviceInfoBean.getCondition() == 5) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.offline_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("重启中");
                } else if (deviceInfoBean.getCondition() == 6) {
                    ImageView deviceType = convertView.findViewById(R.id.device_type);
                    deviceType.setBackground(ctx.getResources().getDrawable(R.drawable.offline_icon));
                    ((TextView) convertView.findViewById(R.id.device_type_tv)).setText("已解绑");
                }

            }
            return convertView;
        }
    }

    /**
     * Caches the child views of one grid cell. It is stored in the cell's tag and fetched again
     * when GridView reuses the cell.
     */
    class DeviceViewHolder {
        private TextView nameView;
        private TextView typeView;
        private View screenBg;
        private ImageView battery;
        private ImageView deviceImage;
    }
}
