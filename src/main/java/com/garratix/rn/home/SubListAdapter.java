/*
 * Shows a list of devices in a RecyclerView, one card per DeviceInfoBean. An entry with no usn
 * becomes an "add device" card. The adapter owns a private copy of the list, and callers can
 * replace it whole, through a DiffUtil pass keyed on sn, or one index at a time; each change ends
 * in a notify call that makes RecyclerView call onBindViewHolder. ViewHolder.bind then resets and
 * fills the card: name, battery icon and warning, state badge, and a device picture loaded with
 * Glide, where the last picture is kept per usn. Tapping a device card publishes a wakeup message
 * over MQTT before opening a video activity.
 */
package com.garratix.rn.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.garratix.rn.R;
import com.garratix.rn.device.binding.BindingStep1Activity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.login.manager.AuthManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SubListAdapter extends RecyclerView.Adapter<SubListAdapter.ViewHolder> {

    /**
     * Backing list read by getItemCount and onBindViewHolder. Every update method changes this
     * same instance instead of swapping it, and DeviceDiffCallback depends on that.
     */
    private List<DeviceInfoBean> dataList = new ArrayList<>();
    private static String TAG = "SubListAdapter";
    public SubListAdapter(List<DeviceInfoBean> initialData) {
        // Copies the caller's list, so later changes to that list don't reach the adapter until an
        // update method is called.
        dataList = new ArrayList<>(initialData);
    }

    /**
     * Full refresh: every visible card is rebound, with no move or insert animations.
     */
    public void updateData(List<DeviceInfoBean> newData) {
        dataList.clear();
        dataList.addAll(newData);
        notifyDataSetChanged();
    }

    /**
     * 使用DiffUtil比较新旧数据差异更新
     */
    public void updateDataDiffUtil(List<DeviceInfoBean> newData) {
        // The callback keeps a reference to dataList itself, so the diff must be calculated here,
        // before dataList is cleared. Calculated afterwards, it would compare the new list with
        // itself.
        DiffUtil.Callback diffCallback = new DeviceDiffCallback(dataList, newData);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        dataList.clear();
        dataList.addAll(newData);
        // areContentsTheSame is always false, so each item whose sn appears in both lists is also
        // reported as changed and rebound, on top of the inserts, removals and moves. Example: old
        // sn [A,B] and new [B,C] give a removal of A, an insert of C and a change for B.
        diffResult.dispatchUpdatesTo(this);
    }
    /**
     * 更新单个指定位置的数据
     * @param index 要更新的位置索引
     * @param newItem 新的数据项
     */

    public void updateDataItem(int index, DeviceInfoBean newItem) {
        // 检查索引是否有效
        if (index >= 0 && index < dataList.size()) {
            // Only an index in 0..size-1 is applied. With 3 items, index 3 or -1 goes to the error
            // log and nothing is redrawn.
            Log.i(TAG, "updateDataItem: "+newItem.isSleep());
            // 更新数据集中的指定项
            dataList.set(index, newItem);

            // 通知适配器数据已更改，只刷新特定位置
            notifyItemChanged(index);
            Log.i(TAG, "刷新: "+newItem.isSleep());

        } else {
            // 索引无效，记录错误
            Log.e("SubListAdapter", "updateDataItem: 索引非法 index="+index+", size="+dataList.size());
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params are resolved. attachToRoot is false
        // because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceInfoBean item = dataList.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    // DiffUtil回调类
    public static class DeviceDiffCallback extends DiffUtil.Callback {

        private final List<DeviceInfoBean> oldList;
        private final List<DeviceInfoBean> newList;

        public DeviceDiffCallback(List<DeviceInfoBean> oldList, List<DeviceInfoBean> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // An item's identity is its sn, compared null-safely, so two entries with a null sn
            // count as the same item.
            return Objects.equals(oldList.get(oldItemPosition).getSn(), newList.get(newItemPosition).getSn());
        }

        // 内容始终视为已变化，强制刷新
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return false;
        }
    }

    // ViewHolder类
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView device_image,device_type;
        /**
         * Used as the Glide placeholder. It starts as white_radius20 and is replaced by each
         * picture the target receives.
         */
        Drawable lastDrawable;
        String imageUsn;
        /**
         * Target of the latest Glide load into device_image, kept so the next bind can cancel it
         * while it is still running.
         */
        CustomTarget<Drawable> imageTarget;

        TextView device_name,tv_name,device_type_tv;
        LinearLayout ll_add_device,ll_lowBattery, ll_device_Top;
        RelativeLayout rl_bg,rl_bottom;
        ImageView battery;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            device_image = itemView.findViewById(R.id.device_image);
            device_name = itemView.findViewById(R.id.device_name);
            tv_name = itemView.findViewById(R.id.tv_name);
            battery = itemView.findViewById(R.id.battery);
            ll_device_Top = itemView.findViewById(R.id.ll_device_Top);
            device_type = itemView.findViewById(R.id.device_type);
            device_type_tv = itemView.findViewById(R.id.device_type_tv);
            ll_lowBattery = itemView.findViewById(R.id.ll_lowBattery);
            rl_bg = itemView.findViewById(R.id.rl_bg);
            rl_bottom = itemView.findViewById(R.id.rl_bottom);
            ll_add_device = itemView.findViewById(R.id.ll_add_device);
            lastDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.white_radius20);

        }

        /**
         * Recycled holders keep whatever the previous bind set, so bind first resets the
         * low-battery banner and the battery visibility, then sets the views each branch uses.
         */
        void bind(DeviceInfoBean item) {
            ll_lowBattery.setVisibility(View.GONE);
            battery.setVisibility(View.VISIBLE);
            // A picture still loading for the earlier bind is cancelled. A finished one is kept,
            // since it may still be on screen.
            if (imageTarget != null && imageTarget.getRequest() != null && imageTarget.getRequest().isRunning()) {
                Glide.with(itemView.getContext()).clear(imageTarget);
            }
            // A null usn marks the placeholder entry: the device parts are hidden and the card
            // only offers binding a new device.
            if (item.getUsn() == null){
                rl_bg.setVisibility(View.GONE);
                rl_bottom.setVisibility(View.GONE);
                ll_add_device.setVisibility(View.VISIBLE);

                // The click first shows an explanation dialog. Only its positive button starts
                // BindingStep1Activity; cancel just closes it.
                ll_add_device.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(itemView.getContext())
                                .setTitle("权限申请说明")
                                .setMessage("需要获取您的Wi-Fi信息,位置信息,以及蓝牙,用于进行设备配网连接")
                                .setPositiveButton("同意", (dialog, which) -> {
                                    Intent intent = new Intent();
                                    intent.setClass(itemView.getContext(), BindingStep1Activity.class);
                                    itemView.getContext().startActivity(intent);
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                });
            }else {
                ll_add_device.setVisibility(View.GONE);
                rl_bg.setVisibility(View.VISIBLE);
                rl_bottom.setVisibility(View.VISIBLE);
                device_name.setText(item.getType());
                tv_name.setText(item.getDesc());

                Context context = itemView.getContext();
                // The icon name is built from the level, so level 3 looks up battery_icon3. When
                // no drawable has that name, getIdentifier returns 0 and the image is cleared. The
                // status checks below may replace this icon.
                String batteryIconName = "battery_icon" + String.valueOf(item.getLevel());
                int batteryIconResId = context.getResources().getIdentifier(batteryIconName, "drawable", context.getPackageName());
                battery.setImageResource(batteryIconResId);
                battery.setVisibility(View.VISIBLE);
                // The last picture is kept only for the device it shows; another device starts
                // from white_radius20.
                if (!item.getUsn().equals(imageUsn)) {
                    imageUsn = item.getUsn();
                    lastDrawable = ContextCompat.getDrawable(context, R.drawable.white_radius20);
                    device_image.setImageDrawable(lastDrawable);
                }

                // A local file path takes precedence over the URL, and Glide is not used for it.
                // The file is decoded on the calling thread; if decoding fails, decodeFile returns
                // null and the image is cleared.
                if (item.getLocalImageUrl() != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(item.getLocalImageUrl());
                    device_image.setImageBitmap(bitmap);
                }else {
                    // The network load is skipped when the URL is empty and status is -99, or when
                    // the URL is the literal "initUrl". In both cases device_image keeps whatever
                    // the usn check above left on it.
                    if(!(TextUtils.isEmpty(item.getImageUrl()) && item.getStatus() == -99) && !"initUrl".equals(item.getImageUrl())){
                        // The placeholder is the last drawable this holder loaded for this device,
                        // which starts as white_radius20. On a forced rebind the old picture stays
                        // up until the new one arrives, and dontAnimate stops it from cross-fading.
                        imageTarget = Glide.with(itemView.getContext()).load(item.getImageUrl()).placeholder(lastDrawable).dontAnimate()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning true marks the failure as handled, so the
                                        // target gets no failure callback; the gray card is set
                                        // here directly instead.
                                        device_image.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.gray_radius_20dp));
                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // Returning false lets Glide go on to the target's
                                        // onResourceReady, which is where lastDrawable gets
                                        // updated.
                                        return false;
                                    }
                                })
                                .into(new CustomTarget<Drawable>() {

                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource,
                                                                @Nullable Transition<? super Drawable> transition) {
                                        device_image.setImageDrawable(resource);
                                        // Stored so the next bind of this same device uses this
                                        // picture as its placeholder.
                                        lastDrawable = resource;

                                    }

                                    // Left empty, so a clear leaves device_image showing its
                                    // current drawable.
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                    }
                }

                // For an online or sleeping device, sleep wins and shows the sleep badge. An
                // online device that is not sleeping has the badge hidden.
                if (item.isOnline() || item.isSleep()) {
                    if (item.isSleep()) {
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.sleep_icon));
                        device_type_tv.setText("设备休眠");
                    } else if (!item.isOnline()) {
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type_tv.setText("设备离线");
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.offline_icon));
                    } else {
                        ll_device_Top.setVisibility(View.GONE);
                    }
                } else {
                    // Neither online nor sleeping: the condition code picks the badge. Codes 0 and
                    // 7 both show offline, and 1 to 6 show upgrading, shut down, sleeping, network
                    // cleared, restarting and unbound.
                    if(item.getCondition() == 0 || item.getCondition() == 7){
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type_tv.setText("设备离线");
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.offline_icon));
                    }else if(item.getCondition() == 1){
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.upgrade_icon));
                        device_type_tv.setText("升级中");
                    }else if(item.getCondition() == 2){
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.shutdown_icon));
                        device_type_tv.setText("已关机");
                    }else if(item.getCondition() == 3){
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.sleep_icon));
                        device_type_tv.setText("休眠中");
                    }else if(item.getCondition() == 4){
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.offline_icon));
                        device_type_tv.setText("网络已清除");
                    }else if(item.getCondition() == 5){
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.offline_icon));
                        device_type_tv.setText("重启中");
                    }else if(item.getCondition() == 6){
                        ll_device_Top.setVisibility(View.VISIBLE);
                        device_type.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.offline_icon));
                        device_type_tv.setText("已解绑");
                    }
                }

                // Charging state overrides the level icon. Status 1 plays lightning_gif in the
                // battery view, status 2 at level 4 shows the full-charging icon, and status 0 at
                // level 4 keeps the level icon with no warning.
                if(item.getStatus() == 1){
                    battery.setVisibility(View.VISIBLE);
                    Glide.with(itemView.getContext()).asGif().load(R.drawable.lightning_gif).into(battery);
                }else if(item.getStatus() == 2 && item.getLevel() == 4){
                    battery.setVisibility(View.VISIBLE);
                    battery.setImageResource(R.drawable.battery_icon4_charge);

                }else if(!(item.getStatus() == 0 && item.getLevel() == 4)){
                    // In all other cases, level -1 forces battery_icon0 plus the low-battery
                    // banner, and a level below 2 shows the banner only while status is 0.
                    // Example: status 0, level 1 keeps battery_icon1 and shows the banner; status
                    // 2, level 1 changes neither.
                    if(item.getLevel() == -1){
                        ll_lowBattery.setVisibility(View.VISIBLE);
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(R.drawable.battery_icon0);
                    }else if(item.getLevel() < 2 && item.getStatus() == 0){
                        ll_lowBattery.setVisibility(View.VISIBLE);
                    }

                }
                // Replaces the listener from any earlier bind. The wakeup is published before the
                // activity starts, and the item is passed as the "msg_list_data" extra.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wakeupDevice(item);
                        // Type "E1" opens WebrtcActivity; every other type opens L1WebrtcActivity.
                        if(item.getType().equals("E1")){
                            Intent intent = new Intent(itemView.getContext(), WebrtcActivity.class);
                            intent.putExtra("msg_list_data", item);
                            itemView.getContext().startActivity(intent);
                        }else {
                            Intent intent = new Intent(itemView.getContext(), L1WebrtcActivity.class);
                            intent.putExtra("msg_list_data", item);
                            itemView.getContext().startActivity(intent);
                        }
                    }
                });

            }
        }
        /**
         * Builds a JSON wakeup message and publishes it on a topic that ends in the device's usn.
         */
        private void wakeupDevice(DeviceInfoBean itemInfo) {
            long timestamp = System.currentTimeMillis();

            Map<String, Object> messageMap = new HashMap<>();
            messageMap.put("type","wakeup");
            messageMap.put("command","wakeup");
            messageMap.put("timestamp",timestamp);
            // The token is read from AuthManager at send time, and the timestamp is milliseconds
            // since the epoch.
            messageMap.put("token", AuthManager.getInstance().getTokenStr());
            // 将Map转换为JSON字符串
            Gson gson = new Gson();
            // Gson serialises a HashMap here, so the key order in the JSON is not fixed.
            String messageJson = gson.toJson(messageMap);

            // 发送MQTT消息
           MqttUtils.getInstance(BaseDialog.getContext()).publish("/jujiucloud/wakeup/" + itemInfo.getUsn(), messageJson);
        }
    }
}
