/*
 * Inflates the all-device screen layout and exposes its grid of devices and its root as typed
 * fields. Both inflate overloads end in bind, which looks up the required child by id and fails
 * with a named error if it is absent, so a binding instance never holds a missing view.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class ActivityAllDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GridView devices;

  @NonNull
  public final ConstraintLayout main;

  private ActivityAllDeviceBinding(@NonNull ConstraintLayout rootView, @NonNull GridView devices,
      @NonNull ConstraintLayout main) {
    this.rootView = rootView;
    this.devices = devices;
    this.main = main;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAllDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAllDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, so the parent only supplies layout params; when attachToParent is
    // true the parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_all_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAllDeviceBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.devices;
      GridView devices = ViewBindings.findChildViewById(rootView, id);
      if (devices == null) {
        break missingId;
      }

      // main is the root itself, cast rather than looked up; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      ConstraintLayout main = (ConstraintLayout) rootView;

      return new ActivityAllDeviceBinding((ConstraintLayout) rootView, devices, main);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
