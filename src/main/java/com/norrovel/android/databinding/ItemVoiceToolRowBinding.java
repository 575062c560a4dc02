/*
 * Binds the item_voice_tool_row layout, a LinearLayout row with an ImageView chevron, a plain View
 * statusDot and three TextViews, to typed fields. bind finds each of the five children by ID in a
 * fixed order. If any lookup returns null, it throws and names the first missing one. Both inflate
 * overloads end in that same bind.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norrovel.android.R;

public final class ItemVoiceToolRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView chevron;

  /**
   * A plain View, so the lookup accepts any view type at this ID.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView trailing;

  private ItemVoiceToolRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView chevron,
      @NonNull View statusDot, @NonNull TextView summary, @NonNull TextView title,
      @NonNull TextView trailing) {
    this.rootView = rootView;
    this.chevron = chevron;
    this.statusDot = statusDot;
    this.summary = summary;
    this.title = title;
    this.trailing = trailing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVoiceToolRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoiceToolRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Created detached, with parent used only for layout params.
    View root = inflater.inflate(R.layout.item_voice_tool_row, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoiceToolRowBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out to report the missing view's ID.
    int id;
    // Lookups are limited to rootView's subtree, so IDs such as title and statusDot that other
    // layouts also use match only views in this row.
    missingId: {
      id = R.id.chevron;
      ImageView chevron = ViewBindings.findChildViewById(rootView, id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.trailing;
      TextView trailing = ViewBindings.findChildViewById(rootView, id);
      if (trailing == null) {
        break missingId;
      }

      // Casting the root to LinearLayout last means a wrong root type surfaces as
      // ClassCastException only after all five children were found.
      return new ItemVoiceToolRowBinding((LinearLayout) rootView, chevron, statusDot, summary,
          title, trailing);
    }
    // For example, a row without a trailing view yields a message ending in id/trailing, since the
    // other four lookups passed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
