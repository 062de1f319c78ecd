/*
 * Inflates the second binding step screen and exposes its bottom layout, card, device list, step
 * image, loading text, refresh button and root as typed fields. Callers get an instance only
 * through inflate or bind, and inflate always routes through bind. bind checks six children by id
 * in a fixed order and throws a NullPointerException naming the first one not found. The root is
 * stored twice, as rootView for getRoot and as main.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class ActivityBindingStep2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final CardView card;

  @NonNull
  public final ListView deviceList;

  @NonNull
  public final ImageView imageBindingStep2;

  @NonNull
  public final TextView isLoading;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ImageButton refreshBtn;

  /**
   * Private, so every instance comes from bind after all lookups succeed.
   */
  private ActivityBindingStep2Binding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomLayout, @NonNull CardView card, @NonNull ListView deviceList,
      @NonNull ImageView imageBindingStep2, @NonNull TextView isLoading,
      @NonNull ConstraintLayout main, @NonNull ImageButton refreshBtn) {
    this.rootView = rootView;
    this.bottomLayout = bottomLayout;
    this.card = card;
    this.deviceList = deviceList;
    this.imageBindingStep2 = imageBindingStep2;
    this.isLoading = isLoading;
    this.main = main;
    this.refreshBtn = refreshBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindingStep2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindingStep2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps root as the layout's own top view, which bind requires because it
    // casts root to ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_binding_step2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindingStep2Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.device_list;
      // deviceList is only located here; filling it with items is up to the caller through its
      // adapter.
      ListView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.image_binding_step_2;
      ImageView imageBindingStep2 = ViewBindings.findChildViewById(rootView, id);
      if (imageBindingStep2 == null) {
        break missingId;
      }

      id = R.id.is_loading;
      TextView isLoading = ViewBindings.findChildViewById(rootView, id);
      if (isLoading == null) {
        break missingId;
      }

      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.refresh_btn;
      // Checked after the root cast, so a wrong root type throws ClassCastException before a
      // missing refresh_btn could be reported.
      ImageButton refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      return new ActivityBindingStep2Binding((ConstraintLayout) rootView, bottomLayout, card,
          deviceList, imageBindingStep2, isLoading, main, refreshBtn);
    }
    // Reached only after a break, with id holding the last value assigned; for example, it is
    // R.id.is_loading when the first four lookups succeed and the fifth returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
