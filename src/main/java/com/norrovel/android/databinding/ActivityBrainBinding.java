/*
 * Gives typed access to the views of the activity_brain layout, so callers use fields instead of
 * separate findViewById calls. Both inflate overloads build the view tree and pass its root to
 * bind. bind looks up 41 views by id below that root. It then either returns a complete binding or
 * throws, naming the first id it could not find. The root is kept apart from the 41 views and
 * returned by getRoot. After construction a binding never changes, because every field is final
 * and only the private constructor sets them.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norrovel.android.R;
import com.norrovel.android.brain.DictationLevelView;
import com.norrovel.android.brain.VoiceLevelView;
import com.norrovel.android.brain.VoiceToolResultView;

public final class ActivityBrainBinding implements ViewBinding {
  /**
   * Unlike the public fields, this is not found by id. It is the very view bind received, cast to
   * LinearLayout, and it is exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the result of one bind lookup, typed to the class the layout must
   * declare for that id. findChildViewById returns a generic type, so the cast happens on
   * assignment. A view of another class under the same id therefore fails with ClassCastException,
   * not with the missing-view message.
   */
  @NonNull
  public final MaterialButton attachmentButton;

  /**
   * Fields, constructor parameters, assignments and bind lookups all follow the same alphabetical
   * order by id. Adding a view means inserting it at the matching position in each of those
   * places.
   */
  @NonNull
  public final View bottomDivider;

  @NonNull
  public final MaterialButton boundaryContinuousButton;

  @NonNull
  public final LinearLayout boundaryPreparation;

  @NonNull
  public final TextView boundaryPreparationStatus;

  @NonNull
  public final MaterialButton boundaryPrepareButton;

  @NonNull
  public final TextInputEditText composerInput;

  @NonNull
  public final TextInputLayout composerLayout;

  @NonNull
  public final LinearLayout composerPanel;

  @NonNull
  public final TextView composerStatus;

  @NonNull
  public final LinearLayout connectionBar;

  @NonNull
  public final View connectionDot;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final DictationLevelView dictationLevel;

  @NonNull
  public final LinearLayout dictationPanel;

  @NonNull
  public final TextView dictationStatus;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView hostLabel;

  @NonNull
  public final MaterialButton modeButton;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final MaterialButton silentCancelButton;

  @NonNull
  public final MaterialButton silentModeButton;

  @NonNull
  public final RecyclerView timeline;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final View topDivider;

  @NonNull
  public final MaterialButton voiceAttachButton;

  @NonNull
  public final TextView voiceBrainCaption;

  @NonNull
  public final VoiceLevelView voiceCallLevel;

  @NonNull
  public final FrameLayout voiceCallPanel;

  @NonNull
  public final TextView voiceDebugStatus;

  @NonNull
  public final MaterialButton voiceEndButton;

  @NonNull
  public final TextView voiceInteractionMode;

  @NonNull
  public final TextView voiceProviderStatus;

  @NonNull
  public final MaterialButton voiceSilentButton;

  @NonNull
  public final MaterialButton voiceSpeakerButton;

  @NonNull
  public final MaterialButton voiceTextButton;

  @NonNull
  public final VoiceToolResultView voiceToolResult;

  @NonNull
  public final NestedScrollView voiceToolResultPanel;

  @NonNull
  public final LinearLayout voiceTopActions;

  @NonNull
  public final TextView voiceUserCaption;

  /**
   * Only bind calls this private constructor, so every instance has already passed all 41 null
   * checks. Arguments are matched by position. Swapping two parameters of the same type, such as
   * two TextViews, would still compile but would store each view in the other's field.
   */
  private ActivityBrainBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton attachmentButton, @NonNull View bottomDivider,
      @NonNull MaterialButton boundaryContinuousButton,
      @NonNull LinearLayout boundaryPreparation,
      @NonNull TextView boundaryPreparationStatus,
      @NonNull MaterialButton boundaryPrepareButton, @NonNull TextInputEditText composerInput,
      @NonNull TextInputLayout composerLayout, @NonNull LinearLayout composerPanel,
      @NonNull TextView composerStatus, @NonNull LinearLayout connectionBar,
      @NonNull View connectionDot, @NonNull TextView connectionStatus,
      @NonNull DictationLevelView dictationLevel, @NonNull LinearLayout dictationPanel,
      @NonNull TextView dictationStatus, @NonNull LinearLayout emptyState,
      @NonNull TextView hostLabel, @NonNull MaterialButton modeButton,
      @NonNull ProgressBar progress, @NonNull ImageButton sendButton,
      @NonNull MaterialButton silentCancelButton, @NonNull MaterialButton silentModeButton,
      @NonNull RecyclerView timeline, @NonNull MaterialToolbar toolbar, @NonNull View topDivider,
      @NonNull MaterialButton voiceAttachButton, @NonNull TextView voiceBrainCaption,
      @NonNull VoiceLevelView voiceCallLevel, @NonNull FrameLayout voiceCallPanel,
      @NonNull TextView voiceDebugStatus, @NonNull MaterialButton voiceEndButton,
      @NonNull TextView voiceInteractionMode, @NonNull TextView voiceProviderStatus,
      @NonNull MaterialButton voiceSilentButton, @NonNull MaterialButton voiceSpeakerButton,
      @NonNull MaterialButton voiceTextButton, @NonNull VoiceToolResultView voiceToolResult,
      @NonNull NestedScrollView voiceToolResultPanel, @NonNull LinearLayout voiceTopActions,
      @NonNull TextView voiceUserCaption) {
    // The constructor only stores what it is given. The @NonNull annotations guide tooling and do
    // nothing at run time, so non-null values are guaranteed only by bind's checks.
    this.rootView = rootView;
    this.attachmentButton = attachmentButton;
    this.bottomDivider = bottomDivider;
    this.boundaryContinuousButton = boundaryContinuousButton;
    this.boundaryPreparation = boundaryPreparation;
    this.boundaryPreparationStatus = boundaryPreparationStatus;
    this.boundaryPrepareButton = boundaryPrepareButton;
    this.composerInput = composerInput;
    this.composerLayout = composerLayout;
    this.composerPanel = composerPanel;
    this.composerStatus = composerStatus;
    this.connectionBar = connectionBar;
    this.connectionDot = connectionDot;
    this.connectionStatus = connectionStatus;
    this.dictationLevel = dictationLevel;
    this.dictationPanel = dictationPanel;
    this.dictationStatus = dictationStatus;
    this.emptyState = emptyState;
    this.hostLabel = hostLabel;
    this.modeButton = modeButton;
    this.progress = progress;
    this.sendButton = sendButton;
    this.silentCancelButton = silentCancelButton;
    this.silentModeButton = silentModeButton;
    this.timeline = timeline;
    this.toolbar = toolbar;
    this.topDivider = topDivider;
    this.voiceAttachButton = voiceAttachButton;
    this.voiceBrainCaption = voiceBrainCaption;
    this.voiceCallLevel = voiceCallLevel;
    this.voiceCallPanel = voiceCallPanel;
    this.voiceDebugStatus = voiceDebugStatus;
    this.voiceEndButton = voiceEndButton;
    this.voiceInteractionMode = voiceInteractionMode;
    this.voiceProviderStatus = voiceProviderStatus;
    this.voiceSilentButton = voiceSilentButton;
    this.voiceSpeakerButton = voiceSpeakerButton;
    this.voiceTextButton = voiceTextButton;
    this.voiceToolResult = voiceToolResult;
    this.voiceToolResultPanel = voiceToolResultPanel;
    this.voiceTopActions = voiceTopActions;
    this.voiceUserCaption = voiceUserCaption;
  }

  /**
   * Returns LinearLayout rather than View, which ViewBinding allows, so callers get the root's
   * real type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout_ attributes have no parent to
   * supply LayoutParams.
   */
  @NonNull
  public static ActivityBrainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. When it is true, addView is called on
   * parent below, which would throw on a null parent.
   */
  @NonNull
  public static ActivityBrainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to build LayoutParams for the root, with attachToRoot false. If
    // attachToRoot were true, inflate would return the parent and not the layout's root, and bind
    // would then receive the wrong view. Attaching is done by addView instead.
    View root = inflater.inflate(R.layout.activity_brain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching. If bind throws, the root is already a child of parent.
    return bind(root);
  }

  /**
   * Works on any already inflated tree whose root is a LinearLayout and which contains all 41 ids
   * below that root. Lookups run from top to bottom inside the labeled block.
   */
  @NonNull
  public static ActivityBrainBinding bind(@NonNull View rootView) {
    // Declared outside the block so that, after a break, it still holds the id whose lookup
    // failed. The code after the block uses it for the error message.
    int id;
    // A break leaves this block and skips the return at its end, so the code after the block runs
    // only when a view is missing. The only way out without a break is the return.
    missingId: {
      id = R.id.attachmentButton;
      // findChildViewById searches only the descendants of rootView, never rootView itself. An id
      // carried by the root would therefore not satisfy any of these lookups.
      MaterialButton attachmentButton = ViewBindings.findChildViewById(rootView, id);
      // Each check stops at the first missing view, and later ids are never looked up. A layout
      // missing several views reports only the earliest one in this order.
      if (attachmentButton == null) {
        break missingId;
      }

      id = R.id.bottomDivider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.boundaryContinuousButton;
      MaterialButton boundaryContinuousButton = ViewBindings.findChildViewById(rootView, id);
      if (boundaryContinuousButton == null) {
        break missingId;
      }

      id = R.id.boundaryPreparation;
      LinearLayout boundaryPreparation = ViewBindings.findChildViewById(rootView, id);
      if (boundaryPreparation == null) {
        break missingId;
      }

      id = R.id.boundaryPreparationStatus;
      TextView boundaryPreparationStatus = ViewBindings.findChildViewById(rootView, id);
      if (boundaryPreparationStatus == null) {
        break missingId;
      }

      id = R.id.boundaryPrepareButton;
      MaterialButton boundaryPrepareButton = ViewBindings.findChildViewById(rootView, id);
      if (boundaryPrepareButton == null) {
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

      id = R.id.composerPanel;
      LinearLayout composerPanel = ViewBindings.findChildViewById(rootView, id);
      if (composerPanel == null) {
        break missingId;
      }

      // Example: if the layout lacks composerStatus, the nine lookups before it succeed. id is
      // then R.id.composerStatus, the break fires, and the thrown message names composerStatus.
      // connectionBar and the views after it are never looked up.
      id = R.id.composerStatus;
      TextView composerStatus = ViewBindings.findChildViewById(rootView, id);
      if (composerStatus == null) {
        break missingId;
      }

      id = R.id.connectionBar;
      LinearLayout connectionBar = ViewBindings.findChildViewById(rootView, id);
      if (connectionBar == null) {
        break missingId;
      }

      id = R.id.connectionDot;
      View connectionDot = ViewBindings.findChildViewById(rootView, id);
      if (connectionDot == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.dictationLevel;
      DictationLevelView dictationLevel = ViewBindings.findChildViewById(rootView, id);
      if (dictationLevel == null) {
        break missingId;
      }

      id = R.id.dictationPanel;
      LinearLayout dictationPanel = ViewBindings.findChildViewById(rootView, id);
      if (dictationPanel == null) {
        break missingId;
      }

      id = R.id.dictationStatus;
      TextView dictationStatus = ViewBindings.findChildViewById(rootView, id);
      if (dictationStatus == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.hostLabel;
      TextView hostLabel = ViewBindings.findChildViewById(rootView, id);
      if (hostLabel == null) {
        break missingId;
      }

      id = R.id.modeButton;
      MaterialButton modeButton = ViewBindings.findChildViewById(rootView, id);
      if (modeButton == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.silentCancelButton;
      MaterialButton silentCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (silentCancelButton == null) {
        break missingId;
      }

      id = R.id.silentModeButton;
      MaterialButton silentModeButton = ViewBindings.findChildViewById(rootView, id);
      if (silentModeButton == null) {
        break missingId;
      }

      id = R.id.timeline;
      RecyclerView timeline = ViewBindings.findChildViewById(rootView, id);
      if (timeline == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.voiceAttachButton;
      MaterialButton voiceAttachButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceAttachButton == null) {
        break missingId;
      }

      id = R.id.voiceBrainCaption;
      TextView voiceBrainCaption = ViewBindings.findChildViewById(rootView, id);
      if (voiceBrainCaption == null) {
        break missingId;
      }

      id = R.id.voiceCallLevel;
      VoiceLevelView voiceCallLevel = ViewBindings.findChildViewById(rootView, id);
      if (voiceCallLevel == null) {
        break missingId;
      }

      id = R.id.voiceCallPanel;
      FrameLayout voiceCallPanel = ViewBindings.findChildViewById(rootView, id);
      if (voiceCallPanel == null) {
        break missingId;
      }

      id = R.id.voiceDebugStatus;
      TextView voiceDebugStatus = ViewBindings.findChildViewById(rootView, id);
      if (voiceDebugStatus == null) {
        break missingId;
      }

      id = R.id.voiceEndButton;
      MaterialButton voiceEndButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceEndButton == null) {
        break missingId;
      }

      id = R.id.voiceInteractionMode;
      TextView voiceInteractionMode = ViewBindings.findChildViewById(rootView, id);
      if (voiceInteractionMode == null) {
        break missingId;
      }

      id = R.id.voiceProviderStatus;
      TextView voiceProviderStatus = ViewBindings.findChildViewById(rootView, id);
      if (voiceProviderStatus == null) {
        break missingId;
      }

      id = R.id.voiceSilentButton;
      MaterialButton voiceSilentButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceSilentButton == null) {
        break missingId;
      }

      id = R.id.voiceSpeakerButton;
      MaterialButton voiceSpeakerButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeakerButton == null) {
        break missingId;
      }

      id = R.id.voiceTextButton;
      MaterialButton voiceTextButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceTextButton == null) {
        break missingId;
      }

      id = R.id.voiceToolResult;
      VoiceToolResultView voiceToolResult = ViewBindings.findChildViewById(rootView, id);
      if (voiceToolResult == null) {
        break missingId;
      }

      id = R.id.voiceToolResultPanel;
      NestedScrollView voiceToolResultPanel = ViewBindings.findChildViewById(rootView, id);
      if (voiceToolResultPanel == null) {
        break missingId;
      }

      id = R.id.voiceTopActions;
      LinearLayout voiceTopActions = ViewBindings.findChildViewById(rootView, id);
      if (voiceTopActions == null) {
        break missingId;
      }

      // This is the last lookup, so passing it means all 41 views were found.
      id = R.id.voiceUserCaption;
      TextView voiceUserCaption = ViewBindings.findChildViewById(rootView, id);
      if (voiceUserCaption == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws ClassCastException, but only after
      // every lookup has succeeded. The argument order must match the constructor's parameter
      // order.
      return new ActivityBrainBinding((LinearLayout) rootView, attachmentButton, bottomDivider,
          boundaryContinuousButton, boundaryPreparation, boundaryPreparationStatus,
          boundaryPrepareButton, composerInput, composerLayout, composerPanel, composerStatus,
          connectionBar, connectionDot, connectionStatus, dictationLevel, dictationPanel,
          dictationStatus, emptyState, hostLabel, modeButton, progress, sendButton,
          silentCancelButton, silentModeButton, timeline, toolbar, topDivider, voiceAttachButton,
          voiceBrainCaption, voiceCallLevel, voiceCallPanel, voiceDebugStatus, voiceEndButton,
          voiceInteractionMode, voiceProviderStatus, voiceSilentButton, voiceSpeakerButton,
          voiceTextButton, voiceToolResult, voiceToolResultPanel, voiceTopActions,
          voiceUserCaption);
    }
    // getResourceName gives the full "package:type/entry" form. A missing toolbar, for example,
    // produces "Missing required view with ID: com.norrovel.android:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so the inflate and bind signatures declare nothing. No
    // partial binding escapes, because the views found so far are only locals inside the block.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
