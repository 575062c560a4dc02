/*
 * Binds the activity_brain_tools layout: a tool list container, an empty-state text and a toolbar,
 * all found below the root. The root itself is stored twice. inflate builds the tree and passes
 * its root to bind. bind returns a complete binding or throws NullPointerException naming the
 * first id it could not find, checking in the order list, empty text, toolbar.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.norrovel.android.R;

public final class ActivityBrainToolsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout brainToolList;

  @NonNull
  public final TextView brainToolsEmpty;

  /**
   * This is the same object as rootView. It gives the root a public typed field next to the
   * private one behind getRoot.
   */
  @NonNull
  public final LinearLayout brainToolsRoot;

  @NonNull
  public final MaterialToolbar brainToolsToolbar;

  private ActivityBrainToolsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout brainToolList, @NonNull TextView brainToolsEmpty,
      @NonNull LinearLayout brainToolsRoot, @NonNull MaterialToolbar brainToolsToolbar) {
    this.rootView = rootView;
    this.brainToolList = brainToolList;
    this.brainToolsEmpty = brainToolsEmpty;
    this.brainToolsRoot = brainToolsRoot;
    this.brainToolsToolbar = brainToolsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrainToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrainToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here. Attaching is done through addView, so bind
    // receives the layout's own root and not the parent.
    View root = inflater.inflate(R.layout.activity_brain_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrainToolsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.brainToolList;
      LinearLayout brainToolList = ViewBindings.findChildViewById(rootView, id);
      if (brainToolList == null) {
        break missingId;
      }

      id = R.id.brainToolsEmpty;
      TextView brainToolsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (brainToolsEmpty == null) {
        break missingId;
      }

      // The root is not looked up by id, because findChildViewById searches only below rootView.
      // This field takes rootView itself, and the cast throws ClassCastException if the root is
      // not a LinearLayout.
      LinearLayout brainToolsRoot = (LinearLayout) rootView;

      id = R.id.brainToolsToolbar;
      MaterialToolbar brainToolsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (brainToolsToolbar == null) {
        break missingId;
      }

      return new ActivityBrainToolsBinding((LinearLayout) rootView, brainToolList, brainToolsEmpty,
          brainToolsRoot, brainToolsToolbar);
    }
    // id still holds the view whose lookup failed, so the message names it, e.g.
    // "com.norrovel.android:id/brainToolsToolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
