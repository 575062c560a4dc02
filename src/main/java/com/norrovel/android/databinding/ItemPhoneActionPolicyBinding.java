/*
 * Binds the item_phone_action_policy layout to typed fields: a card with one name TextView, a
 * RadioGroup and four RadioButtons. Callers either inflate the layout or pass an existing view to
 * bind. Inflating builds the view tree and hands its root to bind. bind looks up every child by
 * ID, then either returns a holder with all fields set or throws. A returned instance therefore
 * never has a missing child.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.norrovel.android.R;

public final class ItemPhoneActionPolicyBinding implements ViewBinding {
  /**
   * The card at the root of the layout. bind casts the supplied view to MaterialCardView only at
   * construction, after all six child lookups, so a root of another type fails with
   * ClassCastException there.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final RadioButton phoneActionPolicyAllow;

  @NonNull
  public final RadioButton phoneActionPolicyAlways;

  /**
   * The group is exposed next to the four RadioButton fields, and bind checks it like any other
   * child. A missing group stops binding even when every button is present.
   */
  @NonNull
  public final RadioGroup phoneActionPolicyChoices;

  @NonNull
  public final RadioButton phoneActionPolicyConversation;

  @NonNull
  public final RadioButton phoneActionPolicyDeny;

  @NonNull
  public final TextView phoneActionPolicyName;

  private ItemPhoneActionPolicyBinding(@NonNull MaterialCardView rootView,
      @NonNull RadioButton phoneActionPolicyAllow, @NonNull RadioButton phoneActionPolicyAlways,
      @NonNull RadioGroup phoneActionPolicyChoices,
      @NonNull RadioButton phoneActionPolicyConversation, @NonNull RadioButton phoneActionPolicyDeny,
      @NonNull TextView phoneActionPolicyName) {
    this.rootView = rootView;
    this.phoneActionPolicyAllow = phoneActionPolicyAllow;
    this.phoneActionPolicyAlways = phoneActionPolicyAlways;
    this.phoneActionPolicyChoices = phoneActionPolicyChoices;
    this.phoneActionPolicyConversation = phoneActionPolicyConversation;
    this.phoneActionPolicyDeny = phoneActionPolicyDeny;
    this.phoneActionPolicyName = phoneActionPolicyName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhoneActionPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhoneActionPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachRoot to false lets the inflater build layout params from
    // the parent. Attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.item_phone_action_policy, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, because addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhoneActionPolicyBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out to report the missing view's ID.
    int id;
    // Lookups run in a fixed order, and the first null result breaks out of this block, so id
    // holds the ID of the first missing view. With both Always and Deny absent, only Always is
    // reported, and Deny is never searched.
    missingId: {
      id = R.id.phoneActionPolicyAllow;
      RadioButton phoneActionPolicyAllow = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyAllow == null) {
        break missingId;
      }

      id = R.id.phoneActionPolicyAlways;
      RadioButton phoneActionPolicyAlways = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyAlways == null) {
        break missingId;
      }

      id = R.id.phoneActionPolicyChoices;
      RadioGroup phoneActionPolicyChoices = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyChoices == null) {
        break missingId;
      }

      id = R.id.phoneActionPolicyConversation;
      RadioButton phoneActionPolicyConversation = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyConversation == null) {
        break missingId;
      }

      id = R.id.phoneActionPolicyDeny;
      RadioButton phoneActionPolicyDeny = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyDeny == null) {
        break missingId;
      }

      id = R.id.phoneActionPolicyName;
      TextView phoneActionPolicyName = ViewBindings.findChildViewById(rootView, id);
      if (phoneActionPolicyName == null) {
        break missingId;
      }

      // Reached only when all six lookups return views.
      return new ItemPhoneActionPolicyBinding((MaterialCardView) rootView, phoneActionPolicyAllow,
          phoneActionPolicyAlways, phoneActionPolicyChoices, phoneActionPolicyConversation,
          phoneActionPolicyDeny, phoneActionPolicyName);
    }
    // getResourceName turns the numeric ID into a package:type/entry string. For example, the
    // message ends in id/phoneActionPolicyDeny when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
