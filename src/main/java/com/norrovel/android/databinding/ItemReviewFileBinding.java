/*
 * Binds the item_review_file layout, a card with one ImageView and four TextViews, to typed
 * fields. Both inflate overloads build the view tree and pass its root to bind. bind resolves all
 * five children by ID before it constructs the holder, and any missing child ends in an exception
 * that names it.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.norrovel.android.R;

public final class ItemReviewFileBinding implements ViewBinding {
  /**
   * Root card that getRoot returns. It is the same object whose subtree bind searched for the
   * children.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView fileIcon;

  @NonNull
  public final TextView fileOldPath;

  @NonNull
  public final TextView filePath;

  @NonNull
  public final TextView fileStats;

  @NonNull
  public final TextView fileStatus;

  private ItemReviewFileBinding(@NonNull MaterialCardView rootView, @NonNull ImageView fileIcon,
      @NonNull TextView fileOldPath, @NonNull TextView filePath, @NonNull TextView fileStats,
      @NonNull TextView fileStatus) {
    this.rootView = rootView;
    this.fileIcon = fileIcon;
    this.fileOldPath = fileOldPath;
    this.filePath = filePath;
    this.fileStats = fileStats;
    this.fileStatus = fileStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only supplies layout params here; attaching happens below when
    // requested.
    View root = inflater.inflate(R.layout.item_review_file, parent, false);
    // attachToParent true with a null parent fails at addView, so callers must pass a parent
    // whenever they ask for attachment.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewFileBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out to report the missing view's ID.
    int id;
    // Checks run in this order: fileIcon, fileOldPath, filePath, fileStats, fileStatus. id is
    // reassigned before each lookup, so a break leaves it pointing at the view that was not found.
    missingId: {
      id = R.id.fileIcon;
      ImageView fileIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileIcon == null) {
        break missingId;
      }

      id = R.id.fileOldPath;
      TextView fileOldPath = ViewBindings.findChildViewById(rootView, id);
      if (fileOldPath == null) {
        break missingId;
      }

      id = R.id.filePath;
      TextView filePath = ViewBindings.findChildViewById(rootView, id);
      if (filePath == null) {
        break missingId;
      }

      id = R.id.fileStats;
      TextView fileStats = ViewBindings.findChildViewById(rootView, id);
      if (fileStats == null) {
        break missingId;
      }

      id = R.id.fileStatus;
      TextView fileStatus = ViewBindings.findChildViewById(rootView, id);
      if (fileStatus == null) {
        break missingId;
      }

      // The cast to MaterialCardView here means a layout with another root type fails with
      // ClassCastException, even after every child was found.
      return new ItemReviewFileBinding((MaterialCardView) rootView, fileIcon, fileOldPath, filePath,
          fileStats, fileStatus);
    }
    // Resolves the ID to its resource name for the message, for example a name ending in
    // id/fileStats when that TextView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
