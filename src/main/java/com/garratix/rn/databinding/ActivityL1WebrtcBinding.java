/*
 * Wraps the view tree of layout activity_l1_webrtc and exposes each required child as a typed,
 * non-null field. The inflate overloads build the tree and hand its root to bind. bind looks up
 * every child by resource id in a fixed order and passes the results to the private constructor;
 * it can also be called on a tree inflated elsewhere. bind stops at the first absent id and throws
 * with that id's resource name, so a returned binding always has every field set. The root must be
 * a LinearLayout, and getRoot and the main field both return it.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.ybq.android.spinkit.SpinKitView;
import com.garratix.rn.R;
import com.garratix.rn.home.CustomGridView;
import com.garratix.rn.home.CustomSurfaceViewRenderer;

/**
 * Holds references only: it keeps no other state and never reads or changes the views, so callers
 * set listeners and content through the public fields after bind returns.
 */
public final class ActivityL1WebrtcBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to LinearLayout; getRoot returns it and the main field points to
   * the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View blueView;

  @NonNull
  public final View boxView;

  /**
   * Each public field is final and assigned once in the constructor, so a binding never switches
   * to a different view; binding a new tree means calling bind again and getting a new object.
   */
  @NonNull
  public final ImageButton btnBottom;

  @NonNull
  public final Button btnFull;

  @NonNull
  public final Button btnFull2;

  /**
   * Fields whose names end in H, such as btnHdH, are looked up under their own ids and stored
   * apart from their counterparts; bind requires both members of each such pair.
   */
  @NonNull
  public final Button btnHd;

  @NonNull
  public final Button btnHdH;

  @NonNull
  public final ImageButton btnLeft;

  @NonNull
  public final ImageButton btnLeftMiddle;

  @NonNull
  public final ImageButton btnMiddle;

  @NonNull
  public final Button btnOperatingPanel;

  @NonNull
  public final Button btnPet;

  @NonNull
  public final Button btnPetH;

  @NonNull
  public final Button btnPhoto;

  @NonNull
  public final Button btnPhotoH;

  @NonNull
  public final Button btnRecharge;

  @NonNull
  public final ImageButton btnRight;

  @NonNull
  public final ImageButton btnTop;

  @NonNull
  public final Button btnUnmute;

  @NonNull
  public final Button btnUnmuteH;

  @NonNull
  public final Button btnVideo;

  @NonNull
  public final Button btnVideoH;

  @NonNull
  public final Button btnVoice;

  @NonNull
  public final Button btnVoiceH;

  /**
   * Declared as plain View, so bind accepts any view class under gesture_video_view; the same
   * holds for blueView, boxView, gestureVideoViewTwo and redDot.
   */
  @NonNull
  public final View gestureVideoView;

  @NonNull
  public final View gestureVideoViewTwo;

  @NonNull
  public final CustomGridView gridView;

  @NonNull
  public final CustomGridView gridViewH;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivBattery;

  @NonNull
  public final ImageView ivSet;

  @NonNull
  public final ImageView ivWifi;

  @NonNull
  public final LinearLayout linear;

  /**
   * Typed as RelativeLayout although its id is linear_h. bind casts whatever view carries that id
   * to this type, so changing that element's class in the layout means changing this field and the
   * constructor parameter too.
   */
  @NonNull
  public final RelativeLayout linearH;

  @NonNull
  public final LinearLayout llBattery;

  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final LinearLayout llGridView;

  @NonNull
  public final LinearLayout llLeftBtnH;

  @NonNull
  public final LinearLayout llPlaybackVideo;

  @NonNull
  public final LinearLayout llPrivacy;

  @NonNull
  public final LinearLayout llPtzSeekBar;

  @NonNull
  public final LinearLayout llRightBtnH;

  @NonNull
  public final LinearLayout llTopBottom;

  @NonNull
  public final LinearLayout llWarning;

  @NonNull
  public final LinearLayout llWonderfulPush;

  /**
   * Not looked up by id: bind fills it with rootView itself, so main and getRoot always return the
   * same LinearLayout.
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView rate;

  @NonNull
  public final View redDot;

  @NonNull
  public final CustomSurfaceViewRenderer remoteVideoView;

  @NonNull
  public final CustomSurfaceViewRenderer remoteVideoView2;

  @NonNull
  public final RelativeLayout rlBtn;

  @NonNull
  public final RelativeLayout rlSurfaceView;

  @NonNull
  public final RelativeLayout rlSurfaceView2;

  @NonNull
  public final RelativeLayout rlTop;

  @NonNull
  public final RelativeLayout rlTop2;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SeekBar seekBarSpeed;

  /**
   * SpinKitView comes from the spinkit library; bind treats it like every other required child, so
   * it must exist in the layout.
   */
  @NonNull
  public final SpinKitView spinKit;

  @NonNull
  public final TextView tvOutPrivacy;

  @NonNull
  public final TextView tvSpeedLabel;

  @NonNull
  public final TextView tvSpeedValue;

  @NonNull
  public final TextView tvTopTime;

  @NonNull
  public final TextView tvVideoTime;

  /**
   * Private and called only from bind, which has already checked every argument for null, so the
   * references are copied without checks. Its 64 parameters are positional and many share a type.
   * Swapping two Button or LinearLayout arguments would still compile but would wire a field to
   * the wrong view. Keep the parameter list, the assignments and the call in bind in the same
   * order.
   */
  private ActivityL1WebrtcBinding(@NonNull LinearLayout rootView, @NonNull View blueView,
      @NonNull View boxView, @NonNull ImageButton btnBottom, @NonNull Button btnFull,
      @NonNull Button btnFull2, @NonNull Button btnHd, @NonNull Button btnHdH,
      @NonNull ImageButton btnLeft, @NonNull ImageButton btnLeftMiddle,
      @NonNull ImageButton btnMiddle, @NonNull Button btnOperatingPanel, @NonNull Button btnPet,
      @NonNull Button btnPetH, @NonNull Button btnPhoto, @NonNull Button btnPhotoH,
      @NonNull Button btnRecharge, @NonNull ImageButton btnRight, @NonNull ImageButton btnTop,
      @NonNull Button btnUnmute, @NonNull Button btnUnmuteH, @NonNull Button btnVideo,
      @NonNull Button btnVideoH, @NonNull Button btnVoice, @NonNull Button btnVoiceH,
      @NonNull View gestureVideoView, @NonNull View gestureVideoViewTwo,
      @NonNull CustomGridView gridView, @NonNull CustomGridView gridViewH, @NonNull ImageView ivBack,
      @NonNull ImageView ivBattery, @NonNull ImageView ivSet, @NonNull ImageView ivWifi,
      @NonNull LinearLayout linear, @NonNull RelativeLayout linearH,
      @NonNull LinearLayout llBattery, @NonNull LinearLayout llBottom,
      @NonNull LinearLayout llGridView, @NonNull LinearLayout llLeftBtnH,
      @NonNull LinearLayout llPlaybackVideo, @NonNull LinearLayout llPrivacy,
      @NonNull LinearLayout llPtzSeekBar, @NonNull LinearLayout llRightBtnH,
      @NonNull LinearLayout llTopBottom, @NonNull LinearLayout llWarning,
      @NonNull LinearLayout llWonderfulPush, @NonNull LinearLayout main, @NonNull TextView rate,
      @NonNull View redDot, @NonNull CustomSurfaceViewRenderer remoteVideoView,
      @NonNull CustomSurfaceViewRenderer remoteVideoView2, @NonNull RelativeLayout rlBtn,
      @NonNull RelativeLayout rlSurfaceView, @NonNull RelativeLayout rlSurfaceView2,
      @NonNull RelativeLayout rlTop, @NonNull RelativeLayout rlTop2, @NonNull ScrollView scrollView,
      @NonNull SeekBar seekBarSpeed, @NonNull SpinKitView spinKit, @NonNull TextView tvOutPrivacy,
      @NonNull TextView tvSpeedLabel, @NonNull TextView tvSpeedValue, @NonNull TextView tvTopTime,
      @NonNull TextView tvVideoTime) {
    this.rootView = rootView;
    this.blueView = blueView;
    this.boxView = boxView;
    this.btnBottom = btnBottom;
    this.btnFull = btnFull;
    this.btnFull2 = btnFull2;
    this.btnHd = btnHd;
    this.btnHdH = btnHdH;
    this.btnLeft = btnLeft;
    this.btnLeftMiddle = btnLeftMiddle;
    this.btnMiddle = btnMiddle;
    this.btnOperatingPanel = btnOperatingPanel;
    this.btnPet = btnPet;
    this.btnPetH = btnPetH;
    this.btnPhoto = btnPhoto;
    this.btnPhotoH = btnPhotoH;
    this.btnRecharge = btnRecharge;
    this.btnRight = btnRight;
    this.btnTop = btnTop;
    this.btnUnmute = btnUnmute;
    this.btnUnmuteH = btnUnmuteH;
    this.btnVideo = btnVideo;
    this.btnVideoH = btnVideoH;
    this.btnVoice = btnVoice;
    this.btnVoiceH = btnVoiceH;
    this.gestureVideoView = gestureVideoView;
    this.gestureVideoViewTwo = gestureVideoViewTwo;
    this.gridView = gridView;
    this.gridViewH = gridViewH;
    this.ivBack = ivBack;
    this.ivBattery = ivBattery;
    this.ivSet = ivSet;
    this.ivWifi = ivWifi;
    this.linear = linear;
    this.linearH = linearH;
    this.llBattery = llBattery;
    this.llBottom = llBottom;
    this.llGridView = llGridView;
    this.llLeftBtnH = llLeftBtnH;
    this.llPlaybackVideo = llPlaybackVideo;
    this.llPrivacy = llPrivacy;
    this.llPtzSeekBar = llPtzSeekBar;
    this.llRightBtnH = llRightBtnH;
    this.llTopBottom = llTopBottom;
    this.llWarning = llWarning;
    this.llWonderfulPush = llWonderfulPush;
    this.main = main;
    this.rate = rate;
    this.redDot = redDot;
    this.remoteVideoView = remoteVideoView;
    this.remoteVideoView2 = remoteVideoView2;
    this.rlBtn = rlBtn;
    this.rlSurfaceView = rlSurfaceView;
    this.rlSurfaceView2 = rlSurfaceView2;
    this.rlTop = rlTop;
    this.rlTop2 = rlTop2;
    this.scrollView = scrollView;
    this.seekBarSpeed = seekBarSpeed;
    this.spinKit = spinKit;
    this.tvOutPrivacy = tvOutPrivacy;
    this.tvSpeedLabel = tvSpeedLabel;
    this.tvSpeedValue = tvSpeedValue;
    this.tvTopTime = tvTopTime;
    this.tvVideoTime = tvVideoTime;
  }

  /**
   * Satisfies ViewBinding by returning the very object that was passed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout_ attributes have no parent to
   * build LayoutParams from. Example: inflate(getLayoutInflater()) yields a detached tree whose
   * root is then reached through getRoot.
   */
  @NonNull
  public static ActivityL1WebrtcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Uses parent only so the inflater can build LayoutParams, and attaches the root itself when
   * asked. A true attachToParent requires a non-null parent, because parent.addView is called on
   * it directly.
   */
  @NonNull
  public static ActivityL1WebrtcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here because LayoutInflater.inflate with attachToRoot true returns
    // the parent rather than the inflated root, and bind needs the inflated root.
    View root = inflater.inflate(R.layout.activity_l1_webrtc, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if bind then throws for a missing id, the tree
      // stays attached to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks every id in sequence and returns once all are found. Each step sets id before
   * searching, so a break leaves id holding exactly the id that was not found. The code after the
   * labeled block runs only on that path.
   */
  @NonNull
  public static ActivityL1WebrtcBinding bind(@NonNull View rootView) {
    // Declared outside the block so its value survives the break and can be named in the
    // exception.
    int id;
    // break missingId jumps straight past the return to the throw; a successful run leaves through
    // the return inside the block, never by falling off its end.
    missingId: {
      id = R.id.blueView;
      // ViewBindings.findChildViewById searches the views below rootView, not rootView itself, and
      // returns null when none carries the id.
      View blueView = ViewBindings.findChildViewById(rootView, id);
      if (blueView == null) {
        break missingId;
      }

      id = R.id.box_view;
      View boxView = ViewBindings.findChildViewById(rootView, id);
      if (boxView == null) {
        break missingId;
      }

      id = R.id.btn_bottom;
      // The generic result is cast to the declared type at this assignment. A view that exists but
      // has the wrong class therefore throws ClassCastException here instead of reaching the
      // missing-id message.
      ImageButton btnBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnBottom == null) {
        break missingId;
      }

      id = R.id.btn_full;
      Button btnFull = ViewBindings.findChildViewById(rootView, id);
      if (btnFull == null) {
        break missingId;
      }

      id = R.id.btn_full2;
      Button btnFull2 = ViewBindings.findChildViewById(rootView, id);
      if (btnFull2 == null) {
        break missingId;
      }

      // Example trace: if the layout lacks btn_hd, the five lookups above succeed, id becomes
      // R.id.btn_hd and the search returns null. The break then sends control to the throw, and
      // the message ends in id/btn_hd.
      id = R.id.btn_hd;
      Button btnHd = ViewBindings.findChildViewById(rootView, id);
      if (btnHd == null) {
        break missingId;
      }

      id = R.id.btn_hd_h;
      Button btnHdH = ViewBindings.findChildViewById(rootView, id);
      if (btnHdH == null) {
        break missingId;
      }

      id = R.id.btnLeft;
      ImageButton btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_left_Middle;
      ImageButton btnLeftMiddle = ViewBindings.findChildViewById(rootView, id);
      if (btnLeftMiddle == null) {
        break missingId;
      }

      id = R.id.btnMiddle;
      ImageButton btnMiddle = ViewBindings.findChildViewById(rootView, id);
      if (btnMiddle == null) {
        break missingId;
      }

      id = R.id.btn_operatingPanel;
      Button btnOperatingPanel = ViewBindings.findChildViewById(rootView, id);
      if (btnOperatingPanel == null) {
        break missingId;
      }

      id = R.id.btn_pet;
      Button btnPet = ViewBindings.findChildViewById(rootView, id);
      if (btnPet == null) {
        break missingId;
      }

      id = R.id.btn_pet_h;
      Button btnPetH = ViewBindings.findChildViewById(rootView, id);
      if (btnPetH == null) {
        break missingId;
      }

      id = R.id.btn_photo;
      Button btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.btn_photo_h;
      Button btnPhotoH = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotoH == null) {
        break missingId;
      }

      id = R.id.btn_recharge;
      Button btnRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnRecharge == null) {
        break missingId;
      }

      id = R.id.btnRight;
      ImageButton btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.btn_top;
      ImageButton btnTop = ViewBindings.findChildViewById(rootView, id);
      if (btnTop == null) {
        break missingId;
      }

      id = R.id.btn_unmute;
      Button btnUnmute = ViewBindings.findChildViewById(rootView, id);
      if (btnUnmute == null) {
        break missingId;
      }

      id = R.id.btn_unmute_h;
      Button btnUnmuteH = ViewBindings.findChildViewById(rootView, id);
      if (btnUnmuteH == null) {
        break missingId;
      }

      id = R.id.btn_video;
      Button btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.btn_video_h;
      Button btnVideoH = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoH == null) {
        break missingId;
      }

      id = R.id.btn_voice;
      Button btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.btn_voice_h;
      Button btnVoiceH = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceH == null) {
        break missingId;
      }

      id = R.id.gesture_video_view;
      View gestureVideoView = ViewBindings.findChildViewById(rootView, id);
      if (gestureVideoView == null) {
        break missingId;
      }

      id = R.id.gesture_video_view_two;
      View gestureVideoViewTwo = ViewBindings.findChildViewById(rootView, id);
      if (gestureVideoViewTwo == null) {
        break missingId;
      }

      // CustomGridView lookups use the same unchecked cast, so the element under gridView and
      // gridView_h must be that class or a subclass.
      id = R.id.gridView;
      CustomGridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      id = R.id.gridView_h;
      CustomGridView gridViewH = ViewBindings.findChildViewById(rootView, id);
      if (gridViewH == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_battery;
      ImageView ivBattery = ViewBindings.findChildViewById(rootView, id);
      if (ivBattery == null) {
        break missingId;
      }

      id = R.id.iv_set;
      ImageView ivSet = ViewBindings.findChildViewById(rootView, id);
      if (ivSet == null) {
        break missingId;
      }

      id = R.id.iv_wifi;
      ImageView ivWifi = ViewBindings.findChildViewById(rootView, id);
      if (ivWifi == null) {
        break missingId;
      }

      id = R.id.linear;
      LinearLayout linear = ViewBindings.findChildViewById(rootView, id);
      if (linear == null) {
        break missingId;
      }

      id = R.id.linear_h;
      RelativeLayout linearH = ViewBindings.findChildViewById(rootView, id);
      if (linearH == null) {
        break missingId;
      }

      id = R.id.ll_battery;
      LinearLayout llBattery = ViewBindings.findChildViewById(rootView, id);
      if (llBattery == null) {
        break missingId;
      }

      id = R.id.ll_bottom;
      LinearLayout llBottom = ViewBindings.findChildViewById(rootView, id);
      if (llBottom == null) {
        break missingId;
      }

      id = R.id.ll_gridView;
      LinearLayout llGridView = ViewBindings.findChildViewById(rootView, id);
      if (llGridView == null) {
        break missingId;
      }

      id = R.id.ll_left_btn_h;
      LinearLayout llLeftBtnH = ViewBindings.findChildViewById(rootView, id);
      if (llLeftBtnH == null) {
        break missingId;
      }

      id = R.id.ll_playback_video;
      LinearLayout llPlaybackVideo = ViewBindings.findChildViewById(rootView, id);
      if (llPlaybackVideo == null) {
        break missingId;
      }

      id = R.id.ll_privacy;
      LinearLayout llPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (llPrivacy == null) {
        break missingId;
      }

      id = R.id.ll_ptz_seekBar;
      LinearLayout llPtzSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (llPtzSeekBar == null) {
        break missingId;
      }

      id = R.id.ll_right_btn_h;
      LinearLayout llRightBtnH = ViewBindings.findChildViewById(rootView, id);
      if (llRightBtnH == null) {
        break missingId;
      }

      id = R.id.ll_top_bottom;
      LinearLayout llTopBottom = ViewBindings.findChildViewById(rootView, id);
      if (llTopBottom == null) {
        break missingId;
      }

      id = R.id.ll_warning;
      LinearLayout llWarning = ViewBindings.findChildViewById(rootView, id);
      if (llWarning == null) {
        break missingId;
      }

      id = R.id.ll_wonderful_push;
      LinearLayout llWonderfulPush = ViewBindings.findChildViewById(rootView, id);
      if (llWonderfulPush == null) {
        break missingId;
      }

      // main needs no lookup and no null check. The cast throws ClassCastException if the root is
      // not a LinearLayout. Its place in the sequence does not matter because id is not changed
      // here.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.rate;
      TextView rate = ViewBindings.findChildViewById(rootView, id);
      if (rate == null) {
        break missingId;
      }

      id = R.id.redDot;
      View redDot = ViewBindings.findChildViewById(rootView, id);
      if (redDot == null) {
        break missingId;
      }

      // The two renderer ids are checked independently, and a missing one fails the whole bind.
      // Removing one from the layout therefore also means removing its field, parameter, lookup
      // and argument.
      id = R.id.remoteVideoView;
      CustomSurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      id = R.id.remoteVideoView2;
      CustomSurfaceViewRenderer remoteVideoView2 = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView2 == null) {
        break missingId;
      }

      id = R.id.rl_btn;
      RelativeLayout rlBtn = ViewBindings.findChildViewById(rootView, id);
      if (rlBtn == null) {
        break missingId;
      }

      id = R.id.rl_surfaceView;
      RelativeLayout rlSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (rlSurfaceView == null) {
        break missingId;
      }

      id = R.id.rl_surfaceView2;
      RelativeLayout rlSurfaceView2 = ViewBindings.findChildViewById(rootView, id);
      if (rlSurfaceView2 == null) {
        break missingId;
      }

      id = R.id.rl_top;
      RelativeLayout rlTop = ViewBindings.findChildViewById(rootView, id);
      if (rlTop == null) {
        break missingId;
      }

      id = R.id.rl_top2;
      RelativeLayout rlTop2 = ViewBindings.findChildViewById(rootView, id);
      if (rlTop2 == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // SeekBar is a View subclass, so a plain View or another widget under seekBar_speed fails at
      // this cast, not at the null check.
      id = R.id.seekBar_speed;
      SeekBar seekBarSpeed = ViewBindings.findChildViewById(rootView, id);
      if (seekBarSpeed == null) {
        break missingId;
      }

      id = R.id.spin_kit;
      SpinKitView spinKit = ViewBindings.findChildViewById(rootView, id);
      if (spinKit == null) {
        break missingId;
      }

      id = R.id.tv_out_privacy;
      TextView tvOutPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvOutPrivacy == null) {
        break missingId;
      }

      id = R.id.tv_speed_label;
      TextView tvSpeedLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedLabel == null) {
        break missingId;
      }

      id = R.id.tv_speed_value;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      id = R.id.tv_topTime;
      TextView tvTopTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTime == null) {
        break missingId;
      }

      // Last lookup; when it succeeds no break has happened, so every local passed to the
      // constructor below is non-null.
      id = R.id.tv_video_time;
      TextView tvVideoTime = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTime == null) {
        break missingId;
      }

      // rootView is cast again for the rootView parameter, and main is passed as well, so both
      // fields hold the same object.
      return new ActivityL1WebrtcBinding((LinearLayout) rootView, blueView, boxView, btnBottom,
          btnFull, btnFull2, btnHd, btnHdH, btnLeft, btnLeftMiddle, btnMiddle, btnOperatingPanel,
          btnPet, btnPetH, btnPhoto, btnPhotoH, btnRecharge, btnRight, btnTop, btnUnmute,
          btnUnmuteH, btnVideo, btnVideoH, btnVoice, btnVoiceH, gestureVideoView,
          gestureVideoViewTwo, gridView, gridViewH, ivBack, ivBattery, ivSet, ivWifi, linear,
          linearH, llBattery, llBottom, llGridView, llLeftBtnH, llPlaybackVideo, llPrivacy,
          llPtzSeekBar, llRightBtnH, llTopBottom, llWarning, llWonderfulPush, main, rate, redDot,
          remoteVideoView, remoteVideoView2, rlBtn, rlSurfaceView, rlSurfaceView2, rlTop, rlTop2,
          scrollView, seekBarSpeed, spinKit, tvOutPrivacy, tvSpeedLabel, tvSpeedValue, tvTopTime,
          tvVideoTime);
    }
    // Reached only via break. getResourceName turns the int id into package:type/entry form, for
    // example a name ending in id/tv_video_time when that was the first absent id.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException carrying that name, and the caller gets no
    // binding at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
