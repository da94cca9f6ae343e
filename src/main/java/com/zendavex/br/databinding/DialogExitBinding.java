/*
 * Gives typed access to the dialog_exit layout's two buttons and text view. inflate inflates
 * R.layout.dialog_exit, optionally adds it to a parent, and passes the root to bind. bind looks up
 * buttonNo, buttonYes and textViewDialog in that order and throws at the first one missing;
 * otherwise it builds a binding whose root is the FrameLayout.
 */
package com.zendavex.br.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendavex.br.R;

public final class DialogExitBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonYes;

  @NonNull
  public final TextView textViewDialog;

  private DialogExitBinding(@NonNull FrameLayout rootView, @NonNull Button buttonNo,
      @NonNull Button buttonYes, @NonNull TextView textViewDialog) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.textViewDialog = textViewDialog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is the dialog view itself; parent must be non-null when
    // attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_exit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExitBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.buttonNo;
      // Only descendants of rootView are searched, so an id on the root element itself counts as
      // missing.
      Button buttonNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonNo == null) {
        break missingId;
      }

      id = R.id.buttonYes;
      Button buttonYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonYes == null) {
        break missingId;
      }

      id = R.id.textViewDialog;
      TextView textViewDialog = ViewBindings.findChildViewById(rootView, id);
      if (textViewDialog == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here, after
      // every child was found.
      return new DialogExitBinding((FrameLayout) rootView, buttonNo, buttonYes, textViewDialog);
    }
    // id still holds the lookup that failed, so the message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
