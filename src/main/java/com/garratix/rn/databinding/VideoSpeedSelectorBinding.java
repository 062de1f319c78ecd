/*
 * Inflates or binds the video_speed_selector layout, keeping its LinearLayout root and the
 * speedList container found inside it. bind does a single lookup and throws a NullPointerException
 * naming speed_list if it is absent.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class VideoSpeedSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout speedList;

  private VideoSpeedSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout speedList) {
    this.rootView = rootView;
    this.speedList = speedList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoSpeedSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoSpeedSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; addView attaches the root afterwards when attachToParent is true,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.video_speed_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoSpeedSelectorBinding bind(@NonNull View rootView) {
    // The lookup searches below rootView; if no such child exists the result is null and the
    // exception names speed_list.
    LinearLayout speedList = ViewBindings.findChildViewById(rootView, R.id.speed_list);
    if (speedList == null) {
      String missingId = rootView.getResources().getResourceName(R.id.speed_list);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root cast happens after the lookup, so a root that is not a LinearLayout throws
    // ClassCastException here.
    return new VideoSpeedSelectorBinding((LinearLayout) rootView, speedList);
  }
}
