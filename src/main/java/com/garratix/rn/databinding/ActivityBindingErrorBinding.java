/*
 * Inflates the binding-error screen and exposes its card, exit button, step image and root as
 * typed fields. inflate creates the view tree and hands it to bind, which looks up the three
 * children in a fixed order. The first one not found stops the lookup, and its resource name is
 * reported in a NullPointerException, so later ids are never checked.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class ActivityBindingErrorBinding implements ViewBinding {
  /**
   * Same object as main, since bind passes the cast root for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final Button exitBtn;

  @NonNull
  public final ImageView imageBindingStep1;

  @NonNull
  public final ConstraintLayout main;

  private ActivityBindingErrorBinding(@NonNull ConstraintLayout rootView, @NonNull CardView card,
      @NonNull Button exitBtn, @NonNull ImageView imageBindingStep1,
      @NonNull ConstraintLayout main) {
    this.rootView = rootView;
    this.card = card;
    this.exitBtn = exitBtn;
    this.imageBindingStep1 = imageBindingStep1;
    this.main = main;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindingErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindingErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches manually so that bind always runs on the layout's own root and
    // never on parent.
    View root = inflater.inflate(R.layout.activity_binding_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindingErrorBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.exitBtn;
      Button exitBtn = ViewBindings.findChildViewById(rootView, id);
      if (exitBtn == null) {
        break missingId;
      }

      id = R.id.image_binding_step_1;
      ImageView imageBindingStep1 = ViewBindings.findChildViewById(rootView, id);
      if (imageBindingStep1 == null) {
        break missingId;
      }

      ConstraintLayout main = (ConstraintLayout) rootView;

      return new ActivityBindingErrorBinding((ConstraintLayout) rootView, card, exitBtn,
          imageBindingStep1, main);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if exitBtn is absent after card is found, id still holds R.id.exitBtn, so the
    // message names that entry rather than card or the image.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
