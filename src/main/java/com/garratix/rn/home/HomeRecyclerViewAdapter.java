/*
 * Builds the home screen as a fixed three-row list: an image banner, a device section and a
 * message section, each section holding its own nested RecyclerView. The adapter keeps the section
 * holders it creates so that callers can reach the nested adapters through the update and refresh
 * methods; these calls do nothing until the matching row has been created. Rebinding a section,
 * for example after notifyData, installs a new nested adapter over the current list. The update
 * methods instead change the existing nested adapter in place. DeviceDiffCallback lets DiffUtil
 * compare device lists by sn.
 */
package com.garratix.rn.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.StartWebViewActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.garratix.rn.R;
import com.garratix.rn.device.AllDeviceActivity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.MsgList;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view types match the fixed positions in getItemViewType: 0 is the banner, 1 the devices
     * and 2 the messages.
     */
    private static final int TYPE_BANNER = 0;

    private static final int TYPE_TITLE_LIST = 1;

    private static final int TYPE_TITLE_LIST_MESSAGE = 2;

    private List<String> bannerList;

    private List<DeviceInfoBean> deviceList = new ArrayList<>();

    /**
     * The same list object is handed to the nested HomeMessageListAdapter, which modifies it in
     * place.
     */
    private List<MsgList> messageList;

    private Activity context;

    /**
     * Set in onCreateViewHolder and never cleared; it is null until the device row exists, and
     * every method that uses it checks for that.
     */
    private TitleListViewHolder titleListViewHolder;

    /**
     * Set when the message row is created and null before that; every method that uses it checks
     * for null first.
     */
    private TitleListViewMessageHolder titleListViewMessageHolder;

    public HomeRecyclerViewAdapter(Activity context, List<String> bannerList, List<DeviceInfoBean> deviceList, List<MsgList> messageList) {
        this.context = context;
        this.bannerList = bannerList;
        this.deviceList = deviceList;
        this.messageList = messageList;
    }

    /**
     * Nothing changes unless both lists are non-null. The full refresh rebinds the section rows,
     * which gives each nested RecyclerView a new adapter over the new lists.
     */
    public void notifyData(List<DeviceInfoBean> deviceList, List<MsgList> messageList) {
        if(deviceList != null && messageList != null){
            this.deviceList = deviceList;
            this.messageList = messageList;
            notifyDataSetChanged();
        }
    }

    /**
     * Only re-notifies the nested device adapter at this position; no data changes here and the
     * position is not range-checked.
     */
    public void refreshSecondItem(int position) {
        if (titleListViewHolder != null) {
            titleListViewHolder.refreshSecondItem(position);
        }
    }

    /**
     * Same single-row re-notify as refreshSecondItem, but on the message section's nested adapter.
     */
    public void refreshSecondItemMsg(int position) {

        if (titleListViewMessageHolder != null) {
            titleListViewMessageHolder.refreshSecondItem(position);
        }
    }



    /**
     * Updates the existing nested device adapter through its diff-based update instead of
     * rebinding the whole section.
     */
    public void updateDeviceList(List<DeviceInfoBean> newList) {
        if (titleListViewHolder != null && titleListViewHolder.recyclerView != null) {
            RecyclerView.Adapter<?> adapter = titleListViewHolder.recyclerView.getAdapter();
            if (adapter != null && adapter instanceof SubListAdapter) {
                ((SubListAdapter) adapter).updateDataDiffUtil(newList);
            }
        }
    }

    /**
     * The inner adapter holds messageList itself, because bind passes it on. updateData therefore
     * rewrites messageList too, and passing messageList itself leaves it empty.
     */
    public void updateMessageList(List<MsgList> newList) {
        if (titleListViewMessageHolder != null && titleListViewMessageHolder.recyclerView != null) {
            RecyclerView.Adapter<?> adapter = titleListViewMessageHolder.recyclerView.getAdapter();
            if (adapter instanceof HomeMessageListAdapter) {
                ((HomeMessageListAdapter) adapter).updateData(newList);
            }
        }
    }

    /**
     * Passes a single device change to the nested SubListAdapter at the given position.
     */
    public void refreshItem(int position, DeviceInfoBean deviceInfoBean) {
        if (titleListViewHolder != null && titleListViewHolder.recyclerView != null) {
            RecyclerView.Adapter<?> adapter = titleListViewHolder.recyclerView.getAdapter();
            if (adapter instanceof SubListAdapter) {
                ((SubListAdapter) adapter).updateDataItem(position, deviceInfoBean);
            }
        }
    }

    /**
     * Replaces a single message; HomeMessageListAdapter logs and ignores positions outside its
     * list.
     */
    public void refreshMessageItem(int position, MsgList message) {
        if (titleListViewMessageHolder != null && titleListViewMessageHolder.recyclerView != null) {
            RecyclerView.Adapter<?> adapter = titleListViewMessageHolder.recyclerView.getAdapter();
            if (adapter instanceof HomeMessageListAdapter) {
                ((HomeMessageListAdapter) adapter).updateDataItem(position, message);
            }
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than banner or device list gets the message section.
        if (viewType == TYPE_BANNER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner, parent, false);
            return new BannerViewHolder(view);
        } else if (viewType == TYPE_TITLE_LIST) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_list_section, parent, false);
            // Stored so the outer update methods can reach this section's nested RecyclerView; a
            // later creation overwrites the stored reference.
            titleListViewHolder = new TitleListViewHolder(view);
            return titleListViewHolder;
        }else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_list_section, parent, false);
            titleListViewMessageHolder = new TitleListViewMessageHolder(view);
            return titleListViewMessageHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class; the section titles are fixed text and the lists are the
        // fields' current values.
        if (holder instanceof BannerViewHolder) {
            ((BannerViewHolder) holder).bind(bannerList);
        } else if (holder instanceof TitleListViewHolder) {
            ((TitleListViewHolder) holder).bind("设备", deviceList);
        }else if (holder instanceof TitleListViewMessageHolder) {
            ((TitleListViewMessageHolder) holder).bind("精彩推送", messageList);
        }
    }

    @Override
    public int getItemCount() {
        // Always three rows, whether or not the lists are empty.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_BANNER;
        } else if (position == 1) {
            return TYPE_TITLE_LIST;
        }else {
            return TYPE_TITLE_LIST_MESSAGE;
        }

    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        Banner banner;

        BannerViewHolder(View view) {
            super(view);
            banner = view.findViewById(R.id.banner);
        }

        /**
         * Each bind sets a new banner adapter and indicator and restarts the banner.
         */
        void bind(List<String> images) {
            banner.setAdapter(new BannerImageAdapter<String>(images) {
                @Override
                public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                    // 使用Glide加载图片
                    Glide.with(holder.imageView.getContext())
                            .load(data)
                            .into(holder.imageView);
                }
            });
            banner.setIndicator(new CircleIndicator(banner.getContext())); // 添加指示器
            banner.start();
            banner.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(Object data, int position) {
                    String path = null;
                    // The click is mapped only by position, and the data argument is not read:
                    // positions 0 to 2 each open a fixed path, and any other position leaves path
                    // null.
                    switch (position) {
                        case 0:
                            path = "/zh/pixelbot/my/editPet/add?fromApp=true";
                            break;
                        case 1:
                            path = "/zh/pixelbot/device/demovideo?video=https%3A%2F%2Fvideo.example%2Foperation_tutorial.mp4&_rsc=pjini";
                            break;
                        case 2:
                            path = "/zh/pixelbot/device/demovideo?video=https%3A%2F%2Fvideo-cdn.example%2FE1.mp4&_rsc=1t3y0";
                            break;
                        default:
                            break;
                    }
                    // The chosen path is appended to the web app's base URL and opened through
                    // StartWebViewActivity.
                    StartWebViewActivity.startAct(itemView.getContext(), "https://app.example" + path, null);
                }
            });
        }
    }

    /**
     * Not static because the click reads the outer deviceList. It sends whatever list is current
     * at click time, not the one bound.
     */
    class TitleListViewHolder extends RecyclerView.ViewHolder {
        TextView toAll;
        TextView title;
        TextView rightTitle;
        RecyclerView recyclerView;

        LinearLayout ll_bg;

        TitleListViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.section_title);
            rightTitle = itemView.findViewById(R.id.right_title);
            recyclerView = itemView.findViewById(R.id.section_list);
            ll_bg = itemView.findViewById(R.id.ll_bg);
            rightTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(itemView.getContext(), AllDeviceActivity.class);
                    // The device list is serialised with Gson into the "devicesJson" extra that
                    // AllDeviceActivity receives.
                    intent.putExtra("devicesJson", new Gson().toJson(deviceList));
                    itemView.getContext().startActivity(intent);
                }
            });
        }

        /**
         * Each bind replaces the layout manager and the nested adapter, so the new SubListAdapter
         * starts from items as they are passed in.
         */
        void bind(String sectionTitle, List<DeviceInfoBean> items) {
            title.setText(sectionTitle);
            ll_bg.setBackgroundResource(R.drawable.white_top_20dp);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            recyclerView.setAdapter(new SubListAdapter(items));
        }

        /**
         * Asks the nested adapter to rebind one row, so a change already made to that row's data
         * becomes visible.
         */
        public void refreshSecondItem(int position) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }

    /**
     * Static, unlike TitleListViewHolder, because its click opens a fixed web page and needs no
     * outer data.
     */
    static class TitleListViewMessageHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView rightTitle;
        RecyclerView recyclerView;

        LinearLayout ll_bg;

        public TitleListViewMessageHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.section_title);
            rightTitle = itemView.findViewById(R.id.right_title);
            recyclerView = itemView.findViewById(R.id.section_list);
            ll_bg = itemView.findViewById(R.id.ll_bg);
            rightTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StartWebViewActivity.startAct(itemView.getContext(), "https://app.example/zh/pixelbot/message", null);
                }
            });
        }

        /**
         * Unlike the device section's white_top_20dp drawable, this section uses a plain white
         * background.
         */
        void bind(String sectionTitle, List<MsgList> items) {
            title.setText(sectionTitle);
            ll_bg.setBackgroundColor(Color.WHITE);

            // Each bind recreates the nested adapter, so it shows items as they are at this
            // moment.
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            recyclerView.setAdapter(new HomeMessageListAdapter(items));
        }

        /**
         * Same single-row rebind as in the device section.
         */
        public void refreshSecondItem(int position) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }




    /**
     * Identifies devices by sn and compares their contents with DeviceInfoBean.equals.
     */
    public static class DeviceDiffCallback extends DiffUtil.Callback {
        private final List<DeviceInfoBean> oldList;
        private final List<DeviceInfoBean> newList;

        public DeviceDiffCallback(List<DeviceInfoBean> oldList,
                                  List<DeviceInfoBean> newList) {
            // Both lists are read directly by reference, so they must not change while DiffUtil is
            // computing the diff.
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

        /**
         * Objects.equals treats two null sn values as the same device.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // 每个设备的sn字段保证唯一性
            return Objects.equals(
                    oldList.get(oldItemPosition).getSn(),
                    newList.get(newItemPosition).getSn()
            );
        }

        /**
         * If DeviceInfoBean keeps Object's equals, only the same instance counts as unchanged, so
         * every rebuilt bean is reported as changed.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // 详细比较每个字段需要定义在模型类中
            return oldList.get(oldItemPosition).equals(
                    newList.get(newItemPosition)
            );
        }
    }
}
