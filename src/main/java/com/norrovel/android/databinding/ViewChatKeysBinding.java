/*
 * Binds the view_chat_keys layout: a HorizontalScrollView holding the chatExtraKeys row and twelve
 * key buttons. ActivityAgentChatBinding.bind calls bind on its chatKeys child and keeps the result
 * as a nested binding. It can also be inflated on its own through the inflate overloads. As in the
 * other bindings, bind looks up each id under the root in turn and throws on the first one it
 * cannot find.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.norrovel.android.R;

public final class ViewChatKeysBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  /**
   * This is the container inside the scroll view. The buttons are found by id anywhere under the
   * root, so their lookup does not depend on them sitting in this row.
   */
  @NonNull
  public final LinearLayout chatExtraKeys;

  @NonNull
  public final MaterialButton chatKeyAlt;

  @NonNull
  public final MaterialButton chatKeyCtrl;

  @NonNull
  public final MaterialButton chatKeyCtrlC;

  @NonNull
  public final MaterialButton chatKeyDown;

  @NonNull
  public final MaterialButton chatKeyEnd;

  @NonNull
  public final MaterialButton chatKeyEnter;

  @NonNull
  public final MaterialButton chatKeyEsc;

  @NonNull
  public final MaterialButton chatKeyHome;

  @NonNull
  public final MaterialButton chatKeyLeft;

  @NonNull
  public final MaterialButton chatKeyRight;

  @NonNull
  public final MaterialButton chatKeyTab;

  @NonNull
  public final MaterialButton chatKeyUp;

  /**
   * The constructor is private, so callers get instances only from bind or inflate, with every
   * button reference already checked for null.
   */
  private ViewChatKeysBinding(@NonNull HorizontalScrollView rootView,
      @NonNull LinearLayout chatExtraKeys, @NonNull MaterialButton chatKeyAlt,
      @NonNull MaterialButton chatKeyCtrl, @NonNull MaterialButton chatKeyCtrlC,
      @NonNull MaterialButton chatKeyDown, @NonNull MaterialButton chatKeyEnd,
      @NonNull MaterialButton chatKeyEnter, @NonNull MaterialButton chatKeyEsc,
      @NonNull MaterialButton chatKeyHome, @NonNull MaterialButton chatKeyLeft,
      @NonNull MaterialButton chatKeyRight, @NonNull MaterialButton chatKeyTab,
      @NonNull MaterialButton chatKeyUp) {
    this.rootView = rootView;
    this.chatExtraKeys = chatExtraKeys;
    this.chatKeyAlt = chatKeyAlt;
    this.chatKeyCtrl = chatKeyCtrl;
    this.chatKeyCtrlC = chatKeyCtrlC;
    this.chatKeyDown = chatKeyDown;
    this.chatKeyEnd = chatKeyEnd;
    this.chatKeyEnter = chatKeyEnter;
    this.chatKeyEsc = chatKeyEsc;
    this.chatKeyHome = chatKeyHome;
    this.chatKeyLeft = chatKeyLeft;
    this.chatKeyRight = chatKeyRight;
    this.chatKeyTab = chatKeyTab;
    this.chatKeyUp = chatKeyUp;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatKeysBinding inflate(@NonNull LayoutInflater inflater) {
    // This form inflates with no parent and does not attach, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatKeysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent supplies layout params, while false keeps the scroll view as the returned
    // root. A true attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.view_chat_keys, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatKeysBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so on any break it names the failing view. For example, a
    // layout without chatKeyEsc stops here after chatKeyEnter, with id equal to R.id.chatKeyEsc.
    missingId: {
      id = R.id.chatExtraKeys;
      LinearLayout chatExtraKeys = ViewBindings.findChildViewById(rootView, id);
      if (chatExtraKeys == null) {
        break missingId;
      }

      id = R.id.chatKeyAlt;
      MaterialButton chatKeyAlt = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyAlt == null) {
        break missingId;
      }

      id = R.id.chatKeyCtrl;
      MaterialButton chatKeyCtrl = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyCtrl == null) {
        break missingId;
      }

      id = R.id.chatKeyCtrlC;
      MaterialButton chatKeyCtrlC = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyCtrlC == null) {
        break missingId;
      }

      id = R.id.chatKeyDown;
      MaterialButton chatKeyDown = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyDown == null) {
        break missingId;
      }

      id = R.id.chatKeyEnd;
      MaterialButton chatKeyEnd = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyEnd == null) {
        break missingId;
      }

      id = R.id.chatKeyEnter;
      MaterialButton chatKeyEnter = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyEnter == null) {
        break missingId;
      }

      id = R.id.chatKeyEsc;
      MaterialButton chatKeyEsc = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyEsc == null) {
        break missingId;
      }

      id = R.id.chatKeyHome;
      MaterialButton chatKeyHome = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyHome == null) {
        break missingId;
      }

      id = R.id.chatKeyLeft;
      MaterialButton chatKeyLeft = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyLeft == null) {
        break missingId;
      }

      id = R.id.chatKeyRight;
      MaterialButton chatKeyRight = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyRight == null) {
        break missingId;
      }

      id = R.id.chatKeyTab;
      MaterialButton chatKeyTab = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyTab == null) {
        break missingId;
      }

      id = R.id.chatKeyUp;
      MaterialButton chatKeyUp = ViewBindings.findChildViewById(rootView, id);
      if (chatKeyUp == null) {
        break missingId;
      }

      // The cast requires the root to be a HorizontalScrollView. This includes the chatKeys view
      // passed in from the agent chat binding, which fails here with a ClassCastException if it
      // has another type.
      return new ViewChatKeysBinding((HorizontalScrollView) rootView, chatExtraKeys, chatKeyAlt,
          chatKeyCtrl, chatKeyCtrlC, chatKeyDown, chatKeyEnd, chatKeyEnter, chatKeyEsc,
          chatKeyHome, chatKeyLeft, chatKeyRight, chatKeyTab, chatKeyUp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
