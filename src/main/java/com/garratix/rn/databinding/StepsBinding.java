/*
 * Inflates or binds the steps layout, whose RelativeLayout root is also exposed as rlTitleBar, and
 * keeps references to the stepIdx text and the stepIndicator container. bind checks step_idx and
 * then step_indicator, throwing a NullPointerException with the name of the first ID it cannot
 * find.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class StepsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as the root view returned by getRoot, not a separate child.
   */
  @NonNull
  public final RelativeLayout rlTitleBar;

  @NonNull
  public final TextView stepIdx;

  @NonNull
  public final LinearLayout stepIndicator;

  private StepsBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout rlTitleBar,
      @NonNull TextView stepIdx, @NonNull LinearLayout stepIndicator) {
    this.rootView = rootView;
    this.rlTitleBar = rlTitleBar;
    this.stepIdx = stepIdx;
    this.stepIndicator = stepIndicator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StepsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StepsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The view is attached by addView rather than by the inflater; passing attachToParent true
    // with a null parent throws there.
    View root = inflater.inflate(R.layout.steps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StepsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Casting first means a root that is not a RelativeLayout fails with ClassCastException
      // before any child lookup runs.
      RelativeLayout rlTitleBar = (RelativeLayout) rootView;

      id = R.id.step_idx;
      TextView stepIdx = ViewBindings.findChildViewById(rootView, id);
      if (stepIdx == null) {
        break missingId;
      }

      id = R.id.step_indicator;
      LinearLayout stepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stepIndicator == null) {
        break missingId;
      }

      return new StepsBinding((RelativeLayout) rootView, rlTitleBar, stepIdx, stepIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
