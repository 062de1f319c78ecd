/*
 * Turns the activity_webrtc layout into one object holding typed references to its root
 * LinearLayout and to every required descendant: buttons, images, nested layouts, text views and
 * the custom renderer, RockerView and SpinKitView widgets. Both inflate overloads build the view
 * tree and pass its root to bind, which is also the entry point when the tree already exists. bind
 * resolves each child by id in a fixed order and calls the private constructor only after every
 * lookup succeeded, so no public field is ever null. The object keeps no other state, and getRoot
 * returns the same LinearLayout that main refers to.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.ybq.android.spinkit.SpinKitView;
import com.garratix.rn.R;
import com.garratix.rn.RockerView;
import com.garratix.rn.home.CustomSurfaceViewRenderer;

/**
 * Every reference is final and set once by the constructor, so the binding always describes the
 * tree it was built from; to bind a different tree, inflate or bind again instead of reusing this
 * instance.
 */
public final class ActivityWebrtcBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object as the public field main,
   * because bind derives both from the one rootView argument.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFull;

  @NonNull
  public final Button btnHd;

  @NonNull
  public final Button btnPet;

  @NonNull
  public final Button btnPetH;

  @NonNull
  public final Button btnPhoto;

  @NonNull
  public final Button btnPhotoH;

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

  @NonNull
  public final Button buttonItem1;

  @NonNull
  public final Button buttonItem10;

  @NonNull
  public final Button buttonItem2;

  @NonNull
  public final Button buttonItem3;

  @NonNull
  public final Button buttonItem4;

  @NonNull
  public final Button buttonItem5;

  @NonNull
  public final Button buttonItem6;

  @NonNull
  public final Button buttonItem7;

  @NonNull
  public final Button buttonItem8;

  @NonNull
  public final Button buttonItem9;

  /**
   * Declared as plain View, so the layout may place any View subclass at gesture_video_view
   * without bind failing on a cast.
   */
  @NonNull
  public final View gestureVideoView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivBattery;

  @NonNull
  public final ImageView ivWifi;

  @NonNull
  public final LinearLayout linear;

  @NonNull
  public final LinearLayout linearH;

  @NonNull
  public final LinearLayout llBattery;

  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final LinearLayout llPetH;

  @NonNull
  public final LinearLayout llPlaybackVideo;

  @NonNull
  public final LinearLayout llPrivacy;

  @NonNull
  public final LinearLayout llTopVideo;

  @NonNull
  public final LinearLayout llWarning;

  @NonNull
  public final LinearLayout llWonderfulPush;

  /**
   * Not found by id: bind sets it to the root view itself, so main and getRoot() always return the
   * same LinearLayout.
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView rate;

  /**
   * The lookup assigns straight to this type, so the element with id remoteVideoView must be a
   * CustomSurfaceViewRenderer or a subclass; any other class makes bind throw ClassCastException
   * instead of the missing-view error.
   */
  @NonNull
  public final CustomSurfaceViewRenderer remoteVideoView;

  @NonNull
  public final RelativeLayout rlSurfaceView;

  @NonNull
  public final RelativeLayout rlTop;

  @NonNull
  public final RelativeLayout rlVerticalMenu;

  /**
   * Both RockerView fields carry the same type rule as remoteVideoView: a layout element of
   * another class at rockerView or rockerView_h fails in bind with ClassCastException.
   */
  @NonNull
  public final RockerView rockerView;

  @NonNull
  public final RockerView rockerViewH;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SpinKitView spinKit;

  @NonNull
  public final TextView tvOutPrivacy;

  @NonNull
  public final TextView tvTopTime;

  @NonNull
  public final TextView tvVideoTime;

  private ActivityWebrtcBinding(@NonNull LinearLayout rootView, @NonNull Button btnFull,
      @NonNull Button btnHd, @NonNull Button btnPet, @NonNull Button btnPetH,
      @NonNull Button btnPhoto, @NonNull Button btnPhotoH, @NonNull Button btnUnmute,
      @NonNull Button btnUnmuteH, @NonNull Button btnVideo, @NonNull Button btnVideoH,
      @NonNull Button btnVoice, @NonNull Button btnVoiceH, @NonNull Button buttonItem1,
      @NonNull Button buttonItem10, @NonNull Button buttonItem2, @NonNull Button buttonItem3,
      @NonNull Button buttonItem4, @NonNull Button buttonItem5, @NonNull Button buttonItem6,
      @NonNull Button buttonItem7, @NonNull Button buttonItem8, @NonNull Button buttonItem9,
      @NonNull View gestureVideoView, @NonNull ImageView ivBack, @NonNull ImageView ivBattery,
      @NonNull ImageView ivWifi, @NonNull LinearLayout linear, @NonNull LinearLayout linearH,
      @NonNull LinearLayout llBattery, @NonNull LinearLayout llBottom, @NonNull LinearLayout llPetH,
      @NonNull LinearLayout llPlaybackVideo, @NonNull LinearLayout llPrivacy,
      @NonNull LinearLayout llTopVideo, @NonNull LinearLayout llWarning,
      @NonNull LinearLayout llWonderfulPush, @NonNull LinearLayout main, @NonNull TextView rate,
      @NonNull CustomSurfaceViewRenderer remoteVideoView, @NonNull RelativeLayout rlSurfaceView,
      @NonNull RelativeLayout rlTop, @NonNull RelativeLayout rlVerticalMenu,
      @NonNull RockerView rockerView, @NonNull RockerView rockerViewH,
      @NonNull ScrollView scrollView, @NonNull SpinKitView spinKit, @NonNull TextView tvOutPrivacy,
      @NonNull TextView tvTopTime, @NonNull TextView tvVideoTime) {
    this.rootView = rootView;
    this.btnFull = btnFull;
    this.btnHd = btnHd;
    this.btnPet = btnPet;
    this.btnPetH = btnPetH;
    this.btnPhoto = btnPhoto;
    this.btnPhotoH = btnPhotoH;
    this.btnUnmute = btnUnmute;
    this.btnUnmuteH = btnUnmuteH;
    this.btnVideo = btnVideo;
    this.btnVideoH = btnVideoH;
    this.btnVoice = btnVoice;
    this.btnVoiceH = btnVoiceH;
    this.buttonItem1 = buttonItem1;
    this.buttonItem10 = buttonItem10;
    this.buttonItem2 = buttonItem2;
    this.buttonItem3 = buttonItem3;
    this.buttonItem4 = buttonItem4;
    this.buttonItem5 = buttonItem5;
    this.buttonItem6 = buttonItem6;
    this.buttonItem7 = buttonItem7;
    this.buttonItem8 = buttonItem8;
    this.buttonItem9 = buttonItem9;
    this.gestureVideoView = gestureVideoView;
    this.ivBack = ivBack;
    this.ivBattery = ivBattery;
    this.ivWifi = ivWifi;
    this.linear = linear;
    this.linearH = linearH;
    this.llBattery = llBattery;
    this.llBottom = llBottom;
    this.llPetH = llPetH;
    this.llPlaybackVideo = llPlaybackVideo;
    this.llPrivacy = llPrivacy;
    this.llTopVideo = llTopVideo;
    this.llWarning = llWarning;
    this.llWonderfulPush = llWonderfulPush;
    this.main = main;
    this.rate = rate;
    this.remoteVideoView = remoteVideoView;
    this.rlSurfaceView = rlSurfaceView;
    this.rlTop = rlTop;
    this.rlVerticalMenu = rlVerticalMenu;
    this.rockerView = rockerView;
    this.rockerViewH = rockerViewH;
    this.scrollView = scrollView;
    this.spinKit = spinKit;
    this.tvOutPrivacy = tvOutPrivacy;
    this.tvTopTime = tvTopTime;
    this.tvVideoTime = tvVideoTime;
  }

  /**
   * Returns the LinearLayout given to bind, i.e. the top of the bound tree, not the parent passed
   * to inflate.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attach, so the root is returned detached and its layout attributes are
   * not resolved against any parent container.
   */
  @NonNull
  public static ActivityWebrtcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attach set to false and, when requested, added afterwards
   * with addView, so bind always gets the layout's own root rather than the parent. Passing a
   * parent still lets LayoutInflater build the root's layout params from it. attachToParent true
   * requires a non-null parent: inflate(inflater, null, true) reaches parent.addView with a null
   * reference and throws NullPointerException.
   */
  @NonNull
  public static ActivityWebrtcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_webrtc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and lookup share one path, so a layout missing a required id fails here exactly as
    // a direct bind call would.
    return bind(root);
  }

  /**
   * Accepts a tree inflated here or elsewhere. rootView must be a LinearLayout, since it is cast
   * for main and for the constructor, and must contain a view for each required id. A missing id
   * gives NullPointerException naming that id; a root of another type gives ClassCastException,
   * but only once every lookup before the main cast has passed.
   */
  @NonNull
  public static ActivityWebrtcBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out and is reported.
    int id;
    // The id variable always holds the id of the lookup in progress, so a break out of this block
    // leaves it naming exactly the absent view. Order therefore decides the report: if both btn_hd
    // and rate are missing, btn_hd is checked first and is the one named.
    missingId: {
      id = R.id.btn_full;
      // findChildViewById is generic, so the declared local type is the only type check: a view of
      // another class at btn_full throws ClassCastException on this line rather than producing a
      // null.
      Button btnFull = ViewBindings.findChildViewById(rootView, id);
      if (btnFull == null) {
        break missingId;
      }

      id = R.id.btn_hd;
      Button btnHd = ViewBindings.findChildViewById(rootView, id);
      if (btnHd == null) {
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

      // buttonItem10 is looked up right after buttonItem1, matching the constructor's parameter
      // order; adding or reordering lookups must keep the final constructor call's argument order
      // in step.
      id = R.id.button_item1;
      Button buttonItem1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem1 == null) {
        break missingId;
      }

      id = R.id.button_item10;
      Button buttonItem10 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem10 == null) {
        break missingId;
      }

      id = R.id.button_item2;
      Button buttonItem2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem2 == null) {
        break missingId;
      }

      id = R.id.button_item3;
      Button buttonItem3 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem3 == null) {
        break missingId;
      }

      id = R.id.button_item4;
      Button buttonItem4 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem4 == null) {
        break missingId;
      }

      id = R.id.button_item5;
      Button buttonItem5 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem5 == null) {
        break missingId;
      }

      id = R.id.button_item6;
      Button buttonItem6 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem6 == null) {
        break missingId;
      }

      id = R.id.button_item7;
      Button buttonItem7 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem7 == null) {
        break missingId;
      }

      id = R.id.button_item8;
      Button buttonItem8 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem8 == null) {
        break missingId;
      }

      id = R.id.button_item9;
      Button buttonItem9 = ViewBindings.findChildViewById(rootView, id);
      if (buttonItem9 == null) {
        break missingId;
      }

      // Any view class is accepted at this id because the local is declared as View.
      id = R.id.gesture_video_view;
      View gestureVideoView = ViewBindings.findChildViewById(rootView, id);
      if (gestureVideoView == null) {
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
      LinearLayout linearH = ViewBindings.findChildViewById(rootView, id);
      if (linearH == null) {
        break missingId;
      }

      id = R.id.ll__battery;
      LinearLayout llBattery = ViewBindings.findChildViewById(rootView, id);
      if (llBattery == null) {
        break missingId;
      }

      id = R.id.ll_bottom;
      LinearLayout llBottom = ViewBindings.findChildViewById(rootView, id);
      if (llBottom == null) {
        break missingId;
      }

      id = R.id.ll_pet_h;
      LinearLayout llPetH = ViewBindings.findChildViewById(rootView, id);
      if (llPetH == null) {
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

      id = R.id.ll_topVideo;
      LinearLayout llTopVideo = ViewBindings.findChildViewById(rootView, id);
      if (llTopVideo == null) {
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

      // The root itself becomes main with an unchecked cast; a root that is not a LinearLayout
      // fails here with ClassCastException even though all earlier lookups succeeded.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.rate;
      TextView rate = ViewBindings.findChildViewById(rootView, id);
      if (rate == null) {
        break missingId;
      }

      id = R.id.remoteVideoView;
      // The element must be a CustomSurfaceViewRenderer; a plain SurfaceView at this id would
      // throw ClassCastException here.
      CustomSurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      id = R.id.rl_surfaceView;
      RelativeLayout rlSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (rlSurfaceView == null) {
        break missingId;
      }

      id = R.id.rl_top;
      RelativeLayout rlTop = ViewBindings.findChildViewById(rootView, id);
      if (rlTop == null) {
        break missingId;
      }

      id = R.id.rl_vertical_menu;
      RelativeLayout rlVerticalMenu = ViewBindings.findChildViewById(rootView, id);
      if (rlVerticalMenu == null) {
        break missingId;
      }

      // rockerView and rockerView_h are two separate required ids; both must exist and both must
      // be RockerView instances.
      id = R.id.rockerView;
      RockerView rockerView = ViewBindings.findChildViewById(rootView, id);
      if (rockerView == null) {
        break missingId;
      }

      id = R.id.rockerView_h;
      RockerView rockerViewH = ViewBindings.findChildViewById(rootView, id);
      if (rockerViewH == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The spin_kit element must be a SpinKitView from the spinkit library for this assignment to
      // succeed.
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

      id = R.id.tv_topTime;
      TextView tvTopTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTime == null) {
        break missingId;
      }

      id = R.id.tv_video_time;
      TextView tvVideoTime = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTime == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The root is cast again here, yielding
      // the same object as main, and the arguments must stay in the constructor's exact order
      // because many neighbouring parameters share a type and a swap would still compile.
      return new ActivityWebrtcBinding((LinearLayout) rootView, btnFull, btnHd, btnPet, btnPetH,
          btnPhoto, btnPhotoH, btnUnmute, btnUnmuteH, btnVideo, btnVideoH, btnVoice, btnVoiceH,
          buttonItem1, buttonItem10, buttonItem2, buttonItem3, buttonItem4, buttonItem5, buttonItem6,
          buttonItem7, buttonItem8, buttonItem9, gestureVideoView, ivBack, ivBattery, ivWifi, linear,
          linearH, llBattery, llBottom, llPetH, llPlaybackVideo, llPrivacy, llTopVideo, llWarning,
          llWonderfulPush, main, rate, remoteVideoView, rlSurfaceView, rlTop, rlVerticalMenu,
          rockerView, rockerViewH, scrollView, spinKit, tvOutPrivacy, tvTopTime, tvVideoTime);
    }
    // Reached only through a break; getResourceName turns the int id into its package:type/entry
    // form, so the message names something like id/btn_hd instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see a missing layout element as that exception
    // type carrying the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
