/*
 * Wraps the item_review_hunk layout, whose root is itself a single TextView, so there are no child
 * lookups. bind only null-checks and casts the root, and hunkText and getRoot both return that
 * same view.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norrovel.android.R;

public final class ItemReviewHunkBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView hunkText;

  private ItemReviewHunkBinding(@NonNull TextView rootView, @NonNull TextView hunkText) {
    this.rootView = rootView;
    this.hunkText = hunkText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewHunkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewHunkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_review_hunk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewHunkBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this check a null root would be stored in both
    // fields. The check makes it fail here instead, with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here. rootView_ and rootView are the
    // same object, so the holder's two fields match.
    TextView rootView_ = (TextView) rootView;
    return new ItemReviewHunkBinding((TextView) rootView, rootView_);
  }
}
