/*
 * Gives typed access to the dialog_parental_pin layout's title, PIN field and two buttons. inflate
 * inflates R.layout.dialog_parental_pin, optionally adds it to a parent, and passes the root to
 * bind. bind looks up btnPinCancel, btnPinOk, edtPin and txtPinTitle in that order and throws at
 * the first one missing; otherwise it builds a binding whose root is the LinearLayout.
 */
package com.zendavex.br.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendavex.br.R;

public final class DialogParentalPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPinCancel;

  @NonNull
  public final Button btnPinOk;

  /**
   * Typed as EditText, so the layout must declare an EditText or subclass under this id for bind
   * to succeed.
   */
  @NonNull
  public final EditText edtPin;

  @NonNull
  public final TextView txtPinTitle;

  /**
   * The two Button parameters share a type, so swapping them here or in bind compiles yet binds OK
   * and Cancel to each other's views.
   */
  private DialogParentalPinBinding(@NonNull LinearLayout rootView, @NonNull Button btnPinCancel,
      @NonNull Button btnPinOk, @NonNull EditText edtPin, @NonNull TextView txtPinTitle) {
    this.rootView = rootView;
    this.btnPinCancel = btnPinCancel;
    this.btnPinOk = btnPinOk;
    this.edtPin = edtPin;
    this.txtPinTitle = txtPinTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogParentalPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogParentalPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is the dialog view itself; parent must be non-null when
    // attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_parental_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogParentalPinBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btnPinCancel;
      // Only descendants of rootView are searched, so an id on the root element itself counts as
      // missing.
      Button btnPinCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPinCancel == null) {
        break missingId;
      }

      id = R.id.btnPinOk;
      Button btnPinOk = ViewBindings.findChildViewById(rootView, id);
      if (btnPinOk == null) {
        break missingId;
      }

      id = R.id.edtPin;
      EditText edtPin = ViewBindings.findChildViewById(rootView, id);
      if (edtPin == null) {
        break missingId;
      }

      id = R.id.txtPinTitle;
      TextView txtPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPinTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type throws ClassCastException here, after
      // every child was found.
      return new DialogParentalPinBinding((LinearLayout) rootView, btnPinCancel, btnPinOk, edtPin,
          txtPinTitle);
    }
    // id still holds the lookup that failed, so the message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
