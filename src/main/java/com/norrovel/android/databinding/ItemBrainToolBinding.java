/*
 * Binds the item_brain_tool layout, a MaterialCardView root with four text views, two LinearLayout
 * containers and one button, all required. Inflating goes through bind, which checks each id in
 * declaration order and throws for the first one that is missing, so a returned instance has every
 * field set. Unlike the task binding, the root card is not also exposed as a field; callers reach
 * it through getRoot.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.norrovel.android.R;

public final class ItemBrainToolBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView brainToolApproval;

  @NonNull
  public final TextView brainToolDescription;

  @NonNull
  public final TextView brainToolMeta;

  @NonNull
  public final TextView brainToolName;

  /**
   * brainToolPolicySection and phoneActionPolicyList are typed as LinearLayout, so callers can add
   * or remove child views in them directly without a cast.
   */
  @NonNull
  public final LinearLayout brainToolPolicySection;

  @NonNull
  public final LinearLayout phoneActionPolicyList;

  /**
   * The only button this binding exposes; the binding sets no listeners on it or on any other
   * view, so callers attach click handling themselves.
   */
  @NonNull
  public final MaterialButton revokeConversationApprovalsButton;

  private ItemBrainToolBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView brainToolApproval, @NonNull TextView brainToolDescription,
      @NonNull TextView brainToolMeta, @NonNull TextView brainToolName,
      @NonNull LinearLayout brainToolPolicySection, @NonNull LinearLayout phoneActionPolicyList,
      @NonNull MaterialButton revokeConversationApprovalsButton) {
    this.rootView = rootView;
    this.brainToolApproval = brainToolApproval;
    this.brainToolDescription = brainToolDescription;
    this.brainToolMeta = brainToolMeta;
    this.brainToolName = brainToolName;
    this.brainToolPolicySection = brainToolPolicySection;
    this.phoneActionPolicyList = phoneActionPolicyList;
    this.revokeConversationApprovalsButton = revokeConversationApprovalsButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrainToolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrainToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attachToParent is true, so inflate returns the
    // card rather than the parent, and bind receives the right root to cast.
    View root = inflater.inflate(R.layout.item_brain_tool, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrainToolBinding bind(@NonNull View rootView) {
    int id;
    // If, say, the first four text views are found but brainToolPolicySection is missing, the
    // fifth check breaks with id holding R.id.brainToolPolicySection, and phoneActionPolicyList
    // and the button are never searched for.
    missingId: {
      id = R.id.brainToolApproval;
      TextView brainToolApproval = ViewBindings.findChildViewById(rootView, id);
      if (brainToolApproval == null) {
        break missingId;
      }

      id = R.id.brainToolDescription;
      TextView brainToolDescription = ViewBindings.findChildViewById(rootView, id);
      if (brainToolDescription == null) {
        break missingId;
      }

      id = R.id.brainToolMeta;
      TextView brainToolMeta = ViewBindings.findChildViewById(rootView, id);
      if (brainToolMeta == null) {
        break missingId;
      }

      id = R.id.brainToolName;
      TextView brainToolName = ViewBindings.findChildViewById(rootView, id);
      if (brainToolName == null) {
        break missingId;
      }

      id = R.id.brainToolPolicySection;
      LinearLayout brainToolPolicySection = ViewBindings.findChildViewById(rootView, id);
      if (brainToolPolicySection == null) {
        break missingId;
      }

      id = R.id.phoneActionPolicyList;
      LinearLayout phoneActionPolicyList = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyList == null) {
        break missingId;
      }

      id = R.id.revokeConversationApprovalsButton;
      MaterialButton revokeConversationApprovalsButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeConversationApprovalsButton == null) {
        break missingId;
      }

      // The root must be a MaterialCardView; any other root type fails on this cast with a
      // ClassCastException after all lookups succeeded.
      return new ItemBrainToolBinding((MaterialCardView) rootView, brainToolApproval,
          brainToolDescription, brainToolMeta, brainToolName, brainToolPolicySection,
          phoneActionPolicyList, revokeConversationApprovalsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
