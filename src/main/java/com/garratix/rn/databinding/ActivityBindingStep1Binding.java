/*
 * Inflates the first binding step screen and exposes its dropdown, password field, card, step
 * image, next button and root as typed fields. inflate builds the tree detached, optionally adds
 * it to a parent, then calls bind. bind resolves five children by id in declaration order and
 * throws a NullPointerException naming the first one absent, so a constructed instance has every
 * field non-null.
 */
package com.garratix.rn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garratix.rn.R;

public final class ActivityBindingStep1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoCompleteTextView acDropdown;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView imageBindingStep1;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final Button nextBtn;

  @NonNull
  public final EditText pwdText;

  private ActivityBindingStep1Binding(@NonNull ConstraintLayout rootView,
      @NonNull AutoCompleteTextView acDropdown, @NonNull CardView card,
      @NonNull ImageView imageBindingStep1, @NonNull ConstraintLayout main,
      @NonNull Button nextBtn, @NonNull EditText pwdText) {
    this.rootView = rootView;
    this.acDropdown = acDropdown;
    this.card = card;
    this.imageBindingStep1 = imageBindingStep1;
    this.main = main;
    this.nextBtn = nextBtn;
    this.pwdText = pwdText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindingStep1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindingStep1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root itself; with true it would return
    // parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_binding_step1, parent, false);
    if (attachToParent) {
      // parent is nullable in the signature, yet attachToParent true with a null parent throws
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindingStep1Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.ac_dropdown;
      AutoCompleteTextView acDropdown = ViewBindings.findChildViewById(rootView, id);
      if (acDropdown == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.image_binding_step_1;
      ImageView imageBindingStep1 = ViewBindings.findChildViewById(rootView, id);
      if (imageBindingStep1 == null) {
        break missingId;
      }

      // Taken between lookups but never breaks out: it only casts the root, which throws
      // ClassCastException if the layout root is another type.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.nextBtn;
      Button nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      id = R.id.pwd_text;
      EditText pwdText = ViewBindings.findChildViewById(rootView, id);
      if (pwdText == null) {
        break missingId;
      }

      return new ActivityBindingStep1Binding((ConstraintLayout) rootView, acDropdown, card,
          imageBindingStep1, main, nextBtn, pwdText);
    }
    // getResourceName yields the full package:type/entry form; for example, if pwd_text is absent
    // after the other four succeed, the message ends with id/pwd_text after the package prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
