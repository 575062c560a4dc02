/*
 * Turns the activity_phone_action layout into typed references: a LinearLayout root holding a
 * toolbar, a title, a detail text and two buttons. inflate produces the views and passes the root
 * to bind. bind resolves each of the five children by ID and constructs the binding only when all
 * are present. Otherwise it throws a NullPointerException naming the first missing ID.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.norrovel.android.R;

public final class ActivityPhoneActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton phoneActionApprove;

  @NonNull
  public final MaterialButton phoneActionDeny;

  @NonNull
  public final TextView phoneActionDetail;

  @NonNull
  public final TextView phoneActionTitle;

  @NonNull
  public final MaterialToolbar phoneActionToolbar;

  /**
   * Private, so bind is the only way to build an instance, and every field it receives has already
   * been checked as non-null.
   */
  private ActivityPhoneActionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton phoneActionApprove, @NonNull MaterialButton phoneActionDeny,
      @NonNull TextView phoneActionDetail, @NonNull TextView phoneActionTitle,
      @NonNull MaterialToolbar phoneActionToolbar) {
    this.rootView = rootView;
    this.phoneActionApprove = phoneActionApprove;
    this.phoneActionDeny = phoneActionDeny;
    this.phoneActionDetail = phoneActionDetail;
    this.phoneActionTitle = phoneActionTitle;
    this.phoneActionToolbar = phoneActionToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the parent only supplies layout parameters. The addView below
    // attaches the root when asked, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_phone_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneActionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order approve, deny, detail, title, toolbar. id always holds the ID being
    // checked, so after a break it identifies the first one that is missing.
    missingId: {
      id = R.id.phoneActionApprove;
      MaterialButton phoneActionApprove = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionApprove == null) {
        break missingId;
      }

      id = R.id.phoneActionDeny;
      MaterialButton phoneActionDeny = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionDeny == null) {
        break missingId;
      }

      id = R.id.phoneActionDetail;
      TextView phoneActionDetail = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionDetail == null) {
        break missingId;
      }

      id = R.id.phoneActionTitle;
      TextView phoneActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionTitle == null) {
        break missingId;
      }

      id = R.id.phoneActionToolbar;
      MaterialToolbar phoneActionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionToolbar == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a LinearLayout; any other root type throws
      // ClassCastException here, even after every lookup has succeeded.
      return new ActivityPhoneActionBinding((LinearLayout) rootView, phoneActionApprove,
          phoneActionDeny, phoneActionDetail, phoneActionTitle, phoneActionToolbar);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
