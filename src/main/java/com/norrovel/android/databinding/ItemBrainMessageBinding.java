/*
 * Binds the item_brain_message layout: a FrameLayout root with a card and two text views, message
 * and meta, each looked up by id. Instances come from bind, reached either directly or after
 * inflate, and a binding exists only when all three views were found.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.norrovel.android.R;

public final class ItemBrainMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView meta;

  private ItemBrainMessageBinding(@NonNull FrameLayout rootView, @NonNull MaterialCardView card,
      @NonNull TextView message, @NonNull TextView meta) {
    this.rootView = rootView;
    this.card = card;
    this.message = message;
    this.meta = meta;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrainMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrainMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the root layout parameters from that parent
    // without adding it to the parent.
    View root = inflater.inflate(R.layout.item_brain_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrainMessageBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order card, message, meta; the first one that returns null breaks out
    // with id still set to it, so only that view is named in the exception.
    missingId: {
      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      // The root is cast to FrameLayout and the card is a separate child found under it, unlike
      // the task binding, whose root is itself the card.
      return new ItemBrainMessageBinding((FrameLayout) rootView, card, message, meta);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
