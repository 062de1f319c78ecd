/*
 * Backs a horizontal list with a fixed number of identical device rows: it inflates the my_device
 * layout once per holder and binds no per-device data. Every row, whatever its position, opens the
 * same device page through StartWebViewActivity using the stored context.
 */
package com.garratix.rn.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import base.StartWebViewActivity;

import com.garratix.rn.R;

public class MyDeviceAdapter extends RecyclerView.Adapter<MyDeviceAdapter.DeviceViewHolder> {
    /**
     * 上下文
     */
    private Context context;

    /**
     * 设备数量
     */
    private int deviceCount;

    /**
     * deviceCount is the number of rows to show. A value of 0 gives an empty list.
     */
    public MyDeviceAdapter(Context context, int deviceCount) {
        this.context = context;
        this.deviceCount = deviceCount;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_device, parent, false);
        return new DeviceViewHolder(view);
    }

    /**
     * The position is not used, so each bind sets an equivalent listener, and binding a recycled
     * holder again just replaces its previous one.
     */
    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        holder.itemView.setOnClickListener(v -> {
            StartWebViewActivity.startAct(context, "https://ipc-app.example/zh/pixelbot/my/myDevice", null);
        });
    }

    /**
     * The count is set once in the constructor and never changed, so showing a different count
     * takes a new adapter, which is what MyFragment creates on each device response.
     */
    @Override
    public int getItemCount() {
        return deviceCount;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceImage;
        TextView deviceName;

        public DeviceViewHolder(View view) {
            super(view);
        }
    }
}
