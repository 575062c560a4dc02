/*
 * Turns the activity_phone_action_policies layout into typed references: a LinearLayout root
 * holding a list container, a toolbar and a revoke button. bind resolves the three children by ID
 * and uses the root itself for the fourth reference. It builds the binding only when all are
 * present, and otherwise throws a NullPointerException naming the first missing ID.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.norrovel.android.R;

public final class ActivityPhoneActionPoliciesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout phoneActionPolicyList;

  /**
   * Refers to the same object as rootView. It is public, while rootView is reached through
   * getRoot.
   */
  @NonNull
  public final LinearLayout phoneActionPolicyRoot;

  @NonNull
  public final MaterialToolbar phoneActionPolicyToolbar;

  @NonNull
  public final MaterialButton revokeConversationApprovalsButton;

  private ActivityPhoneActionPoliciesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout phoneActionPolicyList, @NonNull LinearLayout phoneActionPolicyRoot,
      @NonNull MaterialToolbar phoneActionPolicyToolbar,
      @NonNull MaterialButton revokeConversationApprovalsButton) {
    this.rootView = rootView;
    this.phoneActionPolicyList = phoneActionPolicyList;
    this.phoneActionPolicyRoot = phoneActionPolicyRoot;
    this.phoneActionPolicyToolbar = phoneActionPolicyToolbar;
    this.revokeConversationApprovalsButton = revokeConversationApprovalsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneActionPoliciesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneActionPoliciesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the layout root as the returned view. Attaching happens
    // below, only when attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_phone_action_policies, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneActionPoliciesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.phoneActionPolicyList;
      LinearLayout phoneActionPolicyList = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyList == null) {
        break missingId;
      }

      // The root is taken directly rather than looked up, because findChildViewById searches only
      // descendants and would not find the root's own ID. id is not updated here, so this step can
      // never be the one the exception reports.
      LinearLayout phoneActionPolicyRoot = (LinearLayout) rootView;

      id = R.id.phoneActionPolicyToolbar;
      MaterialToolbar phoneActionPolicyToolbar = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyToolbar == null) {
        break missingId;
      }

      id = R.id.revokeConversationApprovalsButton;
      MaterialButton revokeConversationApprovalsButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeConversationApprovalsButton == null) {
        break missingId;
      }

      // rootView is passed twice: once as the private root and once as phoneActionPolicyRoot.
      return new ActivityPhoneActionPoliciesBinding((LinearLayout) rootView, phoneActionPolicyList,
          phoneActionPolicyRoot, phoneActionPolicyToolbar, revokeConversationApprovalsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
