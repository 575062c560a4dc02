/*
 * Binds the activity_connection_settings layout: a save button, a toolbar, and form, which is
 * wrapped in its own ViewConnectionSettingsBinding and not exposed as a plain view. bind looks up
 * form, save and toolbar in that order, below the root. It throws NullPointerException naming the
 * first missing id, or returns a binding whose form field gives access to the nested views.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.norrovel.android.R;

public final class ActivityConnectionSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding and not a view, so the views inside form are reached through this object's
   * own fields.
   */
  @NonNull
  public final ViewConnectionSettingsBinding form;

  @NonNull
  public final MaterialButton save;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityConnectionSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ViewConnectionSettingsBinding form, @NonNull MaterialButton save,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.form = form;
    this.save = save;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConnectionSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnectionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_connection_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConnectionSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.form;
      // Looked up as a plain View because only its presence matters here. The nested binding
      // supplies the typed access.
      View form = ViewBindings.findChildViewById(rootView, id);
      if (form == null) {
        break missingId;
      }
      // The nested bind runs on the found view immediately, before save and toolbar are checked.
      // Its own work therefore happens first, even if a later lookup here fails.
      ViewConnectionSettingsBinding binding_form = ViewConnectionSettingsBinding.bind(form);

      id = R.id.save;
      MaterialButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups pass. A root of another
      // class throws ClassCastException here.
      return new ActivityConnectionSettingsBinding((LinearLayout) rootView, binding_form, save,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If save is missing, for example, id still holds R.id.save, and the message ends with the
    // resource name of that id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
