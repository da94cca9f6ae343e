/*
 * Binds the item_side_menu layout, a LinearLayout root with an icon ImageView and a title
 * TextView, to typed fields. bind looks up the icon and then the title inside a labelled block. A
 * null result breaks out with id set to the missing child's ID, which the exception then names.
 * rootSideMenuItem and rootView are the same root view.
 */
package com.zendavex.br.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendavex.br.R;

public final class ItemSideMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgSideMenuIcon;

  @NonNull
  public final LinearLayout rootSideMenuItem;

  @NonNull
  public final TextView txtSideMenuTitle;

  private ItemSideMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgSideMenuIcon,
      @NonNull LinearLayout rootSideMenuItem, @NonNull TextView txtSideMenuTitle) {
    this.rootView = rootView;
    this.imgSideMenuIcon = imgSideMenuIcon;
    this.rootSideMenuItem = rootSideMenuItem;
    this.txtSideMenuTitle = txtSideMenuTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSideMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSideMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated detached and attached to parent only on request, so the same path serves
    // list adapters and direct inflation.
    View root = inflater.inflate(R.layout.item_side_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSideMenuBinding bind(@NonNull View rootView) {
    int id = R.id.imgSideMenuIcon;
    missingId: {
      ImageView imgSideMenuIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgSideMenuIcon == null) {
        break missingId;
      }

      // The root itself is rootSideMenuItem, so it is cast between the two lookups rather than
      // searched for, and it can never be the missing view.
      LinearLayout rootSideMenuItem = (LinearLayout) rootView;

      id = R.id.txtSideMenuTitle;
      TextView txtSideMenuTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSideMenuTitle == null) {
        break missingId;
      }

      return new ItemSideMenuBinding((LinearLayout) rootView, imgSideMenuIcon, rootSideMenuItem,
          txtSideMenuTitle);
    }
    // Reached only via a break. id is R.id.imgSideMenuIcon or R.id.txtSideMenuTitle, whichever
    // lookup failed first.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
