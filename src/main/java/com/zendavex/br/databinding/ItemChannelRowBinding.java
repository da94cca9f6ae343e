/*
 * Binds the item_channel_row layout to typed fields: a RelativeLayout root with a logo image, a
 * history image and three text views for number, name and EPG. bind checks each required child in
 * a fixed order inside a labelled block. The first child not found breaks out of the block, and at
 * that point id still holds that child's ID, which the thrown exception names. channelContainer
 * and rootView are the same root view.
 */
package com.zendavex.br.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendavex.br.R;

public final class ItemChannelRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout channelContainer;

  @NonNull
  public final ImageView imgChannelLogo;

  @NonNull
  public final ImageView imgHistory;

  @NonNull
  public final TextView txtChannelEpg;

  @NonNull
  public final TextView txtChannelName;

  @NonNull
  public final TextView txtChannelNumber;

  private ItemChannelRowBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout channelContainer, @NonNull ImageView imgChannelLogo,
      @NonNull ImageView imgHistory, @NonNull TextView txtChannelEpg,
      @NonNull TextView txtChannelName, @NonNull TextView txtChannelNumber) {
    this.rootView = rootView;
    this.channelContainer = channelContainer;
    this.imgChannelLogo = imgChannelLogo;
    this.imgHistory = imgHistory;
    this.txtChannelEpg = txtChannelEpg;
    this.txtChannelName = txtChannelName;
    this.txtChannelNumber = txtChannelNumber;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated detached and only added to parent when attachToParent is true, after
    // which bind checks its children.
    View root = inflater.inflate(R.layout.item_channel_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelRowBinding bind(@NonNull View rootView) {
    // The root itself serves as channelContainer, so it needs no lookup and cannot be the missing
    // view.
    RelativeLayout channelContainer = (RelativeLayout) rootView;

    // id is updated before each lookup so that after a break it names exactly the child that
    // failed. For example, if imgChannelLogo and imgHistory are found but txtChannelEpg is not, id
    // is R.id.txtChannelEpg when the exception is built.
    int id = R.id.imgChannelLogo;
    missingId: {
      ImageView imgChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgChannelLogo == null) {
        break missingId;
      }

      id = R.id.imgHistory;
      ImageView imgHistory = ViewBindings.findChildViewById(rootView, id);
      if (imgHistory == null) {
        break missingId;
      }

      id = R.id.txtChannelEpg;
      TextView txtChannelEpg = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelEpg == null) {
        break missingId;
      }

      id = R.id.txtChannelName;
      TextView txtChannelName = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelName == null) {
        break missingId;
      }

      id = R.id.txtChannelNumber;
      TextView txtChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelNumber == null) {
        break missingId;
      }

      // Reached only when all five lookups returned non-null views.
      return new ItemChannelRowBinding((RelativeLayout) rootView, channelContainer, imgChannelLogo,
          imgHistory, txtChannelEpg, txtChannelName, txtChannelNumber);
    }
    // This line can only be reached through a break, so id always names the first missing child in
    // lookup order.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
