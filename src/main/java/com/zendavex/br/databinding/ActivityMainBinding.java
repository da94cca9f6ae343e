/*
 * Holds typed references to the views of the activity_main layout so callers reach them as fields
 * instead of looking each one up. Control enters through inflate, which inflates
 * R.layout.activity_main and passes the root to bind, or directly through bind when the caller
 * already holds an inflated root. bind looks up each id under the root in a fixed order and stops
 * with a NullPointerException at the first id it cannot find. Otherwise it passes every view to
 * the private constructor. The result never changes after that: every field is final and set once,
 * and getRoot hands back the ConstraintLayout that bind received.
 */
package com.zendavex.br.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendavex.br.R;
import com.zendavex.br.ui.OrbitLoaderView;
import com.zendavex.br.ui.RotatingImageView;

/**
 * Instances come only from inflate or bind because the constructor is private, so every field has
 * passed a null check before the object exists; implementing ViewBinding lets code that knows only
 * that interface still ask for the root.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Not looked up by id: it is the view passed to bind, cast to ConstraintLayout, and is exposed
   * only through getRoot with that narrower type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field below is final and non-null once bind returns, so callers need no null
   * checks; fields, constructor parameters and the lookups in bind all follow the same order,
   * sorted by id name.
   */
  @NonNull
  public final TextView btnAccount;

  @NonNull
  public final LinearLayout btnCanais;

  @NonNull
  public final LinearLayout btnFutebol;

  @NonNull
  public final LinearLayout btnMenu;

  @NonNull
  public final TextView btnReload;

  @NonNull
  public final Button btnSearchBackspace;

  @NonNull
  public final Button btnSearchClear;

  @NonNull
  public final Button btnSearchSpace;

  @NonNull
  public final Button btnSidePanelAction;

  /**
   * Typed as the app's RotatingImageView, like bufferSpinnerCorner below, so the layout must
   * declare that class or a subclass under this id; bind assigns the found view straight to this
   * type.
   */
  @NonNull
  public final RotatingImageView bufferSpinner;

  @NonNull
  public final RotatingImageView bufferSpinnerCorner;

  @NonNull
  public final ConstraintLayout categoriesPanel;

  @NonNull
  public final RecyclerView categoryList;

  @NonNull
  public final RecyclerView channelList;

  @NonNull
  public final ConstraintLayout channelsContent;

  @NonNull
  public final ConstraintLayout channelsPanel;

  @NonNull
  public final LinearLayout epgPanel;

  @NonNull
  public final FrameLayout futebolContainer;

  @NonNull
  public final ConstraintLayout headerBar;

  @NonNull
  public final ImageView imgSidePanelQr;

  /**
   * Typed as the app's OrbitLoaderView, so the view under this id must be of that class for bind
   * to succeed.
   */
  @NonNull
  public final OrbitLoaderView mainProgress;

  /**
   * Declared as the Media3 PlayerView, so the layout element for this id must be that class or a
   * subclass.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final GridLayout searchAlphabet;

  @NonNull
  public final LinearLayout searchKeyboardPanel;

  @NonNull
  public final ConstraintLayout searchOverlay;

  @NonNull
  public final RecyclerView searchResultList;

  @NonNull
  public final ConstraintLayout sideAppMenu;

  @NonNull
  public final RecyclerView sideMenuList;

  /**
   * A ScrollView rather than a LinearLayout; sideMenuPanelContent below is a separate LinearLayout
   * field with its own id.
   */
  @NonNull
  public final ScrollView sideMenuPanel;

  @NonNull
  public final LinearLayout sideMenuPanelContent;

  @NonNull
  public final LinearLayout sideMenuRail;

  /**
   * Typed as plain View, so any view class in the layout satisfies this field, and callers get
   * only View methods without a cast.
   */
  @NonNull
  public final View sideMenuScrim;

  @NonNull
  public final TextView txtCategoryTitle;

  @NonNull
  public final TextView txtEpgChannel;

  @NonNull
  public final TextView txtEpgDesc;

  @NonNull
  public final TextView txtEpgNext;

  @NonNull
  public final TextView txtEpgNextTime;

  @NonNull
  public final TextView txtEpgNow;

  @NonNull
  public final TextView txtEpgNowTime;

  @NonNull
  public final TextView txtPagination;

  @NonNull
  public final TextView txtSearchQuery;

  @NonNull
  public final TextView txtSearchResultsTitle;

  @NonNull
  public final TextView txtSideMenuVersion;

  @NonNull
  public final TextView txtSidePanelBody;

  @NonNull
  public final TextView txtSidePanelTitle;

  /**
   * Takes the root plus one argument per field in field order; many parameters share a type, such
   * as the TextView ones, so swapping two arguments here or in the call from bind still compiles
   * but wires fields to the wrong views.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnAccount,
      @NonNull LinearLayout btnCanais, @NonNull LinearLayout btnFutebol,
      @NonNull LinearLayout btnMenu, @NonNull TextView btnReload,
      @NonNull Button btnSearchBackspace, @NonNull Button btnSearchClear,
      @NonNull Button btnSearchSpace, @NonNull Button btnSidePanelAction,
      @NonNull RotatingImageView bufferSpinner, @NonNull RotatingImageView bufferSpinnerCorner,
      @NonNull ConstraintLayout categoriesPanel, @NonNull RecyclerView categoryList,
      @NonNull RecyclerView channelList, @NonNull ConstraintLayout channelsContent,
      @NonNull ConstraintLayout channelsPanel, @NonNull LinearLayout epgPanel,
      @NonNull FrameLayout futebolContainer, @NonNull ConstraintLayout headerBar,
      @NonNull ImageView imgSidePanelQr, @NonNull OrbitLoaderView mainProgress,
      @NonNull PlayerView playerView, @NonNull GridLayout searchAlphabet,
      @NonNull LinearLayout searchKeyboardPanel, @NonNull ConstraintLayout searchOverlay,
      @NonNull RecyclerView searchResultList, @NonNull ConstraintLayout sideAppMenu,
      @NonNull RecyclerView sideMenuList, @NonNull ScrollView sideMenuPanel,
      @NonNull LinearLayout sideMenuPanelContent, @NonNull LinearLayout sideMenuRail,
      @NonNull View sideMenuScrim, @NonNull TextView txtCategoryTitle,
      @NonNull TextView txtEpgChannel, @NonNull TextView txtEpgDesc, @NonNull TextView txtEpgNext,
      @NonNull TextView txtEpgNextTime, @NonNull TextView txtEpgNow,
      @NonNull TextView txtEpgNowTime, @NonNull TextView txtPagination,
      @NonNull TextView txtSearchQuery, @NonNull TextView txtSearchResultsTitle,
      @NonNull TextView txtSideMenuVersion, @NonNull TextView txtSidePanelBody,
      @NonNull TextView txtSidePanelTitle) {
    this.rootView = rootView;
    this.btnAccount = btnAccount;
    this.btnCanais = btnCanais;
    this.btnFutebol = btnFutebol;
    this.btnMenu = btnMenu;
    this.btnReload = btnReload;
    this.btnSearchBackspace = btnSearchBackspace;
    this.btnSearchClear = btnSearchClear;
    this.btnSearchSpace = btnSearchSpace;
    this.btnSidePanelAction = btnSidePanelAction;
    this.bufferSpinner = bufferSpinner;
    this.bufferSpinnerCorner = bufferSpinnerCorner;
    this.categoriesPanel = categoriesPanel;
    this.categoryList = categoryList;
    this.channelList = channelList;
    this.channelsContent = channelsContent;
    this.channelsPanel = channelsPanel;
    this.epgPanel = epgPanel;
    this.futebolContainer = futebolContainer;
    this.headerBar = headerBar;
    this.imgSidePanelQr = imgSidePanelQr;
    this.mainProgress = mainProgress;
    this.playerView = playerView;
    this.searchAlphabet = searchAlphabet;
    this.searchKeyboardPanel = searchKeyboardPanel;
    this.searchOverlay = searchOverlay;
    this.searchResultList = searchResultList;
    this.sideAppMenu = sideAppMenu;
    this.sideMenuList = sideMenuList;
    this.sideMenuPanel = sideMenuPanel;
    this.sideMenuPanelContent = sideMenuPanelContent;
    this.sideMenuRail = sideMenuRail;
    this.sideMenuScrim = sideMenuScrim;
    this.txtCategoryTitle = txtCategoryTitle;
    this.txtEpgChannel = txtEpgChannel;
    this.txtEpgDesc = txtEpgDesc;
    this.txtEpgNext = txtEpgNext;
    this.txtEpgNextTime = txtEpgNextTime;
    this.txtEpgNow = txtEpgNow;
    this.txtEpgNowTime = txtEpgNowTime;
    this.txtPagination = txtPagination;
    this.txtSearchQuery = txtSearchQuery;
    this.txtSearchResultsTitle = txtSearchResultsTitle;
    this.txtSideMenuVersion = txtSideMenuVersion;
    this.txtSidePanelBody = txtSidePanelBody;
    this.txtSidePanelTitle = txtSidePanelTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same instance on every call; after inflate with attachToParent false this root
    // has no parent until the caller adds it somewhere.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so layout attributes on the root element have no parent to build
    // LayoutParams from, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, so the call returns the inflated root itself rather
    // than the parent; a non-null parent is still used to build the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attachment is done by hand after inflation, so parent must be non-null whenever
    // attachToParent is true, otherwise addView is called on null and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so if a required view is missing the exception is thrown
    // with the root already added to parent.
    return bind(root);
  }

  /**
   * Works on any inflated activity_main root, not only ones from inflate; the root must be a
   * ConstraintLayout and hold every required id among its descendants.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The labeled block lets each failed lookup jump straight to the error code below with id
    // still holding the id that failed; reaching the return means every lookup found a view.
    missingId: {
      // findChildViewById searches the root's descendants but not the root itself, so an id placed
      // on the root element would be reported as missing.
      id = R.id.btnAccount;
      TextView btnAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAccount == null) {
        break missingId;
      }

      // Each step sets id before the lookup so that on failure id names the view not found; when
      // several views are absent, only the first in this order is reported, so reordering steps
      // changes which name appears.
      id = R.id.btnCanais;
      LinearLayout btnCanais = ViewBindings.findChildViewById(rootView, id);
      if (btnCanais == null) {
        break missingId;
      }

      id = R.id.btnFutebol;
      LinearLayout btnFutebol = ViewBindings.findChildViewById(rootView, id);
      if (btnFutebol == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      LinearLayout btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnReload;
      TextView btnReload = ViewBindings.findChildViewById(rootView, id);
      if (btnReload == null) {
        break missingId;
      }

      id = R.id.btnSearchBackspace;
      Button btnSearchBackspace = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchBackspace == null) {
        break missingId;
      }

      id = R.id.btnSearchClear;
      Button btnSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchClear == null) {
        break missingId;
      }

      id = R.id.btnSearchSpace;
      Button btnSearchSpace = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchSpace == null) {
        break missingId;
      }

      id = R.id.btnSidePanelAction;
      Button btnSidePanelAction = ViewBindings.findChildViewById(rootView, id);
      if (btnSidePanelAction == null) {
        break missingId;
      }

      id = R.id.bufferSpinner;
      // The found view is assigned straight to the declared type; if the layout holds another
      // class under this id, this fails with ClassCastException rather than the missing-view
      // exception.
      RotatingImageView bufferSpinner = ViewBindings.findChildViewById(rootView, id);
      if (bufferSpinner == null) {
        break missingId;
      }

      id = R.id.bufferSpinnerCorner;
      RotatingImageView bufferSpinnerCorner = ViewBindings.findChildViewById(rootView, id);
      if (bufferSpinnerCorner == null) {
        break missingId;
      }

      id = R.id.categoriesPanel;
      ConstraintLayout categoriesPanel = ViewBindings.findChildViewById(rootView, id);
      if (categoriesPanel == null) {
        break missingId;
      }

      id = R.id.categoryList;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.channelList;
      RecyclerView channelList = ViewBindings.findChildViewById(rootView, id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.channelsContent;
      ConstraintLayout channelsContent = ViewBindings.findChildViewById(rootView, id);
      if (channelsContent == null) {
        break missingId;
      }

      id = R.id.channelsPanel;
      ConstraintLayout channelsPanel = ViewBindings.findChildViewById(rootView, id);
      if (channelsPanel == null) {
        break missingId;
      }

      id = R.id.epgPanel;
      LinearLayout epgPanel = ViewBindings.findChildViewById(rootView, id);
      if (epgPanel == null) {
        break missingId;
      }

      id = R.id.futebolContainer;
      FrameLayout futebolContainer = ViewBindings.findChildViewById(rootView, id);
      if (futebolContainer == null) {
        break missingId;
      }

      id = R.id.headerBar;
      ConstraintLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.imgSidePanelQr;
      ImageView imgSidePanelQr = ViewBindings.findChildViewById(rootView, id);
      if (imgSidePanelQr == null) {
        break missingId;
      }

      id = R.id.mainProgress;
      OrbitLoaderView mainProgress = ViewBindings.findChildViewById(rootView, id);
      if (mainProgress == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.searchAlphabet;
      GridLayout searchAlphabet = ViewBindings.findChildViewById(rootView, id);
      if (searchAlphabet == null) {
        break missingId;
      }

      id = R.id.searchKeyboardPanel;
      LinearLayout searchKeyboardPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchKeyboardPanel == null) {
        break missingId;
      }

      id = R.id.searchOverlay;
      ConstraintLayout searchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (searchOverlay == null) {
        break missingId;
      }

      id = R.id.searchResultList;
      RecyclerView searchResultList = ViewBindings.findChildViewById(rootView, id);
      if (searchResultList == null) {
        break missingId;
      }

      id = R.id.sideAppMenu;
      ConstraintLayout sideAppMenu = ViewBindings.findChildViewById(rootView, id);
      if (sideAppMenu == null) {
        break missingId;
      }

      id = R.id.sideMenuList;
      RecyclerView sideMenuList = ViewBindings.findChildViewById(rootView, id);
      if (sideMenuList == null) {
        break missingId;
      }

      id = R.id.sideMenuPanel;
      ScrollView sideMenuPanel = ViewBindings.findChildViewById(rootView, id);
      if (sideMenuPanel == null) {
        break missingId;
      }

      id = R.id.sideMenuPanelContent;
      LinearLayout sideMenuPanelContent = ViewBindings.findChildViewById(rootView, id);
      if (sideMenuPanelContent == null) {
        break missingId;
      }

      id = R.id.sideMenuRail;
      LinearLayout sideMenuRail = ViewBindings.findChildViewById(rootView, id);
      if (sideMenuRail == null) {
        break missingId;
      }

      id = R.id.sideMenuScrim;
      // Assigned to plain View, so this lookup can fail only by the id being absent, never by the
      // view's class.
      View sideMenuScrim = ViewBindings.findChildViewById(rootView, id);
      if (sideMenuScrim == null) {
        break missingId;
      }

      id = R.id.txtCategoryTitle;
      TextView txtCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtCategoryTitle == null) {
        break missingId;
      }

      id = R.id.txtEpgChannel;
      TextView txtEpgChannel = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgChannel == null) {
        break missingId;
      }

      id = R.id.txtEpgDesc;
      TextView txtEpgDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgDesc == null) {
        break missingId;
      }

      id = R.id.txtEpgNext;
      TextView txtEpgNext = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgNext == null) {
        break missingId;
      }

      id = R.id.txtEpgNextTime;
      TextView txtEpgNextTime = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgNextTime == null) {
        break missingId;
      }

      id = R.id.txtEpgNow;
      TextView txtEpgNow = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgNow == null) {
        break missingId;
      }

      id = R.id.txtEpgNowTime;
      TextView txtEpgNowTime = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgNowTime == null) {
        break missingId;
      }

      id = R.id.txtPagination;
      TextView txtPagination = ViewBindings.findChildViewById(rootView, id);
      if (txtPagination == null) {
        break missingId;
      }

      id = R.id.txtSearchQuery;
      TextView txtSearchQuery = ViewBindings.findChildViewById(rootView, id);
      if (txtSearchQuery == null) {
        break missingId;
      }

      id = R.id.txtSearchResultsTitle;
      TextView txtSearchResultsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSearchResultsTitle == null) {
        break missingId;
      }

      id = R.id.txtSideMenuVersion;
      TextView txtSideMenuVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtSideMenuVersion == null) {
        break missingId;
      }

      id = R.id.txtSidePanelBody;
      TextView txtSidePanelBody = ViewBindings.findChildViewById(rootView, id);
      if (txtSidePanelBody == null) {
        break missingId;
      }

      id = R.id.txtSidePanelTitle;
      TextView txtSidePanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSidePanelTitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all lookups succeed; a root element of any
      // other type throws ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnAccount, btnCanais, btnFutebol,
          btnMenu, btnReload, btnSearchBackspace, btnSearchClear, btnSearchSpace, btnSidePanelAction,
          bufferSpinner, bufferSpinnerCorner, categoriesPanel, categoryList, channelList,
          channelsContent, channelsPanel, epgPanel, futebolContainer, headerBar, imgSidePanelQr,
          mainProgress, playerView, searchAlphabet, searchKeyboardPanel, searchOverlay,
          searchResultList, sideAppMenu, sideMenuList, sideMenuPanel, sideMenuPanelContent,
          sideMenuRail, sideMenuScrim, txtCategoryTitle, txtEpgChannel, txtEpgDesc, txtEpgNext,
          txtEpgNextTime, txtEpgNow, txtEpgNowTime, txtPagination, txtSearchQuery,
          txtSearchResultsTitle, txtSideMenuVersion, txtSidePanelBody, txtSidePanelTitle);
    }
    // Turns the numeric id that failed back into its full resource name so the message names the
    // view; for example, a missing btnReload gives a name ending in id/btnReload.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so callers of bind and inflate declare nothing;
    // no binding is returned on this path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
