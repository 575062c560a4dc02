/*
 * Binds the activity_voice_profile layout's root LinearLayout and forty of its child views to
 * typed, final fields, so activity code can reach its switches, buttons, text fields, progress
 * bar, toolbar and VoiceLevelView without repeated lookups. Both inflate overloads build the view
 * tree from R.layout.activity_voice_profile, optionally attach it to a parent, and then hand the
 * root to bind. bind looks up each child by its R.id in a fixed order and calls the private
 * constructor only after every lookup has succeeded. An instance only holds references to views
 * and adds no behaviour of its own.
 */
package com.norrovel.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norrovel.android.R;
import com.norrovel.android.brain.VoiceLevelView;

/**
 * Implements ViewBinding, whose only method is getRoot; the constructor is private, so instances
 * can only be obtained through the static inflate and bind factories.
 */
public final class ActivityVoiceProfileBinding implements ViewBinding {
  /**
   * Held privately and typed as LinearLayout because bind casts the root to that type; getRoot is
   * the only way to read it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and non-null once constructed, because bind passes a view only
   * after its lookup returned non-null, so callers need no null checks. The fields point into the
   * live view tree, so changes made through them show on those views directly.
   */
  @NonNull
  public final MaterialSwitch backgroundTrafficSaver;

  @NonNull
  public final MaterialButton batteryPermissionButton;

  @NonNull
  public final MaterialSwitch boundaryLearningSwitch;

  @NonNull
  public final MaterialButton boundaryModelButton;

  @NonNull
  public final MaterialButton boundarySamplesButton;

  @NonNull
  public final MaterialButton brainToolsButton;

  @NonNull
  public final MaterialButton calendarPermissionButton;

  @NonNull
  public final MaterialButton cameraPermissionButton;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final MaterialButton installPermissionButton;

  @NonNull
  public final MaterialSwitch keepScreenAwakeSwitch;

  @NonNull
  public final MaterialButton microphonePermissionButton;

  @NonNull
  public final MaterialButton nearbyPermissionButton;

  @NonNull
  public final MaterialSwitch noiseFilterSwitch;

  /**
   * One of four MaterialAutoCompleteTextView fields; the binding only holds the view, so filling
   * its choices and reading the selection are left to the code that uses it.
   */
  @NonNull
  public final MaterialAutoCompleteTextView noiseSensitivityInput;

  @NonNull
  public final MaterialButton notificationPermissionButton;

  @NonNull
  public final MaterialButton overlayPermissionButton;

  @NonNull
  public final MaterialButton photoLibraryPermissionButton;

  @NonNull
  public final MaterialAutoCompleteTextView playbackRateInput;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView prompt;

  @NonNull
  public final MaterialButton recordButton;

  @NonNull
  public final MaterialButton saveSettingsButton;

  /**
   * Each of the four text entries (sendKeyword, stopWords, technicalTerms, wakeWord) is bound as
   * two fields, an input and a layout: text is read from the TextInputEditText, while hint and
   * error display belong to the TextInputLayout.
   */
  @NonNull
  public final TextInputEditText sendKeywordInput;

  @NonNull
  public final TextInputLayout sendKeywordLayout;

  @NonNull
  public final MaterialButton silentModelTierButton;

  @NonNull
  public final MaterialSwitch speakerVerificationSwitch;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextInputEditText stopWordsInput;

  @NonNull
  public final TextInputLayout stopWordsLayout;

  @NonNull
  public final TextInputEditText technicalTermsInput;

  @NonNull
  public final TextInputLayout technicalTermsLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialAutoCompleteTextView voiceInteractionInput;

  /**
   * The only field whose type is a class from the app itself rather than from the platform or
   * Material library; it is found and cast in the same way as the other views.
   */
  @NonNull
  public final VoiceLevelView voiceLevel;

  @NonNull
  public final MaterialAutoCompleteTextView voiceProviderInput;

  @NonNull
  public final TextView voiceUsageAmount;

  @NonNull
  public final TextView voiceUsageDetail;

  @NonNull
  public final TextInputEditText wakeWordInput;

  @NonNull
  public final TextInputLayout wakeWordLayout;

  /**
   * Private, so only bind creates instances, and that is what guarantees every argument was found.
   * The parameter order must match the call at the end of bind. Several neighbouring parameters
   * share a type, so swapped arguments would still compile but would point a field at the wrong
   * widget.
   */
  private ActivityVoiceProfileBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialSwitch backgroundTrafficSaver,
      @NonNull MaterialButton batteryPermissionButton, @NonNull MaterialSwitch boundaryLearningSwitch,
      @NonNull MaterialButton boundaryModelButton, @NonNull MaterialButton boundarySamplesButton,
      @NonNull MaterialButton brainToolsButton, @NonNull MaterialButton calendarPermissionButton,
      @NonNull MaterialButton cameraPermissionButton, @NonNull MaterialButton deleteButton,
      @NonNull MaterialButton installPermissionButton,
      @NonNull MaterialSwitch keepScreenAwakeSwitch,
      @NonNull MaterialButton microphonePermissionButton,
      @NonNull MaterialButton nearbyPermissionButton, @NonNull MaterialSwitch noiseFilterSwitch,
      @NonNull MaterialAutoCompleteTextView noiseSensitivityInput,
      @NonNull MaterialButton notificationPermissionButton,
      @NonNull MaterialButton overlayPermissionButton,
      @NonNull MaterialButton photoLibraryPermissionButton,
      @NonNull MaterialAutoCompleteTextView playbackRateInput, @NonNull ProgressBar progress,
      @NonNull TextView prompt, @NonNull MaterialButton recordButton,
      @NonNull MaterialButton saveSettingsButton, @NonNull TextInputEditText sendKeywordInput,
      @NonNull TextInputLayout sendKeywordLayout, @NonNull MaterialButton silentModelTierButton,
      @NonNull MaterialSwitch speakerVerificationSwitch, @NonNull TextView status,
      @NonNull TextInputEditText stopWordsInput, @NonNull TextInputLayout stopWordsLayout,
      @NonNull TextInputEditText technicalTermsInput,
      @NonNull TextInputLayout technicalTermsLayout, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialAutoCompleteTextView voiceInteractionInput,
      @NonNull VoiceLevelView voiceLevel,
      @NonNull MaterialAutoCompleteTextView voiceProviderInput,
      @NonNull TextView voiceUsageAmount, @NonNull TextView voiceUsageDetail,
      @NonNull TextInputEditText wakeWordInput, @NonNull TextInputLayout wakeWordLayout) {
    // Plain stores with no checks of their own; all validation has already happened in bind.
    this.rootView = rootView;
    this.backgroundTrafficSaver = backgroundTrafficSaver;
    this.batteryPermissionButton = batteryPermissionButton;
    this.boundaryLearningSwitch = boundaryLearningSwitch;
    this.boundaryModelButton = boundaryModelButton;
    this.boundarySamplesButton = boundarySamplesButton;
    this.brainToolsButton = brainToolsButton;
    this.calendarPermissionButton = calendarPermissionButton;
    this.cameraPermissionButton = cameraPermissionButton;
    this.deleteButton = deleteButton;
    this.installPermissionButton = installPermissionButton;
    this.keepScreenAwakeSwitch = keepScreenAwakeSwitch;
    this.microphonePermissionButton = microphonePermissionButton;
    this.nearbyPermissionButton = nearbyPermissionButton;
    this.noiseFilterSwitch = noiseFilterSwitch;
    this.noiseSensitivityInput = noiseSensitivityInput;
    this.notificationPermissionButton = notificationPermissionButton;
    this.overlayPermissionButton = overlayPermissionButton;
    this.photoLibraryPermissionButton = photoLibraryPermissionButton;
    this.playbackRateInput = playbackRateInput;
    this.progress = progress;
    this.prompt = prompt;
    this.recordButton = recordButton;
    this.saveSettingsButton = saveSettingsButton;
    this.sendKeywordInput = sendKeywordInput;
    this.sendKeywordLayout = sendKeywordLayout;
    this.silentModelTierButton = silentModelTierButton;
    this.speakerVerificationSwitch = speakerVerificationSwitch;
    this.status = status;
    this.stopWordsInput = stopWordsInput;
    this.stopWordsLayout = stopWordsLayout;
    this.technicalTermsInput = technicalTermsInput;
    this.technicalTermsLayout = technicalTermsLayout;
    this.toolbar = toolbar;
    this.voiceInteractionInput = voiceInteractionInput;
    this.voiceLevel = voiceLevel;
    this.voiceProviderInput = voiceProviderInput;
    this.voiceUsageAmount = voiceUsageAmount;
    this.voiceUsageDetail = voiceUsageDetail;
    this.wakeWordInput = wakeWordInput;
    this.wakeWordLayout = wakeWordLayout;
  }

  /**
   * Narrows the ViewBinding return type from View to LinearLayout, so callers get the concrete
   * root without a cast; every call returns the same instance.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with a null parent, LayoutInflater does not
   * generate layout parameters from the root element's layout_ attributes.
   */
  @NonNull
  public static ActivityVoiceProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here even when attaching, because with true LayoutInflater returns the parent
    // rather than the new view, and bind needs the layout's own root. Passing the parent still
    // lets the root's layout_ attributes be turned into that parent's LayoutParams type.
    View root = inflater.inflate(R.layout.activity_voice_profile, parent, false);
    // Attachment is done by hand after inflation. With attachToParent true, parent must be
    // non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root reaches bind whether or not it was attached, so if a child view is missing, the
    // NullPointerException from bind is thrown after any attachment has already happened.
    return bind(root);
  }

  /**
   * Works on any already-inflated view. rootView itself must be a LinearLayout; this is checked
   * only by the cast at the end, so a wrong root type fails with ClassCastException only after all
   * lookups have passed.
   */
  @NonNull
  public static ActivityVoiceProfileBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its ID is reported in the exception below.
    int id;
    // Labelled block: each failure uses break missingId to jump past the return straight to the
    // throw after the block, and the only normal way out of the block is that return.
    missingId: {
      // id is assigned before each lookup so that, when a break happens, it still holds the ID
      // that failed. Lookups run alphabetically by ID name. For example, if the layout lacked
      // prompt, the 20 lookups from backgroundTrafficSaver to progress would succeed, prompt's
      // would return null, and the exception would name prompt; recordButton and every later ID
      // would never be checked.
      id = R.id.backgroundTrafficSaver;
      // findChildViewById searches beneath rootView, not rootView itself, and its result type is
      // inferred from the variable. If a view with this ID exists but is not a MaterialSwitch, the
      // implicit cast throws ClassCastException here, before the null check is reached.
      MaterialSwitch backgroundTrafficSaver = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTrafficSaver == null) {
        break missingId;
      }

      id = R.id.batteryPermissionButton;
      MaterialButton batteryPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (batteryPermissionButton == null) {
        break missingId;
      }

      id = R.id.boundaryLearningSwitch;
      MaterialSwitch boundaryLearningSwitch = ViewBindings.findChildViewById(rootView, id);
      if (boundaryLearningSwitch == null) {
        break missingId;
      }

      id = R.id.boundaryModelButton;
      MaterialButton boundaryModelButton = ViewBindings.findChildViewById(rootView, id);
      if (boundaryModelButton == null) {
        break missingId;
      }

      id = R.id.boundarySamplesButton;
      MaterialButton boundarySamplesButton = ViewBindings.findChildViewById(rootView, id);
      if (boundarySamplesButton == null) {
        break missingId;
      }

      id = R.id.brainToolsButton;
      MaterialButton brainToolsButton = ViewBindings.findChildViewById(rootView, id);
      if (brainToolsButton == null) {
        break missingId;
      }

      id = R.id.calendarPermissionButton;
      MaterialButton calendarPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (calendarPermissionButton == null) {
        break missingId;
      }

      id = R.id.cameraPermissionButton;
      MaterialButton cameraPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraPermissionButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.installPermissionButton;
      MaterialButton installPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (installPermissionButton == null) {
        break missingId;
      }

      id = R.id.keepScreenAwakeSwitch;
      MaterialSwitch keepScreenAwakeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (keepScreenAwakeSwitch == null) {
        break missingId;
      }

      id = R.id.microphonePermissionButton;
      MaterialButton microphonePermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (microphonePermissionButton == null) {
        break missingId;
      }

      id = R.id.nearbyPermissionButton;
      MaterialButton nearbyPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (nearbyPermissionButton == null) {
        break missingId;
      }

      id = R.id.noiseFilterSwitch;
      MaterialSwitch noiseFilterSwitch = ViewBindings.findChildViewById(rootView, id);
      if (noiseFilterSwitch == null) {
        break missingId;
      }

      id = R.id.noiseSensitivityInput;
      MaterialAutoCompleteTextView noiseSensitivityInput = ViewBindings.findChildViewById(rootView, id);
      if (noiseSensitivityInput == null) {
        break missingId;
      }

      id = R.id.notificationPermissionButton;
      MaterialButton notificationPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationPermissionButton == null) {
        break missingId;
      }

      id = R.id.overlayPermissionButton;
      MaterialButton overlayPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (overlayPermissionButton == null) {
        break missingId;
      }

      id = R.id.photoLibraryPermissionButton;
      MaterialButton photoLibraryPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (photoLibraryPermissionButton == null) {
        break missingId;
      }

      id = R.id.playbackRateInput;
      MaterialAutoCompleteTextView playbackRateInput = ViewBindings.findChildViewById(rootView, id);
      if (playbackRateInput == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.prompt;
      TextView prompt = ViewBindings.findChildViewById(rootView, id);
      if (prompt == null) {
        break missingId;
      }

      id = R.id.recordButton;
      MaterialButton recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.saveSettingsButton;
      MaterialButton saveSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (saveSettingsButton == null) {
        break missingId;
      }

      // The input and its layout have separate IDs and separate lookups, so either one missing
      // aborts the bind on its own.
      id = R.id.sendKeywordInput;
      TextInputEditText sendKeywordInput = ViewBindings.findChildViewById(rootView, id);
      if (sendKeywordInput == null) {
        break missingId;
      }

      id = R.id.sendKeywordLayout;
      TextInputLayout sendKeywordLayout = ViewBindings.findChildViewById(rootView, id);
      if (sendKeywordLayout == null) {
        break missingId;
      }

      id = R.id.silentModelTierButton;
      MaterialButton silentModelTierButton = ViewBindings.findChildViewById(rootView, id);
      if (silentModelTierButton == null) {
        break missingId;
      }

      id = R.id.speakerVerificationSwitch;
      MaterialSwitch speakerVerificationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (speakerVerificationSwitch == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stopWordsInput;
      TextInputEditText stopWordsInput = ViewBindings.findChildViewById(rootView, id);
      if (stopWordsInput == null) {
        break missingId;
      }

      id = R.id.stopWordsLayout;
      TextInputLayout stopWordsLayout = ViewBindings.findChildViewById(rootView, id);
      if (stopWordsLayout == null) {
        break missingId;
      }

      id = R.id.technicalTermsInput;
      TextInputEditText technicalTermsInput = ViewBindings.findChildViewById(rootView, id);
      if (technicalTermsInput == null) {
        break missingId;
      }

      id = R.id.technicalTermsLayout;
      TextInputLayout technicalTermsLayout = ViewBindings.findChildViewById(rootView, id);
      if (technicalTermsLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.voiceInteractionInput;
      MaterialAutoCompleteTextView voiceInteractionInput = ViewBindings.findChildViewById(rootView, id);
      if (voiceInteractionInput == null) {
        break missingId;
      }

      id = R.id.voiceLevel;
      VoiceLevelView voiceLevel = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel == null) {
        break missingId;
      }

      id = R.id.voiceProviderInput;
      MaterialAutoCompleteTextView voiceProviderInput = ViewBindings.findChildViewById(rootView, id);
      if (voiceProviderInput == null) {
        break missingId;
      }

      id = R.id.voiceUsageAmount;
      TextView voiceUsageAmount = ViewBindings.findChildViewById(rootView, id);
      if (voiceUsageAmount == null) {
        break missingId;
      }

      id = R.id.voiceUsageDetail;
      TextView voiceUsageDetail = ViewBindings.findChildViewById(rootView, id);
      if (voiceUsageDetail == null) {
        break missingId;
      }

      id = R.id.wakeWordInput;
      TextInputEditText wakeWordInput = ViewBindings.findChildViewById(rootView, id);
      if (wakeWordInput == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all forty child IDs resolved.
      id = R.id.wakeWordLayout;
      TextInputLayout wakeWordLayout = ViewBindings.findChildViewById(rootView, id);
      if (wakeWordLayout == null) {
        break missingId;
      }

      // Every local is non-null at this point, so the constructor's @NonNull contract holds. The
      // cast of rootView is the only check made on the root's own type.
      return new ActivityVoiceProfileBinding((LinearLayout) rootView, backgroundTrafficSaver,
          batteryPermissionButton, boundaryLearningSwitch, boundaryModelButton,
          boundarySamplesButton, brainToolsButton, calendarPermissionButton,
          cameraPermissionButton, deleteButton, installPermissionButton, keepScreenAwakeSwitch,
          microphonePermissionButton, nearbyPermissionButton, noiseFilterSwitch,
          noiseSensitivityInput, notificationPermissionButton, overlayPermissionButton,
          photoLibraryPermissionButton, playbackRateInput, progress, prompt, recordButton,
          saveSettingsButton, sendKeywordInput, sendKeywordLayout, silentModelTierButton,
          speakerVerificationSwitch, status, stopWordsInput, stopWordsLayout, technicalTermsInput,
          technicalTermsLayout, toolbar, voiceInteractionInput, voiceLevel, voiceProviderInput,
          voiceUsageAmount, voiceUsageDetail, wakeWordInput, wakeWordLayout);
    }
    // getResourceName turns the integer into a readable name such as
    // com.norrovel.android:id/recordButton, which makes the message usable; id here always comes
    // from R.id, so it resolves.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break. Throwing instead of returning null means a caller gets either
    // a complete binding or none, and the message names only the first absent ID, not every
    // missing one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
