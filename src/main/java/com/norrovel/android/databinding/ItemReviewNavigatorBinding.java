/*
 * Binds the item_review_navigator layout to typed fields: a LinearLayout row with two TextViews
 * for glyph and title, an ImageView and a stats TextView. bind finds four children by ID. It
 * exposes the root twice, as navigatorRow and through getRoot. Inflation feeds its new root into
 * the same bind path.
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

public final class ItemReviewNavigatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navigatorGlyph;

  @NonNull
  public final ImageView navigatorIcon;

  /**
   * Holds the same object as rootView; no lookup is made for it.
   */
  @NonNull
  public final LinearLayout navigatorRow;

  @NonNull
  public final TextView navigatorStats;

  @NonNull
  public final TextView navigatorTitle;

  private ItemReviewNavigatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView navigatorGlyph, @NonNull ImageView navigatorIcon,
      @NonNull LinearLayout navigatorRow, @NonNull TextView navigatorStats,
      @NonNull TextView navigatorTitle) {
    this.rootView = rootView;
    this.navigatorGlyph = navigatorGlyph;
    this.navigatorIcon = navigatorIcon;
    this.navigatorRow = navigatorRow;
    this.navigatorStats = navigatorStats;
    this.navigatorTitle = navigatorTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewNavigatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewNavigatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only contributes layout params; attaching is decided by the branch below.
    View root = inflater.inflate(R.layout.item_review_navigator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewNavigatorBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out to report the missing view's ID.
    int id;
    missingId: {
      id = R.id.navigatorGlyph;
      TextView navigatorGlyph = ViewBindings.findChildViewById(rootView, id);
      if (navigatorGlyph == null) {
        break missingId;
      }

      id = R.id.navigatorIcon;
      ImageView navigatorIcon = ViewBindings.findChildViewById(rootView, id);
      if (navigatorIcon == null) {
        break missingId;
      }

      // The row is the root itself, taken by cast with no lookup, so it cannot be reported
      // missing. A root that is not a LinearLayout throws ClassCastException here, before stats
      // and title are searched. id still holds navigatorIcon's ID, but no break can happen before
      // it is reassigned.
      LinearLayout navigatorRow = (LinearLayout) rootView;

      id = R.id.navigatorStats;
      TextView navigatorStats = ViewBindings.findChildViewById(rootView, id);
      if (navigatorStats == null) {
        break missingId;
      }

      id = R.id.navigatorTitle;
      TextView navigatorTitle = ViewBindings.findChildViewById(rootView, id);
      if (navigatorTitle == null) {
        break missingId;
      }

      // navigatorRow and the first argument refer to the same LinearLayout.
      return new ItemReviewNavigatorBinding((LinearLayout) rootView, navigatorGlyph, navigatorIcon,
          navigatorRow, navigatorStats, navigatorTitle);
    }
    // Only the four looked-up IDs can appear in this message; navigatorRow never does.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
