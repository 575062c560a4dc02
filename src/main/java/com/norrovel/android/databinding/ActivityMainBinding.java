/*
 * Turns the activity_main layout into typed view references: inflate builds the views and hands
 * the root to bind, or a caller passes an existing root to bind directly. bind looks up each of
 * the thirteen child views by ID, in a fixed order. Only when every lookup returns a view does it
 * call the private constructor, so a built instance never holds a null field. If a lookup fails,
 * the first missing ID is turned into its resource name and thrown inside a NullPointerException.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norrovel.android.R;

/**
 * Instances come only from bind, since the constructor is private, and every field is final, so
 * the set of views is fixed once bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a FrameLayout; bind casts the root to this type, so a layout with
   * any other root type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as plain View, so bind accepts whatever widget carries this ID and callers get only View
   * methods.
   */
  @NonNull
  public final View connectionDot;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView emptyDetail;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final ChipGroup hostChips;

  @NonNull
  public final HorizontalScrollView hostScroller;

  @NonNull
  public final FloatingActionButton newSession;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final TextView sessionCount;

  @NonNull
  public final RecyclerView sessionList;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Does no checking of its own; the non-null guarantee rests on bind having rejected every
   * missing ID first.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull View connectionDot,
      @NonNull TextView connectionStatus, @NonNull TextView emptyDetail,
      @NonNull LinearLayout emptyState, @NonNull TextView emptyTitle,
      @NonNull ChipGroup hostChips, @NonNull HorizontalScrollView hostScroller,
      @NonNull FloatingActionButton newSession, @NonNull ProgressBar progress,
      @NonNull MaterialButton retryButton, @NonNull TextView sessionCount,
      @NonNull RecyclerView sessionList, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.connectionDot = connectionDot;
    this.connectionStatus = connectionStatus;
    this.emptyDetail = emptyDetail;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.hostChips = hostChips;
    this.hostScroller = hostScroller;
    this.newSession = newSession;
    this.progress = progress;
    this.retryButton = retryButton;
    this.sessionCount = sessionCount;
    this.sessionList = sessionList;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is created detached, and its XML layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true, so the parent only
    // supplies layout parameters and the returned view is always the layout root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a null result breaks out with id still naming that view;
    // only the first missing view in this order is reported, even if later ones are also missing.
    missingId: {
      id = R.id.connectionDot;
      // findChildViewById searches the root's descendants, not the root itself.
      View connectionDot = ViewBindings.findChildViewById(rootView, id);
      if (connectionDot == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.emptyDetail;
      TextView emptyDetail = ViewBindings.findChildViewById(rootView, id);
      if (emptyDetail == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.hostChips;
      ChipGroup hostChips = ViewBindings.findChildViewById(rootView, id);
      if (hostChips == null) {
        break missingId;
      }

      id = R.id.hostScroller;
      HorizontalScrollView hostScroller = ViewBindings.findChildViewById(rootView, id);
      if (hostScroller == null) {
        break missingId;
      }

      id = R.id.newSession;
      FloatingActionButton newSession = ViewBindings.findChildViewById(rootView, id);
      if (newSession == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.sessionCount;
      TextView sessionCount = ViewBindings.findChildViewById(rootView, id);
      if (sessionCount == null) {
        break missingId;
      }

      id = R.id.sessionList;
      RecyclerView sessionList = ViewBindings.findChildViewById(rootView, id);
      if (sessionList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded.
      return new ActivityMainBinding((FrameLayout) rootView, connectionDot, connectionStatus,
          emptyDetail, emptyState, emptyTitle, hostChips, hostScroller, newSession, progress,
          retryButton, sessionCount, sessionList, toolbar);
    }
    // For example, if emptyDetail is absent, the break leaves id at R.id.emptyDetail,
    // getResourceName gives a name of the form package:id/emptyDetail, and the message ends with
    // that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
