/*
 * Binds the item_session layout to typed fields. The layout is a card holding an ImageView, three
 * plain TextViews, an ImageButton, a plain View, and two custom text views for state and
 * statusAge. bind resolves eight children by ID in field order. It exposes the card root twice, as
 * card and through getRoot. inflate builds the tree and sends its root through the same bind. Any
 * absent child stops binding with an exception naming it.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.norrovel.android.R;
import com.norrovel.android.ui.RelativeTimeTextView;
import com.norrovel.android.ui.WorkingStatusTextView;

public final class ItemSessionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView agentIcon;

  /**
   * Holds the same object as rootView, the card at the layout's root.
   */
  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final TextView command;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ImageButton more;

  @NonNull
  public final TextView preview;

  /**
   * Declared as WorkingStatusTextView, so the view found at R.id.state must be of that class.
   * Otherwise the assignment of the lookup result throws ClassCastException, not the missing-view
   * exception.
   */
  @NonNull
  public final WorkingStatusTextView state;

  @NonNull
  public final RelativeTimeTextView statusAge;

  /**
   * Typed as plain View, so any view class with this ID satisfies the lookup.
   */
  @NonNull
  public final View statusDot;

  private ItemSessionBinding(@NonNull MaterialCardView rootView, @NonNull ImageView agentIcon,
      @NonNull MaterialCardView card, @NonNull TextView command, @NonNull TextView meta,
      @NonNull ImageButton more, @NonNull TextView preview, @NonNull WorkingStatusTextView state,
      @NonNull RelativeTimeTextView statusAge, @NonNull View statusDot) {
    this.rootView = rootView;
    this.agentIcon = agentIcon;
    this.card = card;
    this.command = command;
    this.meta = meta;
    this.more = more;
    this.preview = preview;
    this.state = state;
    this.statusAge = statusAge;
    this.statusDot = statusDot;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached; parent only shapes its layout params.
    View root = inflater.inflate(R.layout.item_session, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out to report the missing view's ID.
    int id;
    missingId: {
      id = R.id.agentIcon;
      ImageView agentIcon = ViewBindings.findChildViewById(rootView, id);
      if (agentIcon == null) {
        break missingId;
      }

      // The card is the root itself, cast with no lookup. A root that is not a MaterialCardView
      // fails here, after agentIcon was found but before any other child is searched.
      MaterialCardView card = (MaterialCardView) rootView;

      id = R.id.command;
      TextView command = ViewBindings.findChildViewById(rootView, id);
      if (command == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.more;
      ImageButton more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.state;
      // The lookup's generic return is narrowed to the custom class at this assignment, which is
      // where a mismatched view type fails.
      WorkingStatusTextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.statusAge;
      RelativeTimeTextView statusAge = ViewBindings.findChildViewById(rootView, id);
      if (statusAge == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      // Every one of the eight lookups succeeded; the root is cast again for the private field.
      return new ItemSessionBinding((MaterialCardView) rootView, agentIcon, card, command, meta,
          more, preview, state, statusAge, statusDot);
    }
    // For example, if statusAge is missing, the message names its resource and statusDot is never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
