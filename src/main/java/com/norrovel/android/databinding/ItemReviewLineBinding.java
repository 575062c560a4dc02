/*
 * Binds the item_review_line layout, a LinearLayout row with three TextViews, to typed fields.
 * Inflation passes the new root to bind. bind resolves lineNumbers, linePrefix and lineText in
 * that order and constructs the holder only when all three exist.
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

import com.norrovel.android.R;

public final class ItemReviewLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lineNumbers;

  @NonNull
  public final TextView linePrefix;

  @NonNull
  public final TextView lineText;

  private ItemReviewLineBinding(@NonNull LinearLayout rootView, @NonNull TextView lineNumbers,
      @NonNull TextView linePrefix, @NonNull TextView lineText) {
    this.rootView = rootView;
    this.lineNumbers = lineNumbers;
    this.linePrefix = linePrefix;
    this.lineText = lineText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewLineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached. If requested, it is then added as the last child of parent
    // through addView.
    View root = inflater.inflate(R.layout.item_review_line, parent, false);
    // This branch needs a non-null parent; a null one throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewLineBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out to report the missing view's ID.
    int id;
    // A break from this labeled block skips the return, so control falls through to the error path
    // with id naming the failed lookup. For example, if linePrefix is absent, id equals
    // R.id.linePrefix and lineText is never searched.
    missingId: {
      id = R.id.lineNumbers;
      TextView lineNumbers = ViewBindings.findChildViewById(rootView, id);
      if (lineNumbers == null) {
        break missingId;
      }

      id = R.id.linePrefix;
      TextView linePrefix = ViewBindings.findChildViewById(rootView, id);
      if (linePrefix == null) {
        break missingId;
      }

      id = R.id.lineText;
      TextView lineText = ViewBindings.findChildViewById(rootView, id);
      if (lineText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three children resolve, so a wrong root
      // type shows up as ClassCastException rather than the missing-view message.
      return new ItemReviewLineBinding((LinearLayout) rootView, lineNumbers, linePrefix, lineText);
    }
    // The local String shares the label's name, which Java allows because labels and variables are
    // in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
