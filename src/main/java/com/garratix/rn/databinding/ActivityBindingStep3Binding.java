/*
 * Inflates the third binding step screen and exposes its bottom layout, card, finish button, step
 * image, log list, spacer and root as typed fields. inflate builds the tree without attaching it,
 * adds it to the parent only on request, and hands it to bind. bind resolves six children in a
 * fixed order, stopping at the first null lookup and throwing a NullPointerException that carries
 * that view's resource name.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class ActivityBindingStep3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final CardView card;

  @NonNull
  public final Button finishBtn;

  @NonNull
  public final ImageView imageBindingStep2;

  @NonNull
  public final ListView logList;

  @NonNull
  public final ConstraintLayout main;

  /**
   * A Space is still required: if the layout drops the space id, bind fails even though the view
   * draws nothing.
   */
  @NonNull
  public final Space space;

  /**
   * Private; instances come only from bind, which guarantees that every argument is non-null.
   */
  private ActivityBindingStep3Binding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomLayout, @NonNull CardView card, @NonNull Button finishBtn,
      @NonNull ImageView imageBindingStep2, @NonNull ListView logList,
      @NonNull ConstraintLayout main, @NonNull Space space) {
    this.rootView = rootView;
    this.bottomLayout = bottomLayout;
    this.card = card;
    this.finishBtn = finishBtn;
    this.imageBindingStep2 = imageBindingStep2;
    this.logList = logList;
    this.main = main;
    this.space = space;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindingStep3Binding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attachment; the caller must add getRoot to a
    // container or window.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindingStep3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_binding_step3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindingStep3Binding bind(@NonNull View rootView) {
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

      id = R.id.finishBtn;
      Button finishBtn = ViewBindings.findChildViewById(rootView, id);
      if (finishBtn == null) {
        break missingId;
      }

      id = R.id.image_binding_step_2;
      ImageView imageBindingStep2 = ViewBindings.findChildViewById(rootView, id);
      if (imageBindingStep2 == null) {
        break missingId;
      }

      id = R.id.log_list;
      // logList is only located here; populating it is left to the caller.
      ListView logList = ViewBindings.findChildViewById(rootView, id);
      if (logList == null) {
        break missingId;
      }

      // Unchecked cast of the root: the layout's top element must be a ConstraintLayout, or
      // ClassCastException is thrown.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.space;
      Space space = ViewBindings.findChildViewById(rootView, id);
      if (space == null) {
        break missingId;
      }

      return new ActivityBindingStep3Binding((ConstraintLayout) rootView, bottomLayout, card,
          finishBtn, imageBindingStep2, logList, main, space);
    }
    // Example: with bottom_layout, card and finishBtn found but image_binding_step_2 absent, id
    // stays R.id.image_binding_step_2, and log_list and space are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
