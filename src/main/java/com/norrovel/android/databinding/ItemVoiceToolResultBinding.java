/*
 * Binds the item_voice_tool_result layout, a card with a count TextView, a title TextView and a
 * LinearLayout named rows, to typed fields. Inflation passes the root to bind. bind checks count,
 * rows and title in that order and returns a holder only when all three exist.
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

import com.google.android.material.card.MaterialCardView;
import com.norrovel.android.R;

public final class ItemVoiceToolResultBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView count;

  /**
   * Exposed as a LinearLayout. The lookup result is cast to that type, so the view with ID rows
   * must be one or binding throws ClassCastException.
   */
  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final TextView title;

  private ItemVoiceToolResultBinding(@NonNull MaterialCardView rootView, @NonNull TextView count,
      @NonNull LinearLayout rows, @NonNull TextView title) {
    this.rootView = rootView;
    this.count = count;
    this.rows = rows;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVoiceToolResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoiceToolResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; the root is attached below when asked.
    View root = inflater.inflate(R.layout.item_voice_tool_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoiceToolResultBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out to report the missing view's ID.
    int id;
    // id is set before each lookup so that a break leaves the failing view's ID behind. With rows
    // missing, the message names rows and title is not searched.
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.rows;
      LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast of the root to MaterialCardView happens last, after all child checks.
      return new ItemVoiceToolResultBinding((MaterialCardView) rootView, count, rows, title);
    }
    // Converts the remaining id to its resource name so the exception text identifies the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
