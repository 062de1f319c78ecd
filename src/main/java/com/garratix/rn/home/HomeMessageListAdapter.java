/*
 * Shows the home screen's message rows, or one placeholder row when the list is empty. The adapter
 * reads the list object passed to its constructor, and updateData and updateDataItem change that
 * list in place before notifying RecyclerView. ViewHolder.bind chooses each row's text and icon
 * from the request tag and formats the payload time. It also loads the image with Glide and sets a
 * click that opens RecordDetailActivity with a path taken from the image URL.
 */
package com.garratix.rn.home;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.garratix.rn.R;
import com.garratix.rn.device.detail.RecordDetailActivity;
import com.garratix.rn.home.bean.MsgList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tool.DisplayUtil;

public class HomeMessageListAdapter extends RecyclerView.Adapter<HomeMessageListAdapter.ViewHolder> {

    /**
     * The constructor replaces this initial empty list with the caller's own list object, so
     * changes made through this adapter are visible to whoever else holds that list.
     */
    private List<MsgList> list = new ArrayList<>();

    public HomeMessageListAdapter(List<MsgList> list) {
        this.list = list;
    }


    /**
     * 更新整个数据列表
     *
     * @param newOrderList 新数据
     */
    public void updateData(List<MsgList> newOrderList) {
        // Clears and refills the same list object instead of reassigning the field, so the list
        // handed to the constructor stays the one the adapter reads.
        list.clear();
        list.addAll(newOrderList);
        notifyDataSetChanged(); //刷新整个列表
    }

    /**
     * 更新列表中指定的数据
     *
     * @param index    索引
     * @param newOrder 更新的数据
     */
    public void updateDataItem(int index, MsgList newOrder) {
        // A negative index, or one at or past the size (for example index 3 on a three-item list),
        // is logged and ignored, and no row is notified.
        if (index >= 0 && index < list.size()) {
            list.set(index, newOrder);
            notifyItemChanged(index);
        } else {
            Log.e("SubListAdapter", "updateDataItem: 索引非法 index=" + index + ", size=" + list.size());
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // An empty list still reports one row (see getItemCount), so this binds a fresh MsgList,
        // which bind shows as the placeholder, instead of reading position 0 from an empty list.
        if (list.size() < 1) {
            holder.bind(new MsgList());
        } else {
            holder.bind(list.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty list so the placeholder can appear; otherwise there is one
        // row per message.
        if(list.size() < 1){
            return 1;
        }else {
            return list.size();
        }
    }

    /**
     * Holds one row's views, looked up once when the row is inflated and reused on every later
     * bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView type_icon;
        TextView tv_msg;
        TextView tv_time, no_msg;
        ImageView img_vide_bg;
        LinearLayout ll_top;
        ViewHolder(View itemView) {
            super(itemView);
            type_icon = itemView.findViewById(R.id.type_icon);
            tv_msg = itemView.findViewById(R.id.tv_msg);
            tv_time = itemView.findViewById(R.id.tv_time);
            img_vide_bg = itemView.findViewById(R.id.img_vide_bg);
            ll_top = itemView.findViewById(R.id.ll_top);
            no_msg = itemView.findViewById(R.id.no_msg);

        }

        /**
         * A null usn marks the placeholder. An item without a payload shows no time.
         */
        void bind(MsgList message) {
            // Stays null when there is no payload; setting the null text then clears any time left
            // over from a recycled row.
            String time = null;

            // Both branches set the visibility of ll_top and no_msg and the click listener,
            // because a recycled row may arrive from the other state.
            if(message.getUsn() == null){
                ll_top.setVisibility(View.GONE);
                no_msg.setVisibility(View.VISIBLE);
                // A recycled message row must not open that message from the placeholder.
                itemView.setOnClickListener(null);
            } else {
                // 复用的占位项需恢复可见状态
                ll_top.setVisibility(View.VISIBLE);
                no_msg.setVisibility(View.GONE);
                // The pattern has minute resolution and uses the device locale; Date reads the
                // payload timestamp as milliseconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                if (message.getPayload() != null) time = sdf.format(new Date(message.getPayload().getTimestamp()));
                tv_time.setText(time);
                // Loaded again on every bind, so a recycled row's previous image request is
                // replaced by this message's image.
                Glide.with(itemView.getContext())
                        .load(message.getImageUrl())
                        .apply(new RequestOptions().transform(new RoundedCorners(DisplayUtil.dip2px(itemView.getContext(), 10f))))
                        .into(img_vide_bg);

                // Text and icon come from the first tag substring that matches, in the order
                // motion, human, then the pet names. For example, a tag containing both "motion"
                // and "human" takes the motion branch. A missing payload, request or tag, or a tag
                // matching none of them, shows the no-new-message text with the msg_devide_icon
                // drawable.
                if (message.getPayload() != null && message.getPayload().getRequest() != null) {
                    String tag = message.getPayload().getRequest().getTag();
                    if (tag != null) {
                        if (tag.contains("motion")) {
                            type_icon.setImageResource(R.drawable.msg_people);
                            tv_msg.setText("有人或宠物出现");
                        } else if (tag.contains("human")) {
                            // The wording is chosen from the timestamp, so the same message shows
                            // the same text every time it is rebound.
                            String person = MessageType.getRandomMessageForPerson(message.getPayload().getTimestamp());
                            tv_msg.setText(person);
                            type_icon.setImageResource(R.drawable.msg_people);
                        } else if (tag.contains("cat") || tag.contains("dog") || tag.contains("hamster")
                        || tag.contains("turtle") || tag.contains("rabbit")) {
                            // Pet tags use the pet wording and the foot_msg icon; as with people,
                            // the wording is fixed by the timestamp.
                            String animal = MessageType.getRandomMessageForPet(message.getPayload().getTimestamp());
                            tv_msg.setText(animal);
                            type_icon.setImageResource(R.drawable.foot_msg);
                        } else {
                            tv_msg.setText("暂无新消息");
                            type_icon.setImageResource(R.drawable.msg_devide_icon);
                        }
                    }else {
                        tv_msg.setText("暂无新消息");
                        type_icon.setImageResource(R.drawable.msg_devide_icon);
                    }
                }else {
                    tv_msg.setText("暂无新消息");
                    type_icon.setImageResource(R.drawable.msg_devide_icon);
                }
                // A new listener is set on each bind and captures this message, so a recycled row
                // opens the message it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 获取上下文
                        Context context = itemView.getContext();
                        // 创建Intent
                        Intent intent = new Intent(context, RecordDetailActivity.class);
                        // Without an image URL the click does nothing: the Intent is built but
                        // never started.
                        if (message != null && message.getPayload() != null
                                && message.getPayload().getRequest() != null
                                && message.getPayload().getRequest().getImage() != null
                        ) {
                            String name = message.getPayload().getRequest().getImage().replaceFirst("http://", "").replaceFirst("https://", "");
                            intent.putExtra("name", name.substring(name.indexOf("/") + 1));
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }
    }
}
