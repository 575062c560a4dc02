/*
 * Binds the item_brain_task layout, whose root view is itself a MaterialCardView. That root is
 * exposed both through getRoot and through the public card field, which hold the same object,
 * while agent, detail, openRun, status and statusDot are found by id under it. As in the other
 * bindings, inflate ends in bind, and bind either returns a fully populated instance or throws
 * naming the first missing id.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.norrovel.android.R;

public final class ItemBrainTaskBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView agent;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView openRun;

  @NonNull
  public final TextView status;

  /**
   * Typed as a plain View, so only generic view properties such as background or visibility are
   * available without a cast.
   */
  @NonNull
  public final View statusDot;

  private ItemBrainTaskBinding(@NonNull MaterialCardView rootView, @NonNull TextView agent,
      @NonNull MaterialCardView card, @NonNull TextView detail, @NonNull TextView openRun,
      @NonNull TextView status, @NonNull View statusDot) {
    this.rootView = rootView;
    this.agent = agent;
    this.card = card;
    this.detail = detail;
    this.openRun = openRun;
    this.status = status;
    this.statusDot = statusDot;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrainTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrainTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_brain_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrainTaskBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.agent;
      TextView agent = ViewBindings.findChildViewById(rootView, id);
      if (agent == null) {
        break missingId;
      }

      // The card is the root itself, cast rather than looked up, so no id is set for it and it can
      // never be reported missing; a root of another type throws ClassCastException here instead.
      MaterialCardView card = (MaterialCardView) rootView;

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.openRun;
      TextView openRun = ViewBindings.findChildViewById(rootView, id);
      if (openRun == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      // The root is in effect passed twice: once as the root and once, already cast, as card.
      return new ItemBrainTaskBinding((MaterialCardView) rootView, agent, card, detail, openRun,
          status, statusDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
