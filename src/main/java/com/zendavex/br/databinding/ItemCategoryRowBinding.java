/*
 * Binds the item_category_row layout, a LinearLayout root holding a TextView, to typed fields.
 * inflate builds the view and passes it to bind. bind requires the txtCategory child and throws a
 * NullPointerException naming the missing ID when it cannot be found.
 */
package com.zendavex.br.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendavex.br.R;

public final class ItemCategoryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtCategory;

  private ItemCategoryRowBinding(@NonNull LinearLayout rootView, @NonNull TextView txtCategory) {
    this.rootView = rootView;
    this.txtCategory = txtCategory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and the row is returned on its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_category_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryRowBinding bind(@NonNull View rootView) {
    int id = R.id.txtCategory;
    // findChildViewById searches the descendants of rootView, not rootView itself, so a root
    // carrying this ID would not count.
    TextView txtCategory = ViewBindings.findChildViewById(rootView, id);
    if (txtCategory == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast assumes the layout root is a LinearLayout; any other root type throws
    // ClassCastException here.
    return new ItemCategoryRowBinding((LinearLayout) rootView, txtCategory);
  }
}
