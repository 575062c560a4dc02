/*
 * Holds typed references to the views of the activity_agent_chat layout so callers can reach them
 * without repeated lookups. Both inflate overloads lead into bind, which finds each required child
 * by id under the root. It wraps the chatKeys and composer subtrees in their own binding objects
 * and passes everything to the private constructor. A lookup that returns null ends the chain with
 * a NullPointerException naming that id, so a binding exists only when every view it exposes was
 * found.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.norrovel.android.R;

public final class ActivityAgentChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is a nested binding rather than a raw view, so its buttons are reached as
   * chatKeys.chatKeyEnter and so on.
   */
  @NonNull
  public final ViewChatKeysBinding chatKeys;

  @NonNull
  public final TextView chatStatus;

  @NonNull
  public final ViewComposerBinding composer;

  @NonNull
  public final MaterialButton copyPending;

  @NonNull
  public final LinearLayout recovery;

  @NonNull
  public final MaterialButton retry;

  @NonNull
  public final FrameLayout surfaceContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The constructor is private, so instances come only from bind, after every reference has passed
   * its null check.
   */
  private ActivityAgentChatBinding(@NonNull LinearLayout rootView,
      @NonNull ViewChatKeysBinding chatKeys, @NonNull TextView chatStatus,
      @NonNull ViewComposerBinding composer, @NonNull MaterialButton copyPending,
      @NonNull LinearLayout recovery, @NonNull MaterialButton retry,
      @NonNull FrameLayout surfaceContainer, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.chatKeys = chatKeys;
    this.chatStatus = chatStatus;
    this.composer = composer;
    this.copyPending = copyPending;
    this.recovery = recovery;
    this.retry = retry;
    this.surfaceContainer = surfaceContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAgentChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAgentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for it, while false makes the inflated
    // layout the return value instead of parent, which bind needs. A true attachToParent needs a
    // non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_agent_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAgentChatBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so breaking out of this block leaves id naming
    // the first view that was not found.
    missingId: {
      id = R.id.chatKeys;
      View chatKeys = ViewBindings.findChildViewById(rootView, id);
      if (chatKeys == null) {
        break missingId;
      }
      // The nested view is bound at once, so a missing button inside it throws from
      // ViewChatKeysBinding.bind with that inner id, before chatStatus and the later views are
      // checked.
      ViewChatKeysBinding binding_chatKeys = ViewChatKeysBinding.bind(chatKeys);

      id = R.id.chatStatus;
      TextView chatStatus = ViewBindings.findChildViewById(rootView, id);
      if (chatStatus == null) {
        break missingId;
      }

      id = R.id.composer;
      View composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }
      ViewComposerBinding binding_composer = ViewComposerBinding.bind(composer);

      id = R.id.copyPending;
      MaterialButton copyPending = ViewBindings.findChildViewById(rootView, id);
      if (copyPending == null) {
        break missingId;
      }

      id = R.id.recovery;
      LinearLayout recovery = ViewBindings.findChildViewById(rootView, id);
      if (recovery == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.surfaceContainer;
      FrameLayout surfaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (surfaceContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityAgentChatBinding((LinearLayout) rootView, binding_chatKeys, chatStatus,
          binding_composer, copyPending, recovery, retry, surfaceContainer, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
