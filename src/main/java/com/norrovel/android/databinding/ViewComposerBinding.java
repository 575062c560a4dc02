/*
 * Binds the view_composer layout: an input field with its TextInputLayout, attach and send image
 * buttons, an attachment status text and the bar around them. ActivityAgentChatBinding.bind gives
 * its composer child to bind and stores the result as a nested binding. bind checks the six
 * children in a fixed order and fails on the first one it cannot find.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norrovel.android.R;

public final class ViewComposerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton composerAttach;

  @NonNull
  public final TextView composerAttachmentStatus;

  @NonNull
  public final LinearLayout composerBar;

  /**
   * The text field and its TextInputLayout are kept as separate fields: the edit text is used for
   * content and the layout for its decoration.
   */
  @NonNull
  public final TextInputEditText composerInput;

  @NonNull
  public final TextInputLayout composerLayout;

  @NonNull
  public final ImageButton composerSend;

  /**
   * The constructor is private, so instances come only from bind, with all six children found.
   */
  private ViewComposerBinding(@NonNull LinearLayout rootView, @NonNull ImageButton composerAttach,
      @NonNull TextView composerAttachmentStatus, @NonNull LinearLayout composerBar,
      @NonNull TextInputEditText composerInput, @NonNull TextInputLayout composerLayout,
      @NonNull ImageButton composerSend) {
    this.rootView = rootView;
    this.composerAttach = composerAttach;
    this.composerAttachmentStatus = composerAttachmentStatus;
    this.composerBar = composerBar;
    this.composerInput = composerInput;
    this.composerLayout = composerLayout;
    this.composerSend = composerSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewComposerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewComposerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the composer root as the returned view, and parent only shapes its layout
    // params. A true attachToParent needs a non-null parent because addView is called on it.
    View root = inflater.inflate(R.layout.view_composer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewComposerBinding bind(@NonNull View rootView) {
    int id;
    // Storing the id before each lookup lets the code after this block report which child was
    // missing. For example, if composerSend is absent, id ends as R.id.composerSend.
    missingId: {
      id = R.id.composerAttach;
      ImageButton composerAttach = ViewBindings.findChildViewById(rootView, id);
      if (composerAttach == null) {
        break missingId;
      }

      id = R.id.composerAttachmentStatus;
      TextView composerAttachmentStatus = ViewBindings.findChildViewById(rootView, id);
      if (composerAttachmentStatus == null) {
        break missingId;
      }

      id = R.id.composerBar;
      LinearLayout composerBar = ViewBindings.findChildViewById(rootView, id);
      if (composerBar == null) {
        break missingId;
      }

      id = R.id.composerInput;
      TextInputEditText composerInput = ViewBindings.findChildViewById(rootView, id);
      if (composerInput == null) {
        break missingId;
      }

      id = R.id.composerLayout;
      TextInputLayout composerLayout = ViewBindings.findChildViewById(rootView, id);
      if (composerLayout == null) {
        break missingId;
      }

      id = R.id.composerSend;
      ImageButton composerSend = ViewBindings.findChildViewById(rootView, id);
      if (composerSend == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; the composer view nested in the agent chat layout must
      // have that type too.
      return new ViewComposerBinding((LinearLayout) rootView, composerAttach,
          composerAttachmentStatus, composerBar, composerInput, composerLayout, composerSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
