/*
 * Inflates the record_detail layout or wraps an existing view tree, and holds references to its
 * root ConstraintLayout and nine named views. Both inflate overloads lead into bind, which looks
 * up each required view by ID and builds the instance through the private constructor, so a
 * returned binding has no null fields. A missing view ends the bind with a NullPointerException
 * naming the first absent ID.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class RecordDetailBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot; it is the same object as the public main
   * field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomButtons;

  @NonNull
  public final ImageView deleteBtn;

  @NonNull
  public final ImageView downloadBtn;

  @NonNull
  public final TextView exitFullScreenBtn;

  /**
   * Not looked up by ID: bind assigns the root view itself here, so main and getRoot() return the
   * same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout msgLayout;

  @NonNull
  public final Button returnBtn;

  @NonNull
  public final FrameLayout videoLayout;

  @NonNull
  public final VideoView videoView;

  /**
   * Private so instances come only from bind, after every view has been found.
   */
  private RecordDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomButtons, @NonNull ImageView deleteBtn,
      @NonNull ImageView downloadBtn, @NonNull TextView exitFullScreenBtn,
      @NonNull ConstraintLayout main, @NonNull LinearLayout msgLayout, @NonNull Button returnBtn,
      @NonNull FrameLayout videoLayout, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.bottomButtons = bottomButtons;
    this.deleteBtn = deleteBtn;
    this.downloadBtn = downloadBtn;
    this.exitFullScreenBtn = exitFullScreenBtn;
    this.main = main;
    this.msgLayout = msgLayout;
    this.returnBtn = returnBtn;
    this.videoLayout = videoLayout;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the parent only supplies layout
    // params here. The addView below does the attaching, and a true attachToParent with a null
    // parent throws there.
    View root = inflater.inflate(R.layout.record_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before testing for null, so a break leaves id naming the
    // first missing view. For example, if bottom_buttons is found but delete_btn is not, the
    // message names delete_btn and the remaining views are never checked.
    missingId: {
      id = R.id.bottom_buttons;
      LinearLayout bottomButtons = ViewBindings.findChildViewById(rootView, id);
      if (bottomButtons == null) {
        break missingId;
      }

      id = R.id.delete_btn;
      ImageView deleteBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteBtn == null) {
        break missingId;
      }

      id = R.id.download_btn;
      ImageView downloadBtn = ViewBindings.findChildViewById(rootView, id);
      if (downloadBtn == null) {
        break missingId;
      }

      id = R.id.exit_full_screen_btn;
      TextView exitFullScreenBtn = ViewBindings.findChildViewById(rootView, id);
      if (exitFullScreenBtn == null) {
        break missingId;
      }

      // Casts the root rather than looking it up; a root that is not a ConstraintLayout fails here
      // with ClassCastException before msg_layout is checked.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.msg_layout;
      LinearLayout msgLayout = ViewBindings.findChildViewById(rootView, id);
      if (msgLayout == null) {
        break missingId;
      }

      id = R.id.return_btn;
      Button returnBtn = ViewBindings.findChildViewById(rootView, id);
      if (returnBtn == null) {
        break missingId;
      }

      id = R.id.video_layout;
      FrameLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      id = R.id.video_view;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new RecordDetailBinding((ConstraintLayout) rootView, bottomButtons, deleteBtn,
          downloadBtn, exitFullScreenBtn, main, msgLayout, returnBtn, videoLayout, videoView);
    }
    // Reached only through a break; the resource name turns the numeric ID into readable text for
    // the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
