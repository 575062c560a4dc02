/*
 * Wraps the dialog_rename_host layout, a LinearLayout root with one required text input, so code
 * can read or set the entered alias through a typed field. Both inflate overloads end in bind,
 * which finds the input by id or throws.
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

import com.google.android.material.textfield.TextInputEditText;
import com.norrovel.android.R;

public final class DialogRenameHostBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText hostAlias;

  private DialogRenameHostBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText hostAlias) {
    this.rootView = rootView;
    this.hostAlias = hostAlias;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRenameHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRenameHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the returned view is the layout root; attaching,
    // when asked for, goes through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_rename_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRenameHostBinding bind(@NonNull View rootView) {
    int id = R.id.hostAlias;
    TextInputEditText hostAlias = ViewBindings.findChildViewById(rootView, id);
    if (hostAlias == null) {
      // With only one required view, the failure path sits inline instead of behind a labeled
      // block; the message carries the full resource name of the missing id.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new DialogRenameHostBinding((LinearLayout) rootView, hostAlias);
  }
}
