/*
 * Binds the device_item layout, a LinearLayout root holding two text views and a button, into an
 * object with typed, non-null references to them. inflate builds the tree and passes it to bind,
 * which looks up device_sn, device_type and nextBtn in that order and constructs the binding only
 * when all three exist; otherwise it throws NullPointerException naming the first missing id.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class DeviceItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceSn;

  @NonNull
  public final TextView deviceType;

  @NonNull
  public final Button nextBtn;

  private DeviceItemBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceSn,
      @NonNull TextView deviceType, @NonNull Button nextBtn) {
    this.rootView = rootView;
    this.deviceSn = deviceSn;
    this.deviceType = deviceType;
    this.nextBtn = nextBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root manually when requested, so bind gets the item
    // root; attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.device_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout: it is cast only in the constructor call, so a wrong root type
   * surfaces as ClassCastException after all three lookups pass.
   */
  @NonNull
  public static DeviceItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.device_sn;
      TextView deviceSn = ViewBindings.findChildViewById(rootView, id);
      if (deviceSn == null) {
        break missingId;
      }

      id = R.id.device_type;
      TextView deviceType = ViewBindings.findChildViewById(rootView, id);
      if (deviceType == null) {
        break missingId;
      }

      id = R.id.nextBtn;
      Button nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      // Reached only when device_sn, device_type and nextBtn were all found, so every field is
      // non-null.
      return new DeviceItemBinding((LinearLayout) rootView, deviceSn, deviceType, nextBtn);
    }
    // Reached only through a break; id still holds the failed lookup, so with device_type and
    // nextBtn both missing, device_type is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
