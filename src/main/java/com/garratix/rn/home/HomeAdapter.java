/*
 * Shows the device list on the home screen, one row per DeviceInfoBean with its description as the
 * name. The data sits in a static list that every HomeAdapter shares. Both the constructor and
 * notifyList replace its contents with the given list. Each row's background is set to a 16:9
 * height worked out once from the screen width.
 */
package com.garratix.rn.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garratix.rn.R;
import com.garratix.rn.home.bean.DeviceInfoBean;

import java.util.ArrayList;
import java.util.List;

import tool.DisplayUtil;

public class HomeAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ViewHolder holder = null;
    /**
     * This list is static, so creating a new adapter or calling notifyList on any instance changes
     * what every instance shows.
     */
    public static List<DeviceInfoBean> deviceList = new ArrayList<DeviceInfoBean>();
    private HomeFragment deviceFragment;
    private Activity context;
    private int height;

    public HomeAdapter(HomeFragment fragment, List<DeviceInfoBean> deviceList) {
        deviceFragment = fragment;
        this.context = fragment.getActivity();
        inflater = LayoutInflater.from(this.context);
        HomeAdapter.deviceList.clear();
        // Items are copied into the shared list, so later changes to the caller's list do not show
        // up until notifyList is called.
        HomeAdapter.deviceList.addAll(deviceList);
        int screenWidthPx = DisplayUtil.screenWidthPx;
        // 9/16 of the screen width less 20dp. Example: a width of 1080 gives 9720 / 16 = 607 after
        // integer division, and if dip2px returns 60 the height is 547.
        height = 9 * screenWidthPx / 16 - DisplayUtil.dip2px(this.context, 20);
    }

    public void notifyList(List<DeviceInfoBean> deviceList) {
        // A null list is ignored and the current rows stay as they are.
        if (deviceList != null) {
            HomeAdapter.deviceList.clear();
            HomeAdapter.deviceList.addAll(deviceList);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With a null root, the row's own root layout params are dropped. Only rl_bg's params,
            // set just below, are adjusted.
            convertView = inflater.inflate(R.layout.home_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // This cast only works if rl_bg sits directly inside a LinearLayout in home_list_item.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rlBg.getLayoutParams();
            layoutParams.height = height;
            holder.rlBg.setLayoutParams(layoutParams);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceInfoBean deviceInfo = deviceList.get(position);
        // For a null entry the recycled row keeps the name it showed before.
        if (deviceInfo != null) {
            holder.deviceName.setText(deviceInfo.getDesc());
        }
        return convertView;
    }

    static class ViewHolder {

        RelativeLayout rlBg;
        ImageView deviceImage;
        LinearLayout llDeviceTop;
        ImageView deviceType;
        TextView deviceTypeTv;
        ImageView icon;
        TextView deviceName;
        ImageView battery;

        ViewHolder(View v) {
            rlBg = v.findViewById(R.id.rl_bg);
            deviceImage = v.findViewById(R.id.device_image);
            llDeviceTop = v.findViewById(R.id.ll_device_Top);
            deviceType = v.findViewById(R.id.device_type);
            deviceTypeTv = v.findViewById(R.id.device_type_tv);
            icon = v.findViewById(R.id.icon);
            deviceName = v.findViewById(R.id.device_name);
            battery = v.findViewById(R.id.battery);
        }
    }
}
