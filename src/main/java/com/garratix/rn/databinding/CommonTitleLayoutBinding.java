/*
 * Binds the common_title_layout layout, whose root is a RelativeLayout, into an object with typed
 * references to its left and right images, the three LinearLayout containers and the two text
 * views. The inflate overloads build the tree and hand its root to bind, which checks each
 * required id in order and constructs the binding only when all are present. rlTitleBar is the
 * root itself, so it and getRoot() return the same object.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

/**
 * All references are final and non-null, fixed by the private constructor; a different tree needs
 * a new inflate or bind call.
 */
public final class CommonTitleLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgLeft;

  @NonNull
  public final ImageView ivRightOther;

  @NonNull
  public final LinearLayout llLeft;

  @NonNull
  public final LinearLayout llRight;

  @NonNull
  public final LinearLayout llRightImg;

  /**
   * Not looked up by id: bind assigns the root view here, so this is the same RelativeLayout
   * getRoot returns.
   */
  @NonNull
  public final RelativeLayout rlTitleBar;

  @NonNull
  public final TextView tvRight;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, after every lookup passed, so no argument can be null.
   */
  private CommonTitleLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgLeft,
      @NonNull ImageView ivRightOther, @NonNull LinearLayout llLeft, @NonNull LinearLayout llRight,
      @NonNull LinearLayout llRightImg, @NonNull RelativeLayout rlTitleBar,
      @NonNull TextView tvRight, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.imgLeft = imgLeft;
    this.ivRightOther = ivRightOther;
    this.llLeft = llLeft;
    this.llRight = llRight;
    this.llRightImg = llRightImg;
    this.rlTitleBar = rlTitleBar;
    this.tvRight = tvRight;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommonTitleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommonTitleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the root itself when asked, so bind receives the title
    // layout's root; attachToParent true needs a non-null parent or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.common_title_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout containing all six looked-up ids; a missing id gives
   * NullPointerException naming it, and a root of another type gives ClassCastException at the
   * rlTitleBar cast once the earlier lookups pass.
   */
  @NonNull
  public static CommonTitleLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out and is reported.
    int id;
    // id always holds the lookup in progress, so a break reports the first missing view in this
    // order; with both ll_left and tv_title absent, ll_left is named.
    missingId: {
      id = R.id.img_left;
      ImageView imgLeft = ViewBindings.findChildViewById(rootView, id);
      if (imgLeft == null) {
        break missingId;
      }

      id = R.id.iv_right_other;
      ImageView ivRightOther = ViewBindings.findChildViewById(rootView, id);
      if (ivRightOther == null) {
        break missingId;
      }

      id = R.id.ll_left;
      LinearLayout llLeft = ViewBindings.findChildViewById(rootView, id);
      if (llLeft == null) {
        break missingId;
      }

      id = R.id.ll_right;
      LinearLayout llRight = ViewBindings.findChildViewById(rootView, id);
      if (llRight == null) {
        break missingId;
      }

      id = R.id.ll_right_img;
      LinearLayout llRightImg = ViewBindings.findChildViewById(rootView, id);
      if (llRightImg == null) {
        break missingId;
      }

      // Unchecked cast of the root; ll_right_img and the three earlier lookups must succeed before
      // this line can fail.
      RelativeLayout rlTitleBar = (RelativeLayout) rootView;

      id = R.id.tv_right;
      TextView tvRight = ViewBindings.findChildViewById(rootView, id);
      if (tvRight == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rlTitleBar and the first argument are the same
      // root object.
      return new CommonTitleLayoutBinding((RelativeLayout) rootView, imgLeft, ivRightOther, llLeft,
          llRight, llRightImg, rlTitleBar, tvRight, tvTitle);
    }
    // Runs only after a break, turning the failed id into its package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
