/*
 * Connects the terminal screen's layout to one typed, final field per view, so callers reach each
 * view without doing their own id lookups. Both inflate overloads build the layout with
 * LayoutInflater and hand its root to bind. bind looks up 26 required children in a fixed order.
 * It either passes them all to the private constructor or stops at the first one missing and
 * throws. Once built, a binding never changes; getRoot returns the same root view that bind
 * received.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norrovel.android.R;
import com.norrovel.android.brain.VoiceLevelView;
import com.norrovel.android.terminal.TerminalWebView;

/**
 * Instances come only from bind, because the constructor is private, so every field is filled by a
 * lookup that returned non-null.
 */
public final class ActivityTerminalBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind casts the given root to LinearLayout, so a root
   * of any other type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton composerAttach;

  @NonNull
  public final TextView composerAttachmentStatus;

  @NonNull
  public final LinearLayout composerBar;

  @NonNull
  public final TextInputEditText composerInput;

  @NonNull
  public final TextInputLayout composerLayout;

  @NonNull
  public final ImageButton composerSend;

  @NonNull
  public final MaterialButton deleteSession;

  @NonNull
  public final LinearLayout extraKeys;

  @NonNull
  public final MaterialButton keyAlt;

  @NonNull
  public final MaterialButton keyCopy;

  @NonNull
  public final MaterialButton keyCtrl;

  @NonNull
  public final MaterialButton keyDown;

  @NonNull
  public final MaterialButton keyEnd;

  @NonNull
  public final MaterialButton keyEnter;

  @NonNull
  public final MaterialButton keyEsc;

  @NonNull
  public final MaterialButton keyHome;

  @NonNull
  public final MaterialButton keyLeft;

  @NonNull
  public final MaterialButton keyPaste;

  @NonNull
  public final MaterialButton keyRight;

  @NonNull
  public final MaterialButton keyTab;

  @NonNull
  public final MaterialButton keyUp;

  @NonNull
  public final TextView terminalStatus;

  @NonNull
  public final LinearLayout terminalStatusBar;

  @NonNull
  public final TerminalWebView terminalView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final VoiceLevelView voiceMiniOrb;

  /**
   * Stores each reference exactly as given, with no checks of its own; the non-null promise on
   * every field rests on bind rejecting any failed lookup before this runs.
   */
  private ActivityTerminalBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton composerAttach, @NonNull TextView composerAttachmentStatus,
      @NonNull LinearLayout composerBar, @NonNull TextInputEditText composerInput,
      @NonNull TextInputLayout composerLayout, @NonNull ImageButton composerSend,
      @NonNull MaterialButton deleteSession, @NonNull LinearLayout extraKeys,
      @NonNull MaterialButton keyAlt, @NonNull MaterialButton keyCopy,
      @NonNull MaterialButton keyCtrl, @NonNull MaterialButton keyDown,
      @NonNull MaterialButton keyEnd, @NonNull MaterialButton keyEnter,
      @NonNull MaterialButton keyEsc, @NonNull MaterialButton keyHome,
      @NonNull MaterialButton keyLeft, @NonNull MaterialButton keyPaste,
      @NonNull MaterialButton keyRight, @NonNull MaterialButton keyTab,
      @NonNull MaterialButton keyUp, @NonNull TextView terminalStatus,
      @NonNull LinearLayout terminalStatusBar, @NonNull TerminalWebView terminalView,
      @NonNull MaterialToolbar toolbar, @NonNull VoiceLevelView voiceMiniOrb) {
    this.rootView = rootView;
    this.composerAttach = composerAttach;
    this.composerAttachmentStatus = composerAttachmentStatus;
    this.composerBar = composerBar;
    this.composerInput = composerInput;
    this.composerLayout = composerLayout;
    this.composerSend = composerSend;
    this.deleteSession = deleteSession;
    this.extraKeys = extraKeys;
    this.keyAlt = keyAlt;
    this.keyCopy = keyCopy;
    this.keyCtrl = keyCtrl;
    this.keyDown = keyDown;
    this.keyEnd = keyEnd;
    this.keyEnter = keyEnter;
    this.keyEsc = keyEsc;
    this.keyHome = keyHome;
    this.keyLeft = keyLeft;
    this.keyPaste = keyPaste;
    this.keyRight = keyRight;
    this.keyTab = keyTab;
    this.keyUp = keyUp;
    this.terminalStatus = terminalStatus;
    this.terminalStatusBar = terminalStatusBar;
    this.terminalView = terminalView;
    this.toolbar = toolbar;
    this.voiceMiniOrb = voiceMiniOrb;
  }

  /**
   * Returns the root held since bind, narrowed to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with parent null and attachToParent false.
   * LayoutInflater then has no parent to build layout params for the root, so the root's own
   * layout attributes are not applied until something adds it to a parent.
   */
  @NonNull
  public static ActivityTerminalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTerminalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true LayoutInflater returns the parent
    // instead of the layout root, and bind must receive the root.
    View root = inflater.inflate(R.layout.activity_terminal, parent, false);
    // With attachToParent true and a null parent, addView is called on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks each id up under rootView in declaration order, so only the first gap is reported. For
   * example, if keyCopy and keyUp are both absent, the error names keyCopy, because it is checked
   * earlier. A view found under the right id but of another class fails with ClassCastException
   * when it is assigned to its typed local.
   */
  @NonNull
  public static ActivityTerminalBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Each id is written to the shared variable before its lookup, so when a break leaves the
      // block, id still holds the one that came back null.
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

      id = R.id.deleteSession;
      MaterialButton deleteSession = ViewBindings.findChildViewById(rootView, id);
      if (deleteSession == null) {
        break missingId;
      }

      id = R.id.extraKeys;
      LinearLayout extraKeys = ViewBindings.findChildViewById(rootView, id);
      if (extraKeys == null) {
        break missingId;
      }

      id = R.id.keyAlt;
      MaterialButton keyAlt = ViewBindings.findChildViewById(rootView, id);
      if (keyAlt == null) {
        break missingId;
      }

      id = R.id.keyCopy;
      MaterialButton keyCopy = ViewBindings.findChildViewById(rootView, id);
      if (keyCopy == null) {
        break missingId;
      }

      id = R.id.keyCtrl;
      MaterialButton keyCtrl = ViewBindings.findChildViewById(rootView, id);
      if (keyCtrl == null) {
        break missingId;
      }

      id = R.id.keyDown;
      MaterialButton keyDown = ViewBindings.findChildViewById(rootView, id);
      if (keyDown == null) {
        break missingId;
      }

      id = R.id.keyEnd;
      MaterialButton keyEnd = ViewBindings.findChildViewById(rootView, id);
      if (keyEnd == null) {
        break missingId;
      }

      id = R.id.keyEnter;
      MaterialButton keyEnter = ViewBindings.findChildViewById(rootView, id);
      if (keyEnter == null) {
        break missingId;
      }

      id = R.id.keyEsc;
      MaterialButton keyEsc = ViewBindings.findChildViewById(rootView, id);
      if (keyEsc == null) {
        break missingId;
      }

      id = R.id.keyHome;
      MaterialButton keyHome = ViewBindings.findChildViewById(rootView, id);
      if (keyHome == null) {
        break missingId;
      }

      id = R.id.keyLeft;
      MaterialButton keyLeft = ViewBindings.findChildViewById(rootView, id);
      if (keyLeft == null) {
        break missingId;
      }

      id = R.id.keyPaste;
      MaterialButton keyPaste = ViewBindings.findChildViewById(rootView, id);
      if (keyPaste == null) {
        break missingId;
      }

      id = R.id.keyRight;
      MaterialButton keyRight = ViewBindings.findChildViewById(rootView, id);
      if (keyRight == null) {
        break missingId;
      }

      id = R.id.keyTab;
      MaterialButton keyTab = ViewBindings.findChildViewById(rootView, id);
      if (keyTab == null) {
        break missingId;
      }

      id = R.id.keyUp;
      MaterialButton keyUp = ViewBindings.findChildViewById(rootView, id);
      if (keyUp == null) {
        break missingId;
      }

      id = R.id.terminalStatus;
      TextView terminalStatus = ViewBindings.findChildViewById(rootView, id);
      if (terminalStatus == null) {
        break missingId;
      }

      id = R.id.terminalStatusBar;
      LinearLayout terminalStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (terminalStatusBar == null) {
        break missingId;
      }

      // Typed as TerminalWebView, so the layout must place that class under this id and not a
      // plain WebView, or the assignment throws.
      id = R.id.terminalView;
      TerminalWebView terminalView = ViewBindings.findChildViewById(rootView, id);
      if (terminalView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.voiceMiniOrb;
      // The last required view, so a null here is the final way to reach the error path.
      VoiceLevelView voiceMiniOrb = ViewBindings.findChildViewById(rootView, id);
      if (voiceMiniOrb == null) {
        break missingId;
      }

      // Reached only when all 26 lookups returned non-null; the same rootView that was searched
      // becomes the binding's root.
      return new ActivityTerminalBinding((LinearLayout) rootView, composerAttach,
          composerAttachmentStatus, composerBar, composerInput, composerLayout, composerSend,
          deleteSession, extraKeys, keyAlt, keyCopy, keyCtrl, keyDown, keyEnd, keyEnter, keyEsc,
          keyHome, keyLeft, keyPaste, keyRight, keyTab, keyUp, terminalStatus, terminalStatusBar,
          terminalView, toolbar, voiceMiniOrb);
    }
    // Turns the numeric id into its full resource name, such as
    // "com.norrovel.android:id/keyTab", so the message names the missing view. The id always
    // comes from R here, so the lookup has a real entry to resolve.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so no caller ever receives a binding with a null field,
    // and the exception message starts with a fixed prefix followed by the resolved resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
