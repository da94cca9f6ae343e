/*
 * Binds the fragment_jogos layout, a FrameLayout root holding a WebView, to typed fields. The
 * inflate overloads build the view tree and pass it to bind. bind looks up the WebView by ID and
 * throws if it is absent. rootView and jogosRoot both hold the same root FrameLayout.
 */
package com.zendavex.br.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendavex.br.R;

public final class FragmentJogosBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout jogosRoot;

  @NonNull
  public final WebView jogosWebView;

  private FragmentJogosBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout jogosRoot,
      @NonNull WebView jogosWebView) {
    this.rootView = rootView;
    this.jogosRoot = jogosRoot;
    this.jogosWebView = jogosWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJogosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentJogosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout params. Attaching is then
    // done below, and only when the caller asks for it.
    View root = inflater.inflate(R.layout.fragment_jogos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentJogosBinding bind(@NonNull View rootView) {
    // The root itself is jogosRoot, so it is cast rather than looked up and cannot be reported
    // missing.
    FrameLayout rootFrameLayout = (FrameLayout) rootView;

    int id = R.id.jogosWebView;
    WebView jogosWebView = ViewBindings.findChildViewById(rootView, id);
    // A missing WebView means the layout and this binding disagree. The resource name is put into
    // the message so it says which ID was not found.
    if (jogosWebView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new FragmentJogosBinding((FrameLayout) rootView, rootFrameLayout, jogosWebView);
  }
}
