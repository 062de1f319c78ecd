package com.garratix.rn.home;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import base.BaseActivity;
import base.StartWebViewActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.kongzue.dialogx.util.TextInfo;
import com.garratix.rn.R;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.DeviceMessage;
import com.garratix.rn.utils.UmamiClient;
import com.garratix.rn.utils.UmamiUrl;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import tool.PreferenceUtils;
import tool.ToastUtil;

@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {
    // UI组件
    private LinearLayout LLPrivacy;
    private View blueView;
    private View box_view;
    private ImageButton btnLeft;
    private ImageButton btnMiddle;
    private ImageButton btnRight;
    private ImageButton btn_bottom;
    private Button btn_full;
    private Button btn_full2;
    private Button btn_hd;
    private Button btn_hd_h;
    private ImageButton btn_left_Middle;
    private Button btn_operatingPanel;
    private Button btn_pet;
    private Button btn_pet_h;
    private Button btn_photo;
    private Button btn_photo_h;
    private Button btn_recharge;
    private ImageButton btn_top;
    private Button btn_unmute;
    private Button btn_unmute_h;
    private Button btn_video;
    private Button btn_video_h;
    private Button btn_voice;
    private Button btn_voice_h;
    private DeviceInfoBean deviceInfo;
    private View gesture_video_view;
    private View gesture_video_view_two;
    private CustomGridView gridView;
    private CustomGridView gridView_h;
    private ImageView iv_back;
    private ImageView iv_battery;
    private ImageView iv_set;
    private ImageView iv_wifi;
    private RelativeLayout linear_h;
    private LinearLayout ll_battery;
    private LinearLayout ll_bottom;
    private LinearLayout ll_gridView;
    private LinearLayout ll_left_btn_h;
    private LinearLayout ll_playback_video;
    private LinearLayout ll_ptz_seekBar;
    private LinearLayout ll_right_btn_h;
    private LinearLayout ll_warning;
    private LinearLayout ll_wonderful_push;
    private TextView rate;
    private View redDot;
    private CustomSurfaceViewRenderer remoteVideoView;
    private CustomSurfaceViewRenderer remoteVideoView2;
    private String resolutionTyoe;
    private RelativeLayout rl_btn;
    private RelativeLayout rl_surfaceView;
    private RelativeLayout rl_surfaceView2;
    private RelativeLayout rl_top;
    private RelativeLayout rl_top2;
    private ScrollView scrollView;
    private SeekBar seekBar_speed;
    private SpinKitView spin_kit;
    private String subValue;
    private TextView tv_out_privacy;
    private TextView tv_speed_value;
    private TextView tv_topTime;
    private TextView tv_video_time;

    // 定时内容
    private Handler handler = new Handler();
    private final Handler handlerTime = new Handler();

    /**
     * True while a recording is running. It also blocks the back button and both full-screen
     * toggles.
     */
    private boolean btn_videoType = false; //录制类型

    /**
     * Holds the entries shown in the quality menu. The automatic entry switches between "auto" and
     * "自动" each time a menu opens.
     */
    private ArrayList resolution = new ArrayList<> (Arrays.asList(new String[]{"auto","720p","1080p"}));//画质

    private boolean btn_unmuteType = false; //是否发声
    private boolean btn_voiceType = false; //是否说话
    /**
     * Back saves a snapshot only when this is true.
     */
    private boolean remoteVideoViewVisible = false; // 初始状态为隐藏
    private boolean privacyMode = false;


    /**
     * These four flags let the drag handles send one command per direction change. They are
     * cleared on release.
     */
    private boolean touchEventTop =false;   //是否上下
    private boolean touchEventBottom =false;   //是否上下
    private boolean touchEventLeft =false;   //是否左右
    private boolean touchEventRight =false;   //是否左右

    private final UmamiClient umami = new UmamiClient();

    /**
     * Without this the automatic quality entry is removed from the menu list on first open.
     */
    private boolean linuxVersion =false;

    private DeviceMessage deviceMessage;

    /**
     * 1.0 means no zoom; it is reset to this on leaving full screen.
     */
    private float currentScale = 1.0f;
    private float currentScale2;
    private boolean isScalingEnabled;
    private boolean isScalingEnabled2;


    /**
     * Binds the views and wires every listener. deviceInfo must be non-null before this runs,
     * because its shares, serial number and id are read here and in the handlers.
     */
    private void initView(){
        remoteVideoView = findViewById(R.id.remoteVideoView);
        remoteVideoView2 = findViewById(R.id.remoteVideoView2);

        btn_unmute = findViewById(R.id.btn_unmute);
        btn_hd = findViewById(R.id.btn_hd);
        btn_full = findViewById(R.id.btn_full);
        btn_full2 = findViewById(R.id.btn_full2);
        btn_pet = findViewById(R.id.btn_pet);
        btn_voice = findViewById(R.id.btn_voice);
        btn_photo = findViewById(R.id.btn_photo);
        btn_photo_h = findViewById(R.id.btn_photo_h);
        btn_video = findViewById(R.id.btn_video);
        btn_video_h = findViewById(R.id.btn_video_h);
        redDot =     findViewById(R.id.redDot);
        blueView =     findViewById(R.id.blueView);

        btn_recharge = findViewById(R.id.btn_recharge);
        btn_operatingPanel = findViewById(R.id.btn_operatingPanel);
        ll_bottom = findViewById(R.id.ll_bottom);
        rl_surfaceView = findViewById(R.id.rl_surfaceView);
        rl_surfaceView2 = findViewById(R.id.rl_surfaceView2);
        btnLeft = findViewById(R.id.btnLeft);
        btnMiddle = findViewById(R.id.btnMiddle);
        btnRight = findViewById(R.id.btnRight);
        ll_right_btn_h = findViewById(R.id.ll_right_btn_h);

        btn_top = findViewById(R.id.btn_top);
        btn_left_Middle = findViewById(R.id.btn_left_Middle);
        btn_bottom = findViewById(R.id.btn_bottom);
        ll_left_btn_h = findViewById(R.id.ll_left_btn_h);
        iv_back = findViewById(R.id.iv_back);
        spin_kit = findViewById(R.id.spin_kit);
        btn_pet_h = findViewById(R.id.btn_pet_h);
        btn_unmute_h = findViewById(R.id.btn_unmute_h);
        btn_hd_h = findViewById(R.id.btn_hd_h);
        ll_ptz_seekBar = findViewById(R.id.ll_ptz_seekBar);
        ll_gridView = findViewById(R.id.ll_gridView);
        rl_btn = findViewById(R.id.rl_btn);
        linear_h = findViewById(R.id.linear_h);
        scrollView = findViewById(R.id.scrollView);
        tv_topTime = findViewById(R.id.tv_topTime);
        rate = findViewById(R.id.rate);
        ll_wonderful_push = findViewById(R.id.ll_wonderful_push);
        ll_playback_video = findViewById(R.id.ll_playback_video);
        iv_battery = findViewById(R.id.iv_battery);
        tv_video_time = findViewById(R.id.tv_video_time);
        ll_warning = findViewById(R.id.ll_warning);
        rl_top =  findViewById(R.id.rl_top);
        iv_wifi =  findViewById(R.id.iv_wifi);
        rl_top2 =  findViewById(R.id.rl_top2);
        gridView = findViewById(R.id.gridView);
        box_view = findViewById(R.id.box_view);


        btn_voice_h = findViewById(R.id.btn_voice_h);
        iv_set = findViewById(R.id.iv_set);
        seekBar_speed = findViewById(R.id.seekBar_speed);
        tv_speed_value = findViewById(R.id.tv_speed_value);
        gridView_h = findViewById(R.id.gridView_h);

        LLPrivacy = findViewById(R.id.ll_privacy);
        tv_out_privacy = findViewById(R.id.tv_out_privacy);

        gesture_video_view =  findViewById(R.id.gesture_video_view);
        gesture_video_view_two =  findViewById(R.id.gesture_video_view_two);
        ll_battery =  findViewById(R.id.ll_battery);

        // Any share without read-video permission hides both the playback and highlights entries.
        // A share with a null permission is ignored. Later shares never make the entries visible
        // again.
        List<DeviceInfoBean.Share> shares  =deviceInfo.getShares();
        if(shares !=null) {
            for (DeviceInfoBean.Share share : shares) {
                if (share.getPermission() != null && !share.getPermission().isCanReadVideo()) {
                    ll_playback_video.setVisibility(View.GONE);
                    ll_wonderful_push.setVisibility(View.GONE);
                }
            }
        }

        List<String> petInfos = Arrays.asList("手动逗宠", "自动逗宠", "s型运动", "8字运动", "大圆圈", "小圆圈", "快速冲击", "恰恰", "狗狗需要陪伴", "狗狗喘气", "狗狗想玩", "狗狗兴奋", "猫咪撒娇", "猫咪需要陪伴", "猫咪生气", "猫咪玩耍");
        // 创建适配器并设置到 GridView
        GridAdapter adapter = new GridAdapter(this, petInfos);
        gridView.setAdapter(adapter);

        GridAdapter adapter_h = new GridAdapter(this, petInfos);
        gridView_h.setAdapter(adapter_h);

        // 设置点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setBackgroundResource(R.drawable.color_primary_radius10dp);

                // The grid position is sent as the fourth argument, so it maps to the petInfos
                // order. Reordering or inserting items changes which command a tile sends. Both
                // grids use the same list, so their positions agree.
                dataSendMessage(null,null,null,position);

                // 延迟恢复背景
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setBackgroundColor(0);
                    }
                }, 1000); // 延迟 1000 毫秒恢复背景
            }
        });

        gridView_h.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setBackgroundResource(R.drawable.color_primary_radius10dp);

                // Same position mapping as the portrait grid; keep both in step with petInfos.
                dataSendMessage(null,null,null,position);

                // 延迟恢复背景
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setBackgroundColor(0);
                    }
                }, 1000); // 延迟 1000 毫秒恢复背景
            }
        });


        //隐私模式退出
        tv_out_privacy.setOnClickListener(v -> {
            StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/settings/settings?fromApp=true&_id="+deviceInfo.get_id());
        });
        //设置进度
        String speed = PreferenceUtils.getInstance().getStringValue(deviceInfo.getSn());
        // The speed is stored per device serial number as a string; an empty value means none was
        // saved yet, and 65 is used. The stored value is parsed with Integer.parseInt, so only
        // integer text is expected in that preference.
        if(speed.isEmpty()){
            tv_speed_value.setText("65");
            seekBar_speed.setProgress(65);
        }else {
            tv_speed_value.setText(speed);
            seekBar_speed.setProgress(Integer.parseInt(speed));
        }

        // The listener is attached after the initial setProgress calls. Restoring the saved value
        // therefore does not write it back or log it.
        seekBar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 当进度变化时调用
                Log.d("SeekBar", "当前进度: " + progress);
                // Every change, including each step while dragging, is saved at once under the
                // device serial number.
                PreferenceUtils.getInstance().setStringValue(deviceInfo.getSn(), String.valueOf(progress));
                // onProgressChanged already runs on the UI thread, so this runs immediately.
                runOnUiThread(()->{
                    tv_speed_value.setText(String.valueOf(progress));
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 当开始拖动时调用
                Log.d("SeekBar", "开始拖动");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 当停止拖动时调用
                Log.d("SeekBar", "停止拖动");
            }
        });
        iv_set.setOnClickListener(v -> {
            StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/settings?_id="+deviceInfo.get_id(), null);
        });

        //点击待机充电
        btn_recharge.setOnClickListener(v -> {
            // The selection is flipped first and then read to pick the icon. The same command 8 is
            // sent whether the button turns on or off; only the button holds the on/off state.
            btn_recharge.setSelected(!btn_recharge.isSelected());
            if (btn_recharge.isSelected()) {
                btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6_yes, 0, 0);
                btn_recharge.setTextColor(ContextCompat.getColor(L1WebrtcActivity.this, R.color.colorPrimary));

            } else {
                btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6, 0, 0);
                btn_recharge.setTextColor(ContextCompat.getColor(L1WebrtcActivity.this, R.color.black));
            }
            dataSendMessage(null,null,8,null);
        });

        // Both top bars hide the same overlay set; keep this list identical to the one in
        // rl_top2's handler.
        rl_top.setOnClickListener(v -> {
            rl_top.setVisibility(View.GONE);
            rl_top2.setVisibility(View.GONE);
            rl_btn.setVisibility(View.GONE);
            tv_topTime.setVisibility(View.GONE);
            rate.setVisibility(View.GONE);
            iv_wifi.setVisibility(View.GONE);
            iv_battery.setVisibility(View.GONE);
            btn_unmute_h.setVisibility(View.GONE);
            btn_pet_h.setVisibility(View.GONE);
            btn_hd_h.setVisibility(View.GONE);
            btn_photo_h.setVisibility(View.GONE);
            btn_video_h.setVisibility(View.GONE);
            btn_voice_h.setVisibility(View.GONE);
        });

        rl_top2.setOnClickListener(v -> {

            rl_top.setVisibility(View.GONE);
            rl_top2.setVisibility(View.GONE);
            rl_btn.setVisibility(View.GONE);
            tv_topTime.setVisibility(View.GONE);
            rate.setVisibility(View.GONE);
            iv_wifi.setVisibility(View.GONE);
            iv_battery.setVisibility(View.GONE);
            btn_unmute_h.setVisibility(View.GONE);
            btn_pet_h.setVisibility(View.GONE);
            btn_hd_h.setVisibility(View.GONE);
            btn_photo_h.setVisibility(View.GONE);
            btn_video_h.setVisibility(View.GONE);
            btn_voice_h.setVisibility(View.GONE);
        });

        //竖屏逗宠
        btn_pet.setOnClickListener(view -> {
            // Pet and operating panel are mutually exclusive. The other one is closed through its
            // own click handler before this one toggles. The recursion stops there because that
            // handler finds this button not yet selected.
            if(btn_operatingPanel.isSelected()){
                btn_operatingPanel.performClick();
            }

            if(!btn_pet.isSelected()){
                ll_gridView.setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon_yes);
                btn_pet.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }else{
                ll_gridView.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon);
                btn_pet.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            // The selection flips after the branch, so the branch above tests the state before the
            // tap.
            btn_pet.setSelected(!btn_pet.isSelected());
        });

        //竖屏操作面板
        btn_operatingPanel.setOnClickListener(view -> {
            // Mirror of the pet button: the pet grid closes first, so at most one of the two
            // panels is open.
            if(btn_pet.isSelected()){
                btn_pet.performClick();
            }

            if(!btn_operatingPanel.isSelected()){
                ll_ptz_seekBar.setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon5_yes);
                btn_operatingPanel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }else{
                ll_ptz_seekBar.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon5);
                btn_operatingPanel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            btn_operatingPanel.setSelected(!btn_operatingPanel.isSelected());
        });


        //横屏逗宠
        btn_pet_h.setOnClickListener(view -> {

            // Opening the landscape pet grid hides box_view and the PTZ seek bar; closing it shows
            // box_view again but leaves the seek bar hidden.
            if(!btn_pet_h.isSelected()){
                box_view.setVisibility(View.GONE);
                gridView_h.setVisibility(View.VISIBLE);
                ll_ptz_seekBar.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon_yes);
                btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }else{
                box_view.setVisibility(View.VISIBLE);
                gridView_h.setVisibility(View.GONE);
                ll_ptz_seekBar.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon_white);
                btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }

            btn_pet_h.setSelected(!btn_pet_h.isSelected());

        });



        //向左

        btnLeft.setOnTouchListener(new View.OnTouchListener() {
            // isLongPress is set on every DOWN, so the matching UP always schedules the recentre.
            // Commands come in pairs: 14 to start left, 15 to stop on release.
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        dataSendMessage(null,null,14,null);
                        isLongPress = true;
                        moveMiddleToLeft();
                        return true;

                    // Only DOWN and UP are handled; any other action returns false. The stop
                    // command 15 is sent on every UP.
                    case MotionEvent.ACTION_UP:

                        dataSendMessage(null,null,15,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton(), 0);
                            isLongPress = false;
                        }
                        return true;
                }
                return false;
            }
        });

        // Same as the left button but starts with 16. It shares stop command 15 with left and with
        // the middle handle.
        btnRight.setOnTouchListener(new View.OnTouchListener() {
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        dataSendMessage(null,null,16,null);
                        isLongPress = true;
                        moveMiddleToRight();
                        return true;

                    case MotionEvent.ACTION_UP:

                        dataSendMessage(null,null,15,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton(), 0);
                            isLongPress = false;
                        }

                        return true;
                }
                return false;
            }
        });

        // The middle handle follows the finger horizontally and turns the drag into left/right
        // commands. A direction command is sent only when the direction changes, not on every
        // move.
        btnMiddle.setOnTouchListener(new View.OnTouchListener() {
            private float dX;
            private float lastX;
            private final float threshold = 10; // 设置滑动的方向变化的阈值

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores the offset between the finger and the view's left edge so the
                        // handle does not jump under the finger. Example: view x 200, finger rawX
                        // 250 gives dX 50; when the finger reaches 270 the view moves to 220.
                        dX = event.getRawX() - v.getX();
                        lastX = event.getRawX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() - dX;
                        v.setX(newX);

                        // lastX only advances once the 10 px threshold is passed, so small moves
                        // add up. Example: lastX 100, then finger at 105 (no change), then 112.
                        // The delta is 12, so "right" is sent and lastX becomes 112.
                        float deltaX = event.getRawX() - lastX;

                        if (Math.abs(deltaX) > threshold) { // 判断是否超过阈值
                            if (deltaX > 0) {
                                // touchEventRight and touchEventLeft keep only one horizontal
                                // command per direction change. Without them every move past the
                                // threshold would resend 16 or 14.
                                if(!touchEventRight) {
                                    touchEventRight = true;
                                    touchEventLeft = false;
                                    // 向右拖动
                                    Log.d("TouchEvent", "向右拖动");
                                    dataSendMessage(null,null,16,null);

                                }
                            } else {
                                if(!touchEventLeft) {
                                    touchEventLeft = true;
                                    touchEventRight = false;

                                    // 向左拖动
                                    Log.d("TouchEvent", "向左拖动");
                                    dataSendMessage(null,null,14,null);

                                }
                            }
                            lastX = event.getRawX();
                        }
                        break;

                    // Both flags are cleared so the next drag sends its first direction again. 15
                    // is the same stop command the left and right buttons send on release.
                    case MotionEvent.ACTION_UP:
                        touchEventLeft = false;
                        touchEventRight = false;
                        dataSendMessage(null,null,15,null);
                        // 触摸结束，恢复到中心位置
                        resetMiddleButton();
                        break;

                    // Actions other than DOWN, MOVE and UP are not consumed here. The vertical
                    // handle below returns true for every action.
                    default:
                        return false;
                }
                return true;
            }
        });


        // Vertical pair: 11 starts up and 12 stops. The middle vertical handle is recentred with
        // resetMiddleButton2.
        btn_top.setOnTouchListener(new View.OnTouchListener() {
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        dataSendMessage(null,null,11,null);
                        isLongPress = true;
                        moveMiddleUp();
                        return true;

                    case MotionEvent.ACTION_UP:

                        dataSendMessage(null,null,12,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton2(), 0);
                            isLongPress = false;
                        }
                        return true;
                }
                return false;
            }
        });

        // Down starts with 13 and shares stop command 12 with up.
        btn_bottom.setOnTouchListener(new View.OnTouchListener() {
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        dataSendMessage(null,null,13,null);
                        isLongPress = true;
                        moveMiddleDown();
                        return true;

                    case MotionEvent.ACTION_UP:

                        dataSendMessage(null,null,12,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton2(), 0);
                            isLongPress = false;
                        }
                        return true;
                }
                return false;
            }
        });


        // Vertical version of the middle handle. Screen Y grows downward, so a positive delta
        // means down (13) and a negative one means up (11). 12 stops.
        btn_left_Middle.setOnTouchListener(new View.OnTouchListener() {
            private float dY;
            private float lastY;
            private final float threshold = 10; // 设置滑动的方向变化的阈值

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dY = event.getRawY() - v.getY();
                        lastY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newY = event.getRawY() - dY;
                        v.setY(newY);

                        float deltaY = event.getRawY() - lastY;

                        if (Math.abs(deltaY) > threshold) { // 判断是否超过阈值
                            if (deltaY > 0) {
                                // touchEventBottom and touchEventTop play the same de-duplicating
                                // role as the horizontal flags.
                                if(!touchEventBottom) {
                                    touchEventBottom = true;
                                    touchEventTop =false;
                                    // 向下拖动
                                    Log.d("TouchEvent", "向下拖动");
                                    dataSendMessage(null,null,13,null);

                                }
                            } else {
                                if(!touchEventTop) {
                                    touchEventTop = true;
                                    touchEventBottom = false;
                                    // 向上拖动
                                    Log.d("TouchEvent", "向上拖动");
                                    dataSendMessage(null,null,11,null);
                                }
                            }
                            lastY = event.getRawY();
                        }
                        break;

                    // Clearing both flags lets the next vertical drag send its first direction.
                    // Release always sends the vertical stop 12 before the handle is recentred.
                    case MotionEvent.ACTION_UP:
                        touchEventTop =false;
                        touchEventBottom =false;
                        dataSendMessage(null,null,12,null);
                        // 触摸结束，恢复到中心位置
                        resetMiddleButton2();
                        break;
                }
                return true;
            }
        });



        ptzUI();

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving is refused while recording, just like toggling full screen.
                if(btn_videoType){
                    runOnUiThread(() -> Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show());
                    return;
                }

                // Closes the landscape pet grid but does not return, so the same tap also goes on
                // to exit full screen or leave.
                if(gridView_h.getVisibility() == View.VISIBLE){
                    gridView_h.setVisibility(View.GONE);
                    Drawable drawable = ContextCompat.getDrawable(mBaseActivity, R.drawable.button_icon_white);
                    btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    btn_pet_h.setSelected(!btn_pet_h.isSelected());
                }

                // In full screen, back only exits full screen through the button's own handler.
                // The activity stays open.
                if(btn_full.isSelected()){
                    btn_full.performClick();
                }else if(btn_full2.isSelected()){
                    btn_full2.performClick();
                }else if(remoteVideoViewVisible && !privacyMode) {
                    ScreenshotUtils.captureAndSaveSurfaceViewRenderer(
                            mBaseActivity,
                            remoteVideoView,
                            2,
                            deviceInfo.getSn(),
                            new ScreenshotUtils.ScreenshotCallback() {
                                @Override
                                public void onSuccess(String filePath) {
                                    Log.d("MainActivity", "截图路径：" + filePath);

                                    aliyunOSSHomeImage(filePath);

                                    // Every entry with this serial number gets the new local image
                                    // path; the loop does not stop at the first match.
                                    for(int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++){
                                        DeviceInfoBean newDeviceInfo = DeviceManager.getInstance().getDeviceList().get(i);
                                        if(deviceInfo.getSn().equals(newDeviceInfo.getSn())){
                                            DeviceManager.getInstance().getDeviceList().get(i).setLocalImageUrl(filePath);
                                        }
                                    }

                                    finish();
                                }

                                @Override
                                public void onFailure(String error) {
                                    Log.e("MainActivity", "截图失败: " + error);
                                    finish();
                                }
                            }
                    );
                }else {
                    finish();
                }

            }
        });



        // Both mute buttons share btn_unmuteType and always show the same icon. The flag is
        // flipped before setupAudioTrack is given the new value.
        btn_unmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                umami.trackEvent(L1WebrtcActivity.this, "soundOff",new HashMap<>());
                if (!btn_unmuteType) {
                    btn_unmuteType =true;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                } else {
                    btn_unmuteType =false;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                }

                setupAudioTrack(btn_unmuteType);
            }
        });

        btn_unmute_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(L1WebrtcActivity.this, "soundOff",new HashMap<>());
                if (!btn_unmuteType) {
                    btn_unmuteType =true;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                } else {
                    btn_unmuteType =false;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                }

                setupAudioTrack(btn_unmuteType);
            }
        });


        // In portrait both streams are captured, each saved separately. A null or all-black frame
        // falls back to capturing the view. A black bitmap is recycled only after that fallback
        // starts.
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                umami.trackEvent(L1WebrtcActivity.this, "snapshot", new HashMap<String, Object>() {{put("ext", "jpg");}});
                remoteVideoView.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        if (bitmap != null) {
                            if (isBlackBitmap(bitmap)) {
                                captureScreenUsingView(remoteVideoView);
                                bitmap.recycle();
                            } else {
                                saveImageToGallery(bitmap);
                            }
                        } else {
                            captureScreenUsingView(remoteVideoView);
                        }

                    }
                });

                remoteVideoView2.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        if (bitmap != null) {
                            if (isBlackBitmap(bitmap)) {
                                captureScreenUsingView2(remoteVideoView2);
                                bitmap.recycle();
                            } else {
                                saveImageToGallery2(bitmap);
                            }
                        } else {
                            captureScreenUsingView2(remoteVideoView2);
                        }

                    }
                });
            }
        });

        // In landscape only the stream in full screen is captured. With neither full-screen button
        // selected, the tap only records the analytics event.
        btn_photo_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(L1WebrtcActivity.this, "snapshot", new HashMap<String, Object>() {{put("ext", "jpg");}});

                if(btn_full.isSelected()){
                    remoteVideoView.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                        @Override
                        public void onCaptureComplete(Bitmap bitmap) {
                            btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                            btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                            if (bitmap != null) {
                                if (isBlackBitmap(bitmap)) {
                                    captureScreenUsingView(remoteVideoView);
                                    bitmap.recycle();
                                } else {
                                    saveImageToGallery(bitmap);
                                }
                            } else {
                                captureScreenUsingView(remoteVideoView);
                            }

                        }
                    });
                }else if(btn_full2.isSelected()){
                    remoteVideoView2.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                        @Override
                        public void onCaptureComplete(Bitmap bitmap) {
                            btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                            btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                            if (bitmap != null) {
                                if (isBlackBitmap(bitmap)) {
                                    captureScreenUsingView2(remoteVideoView2);
                                    bitmap.recycle();
                                } else {
                                    saveImageToGallery2(bitmap);
                                }
                            } else {
                                captureScreenUsingView2(remoteVideoView2);
                            }

                        }
                    });

                }

            }
        });



        // The two talk buttons share btn_voiceType and update both icons. Audio sending starts
        // only after the flag is set.
        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!btn_voiceType) {

                    ToastUtil.ToastCenter(L1WebrtcActivity.this,"声音已开启,请与设备保持距离,避免啸叫");
                    umami.trackEvent(L1WebrtcActivity.this, "start_speek",new HashMap<>());


                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                    });
                    btn_voiceType = true;
                    startSendingAudio();   // 开始采集和发送音频

                } else {

                    umami.trackEvent(L1WebrtcActivity.this, "stop_speek",new HashMap<>());

                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2_white, 0, 0);
                    });
                    btn_voiceType = false;
                    stopSendingAudio();    // 停止录音和发送
                }
            }
        });

        btn_voice_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!btn_voiceType) {
                    ToastUtil.ToastCenter(L1WebrtcActivity.this,"声音已开启,请与设备保持距离,避免啸叫");
                    umami.trackEvent(L1WebrtcActivity.this, "start_speek",new HashMap<>());
                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                    });
                    btn_voiceType = true;
                    startSendingAudio();   // 开始采集和发送音频

                } else {

                    umami.trackEvent(L1WebrtcActivity.this, "stop_speek",new HashMap<>());

                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2_white, 0, 0);
                    });
                    btn_voiceType = false;
                    stopSendingAudio();    // 停止录音和发送
                }
            }
        });

        // The portrait record button always uses mode 3. btn_videoType is shared with the
        // landscape button, so recording started on one button is stopped by the other.
        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!btn_videoType) {
                    btn_videoType = true;
                    tv_video_time.setVisibility(View.VISIBLE);

                    umami.trackEvent(L1WebrtcActivity.this, "start_record",new HashMap<String, Object>() {{put("mimeType", "video/mp4");}});
                    startTimer();
                    startRecording(3);
                } else {
                    btn_videoType = false;
                    tv_video_time.setVisibility(View.GONE);
                    umami.trackEvent(L1WebrtcActivity.this, "stop_record",new HashMap<String, Object>() {{ put("suffix", "mp4");}});
                    stopTimer();
                    stopRecording(3);
                }
            }
        });

        // In landscape the mode depends on which stream is in full screen: 1 for the first, 2
        // otherwise. Stop picks the mode the same way. This matches start only because full screen
        // cannot toggle while btn_videoType is true.
        btn_video_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!btn_videoType) {
                    btn_videoType = true;
                    tv_video_time.setVisibility(View.VISIBLE);
                    umami.trackEvent(L1WebrtcActivity.this, "start_record",new HashMap<String, Object>() {{put("mimeType", "video/mp4");}});
                    if(btn_full.isSelected()){
                        startRecording(1);
                    }else {
                        startRecording(2);
                    }
                    startTimer();
                } else {
                    btn_videoType = false;
                    tv_video_time.setVisibility(View.GONE);
                    umami.trackEvent(L1WebrtcActivity.this, "stop_record",new HashMap<String, Object>() {{ put("suffix", "mp4");}});
                    stopTimer();
                    if(btn_full.isSelected()){
                        stopRecording(1);
                    }else {
                        stopRecording(2);
                    }
                }
            }
        });

        //选择画质

        btn_hd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is a field, so this loop changes it for every later open. It stores the
                // automatic entry as "auto" but shows it as "自动". Each entry is switched back to
                // "auto" before the compare with resolutionTyoe, then relabelled for display.
                // Without linuxVersion that entry is removed for good. Example:
                // ["auto","720p","1080p"] with resolutionTyoe "1080p" and linuxVersion false ends
                // as ["720p","1080p"] with selection 1, an index into the shortened list.
                if(resolution !=null && !resolution.isEmpty()){
                    int selection = 0;
                    for(int i = 0; i< resolution.size(); i++){
                        if(resolution.get(i).equals("自动")){
                            resolution.set(i,"auto");
                        }

                        if(resolution.get(i).equals(resolutionTyoe)){
                            selection = i;
                        }

                        if(resolution.get(i).equals("auto")) {
                            resolution.set(i, "自动");
                            if (!linuxVersion) {
                                resolution.remove(i);
                            }
                        }
                    }

                    TextInfo textInfos = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(getResources().getColor(R.color.colorDisabled));

                    TextInfo info = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(Color.BLACK);

                    BottomMenu.show(resolution)
                            .setMessageTextInfo(textInfos)
                            .setMenuTextInfo(info)
                            .setMessage("画质选择")
                            .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                                @Override
                                public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                                    umami.trackEvent(L1WebrtcActivity.this, "change-resolution",new HashMap<String, Object>() {{ put("newValue", resolution.get(index)); }});
                                    dataSendMessage((String) resolution.get(index),null,1,null);
                                    return false;
                                }
                            })
                            .setSelection(selection);
                }
            }
        });

        btn_hd_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rewrite of the shared resolution list as the portrait menu. Both handlers
                // must keep the "auto"/"自动" swap identical, because each open starts from whatever
                // the other left in the field.
                if(resolution !=null && !resolution.isEmpty()){
                    int selection = 0;
                    for(int i = 0; i< resolution.size(); i++){
                        if(resolution.get(i).equals("自动")){
                            resolution.set(i,"auto");
                        }

                        if(resolution.get(i).equals(resolutionTyoe)){
                            selection = i;
                        }

                        if(resolution.get(i).equals("auto")) {
                            resolution.set(i, "自动");
                            if (!linuxVersion) {
                                resolution.remove(i);
                            }
                        }

                    }

                    TextInfo textInfos = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(getResources().getColor(R.color.colorDisabled));

                    TextInfo info = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(Color.BLACK);

                    BottomMenu.show(resolution)
                            .setMessageTextInfo(textInfos)
                            .setMenuTextInfo(info)
                            .setMessage("画质选择")
                            .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                                @Override
                                public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                                    if(text == "自动"){
                                        for(int i = 0; i< resolution.size(); i++) {
                                            if (resolution.get(i).equals("自动")) {
                                                resolution.set(i, "auto");
                                                break;
                                            }
                                        }
                                    }

                                    dataSendMessage((String) resolution.get(index),null,1,null);
                                    return false;
                                }
                            })
                            .setSelection(selection);

                }
            }
        });






        //全屏
        btn_full.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Full screen cannot change while recording. This keeps the recording mode chosen
                // when recording starts the same as the one chosen when it stops.
                if(btn_videoType){
                    runOnUiThread(() -> Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show());
                    return;
                }

                // Entering full screen hides the portrait controls and the other stream, turns on
                // immersive sticky mode and forces landscape. Zoom is enabled only while in full
                // screen.
                if (!v.isSelected()) {
                    isScalingEnabled = true;
                    ll_bottom.setVisibility(View.GONE);
                    rl_surfaceView2.setVisibility(View.GONE);
                    rl_btn.setVisibility(View.GONE);
                    btn_full.setVisibility(View.GONE);

                    btn_unmute_h.setVisibility(View.VISIBLE);
                    btn_pet_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    linear_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    ll_left_btn_h.setVisibility(View.VISIBLE);
                    ll_right_btn_h.setVisibility(View.VISIBLE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                    // 将屏幕方向设置为横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // Leaving full screen turns zoom off and animates the scale back to 1.0 before
                    // the layout switches back to portrait.
                    isScalingEnabled = false;
                    // 重置缩放
                    currentScale = 1.0f;
                    updateScaleWithAnimation();

                    // btn_full comes back only if the portrait control row is showing. Otherwise
                    // it stays hidden until that row is shown again.
                    if (rl_btn.getVisibility() == View.VISIBLE) {
                        btn_full.setVisibility(View.VISIBLE);
                    } else {
                        btn_full.setVisibility(View.GONE);
                    }

                    ll_battery.setVisibility(View.GONE);


                    ll_bottom.setVisibility(View.VISIBLE);
                    rl_surfaceView2.setVisibility(View.VISIBLE);

                    btn_unmute_h.setVisibility(View.GONE);
                    btn_pet_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    linear_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    ll_left_btn_h.setVisibility(View.GONE);
                    ll_right_btn_h.setVisibility(View.GONE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                    // 将屏幕方向恢复为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // The selection flips after the branch, so the branch tests the state before the
                // tap.
                v.setSelected(!v.isSelected());
            }
        });


        btn_full2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(btn_videoType){
                    runOnUiThread(() -> Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show());
                    return;
                }

                if (!v.isSelected()) {
                    // Same as btn_full but for the second stream: the first stream's container is
                    // hidden. On exit btn_full is always shown again.
                    isScalingEnabled2 = true;
                    ll_bottom.setVisibility(View.GONE);
                    rl_surfaceView.setVisibility(View.GONE);
                    rl_btn.setVisibility(View.GONE);
                    btn_full.setVisibility(View.GONE);

                    btn_unmute_h.setVisibility(View.VISIBLE);
                    btn_pet_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    linear_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    ll_left_btn_h.setVisibility(View.VISIBLE);
                    ll_right_btn_h.setVisibility(View.VISIBLE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                    // 将屏幕方向设置为横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                } else {
                    isScalingEnabled2 = false;
                    // 重置缩放
                    currentScale2 = 1.0f;
                    updateScaleWithAnimation2();

                    ll_bottom.setVisibility(View.VISIBLE);
                    rl_surfaceView.setVisibility(View.VISIBLE);

                    btn_full.setVisibility(View.VISIBLE);
                    btn_unmute_h.setVisibility(View.GONE);
                    btn_pet_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    linear_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    ll_left_btn_h.setVisibility(View.GONE);
                    ll_right_btn_h.setVisibility(View.GONE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                    // 将屏幕方向恢复为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                v.setSelected(!v.isSelected());
            }
        });


        /***
         * 定时获取系统时间
         */

        handlerTime.post(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String time = sdf.format(new Date());
                tv_topTime.setText(time);
                handlerTime.postDelayed(this, 1000);
            }
        });

        /***
         * 跳转
         */
        ll_wonderful_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deviceMessage must be set before this entry is tapped. A shared device opens the
                // page as non-owner and passes subValue as the owner.
                if (deviceMessage.getData().isShared()) {
                    StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/record_v2?usn="+deviceInfo.getUsn()+"&isOwner=false&owner="+subValue, null);
                } else {
                    StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/record_v2?usn="+deviceInfo.getUsn()+"&isOwner=true", null);
                }
            }
        });


        ll_playback_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 这些设备使用30天回放页面
                if("GF00F3A24081200020".equals(deviceInfo.getSn()) || "GF00F3A24102903025".equals(deviceInfo.getSn()) || "GF00F3A24102901217".equals(deviceInfo.getSn()) ){
                    if (deviceMessage.getData().isShared()) {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay_30d?usn="+deviceInfo.getUsn()+"&isOwner=false&owner="+subValue, null);
                    } else {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay_30d?usn="+deviceInfo.getUsn()+"&isOwner=true", null);
                    }
                }else {
                    if (deviceMessage.getData().isShared()) {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay?usn="+deviceInfo.getUsn()+"&isOwner=false&owner="+subValue, null);
                    } else {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay?usn="+deviceInfo.getUsn()+"&isOwner=true", null);
                    }
                }
            }
        });

        gestureRemoteVideoView();
        gestureRemoteVideoView2();
    }



}
