/*
 * Inflates or binds the video_controller layout and keeps its LinearLayout root plus seven
 * controls: four ImageViews (fullScreenBtn, pauseBtn, playBtn, volume), two TextViews
 * (secondToEnd, speedBtn) and a SeekBar. The inflate overloads pass the tree to bind. bind
 * resolves the controls by ID in a fixed order and returns a complete instance or throws a
 * NullPointerException for the first missing one.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class VideoControllerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView fullScreenBtn;

  @NonNull
  public final ImageView pauseBtn;

  @NonNull
  public final ImageView playBtn;

  @NonNull
  public final TextView secondToEnd;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView speedBtn;

  @NonNull
  public final ImageView volume;

  /**
   * Private; every field is final and set once here, so a binding always points at the views of
   * one tree.
   */
  private VideoControllerBinding(@NonNull LinearLayout rootView, @NonNull ImageView fullScreenBtn,
      @NonNull ImageView pauseBtn, @NonNull ImageView playBtn, @NonNull TextView secondToEnd,
      @NonNull SeekBar seekBar, @NonNull TextView speedBtn, @NonNull ImageView volume) {
    this.rootView = rootView;
    this.fullScreenBtn = fullScreenBtn;
    this.pauseBtn = pauseBtn;
    this.playBtn = playBtn;
    this.secondToEnd = secondToEnd;
    this.seekBar = seekBar;
    this.speedBtn = speedBtn;
    this.volume = volume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoControllerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only informs inflation here; attachment is done by addView, which throws
    // if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.video_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoControllerBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is full_screen_btn, pause_btn, play_btn, secondToEnd, seekBar, speed_btn,
    // volume. With both play_btn and volume absent, id holds play_btn at the break, so only that
    // name appears in the message.
    missingId: {
      id = R.id.full_screen_btn;
      ImageView fullScreenBtn = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenBtn == null) {
        break missingId;
      }

      id = R.id.pause_btn;
      ImageView pauseBtn = ViewBindings.findChildViewById(rootView, id);
      if (pauseBtn == null) {
        break missingId;
      }

      id = R.id.play_btn;
      ImageView playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.secondToEnd;
      TextView secondToEnd = ViewBindings.findChildViewById(rootView, id);
      if (secondToEnd == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.speed_btn;
      TextView speedBtn = ViewBindings.findChildViewById(rootView, id);
      if (speedBtn == null) {
        break missingId;
      }

      id = R.id.volume;
      ImageView volume = ViewBindings.findChildViewById(rootView, id);
      if (volume == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all seven lookups succeed, so a wrong root
      // type surfaces as ClassCastException here.
      return new VideoControllerBinding((LinearLayout) rootView, fullScreenBtn, pauseBtn, playBtn,
          secondToEnd, seekBar, speedBtn, volume);
    }
    // getResourceName converts the stored numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
